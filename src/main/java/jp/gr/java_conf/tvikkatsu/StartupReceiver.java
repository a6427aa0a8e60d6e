/*
 * On boot or after the app's package is replaced, builds a TvSearch, reloads settings and
 * re-registers the daily task; any other broadcast is passed, intent unchanged, to
 * BackgroundService.enqueueWork with job id 1.
 */
package jp.gr.java_conf.tvikkatsu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("tvikkatsudebug", "onreceive");

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())){
            TvSearch tvsearch = new TvSearch(context);
            tvsearch.readPref();
            tvsearch.regDaily();
        } else {
            Log.v("tvikkatsudebug", "enqueuework");
            BackgroundService.enqueueWork(context, BackgroundService.class, 1, intent);
        }

    }
}
