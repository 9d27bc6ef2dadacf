/*
 * Robolectric tests of the profile settings screen that HomeActivity opens when its avatar is
 * tapped. openProfileSettings signs in, builds home, taps the avatar and empties the queue of
 * started activities; the logout and info-page tests reuse it. serverProfile reads the user's
 * profile straight from the server, so edits are checked where they are stored. The tests cover
 * name and mobile edits, the rows shown to members and to followers, picture change and removal,
 * and a walk through every row to its screen.
 */
package com.pritator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.InappSubscriptionActivity;
import com.pritator.fragment.*;
import com.pritator.model.userProfile.ProfileData;
import com.pritator.util.Preference;
import com.pritator.webservice.WSUtils;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileSettingsTest extends AppTest {

    /** Signs in, opens home and taps the avatar, the way a person reaches profile settings. */
    static HomeActivity openProfileSettings(String email, String password) {
        signIn(email, password);
        return openProfileSettings();
    }

    /** Opens home for the signed-in user and taps the avatar. */
    public static HomeActivity openProfileSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The avatar view must exist before it can be tapped.
        waitFor(() -> home.findViewById(R.id.ivUserProfilePic) != null);
        tap(home.findViewById(R.id.ivUserProfilePic));
        // Settings counts as open once its scroll view is visible.
        waitFor(() -> home.findViewById(R.id.svMain) != null
                && home.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
        // Draining the started activities here means later nextStartedActivity checks see only the
        // screens their own taps start.
        while (nextStartedActivity() != null) {
            // forgets the screens started on the way here
        }
        return home;
    }

    /** The signed-in user's profile as the server now holds it. */
    static ProfileData serverProfile() {
        // USER_ID falls back to 0 when no user is stored.
        int id = Preference.Companion.getInstance().get("USER_ID", 0);
        try {
            return WSUtils.INSTANCE.getClient().getUserProfile(WSUtils.INSTANCE.getHeaders(), id).execute().body().getData();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ownProfileShowsCountsAndSavesAnEditedName() throws IOException {
        HomeActivity home = openProfileSettings("ava@example.com", "member123");
        assertEquals("Ava Stone", ((TextView) home.findViewById(R.id.tvUserNameView)).getText().toString());
        // Ava, a member, has 8 posts. For members the member count block is shown and the invite
        // row is hidden.
        assertEquals("8", ((TextView) home.findViewById(R.id.tvPostCount)).getText().toString().trim());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_member_count).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rlInviteFriend).getVisibility());

        EditText name = home.findViewById(R.id.tvUserName);
        tap(home.findViewById(R.id.ibEdit));
        // A blank name must be refused with the enter-name alert and leave the shown name as it
        // was.
        name.setText("  ");
        tap(home.findViewById(R.id.ibEditDone));
        waitFor(() -> texts(home).contains(home.getString(R.string.alert_enter_name)));
        assertEquals("Ava Stone", ((TextView) home.findViewById(R.id.tvUserNameView)).getText().toString());

        tap(home.findViewById(R.id.ibEdit));
        name.setText("Ava Bright");
        ((EditText) home.findViewById(R.id.tvMobileNo_)).setText("555 0101");
        tap(home.findViewById(R.id.ibEditDone));
        // Both the new name and the mobile number are checked on the server before the shown name
        // is checked.
        waitFor(() -> "Ava Bright".equals(serverProfile().getName()));
        assertEquals("555 0101", serverProfile().getMobile());
        assertEquals("Ava Bright", ((TextView) home.findViewById(R.id.tvUserNameView)).getText().toString());

        // Saved and closed at once: the answer that comes after is dropped.
        tap(home.findViewById(R.id.ibEdit));
        name.setText("Ava Stone");
        tap(home.findViewById(R.id.ibEditDone));
        home.getSupportFragmentManager().popBackStackImmediate();
        // The 1.5 s wait lets the answer to the save arrive after the screen is gone. The server
        // still takes the save, as the name check shows.
        long answered = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals("Ava Stone", serverProfile().getName());
    }

    @Test
    public void followerSeesOnlyFollowingAndInviteRows() {
        HomeActivity home = openProfileSettings("sam@example.com", "follower123");
        assertEquals(View.GONE, home.findViewById(R.id.ll_member_count).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlInviteFriend).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlChangePassword).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlBecomePrimeMember).getVisibility());
    }

    @Test
    public void pictureIsChangedAndRemoved() throws Exception {
        HomeActivity home = openProfileSettings("ava@example.com", "member123");
        // The avatar image from the test resources is copied into the cache, so the picker can be
        // given a real file path.
        java.io.File picture = new java.io.File(home.getCacheDir(), "me.png");
        try (java.io.InputStream in = getClass().getResourceAsStream("/stub/backend/media/avatar.png")) {
            java.nio.file.Files.copy(in, picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }

        tap(home.findViewById(R.id.ibCamera));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvChange));
        // The picker dialog is shown under the tag ProfileSettingFragment, so the test looks it up
        // by that tag.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("ProfileSettingFragment")
                instanceof com.pritator.dialog.ImagePickerDialog);
        com.pritator.dialog.ImagePickerDialog picker = (com.pritator.dialog.ImagePickerDialog)
                home.getSupportFragmentManager().findFragmentByTag("ProfileSettingFragment");
        // Calls the picker's selector directly, as picking the copied file would.
        pickerSelector(picker).onImageSelected(picture.getPath(), 0, "Image");
        // An uploaded file is named avatar_ plus a new id, so the stored photo URL is matched on
        // that prefix.
        waitFor(() -> Preference.Companion.getInstance().get("PHOTO", "").contains("/media/avatar_"));
        assertTrue(serverProfile().getAvatar().contains("/media/avatar_"));

        tap(home.findViewById(R.id.ibCamera));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvRemove));
        // With the default x, only a stored empty string passes; a missing key would give x.
        waitFor(() -> Preference.Companion.getInstance().get("PHOTO", "x").isEmpty());
        assertEquals("", serverProfile().getAvatar());
    }

    /**
     * Reads the dialog's private imageSelector field by reflection.
     */
    private static com.pritator.dialog.ImagePickerDialog.ImageSelector pickerSelector(Object picker) throws Exception {
        java.lang.reflect.Field f = com.pritator.dialog.ImagePickerDialog.class.getDeclaredField("imageSelector");
        f.setAccessible(true);
        return (com.pritator.dialog.ImagePickerDialog.ImageSelector) f.get(picker);
    }

    /**
     * A screen closed before its page, list or interests arrive drops them. Then each row adds its screen
     * over settings (hidden, not closed); those stay open, so their loads land in live views, and the walk
     * waits for every progress to go before the next row.
     */
    @Test
    public void theRowsOpenTheirScreens() {
        HomeActivity home = openProfileSettings("ava@example.com", "member123");
        View settings = home.getSupportFragmentManager().findFragmentByTag("ProfileSettingFragment").requireView();
        // Terms, downloads and interests are each opened and closed at once, then given 1.5 s for
        // their loads to come back to a closed screen.
        for (int row : new int[] {R.id.rlTerms, R.id.rMyDownloads, R.id.rlInterest}) {
            tap(settings.findViewById(row));
            home.getSupportFragmentManager().executePendingTransactions(); // the screen starts its load
            home.getSupportFragmentManager().popBackStackImmediate(); // and is closed at once
            long answered = System.currentTimeMillis() + 1500;
            waitFor(() -> System.currentTimeMillis() > answered);
        }
        // Each row pairs a settings view id with the tag of the screen that row adds.
        Object[][] rows = {
                {R.id.llFollowers, "FollowerFragment"}, {R.id.llFollowing, "FollowingFragment"}, {R.id.llPosts, "CelebsProfileFragment"},
                {R.id.rlSuggestedCelebs, "CelebsListFragment"}, {R.id.rlChangePassword, "ChangePasswordFragment"},
                {R.id.rlNotification, "NotificationFragment"}, {R.id.rMyDownloads, "MyDownloadFragment"},
        };
        for (Object[] row : rows) {
            tap(settings.findViewById((Integer) row[0]));
            // A row counts as done when its screen is found and every added fragment is settled,
            // so the next tap never lands during a load.
            waitFor(() -> home.getSupportFragmentManager().findFragmentByTag((String) row[1]) != null
                    && home.getSupportFragmentManager().getFragments().stream().allMatch(ProfileSettingsTest::settled));
        }
        tap(settings.findViewById(R.id.rlBecomePrimeMember));
        // The become-prime-member row starts the in-app subscription activity instead of adding a
        // screen.
        assertEquals(InappSubscriptionActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * A fragment with no view counts as free of progress. The dialog check looks at the latest
     * dialog shown anywhere, not just in this fragment.
     */
    private static boolean settled(Fragment screen) {
        View progress = screen.getView() == null ? null : screen.getView().findViewById(R.id.layout_pbProgress);
        return (progress == null || progress.getVisibility() != View.VISIBLE)
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
