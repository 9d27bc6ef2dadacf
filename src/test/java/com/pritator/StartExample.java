package com.pritator;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.pritator.activity.SplashActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the host's part. Launches SplashActivity against the backend stand-in, lets the
 * looper and the app's background work run, follows each activity the app starts, and prints each screen
 * it reaches; on the walkthrough it taps "Get started", as a person would.
 */
public class StartExample extends AppTest {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int step = 0; step < 4; step++) {
            Intent next = awaitNextScreen(screen);
            if (next == null) break;
            screen = launch(next);
            print(screen);
            if (screen.findViewById(R.id.btnGetStarted) != null) screen.findViewById(R.id.btnGetStarted).performClick();
        }
    }

    private static Intent awaitNextScreen(Activity current) {
        Intent[] next = new Intent[1];
        try {
            waitFor(() -> (next[0] = nextStartedActivity()) != null);
        } catch (AssertionError stayed) {
            return null;
        }
        return next[0];
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            waitFor(() -> true);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity screen) {
        StringBuilder fragments = new StringBuilder();
        if (screen instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                fragments.append(' ').append(f.getClass().getSimpleName());
            }
        }
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + " [" + fragments.toString().trim() + "] " + texts(screen));
    }
}
