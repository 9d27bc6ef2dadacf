/*
 * On a first run, the splash starts the walkthrough and passes the three slides served by the
 * backend in its intent.
 */
package com.pritator.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import com.pritator.AppTest;
import com.pritator.model.walkthrough.WalkthroughModel;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void firstRunShowsTheWalkthroughSlidesTheBackendServes() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // Each poll takes the next started activity off the queue, and the assignment keeps the
        // one that ended the wait.
        waitFor(() -> (next[0] = nextStartedActivity()) != null);

        assertEquals(WalkThroughActivity.class.getName(), next[0].getComponent().getClassName());
        ArrayList<WalkthroughModel> slides =
                (ArrayList<WalkthroughModel>) next[0].getSerializableExtra("BUNDLE_KEY_WALKTHROUGH_ARRAYLIST");
        assertEquals(3, slides.size());
        assertEquals("Follow the stars", slides.get(0).getTitle());
    }
}
