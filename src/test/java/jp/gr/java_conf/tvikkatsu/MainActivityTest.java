/*
 * Checks the review prompt shown at launch and the drawer links between the four screens. The
 * review test seeds the "preference" file with six keywords and a review count of 28. It expects
 * no dialog on the next launch and the prompt on the one after. Accepting the prompt opens the
 * store page, sets the done flag and resets the count to 0. The drawer test opens each screen in
 * turn, selects one entry and checks which activity was started.
 */
package jp.gr.java_conf.tvikkatsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theReviewDialogShowsOnTheLaunchThatReachesTheCount() {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE);
        TestHelpers.saveKeywords("a", "b", "c", "d", "e", "f");
        pref.edit().putInt("prefkey_review_count", 28).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // No dialog on this launch; the prompt must wait for the following one.
        assertEquals(null, ShadowDialog.getLatestDialog());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("評価しませんか？", TestHelpers.latestDialogTitle());
        TestHelpers.answerLatestDialog(null);
        assertEquals("market://details?id=jp.gr.java_conf.tvikkatsu", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(pref.getBoolean("prefkey_review_done", false));
        assertEquals(0, pref.getInt("prefkey_review_count", -1));
    }

    @Test
    public void theDrawerEntriesLeadToTheirScreensFromEveryScreen() {
        TestHelpers.saveKeywords("将棋");
        Class<?>[] screens = {MainActivity.class, KeywordActivity.class, HideFilterActivity.class, SettingActivity.class};
        // entries[i] is the drawer item selected on screens[i], and the screen expected to open is
        // the next one in the array.
        int[] entries = {R.id.navigation_keyword, R.id.navigation_hide_filter, R.id.navigation_setting, R.id.navigation_keyword};
        for (int i = 0; i < screens.length; i++) {
            Activity activity = (Activity) Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            MenuItem entry = drawer.findItem(entries[i]);
            ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(entry);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Worked through: for i from 0 to 2 the expected index is i + 1. For i = 3
            // (SettingActivity), (3 + 1) % 4 is 0, so index 1 is used, which is KeywordActivity,
            // matching the navigation_keyword entry.
            assertEquals(screens[(i + 1) % screens.length == 0 ? 1 : (i + 1) % screens.length].getName(), next.getComponent().getClassName());
        }
    }
}
