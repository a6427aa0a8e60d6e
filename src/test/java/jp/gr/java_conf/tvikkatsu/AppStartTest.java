/*
 * Finds the launcher activity by querying the package manager instead of naming a class, so the
 * check follows the manifest. It then asserts the action bar title, the four drawer entries and an
 * ad banner with non-zero height. The view trees are printed before the assertions, so the output
 * appears even when a check fails. The keyword run polls preferences for the saved programme list
 * key and then prints the list twice, the second time from a newly built activity.
 */
package jp.gr.java_conf.tvikkatsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as its launcher does (the manifest's MAIN/LAUNCHER activity) and prints what the
 * main screen shows. The README's start command runs this test alone; given -Dkeywords=A,B it
 * saves those keywords, taps refresh, prints the programmes found and starts the app once more.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity may answer MAIN/LAUNCHER. With none or several the test stops here
        // instead of picking one.
        assertEquals(1, found.size());
        launch.setComponent(new ComponentName(context, found.get(0).activityInfo.name));
        // Class.forName plus asSubclass turns the manifest's class name into a type buildActivity
        // accepts. It throws if the class is not an Activity.
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup() runs create, start, resume and visible, so views are laid out and print reports
        // real sizes.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(main, launch).setup().get();
        assertTrue(activity.getApplication() instanceof App);

        String title = activity.getSupportActionBar().getTitle().toString();
        System.out.println("title: " + title);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            // Puts ", " only between titles, giving exactly the form compared in the assertion
            // below.
            entries.append(i == 0 ? "" : ", ").append(drawer.getItem(i).getTitle());
        }
        System.out.println("drawer: " + entries);
        print(activity.findViewById(R.id.llAd), "  ");
        print(activity.getSupportFragmentManager().findFragmentById(R.id.resultFragment).getView(), "  ");

        assertEquals("番組検索", title);
        assertEquals("番組検索, キーワード, 除外フィルタ, 設定", entries.toString());
        View banner = ((ViewGroup) activity.findViewById(R.id.llAd)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        // A height above zero shows the banner was laid out, not merely added to llAd.
        assertTrue(banner.getHeight() > 0);

        String keywords = System.getProperty("keywords");
        if (keywords != null) {
            TestHelpers.saveKeywords(keywords.split(","));
            activity.findViewById(R.id.fabRefresh).performClick();
            SharedPreferences pref = activity.getSharedPreferences(TvSearch.PREFNAME, Context.MODE_PRIVATE);
            // The search runs on its own thread, so the test polls until the programme list key
            // exists in the preference file.
            TestHelpers.waitFor(() -> pref.contains(TvSearch.PREFKEY_TVPROGRAM_LIST));
            printList(activity);
            System.out.println("started again:");
            // A newly built activity lists only what it reads back from preferences, which shows
            // whether the saved results survive a restart.
            printList(Robolectric.buildActivity(main, launch).setup().get());
        }
    }

    private static void printList(Activity activity) {
        // The cast holds only because the result fragment's root view is the ListView itself.
        ListView list = (ListView) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.resultFragment).getView();
        for (int i = 0; i < list.getCount(); i++) {
            TvSearch.TvProgram tvp = (TvSearch.TvProgram) list.getItemAtPosition(i);
            // Divider rows print as "-- text --" and programme rows print indented with date,
            // title, channel, summary and detail.
            System.out.println(tvp.isDivider ? "-- " + tvp.divider() + " --"
                    : "  " + tvp.date() + " " + tvp.title + " / " + tvp.channel + " / " + tvp.summary + " / " + tvp.detail);
        }
    }

    /**
     * Walks the view tree depth first, adding two spaces of indent per level. TextViews also print
     * their text.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
