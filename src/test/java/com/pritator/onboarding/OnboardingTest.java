/*
 * Walks the onboarding screens hosted by LoginActivity and the interests editor reached from
 * profile settings, driving real views with tap and touch events. Each test checks both the texts
 * on screen and what the server stores for the profile afterwards. The camera step is answered by
 * writing image files where the app pointed the capture and feeding results back through the
 * activity shadow. The helpers work together in this order: openCamera gets the capture request,
 * confirm presses OK on the next non-progress dialog, tapBubble computes where a bubble is drawn,
 * and interestIds reads interest ids from a profile JSON.
 */
package com.pritator.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.fragment.CelebsListFragment;
import com.pritator.fragment.InterestFragment;
import com.pritator.fragment.MemberIntoductionFragment;
import com.pritator.fragment.ProfileSettingFragment;
import com.pritator.fragment.SetProfilePicFragment;
import com.pritator.fragment.WhatYourNameFragment;
import com.pritator.util.Preference;
import com.torberia.bubblepicker.rendering.BubblePicker;
import java.awt.image.BufferedImage;
import com.bumptech.glide.request.target.ViewTarget;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class OnboardingTest extends AppTest {

    @Before
    public void cameraAndPermissions() {
        // Runs before each test, ahead of any screen in this class that starts the camera.
        installCamera();
    }

    @Test
    public void followerGivesNameInterestsAndPictureThenGoesHome() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // Waiting for the sign-in button means the login screen's views exist before their text is
        // set.
        waitFor(() -> login.findViewById(R.id.btnSignIn) != null);
        ((EditText) login.findViewById(R.id.etEmailLogin)).setText("zoe@example.com");
        ((EditText) login.findViewById(R.id.etPasswordLogin)).setText("follower123");
        tap(login.findViewById(R.id.btnSignIn));
        // This follower account is taken to the picture screen right after sign-in.
        waitFor(() -> top(login) instanceof SetProfilePicFragment);
        // A new Follower from the social login: "what's your name" replaces the login screen.
        Bundle args = new Bundle();
        args.putByte("FROM", (byte) 7);
        WhatYourNameFragment nameScreen = new WhatYourNameFragment();
        nameScreen.setArguments(args);
        login.replaceFragment(R.id.containerLogin, login.getSupportFragmentManager(), nameScreen, true, false);
        // The name screen is only used once the fragment transaction has put it on top.
        waitFor(() -> top(login) == nameScreen);

        EditText name = nameScreen.requireView().findViewById(R.id.etFullName);
        // A name of spaces only is refused, and the screen shows the full-name alert.
        name.setText("   ");
        tap(nameScreen.requireView().findViewById(R.id.ibNext));
        waitFor(() -> texts(login).contains(login.getString(R.string.alert_enter_full_name)));
        name.setText("Zoe Rivers");
        tap(nameScreen.requireView().findViewById(R.id.ibNext));

        // The adapter check makes sure the bubbles exist before tapBubble reads the adapter's
        // count.
        waitFor(() -> top(login) instanceof InterestFragment
                && ((BubblePicker) view(top(login), R.id.picker)).getAdapter() != null);
        Fragment interests = top(login);
        tap(view(interests, R.id.btnNext));
        // Next with no interest chosen shows the select-interest alert.
        waitFor(() -> texts(login).contains(login.getString(R.string.alert_select_interest)));
        // Bubbles 0 and 2 are picked; the profile check below expects ids 1 and 3, so in this data
        // bubble i carries id i + 1.
        tapBubble((BubblePicker) view(interests, R.id.picker), 0);
        tapBubble((BubblePicker) view(interests, R.id.picker), 2);
        tap(view(interests, R.id.btnNext));
        // The interest choice is sent only after OK is pressed on the dialog that appears.
        confirm();
        waitFor(() -> top(login) instanceof SetProfilePicFragment && top(login) != interests);
        // The full name typed earlier is kept in the PREFERENCE_USER_FULL_NAME preference.
        assertEquals("Zoe Rivers", Preference.Companion.getInstance().get("PREFERENCE_USER_FULL_NAME", ""));

        Fragment picture = top(login);
        // The camera app writes its photo into the file the app named in EXTRA_OUTPUT. A first one comes back
        // empty: the server refuses it, and Next still leads on.
        shadowOf(login).receiveResult(openCamera(login, picture).intent, Activity.RESULT_OK, new Intent());
        // The empty capture is answered with the server's message, while Next is still enabled.
        waitFor(() -> view(picture, R.id.ibNext).isEnabled() && texts(login).contains("Please select a picture."));
        // The empty capture file is deleted so that, at the next listing, the first file is the
        // one the new camera request writes to.
        login.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0].delete();
        ShadowActivity.IntentForResult shot = openCamera(login, picture);
        File[] taken = login.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // A real 48 by 32 JPEG is written before the result is returned, so this upload has an
        // image to send.
        ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "jpg", taken[0]);
        shadowOf(login).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        // A non-empty PHOTO preference shows the upload was accepted.
        waitFor(() -> !Preference.Companion.getInstance().get("PHOTO", "").isEmpty()
                && view(picture, R.id.ibNext).isEnabled());

        tap(view(picture, R.id.ibNext));
        // Next starts HomeActivity.
        assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Leaving the picture screen sends complete_profile once more, with the name the app kept.
        Preference.Companion.getInstance().save("KEY_IS_PROFILE_COMPLETED", false);
        // Pausing, stopping and destroying the activity takes the picture screen through its
        // teardown, which sends the request.
        controller.pause().stop().destroy();
        waitFor(() -> Preference.Companion.getInstance().get("KEY_IS_PROFILE_COMPLETED", false));
        JsonObject me = server("user/details?entity_id=0").getAsJsonObject("data");
        assertEquals("Zoe Rivers", me.get("name").getAsString());
        // Bubbles 0 and 2 chosen above are stored as interest ids 1 and 3.
        assertEquals(List.of(1, 3), interestIds(me));
        // The avatar the server holds is the PHOTO path that the app saved after the upload.
        assertEquals(Preference.Companion.getInstance().get("PHOTO", ""), me.get("avatar").getAsString());
    }

    @Test
    public void interestsEditedFromSettingsComePreselectedAndReturnToSettings() throws Exception {
        signIn("sam@example.com", "follower123");
        // HomeActivity is built from the intent that sign-in started, as the app would launch it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity()).setup().get();
        waitFor(() -> top(home) != null);
        // Profile settings opened over home, as the header's avatar opens them.
        Fragment settings = new ProfileSettingFragment();
        // The settings screen is added on top of the current home fragment instead of replacing
        // it.
        home.addFragment(R.id.containerHome, top(home), settings, true, false);
        // Waiting for the user's name means the settings screen has loaded the profile.
        waitFor(() -> top(home) == settings && texts(home).contains("Sam Reed"));
        tap(view(settings, R.id.rlInterest));
        waitFor(() -> top(home) instanceof InterestFragment
                && ((BubblePicker) view(top(home), R.id.picker)).getAdapter() != null);
        BubblePicker picker = (BubblePicker) view(top(home), R.id.picker);
        List<Integer> preselected = new ArrayList<>();
        // The loop walks the adapter by index and collects the ids of the bubbles already
        // selected, which should match the profile's saved interests 1, 2 and 3.
        for (int i = 0; i < picker.getAdapter().getTotalCount(); i++) {
            if (picker.getAdapter().getItem(i).isSelected()) preselected.add(picker.getAdapter().getItem(i).getId());
        }
        assertEquals(List.of(1, 2, 3), preselected);

        // Tapping bubble 0 deselects id 1 and tapping bubble 3 selects id 4, so the saved set
        // becomes 2, 3, 4.
        tapBubble(picker, 0);
        tapBubble(picker, 3);
        tap(view(top(home), R.id.btnNext));
        confirm();
        // After OK the interests screen is popped and settings is shown again, not left hidden.
        waitFor(() -> top(home) == settings && !settings.isHidden());
        assertEquals(List.of(2, 3, 4), interestIds(server("user/details?entity_id=0").getAsJsonObject("data")));
    }

    @Test
    public void memberIntroductionGreetsTheMemberAndConnectOpensTheCelebrities() {
        // signIn returns the LoginActivity that hosts the member's next screen.
        LoginActivity login = signIn("mia@example.com", "member123");
        waitFor(() -> top(login) instanceof MemberIntoductionFragment);
        Fragment intro = top(login);
        // The greeting is the hi_membername string formatted with the member's name.
        assertEquals(login.getString(R.string.hi_membername, "Mia Cruz"),
                ((TextView) view(intro, R.id.tvUserName)).getText().toString());
        // A thumbnail photo path has been saved for the member.
        assertFalse(Preference.Companion.getInstance().get("THUMB_PHOTO", "").isEmpty());

        tap(view(intro, R.id.btnConnect));
        // Both the adapter and at least one item are waited for, so the list text below has been
        // bound.
        waitFor(() -> top(login) instanceof CelebsListFragment
                && ((RecyclerView) view(top(login), R.id.rvCelebList)).getAdapter() != null
                && ((RecyclerView) view(top(login), R.id.rvCelebList)).getAdapter().getItemCount() > 0);
        assertTrue(texts(login).contains("Ava Stone"));
    }

    /** Taps OK on the server's message (the progress dialog is an AlertDialog too). */
    /** Taps the picture screen's camera button, then its picker's camera row; returns the camera request. */
    private static ShadowActivity.IntentForResult openCamera(LoginActivity login, Fragment picture) {
        // The camera button opens a picker dialog, which is found by the tag
        // "SetProfilePicFragment".
        tap(view(picture, R.id.ibCamera));
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("SetProfilePicFragment") != null);
        tap(view(login.getSupportFragmentManager().findFragmentByTag("SetProfilePicFragment"), R.id.dialog_image_picker_tv_camera));
        // Taking the request removes it from the shadow's queue, so each call answers a fresh
        // camera request.
        ShadowActivity.IntentForResult shot = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        return shot;
    }

    private static void confirm() {
        // ProgressDialog is a subclass of AlertDialog, so the latest dialog may be the spinner;
        // the wait skips it until a showing non-progress dialog appears, then its positive button
        // is pressed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the index-th bubble where the picker stand-in draws it (its grid of at least three columns). */
    private static void tapBubble(BubblePicker picker, int index) {
        // The grid starts with three columns and adds one while rows times cell height exceeds the
        // picker's inner height; cells are square at width / columns.
        int count = picker.getAdapter().getTotalCount();
        int width = picker.getWidth() - picker.getPaddingLeft() - picker.getPaddingRight();
        int height = picker.getHeight() - picker.getPaddingTop() - picker.getPaddingBottom();
        int columns = 3;
        while (columns < count && ((count + columns - 1) / columns) * ((float) width / columns) > height) columns++;
        float cell = (float) width / columns;
        // The tap lands on the cell's centre: with the four columns above, index 2 falls at x =
        // left padding + 2.5 × 75 = 187.5 and y = top padding + 37.5.
        float x = picker.getPaddingLeft() + (index % columns + 0.5f) * cell;
        float y = picker.getPaddingTop() + (index / columns + 0.5f) * cell;
        long now = SystemClock.uptimeMillis();
        // The down and up events share one point, 50 ms apart, so the picker reads them as a
        // single tap.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static List<Integer> interestIds(JsonObject profile) {
        List<Integer> ids = new ArrayList<>();
        JsonArray list = profile.getAsJsonArray("interests");
        // The ids are kept in the order of the profile's interests array, which the list
        // assertions compare against directly.
        for (int i = 0; i < list.size(); i++) ids.add(list.get(i).getAsJsonObject().get("id").getAsInt());
        return ids;
    }
}
