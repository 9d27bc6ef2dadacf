package com.pritator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.util.Preference;
import org.robolectric.Robolectric;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.backend.BackendServer;

/**
 * What the tests share: the backend stand-in, started once and pointed at through the app's
 * backend.url setting, seeded afresh for each test; and ways to let the app's work run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start();
            System.setProperty("backend.url", backend.baseUrl());
        }
    }

    /**
     * Retrofit answers on the main thread only where it sees Android's VM (java.vm.name "Dalvik"), as
     * on a phone; under the JVM it would answer on OkHttp's threads, where no dialog can be made.
     * Its platform is chosen once, when its class loads: here, with the phone's VM name.
     */
    @BeforeClass
    public static void retrofitAnswersOnTheMainThread() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Before
    public void freshState() throws IOException {
        backend.reset();
        new Preference(); // binds the shared preferences to this test's application
    }

    /**
     * Lets the calls a test's screens still have under way reach the backend stand-in and come back,
     * until none has come in for half a second (five seconds at most): one answered after the next
     * test's reseed would be refused as logged out, and the screen's logout would end that test's session.
     */
    private static void letTheScreensCallsSettle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        long quietSince = System.currentTimeMillis();
        int seen = backend.apiCalls();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            if (backend.apiCalls() != seen) {
                seen = backend.apiCalls();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * AkaApp sets Glide's view tag id, a static that Glide refuses to set again once a view was
     * tagged; every test makes a new application, so the mark is cleared after each test.
     */
    @org.junit.After
    public void clearGlideTagMark() throws ReflectiveOperationException, InterruptedException {
        letTheScreensCallsSettle(); // first, since what it lets run may load images and tag views
        java.lang.reflect.Field used = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
        used.setAccessible(true);
        used.setBoolean(null, false);
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true); // FileProvider keeps the first test's directories, each test has its own
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** A camera app that takes photos and videos, and the permissions the app asks for before using it. */
    protected static void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper, its delays and the app's background work until done holds (30 s at most). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in through the login screen as a person would (e-mail, password, "Sign in") and waits
     * until the session is saved; returns the login activity, which shows or starts what comes next.
     */
    public static LoginActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.btnSignIn) != null);
        ((EditText) login.findViewById(R.id.etEmailLogin)).setText(email);
        ((EditText) login.findViewById(R.id.etPasswordLogin)).setText(password);
        tap(login.findViewById(R.id.btnSignIn));
        waitFor(() -> Preference.Companion.getInstance().has("ACCESS_TOKEN"));
        return login;
    }

    /** Taps a view once the screens' one-second guard against double taps has passed. */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
    }

    /** The activity the app started last, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The view with this id whose tag is this position, inside root; null when not laid out. */
    public static View tagged(View root, int id, int position) {
        if (root.getId() == id && Integer.valueOf(position).equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = tagged(((ViewGroup) root).getChildAt(i), id, position);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The screen shown last in the activity's container (containerHome on home, containerLogin elsewhere). */
    public static Fragment top(FragmentActivity activity) {
        int container = activity instanceof HomeActivity ? R.id.containerHome : R.id.containerLogin;
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    public static View view(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    /** What the backend stand-in answers a GET of api/v1/path, asked with the signed-in user's token. */
    public static JsonObject server(String path) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(backend.baseUrl() + "/api/v1/" + path).openConnection();
        http.setRequestProperty("Authorization", "Bearer " + Preference.Companion.getInstance().get("ACCESS_TOKEN", ""));
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The texts a screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
