/*
 * Checks that the settings screen writes what TvSearch and the daily background search read back:
 * region, platforms, divider colour, the rule that keeps one platform checked, and the daily and
 * notify switches. The daily chain is followed step by step. StartupReceiver, given a boot intent,
 * schedules a repeating alarm. The alarm's saved intent, passed back to the receiver, queues a job
 * for BackgroundService. onHandleWork is then called directly to produce the notification.
 */
package jp.gr.java_conf.tvikkatsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @ClassRule
    public static final ExternalResource site = TestHelpers.site();

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aChangedSettingIsWhatTheSearchAsksFor() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_Region)).setSelection(0);   // 北海道(札幌)
        // Checking BS adds it to ground. Idling the main looper lets posted work finish before
        // TvSearch reads preferences.
        activity.findViewById(R.id.checkBox_BS).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TvSearch tvSearch = new TvSearch(context());
        tvSearch.readPref();
        assertEquals(TvSearch.REGION_ARRAY[0], tvSearch.regionCode);
        // Ground stays on, BS is now on and the sky platform is off.
        assertTrue(tvSearch.platformGround && tvSearch.platformBs && !tvSearch.platformSky);

        TestHelpers.saveKeywords("料理");
        tvSearch.readPref();
        // The search uses the saved region, so the result holds two entries, with the Hokkaido
        // programme at index 1.
        assertEquals(TvSearch.SEARCH_SUCCESS, tvSearch.search());
        assertEquals("北海道の料理旅", tvSearch.tvProgramList.get(1).title);
        assertEquals(2, tvSearch.tvProgramList.size());

        // The divider's background colour, picked from the colour matrix.
        activity.findViewById(R.id.linearLayout_Divider).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Choosing the first option of the list dialog opens the colour matrix once the looper has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        ColorMatrixDialog matrix = (ColorMatrixDialog) ShadowDialog.getLatestDialog();
        matrix.onWindowFocusChanged(true);
        ((GridView) matrix.findViewById(R.id.gridView_ColorMatrix)).performItemClick(null, 30, 30);
        // The pick is saved at once, so re-reading preferences must give cell 30's colour.
        tvSearch.readPref();
        assertEquals(matrix.getColor(30), tvSearch.dividerBackgroundColor);
    }

    @Test
    public void theLastPlatformCannotBeUnchecked() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox ground = activity.findViewById(R.id.checkBox_Ground);
        // Ground is the only platform checked here, so unchecking it shows the お知らせ notice and
        // ground stays checked in both the view and preferences.
        ground.performClick();
        assertEquals("お知らせ", TestHelpers.latestDialogTitle());
        assertTrue(ground.isChecked());
        TvSearch tvSearch = new TvSearch(context());
        tvSearch.readPref();
        assertTrue(tvSearch.platformGround);
    }

    @Test
    public void dailyOffCancelsTheAlarmAndNotifyOnSetsItAgain() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Opening the screen leaves exactly one alarm scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Turning daily off also unchecks notify and cancels the alarm. Turning notify back on
        // re-checks daily and schedules the alarm again.
        activity.findViewById(R.id.checkBox_Daily).performClick();
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox_Notify)).isChecked());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        activity.findViewById(R.id.checkBox_Notify).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_Daily)).isChecked());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm repeats once a day and is aimed at StartupReceiver.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(StartupReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theDailyAlarmEndsInANotificationOfTomorrowsProgrammes() {
        TestHelpers.saveKeywords("将棋", "料理");
        // The boot intent makes the receiver schedule the daily alarm.
        new StartupReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Passing the alarm's intent back to the receiver queues a BackgroundService job instead
        // of searching in the receiver.
        new StartupReceiver().onReceive(context(), fired);
        JobScheduler jobs = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(BackgroundService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The scheduler does not run the job here; onHandleWork is called with the same intent.
        Robolectric.buildService(BackgroundService.class).create().get().onHandleWork(fired);
        List<Notification> shown = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        String title = shown.get(0).extras.getString(Notification.EXTRA_TITLE);
        // The title pattern is date(weekday) followed by the count, so the check does not depend
        // on the day. The text lists the keywords that found programmes.
        assertTrue(title, title.matches("\\d+/\\d+\\(.\\) 2個の番組"));
        assertEquals("将棋, 料理", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theDailySearchNotifiesAFailedSiteAndNothingWhenNotifyIsOff() throws Throwable {
        TestHelpers.saveKeywords("将棋");
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // With the site refusing, the daily search reports the failure as a notification.
        TestHelpers.onRefusingSite(() -> Robolectric.buildService(BackgroundService.class).create().get().onHandleWork(new Intent()));
        assertEquals("サーバーへの接続に失敗しました",
                shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        manager.cancelAll();
        // With notify turned off, the same search posts no notification at all.
        context().getSharedPreferences(TvSearch.PREFNAME, Context.MODE_PRIVATE).edit().putBoolean(TvSearch.PREFKEY_NOTIFY, false).commit();
        Robolectric.buildService(BackgroundService.class).create().get().onHandleWork(new Intent());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
