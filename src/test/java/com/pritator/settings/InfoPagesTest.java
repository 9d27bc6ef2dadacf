/*
 * Robolectric tests of the settings rows that open information screens: terms, FAQ, support and
 * invite. Each test reaches profile settings through ProfileSettingsTest.openProfileSettings,
 * opens a row with open(), checks the loaded screen and pops back before the next row. Taps on
 * support contacts and on invite are checked through the intents they start.
 */
package com.pritator.settings;

import static com.pritator.settings.ProfileSettingsTest.openProfileSettings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import org.junit.Test;

public class InfoPagesTest extends AppTest {

    /**
     * Taps a settings row, waits until the fragment with the given tag is added, and returns that
     * fragment's view.
     */
    private static View open(HomeActivity home, int row, String screen) {
        tap(home.findViewById(row));
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(screen) != null);
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(screen);
        return fragment.requireView();
    }

    @Test
    public void termsShowTheServersPageAndFaqAnswersExpand() {
        HomeActivity home = openProfileSettings("ava@example.com", "member123");
        View terms = open(home, R.id.rlTerms, "CmsFragment");
        WebView web = terms.findViewById(R.id.wvContent);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null); // as a page: a data URL would end at the style's "#"
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("By using the app you agree"));
        // The progress overlay must be gone once the page has been loaded.
        assertEquals(View.GONE, terms.findViewById(R.id.layout_pbProgress).getVisibility());
        // This goes back to settings, so the FAQ row can be found in the activity.
        home.getSupportFragmentManager().popBackStackImmediate();

        View faq = open(home, R.id.rlFAQ, "FaqFragment");
        RecyclerView list = faq.findViewById(R.id.rvFaq);
        // The adapter, its data and a laid-out first row must all exist before the first child is
        // read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        View first = list.getChildAt(0);
        assertEquals("How do I follow a celebrity?", ((TextView) first.findViewById(R.id.tvQuestion)).getText().toString());
        tap(first);
        // Tapping a question expands its answer. The child at 0 is fetched again because the list
        // may rebind its rows.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.ll_sub_item).getVisibility() == View.VISIBLE);
    }

    @Test
    public void supportMailsAndDialsTheServersContactsAndInviteShares() {
        HomeActivity home = openProfileSettings("sam@example.com", "follower123");
        View support = open(home, R.id.rlSupport, "SupportFragment");
        TextView email = support.findViewById(R.id.tvEmail);
        TextView phone = support.findViewById(R.id.tvPhone);
        waitFor(() -> email.getText().toString().equals("support@example.com"));
        assertEquals("+1 555 010 0000", phone.getText().toString());

        tap(email);
        // The mail tap starts a chooser, and the send intent it offers is held in the chooser's
        // EXTRA_INTENT extra.
        Intent mail = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap(phone);
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the server's number unchanged in a tel: URI.
        assertEquals("tel:+1 555 010 0000", dial.getData().toString());
        home.getSupportFragmentManager().popBackStackImmediate();

        View invite = open(home, R.id.rlInviteFriend, "InviteFriendsFragment");
        tap(invite.findViewById(R.id.btnInviteFriends));
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the app's own package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + home.getPackageName()));
    }
}
