/*
 * Initializes the Mobile Ads SDK once when the process starts, then serves as a holder of
 * compile-time constants that the activities read for ad limits, review prompting and Remote
 * Config timing.
 */
package jp.gr.java_conf.tvikkatsu

import androidx.multidex.MultiDexApplication

import com.google.android.gms.ads.MobileAds

class App : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        MobileAds.initialize(applicationContext, "YOUR_ADMOB_APP_ID")
    }

    companion object {
        /**
         * 60 × 60 × 12 = 43,200 seconds, used by MainActivity as the Remote Config minimum fetch
         * interval.
         */
        const val REMOTE_CONFIG_MIN_FETCH_INTERVAL = 60 * 60 * 12L // 12時間(秒)
        const val IGNORE_REMOTE_CONFIG = false

        const val NOTIFICATION_TEST = false

        const val TEST_AD = false
        const val HIDE_AD = false
        const val NATIVE_AD_MAX_TENKIDB = 1
        const val NATIVE_AD_MAX_MYKURA = 1
        const val NATIVE_AD_MAX_ADMOB = 5
        const val NATIVE_AD_MAX_AUDIBLE = 2
        const val NATIVE_AD_MAX_NEND = 3
        const val REVIEW_COUNT_CRITERIA = 30
        const val REVIEW_MIN_KEYWORD = 6
        const val INTERSTITIAL_COUNT_CRITERIA = 30
    }
}
