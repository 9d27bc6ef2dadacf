/*
 * Robolectric tests of the search tab and the user search, run against the server as the seeded
 * follower sam. Each test signs in, builds HomeActivity, and adds SerachFragment or
 * SearchUserFragment over the HomeFragment found by its tag. It then waits on the recycler views
 * and checks what they show, which screen gets added under which tag and with which arguments, and
 * what the server holds. recents() and the last test call the search client directly with the
 * signed-in user's headers, so server state is checked apart from the UI.
 */
package com.pritator.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.fragment.HomeFragment;
import com.pritator.fragment.SearchUserFragment;
import com.pritator.fragment.SerachFragment;
import com.pritator.model.search.RecentSearchData;
import com.pritator.webservice.WSUtils;
import java.io.IOException;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends AppTest {

    @Test
    public void searchTabShowsInterestsAndPostsAndAChosenInterestsPostsOpenTheirComments() {
        HomeActivity home = homeAs("sam@example.com", "follower123");
        SerachFragment search = openSearch(home);
        RecyclerView interests = search.requireView().findViewById(R.id.rvInterestList);
        RecyclerView grid = search.requireView().findViewById(R.id.rvPostImages);
        // Six interests and a grid cell tagged 9 must both be present before the tab counts as
        // loaded; cell 9 is the tenth post, and a page holds ten.
        waitFor(() -> interests.getAdapter().getItemCount() == 6 && tagged(grid, R.id.iv_main, 9) != null);
        // With no interest chosen yet the celebrities strip shows; choosing one hides it, as
        // checked after Movies below.
        assertEquals(View.VISIBLE, search.requireView().findViewById(R.id.containerSearchCelebs).getVisibility());

        tap(tagged(interests, R.id.rlInterestMain, 3)); // Fashion: no posts
        // Fashion has no posts, so the grid is left without even a cell tagged 0, and the empty
        // view appears in its place.
        waitFor(() -> tagged(grid, R.id.iv_main, 0) == null);
        assertEquals(View.VISIBLE, search.requireView().findViewById(R.id.layout_empty_view_llMain).getVisibility());

        tap(tagged(interests, R.id.rlInterestMain, 1)); // Movies: posts 110, 111, 113
        // Cells 0 to 2 present and no cell 3 means the grid holds exactly Movies' three posts, not
        // leftovers of the earlier list.
        waitFor(() -> tagged(grid, R.id.iv_main, 2) != null && tagged(grid, R.id.iv_main, 3) == null);
        assertEquals(View.GONE, search.requireView().findViewById(R.id.containerSearchCelebs).getVisibility());

        tap(tagged(grid, R.id.iv_main, 0));
        waitFor(() -> added(home, "CommentsFragment") != null);
        // The first cell is post 110, so the comments screen must be opened with that post id as
        // its id argument.
        assertEquals(110, added(home, "CommentsFragment").requireArguments().getInt("id"));

        // Tapping the title opens the user search over the tab.
        tap(search.requireView().findViewById(R.id.tvTitle));
        waitFor(() -> added(home, "SearchUserFragment") != null);
    }

    @Test
    public void scrollingThePostsGridToItsEndLoadsTheNextPage() {
        SerachFragment search = openSearch(homeAs("sam@example.com", "follower123"));
        RecyclerView grid = search.requireView().findViewById(R.id.rvPostImages);
        waitFor(() -> tagged(grid, R.id.iv_main, 9) != null);
        // There is no cell 10 yet, because only the first page of ten is loaded.
        assertNull(tagged(grid, R.id.iv_main, 10));
        NestedScrollView scroll = search.requireView().findViewById(R.id.svMain);
        // Each check scrolls to the top and then past the end. Scrolling again to a position the
        // view already holds would change nothing, so this gives the grid a fresh scroll to the
        // bottom on every check until page two arrives.
        waitFor(() -> {
            scroll.scrollTo(0, 0);
            scroll.scrollTo(0, 100_000);
            return tagged(grid, R.id.iv_main, 13) != null; // the seed's 14 posts, ten a page
        });
        // Cell 13 is the last of 14 posts, so a missing cell 14 shows that nothing beyond the seed
        // was appended.
        assertNull(tagged(grid, R.id.iv_main, 14));
    }

    @Test
    public void anInterestPickedWhileAPageLoadsShowsItsOwnPosts() {
        SerachFragment search = openSearch(homeAs("sam@example.com", "follower123"));
        RecyclerView interests = search.requireView().findViewById(R.id.rvInterestList);
        RecyclerView grid = search.requireView().findViewById(R.id.rvPostImages);
        waitFor(() -> tagged(grid, R.id.iv_main, 9) != null && tagged(interests, R.id.rlInterestMain, 1) != null);
        View movies = tagged(interests, R.id.rlInterestMain, 1); // posts 110, 111, 113
        ((NestedScrollView) search.requireView().findViewById(R.id.svMain)).scrollTo(0, 100_000);
        // Scrolling to the end has started the second page of the unfiltered list. isLoading is
        // read by reflection to prove that the click below lands during that load.
        assertTrue(ReflectionHelpers.<Boolean>getField(search, "isLoading")); // page 2 of every post is loading
        movies.performClick();
        // If the page of every post landed after the pick, the grid would hold more than Movies'
        // three posts; cells 0 to 2 and no cell 3 show that it did not.
        waitFor(() -> tagged(grid, R.id.iv_main, 2) != null && tagged(grid, R.id.iv_main, 3) == null);
    }

    @Test
    public void userSearchOpensAProfileKeepsItAsRecentAndClearsTheRecents() {
        HomeActivity home = homeAs("sam@example.com", "follower123");
        SearchUserFragment users = openUserSearch(home);
        // The user search is ready once its main scroll view shows.
        waitFor(() -> users.requireView().findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
        // Sam has no recent searches at the start, so their block stays hidden.
        assertEquals(View.GONE, users.requireView().findViewById(R.id.llRecent).getVisibility());

        ((EditText) users.requireView().findViewById(R.id.etSearch)).setText("leo");
        RecyclerView found = users.requireView().findViewById(R.id.rvCelebList);
        // Typing alone starts the search; the list must be visible and hold a row before it is
        // checked.
        waitFor(() -> found.getVisibility() == View.VISIBLE && found.getChildCount() > 0);
        assertEquals(1, found.getAdapter().getItemCount());
        tap(found.getChildAt(0).findViewById(R.id.clMain));
        // Opening a found profile also stores it as a recent search on the server, so the wait
        // covers both the screen and the stored entry.
        waitFor(() -> added(home, "CelebsProfileFragment") != null && recents().size() == 1);
        // The one user found has id 2, and that id is passed to the profile screen as a string.
        assertEquals("2", added(home, "CelebsProfileFragment").requireArguments().getString("POST_USER_ID"));
        assertEquals(2, recents().get(0).getSearch_id());

        // Popping twice closes the profile and the first user search, so a new user search is
        // built and loads the recents afresh.
        home.getSupportFragmentManager().popBackStackImmediate();
        home.getSupportFragmentManager().popBackStackImmediate();
        SearchUserFragment again = openUserSearch(home);
        RecyclerView recent = again.requireView().findViewById(R.id.rvRecentSearchCelebList);
        waitFor(() -> again.requireView().findViewById(R.id.llRecent).getVisibility() == View.VISIBLE
                && recent.getChildCount() == 1);
        // A recent row opens the same profile as a found row.
        tap(recent.getChildAt(0).findViewById(R.id.clMain));
        waitFor(() -> added(home, "CelebsProfileFragment") != null);
        assertEquals("2", added(home, "CelebsProfileFragment").requireArguments().getString("POST_USER_ID"));

        home.getSupportFragmentManager().popBackStackImmediate();
        // With the profile popped, the second user search is on top again, and its clear control
        // must empty the recents both on screen and on the server.
        tap(again.requireView().findViewById(R.id.tvClearSearch));
        waitFor(() -> again.requireView().findViewById(R.id.llRecent).getVisibility() == View.GONE);
        assertTrue(recents().isEmpty());
    }

    /** A page of found users tells its number, which paging compares with the last page. */
    @Test
    public void aPageOfFoundUsersTellsItsNumber() throws IOException {
        // Page 2 is asked for with keyword a, and the answer must carry 2 as current_page.
        signIn("sam@example.com", "follower123");
        assertEquals(2, WSUtils.INSTANCE.getSearchClient().getSearchUserList(WSUtils.INSTANCE.getHeaders(), 2, "a")
                .execute().body().getData().getUsers().getCurrent_page());
    }

    private static HomeActivity homeAs(String email, String password) {
        signIn(email, password);
        // setup() takes the activity through create, start and resume. The home fragment is then
        // awaited by its tag, which openSearch and openUserSearch both rely on.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> homeFragment(home) != null);
        return home;
    }

    /** The search tab, added over home as the home screen's tab adds it. */
    private static SerachFragment openSearch(HomeActivity home) {
        SerachFragment search = new SerachFragment();
        // The home fragment is registered as the tab's follow listener before the tab is added.
        search.setOnFollowHorizontalCelebsListnerSerach((HomeFragment) homeFragment(home));
        home.addFragment(R.id.containerHome, homeFragment(home), search, true, false);
        waitFor(() -> search.getView() != null);
        return search;
    }

    private static SearchUserFragment openUserSearch(HomeActivity home) {
        SearchUserFragment users = new SearchUserFragment();
        home.addFragment(R.id.containerHome, homeFragment(home), users, true, false);
        // Waiting for isAdded as well as a view makes sure the transaction has run before the test
        // reads the fragment.
        waitFor(() -> users.isAdded() && users.getView() != null);
        return users;
    }

    private static Fragment homeFragment(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("HomeFragment");
    }

    private static Fragment added(HomeActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The signed-in user's recent searches as the server holds them. */
    private static List<RecentSearchData> recents() {
        try {
            // This asks for page 1 with an empty keyword, and only the recent_search part of the
            // answer is used.
            return WSUtils.INSTANCE.getSearchClient().getSearchUserList(WSUtils.INSTANCE.getHeaders(), 1, "")
                    .execute().body().getData().getRecent_search();
        } catch (IOException e) {
            // A network failure turns into an assertion failure, so the helper can be called
            // inside lambdas and assertions without a throws clause.
            throw new AssertionError(e);
        }
    }
}
