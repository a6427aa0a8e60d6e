/*
 * Runs a keyword TV program search as background work and posts a notification about the result.
 * onCreate stores the App object, and onHandleWork hands straight off to search(). search() builds
 * a TvSearch, loads its settings, runs the search, and on success reads details and takes the
 * nearest upcoming program. A notification is posted only when tvSearch.notify is set, and always
 * with ID 0, so each one replaces the last. On Android O and later a "TVIkkatsu" channel is
 * created before building; older versions use the builder without a channel.
 */
package jp.gr.java_conf.tvikkatsu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * 裏でバックグラウンドする
 */
public class BackgroundService extends JobIntentService {
    /// グローバルデータ用
    private App app;

    @Override
    public void onCreate() {
        super.onCreate();
        // グローバルデータ取得
        app = (App) getApplication();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.v("tvikkatsudebug","onHandleWork");
        // The search runs synchronously on the JobIntentService worker thread, so the work item is
        // finished once search() returns.
        search();

    }

    /**
     * Runs on the JobIntentService worker thread. SEARCH_SUCCESS loads details and announces the
     * nearest matching program. SEARCH_SERVER_ERROR reports a connection failure. Any other result
     * posts nothing.
     */
    private void search() {
        TvSearch tvSearch = new TvSearch(this);
        tvSearch.readPref();
        // result selects the branch below; SEARCH_SUCCESS and SEARCH_SERVER_ERROR are the only
        // values that can lead to a notification.
        int result = tvSearch.search();

        // 通知準備
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Intent設定（MainActivityに飛ばす）
            Intent intent1st = new Intent(this.getApplicationContext(), MainActivity.class);
            // Request code 0 and a fresh Intent to MainActivity; tapping the notification opens
            // that screen, and setAutoCancel below removes the notification on tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1st, 0);
            // NotificationChannel作成
            NotificationChannel notificationChannel = new NotificationChannel("TVIkkatsu","TVIkkatsu", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(false);
            // NotificationManager作成
            NotificationManager manager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // On O and later a notification must name an existing channel; re-creating a channel
            // with the same ID does not reset settings the user has changed, so doing it on every
            // run is harmless.
            manager.createNotificationChannel(notificationChannel);
            // Builder作成
            NotificationCompat.Builder builder =new NotificationCompat.Builder(this.getApplicationContext(),"TVIkkatsu");
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            builder.setSmallIcon(R.mipmap.ic_notification);
            // detail() is called only after a successful search, so the detailed lookup never runs
            // after a server error.
            if (result == TvSearch.SEARCH_SUCCESS) {
                // 詳細な情報を読み取る
                tvSearch.detail();
                // 直近の番組の情報を取得する
                ArrayList<String> info = TvSearch.upcoming(tvSearch.tvProgramList, 0);
                // An empty list returns before anything is posted. A non-empty list must hold at
                // least two entries, because index 0 becomes the title and index 1 the text.
                if (info.size() == 0) {
                    // キーワードにマッチする番組がありません
                    return;
                }
                if (tvSearch.notify) {
                    // 通知
                    builder.setTicker("キーワードに一致する番組が見つかりました");
                    builder.setContentTitle(info.get(0));
                    builder.setContentText(info.get(1));
                    // Only the match notification plays the default sound and vibration; the error
                    // notification below is silent apart from channel defaults.
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    // ID:0で通知（既存の通知は上書きされますのでIDがかぶってもOKです）
                    manager.notify(0, builder.build());
                }
            } else if (TvSearch.SEARCH_SERVER_ERROR == result) {
                if (tvSearch.notify) {
                    // エラー通知
                    builder.setTicker("サーバーへの接続に失敗しました");
                    // The error notification has a title but no text, and reuses ID 0, so it
                    // replaces any earlier match notification.
                    builder.setContentTitle("サーバーへの接続に失敗しました");
                    manager.notify(0, builder.build());
                }
            }
        } else {
            // Intent設定（MainActivityに飛ばす）
            Intent intent1st = new Intent(this.getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent1st, 0);
            // Builder作成
            NotificationCompat.Builder builder =new NotificationCompat.Builder(this.getApplicationContext());
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            builder.setSmallIcon(R.mipmap.ic_notification);
            // NotificationManager作成
            NotificationManager manager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Same decision as the O branch: details and upcoming lookup on success, a title-only
            // error on SEARCH_SERVER_ERROR, nothing otherwise.
            if (result == TvSearch.SEARCH_SUCCESS) {
                // 詳細な情報を読み取る
                tvSearch.detail();
                // 直近の番組の情報を取得する
                ArrayList<String> info = TvSearch.upcoming(tvSearch.tvProgramList, 0);
                if (info.size() == 0) {
                    // キーワードにマッチする番組がありません
                    return;
                }
                if (tvSearch.notify) {
                    // 通知
                    builder.setTicker("キーワードに一致する番組が見つかりました");
                    builder.setContentTitle(info.get(0));
                    builder.setContentText(info.get(1));
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    // ID:0で通知（既存の通知は上書きされますのでIDがかぶってもOKです）
                    manager.notify(0, builder.build());
                }
            } else if (TvSearch.SEARCH_SERVER_ERROR == result) {
                if (tvSearch.notify) {
                    // エラー通知
                    builder.setTicker("サーバーへの接続に失敗しました");
                    builder.setContentTitle("サーバーへの接続に失敗しました");
                    manager.notify(0, builder.build());
                }
            }
        }
    }
}
