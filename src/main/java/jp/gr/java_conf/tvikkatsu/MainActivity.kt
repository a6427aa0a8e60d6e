/*
 * Hosts the program-search screen inside a navigation drawer and passes taps on the refresh button
 * to ResultFragment.search. onCreate builds the layout first, then reads the "preference"
 * SharedPreferences, runs the review-prompt counter, loads a banner ad, updates the security
 * provider and starts a Remote Config fetch. The banner's resume, pause and destroy follow the
 * activity's lifecycle. Drawer items and the fragment's keyword callback each open another
 * activity with a plain Intent.
 */
package jp.gr.java_conf.tvikkatsu

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class MainActivity : AppCompatActivity(), ResultFragment.Listener, OnNavigationItemSelectedListener {
    private lateinit var app: App
    private lateinit var resultFragment: ResultFragment
    private lateinit var pref: SharedPreferences
    private var avBanner: AdView? = null
    private var interstitial: InterstitialAd? = null
    /**
     * The lookup runs on first access and its result is cached, so neither drawer property may be
     * read before setContentView(R.layout.drawer).
     */
    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout) }
    private val navigationView by lazy { findViewById<NavigationView>(R.id.nav_view) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as App
        setContentView(R.layout.drawer)

        val inflater = LayoutInflater.from(this)
        // attachToRoot is false so the view can be added below at an explicit index.
        val view = inflater.inflate(
                R.layout.activity_main,
                drawerLayout,
                false
        )
        // Index 0 makes the main content the drawer's first child, so the navigation panel, a
        // later child, draws over it.
        drawerLayout.addView(
                view,
                0, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ))

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // setSupportActionBar has just been called, so the action bar is expected to be non-null
        // here.
        actionBar!!.title = "番組検索"

        val drawerToggle = ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        // The toggle listens to drawer slides to animate the toolbar icon, and syncState matches
        // the icon to the drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle)
        drawerToggle.syncState()
        navigationView.setNavigationItemSelectedListener(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val smallestScreenDp = resources.configuration.smallestScreenWidthDp
            // Applies only when the smallest width is under 600dp (for example 360dp): the toolbar
            // scrolls off when content scrolls down, returns on any upward scroll, and snaps fully
            // shown or hidden. Reassigning layoutParams applies the new flags.
            if (smallestScreenDp < 600) {
                val appBarLayout = toolbar.layoutParams as AppBarLayout.LayoutParams
                appBarLayout.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                toolbar.layoutParams = appBarLayout
            }
        }

        // Unchecked cast: this throws if the layout has no fragment of this type under that id.
        resultFragment = supportFragmentManager.findFragmentById(R.id.resultFragment) as ResultFragment
        // Must be assigned before review() below, which reads and writes these preferences.
        pref = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE)

        val fabRefresh = findViewById<FloatingActionButton>(R.id.fabRefresh)
        fabRefresh.setOnClickListener { resultFragment.search() }

        review()

        /**
         * 広告読み込み
         */
        createBanner()
        createInterstitial()

        /**
         * 更新処理
         */
        try {
            // If the security provider is repairable, the user gets a Play services error
            // notification; if Play services is unavailable, startup continues without the update.
            ProviderInstaller.installIfNeeded(this)
        } catch (e: GooglePlayServicesRepairableException) {
            val error = e.connectionStatusCode
            GooglePlayServicesUtil.showErrorNotification(error, this)
        } catch (e: GooglePlayServicesNotAvailableException) {
            //端末をTLS透過化することができない
        }

        /**
         * リモートコンフィグ
         */
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // With a 12-hour minimum interval, fetchAndActivate reuses cached values when the last
        // fetch was less than 12 hours ago. None of these async calls is awaited, and the fetch
        // result is not observed here.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(App.REMOTE_CONFIG_MIN_FETCH_INTERVAL)
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()
    }

    override fun onStart() {
        super.onStart()
    }

    public override fun onResume() {
        super.onResume()

        avBanner?.resume()

        val menu = navigationView.menu
        val item = menu.findItem(R.id.navigation_main)
        // Selecting another drawer item checks it, so the main entry is re-checked whenever this
        // screen comes back to the foreground.
        item!!.isChecked = true
    }

    public override fun onPause() {
        avBanner?.pause()

        super.onPause()
    }

    public override fun onDestroy() {
        avBanner?.destroy()

        super.onDestroy()
    }

    /**
     * Returns true without inflating any items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Returning true marks the tapped item as selected. navigation_main starts a new MainActivity
     * on top of the current one, and the drawer closes for every item.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_main -> {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            R.id.navigation_keyword -> {
                val intent = Intent(this, KeywordActivity::class.java)
                startActivity(intent)
            }
            R.id.navigation_hide_filter -> {
                val intent = Intent(this, HideFilterActivity::class.java)
                startActivity(intent)
            }
            R.id.navigation_setting -> {
                val intent = Intent(this, SettingActivity::class.java)
                startActivity(intent)
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Callback from ResultFragment.Listener that opens the keyword screen.
     */
    override fun startKeywordSetting() {
        val intent = Intent(this, KeywordActivity::class.java)
        startActivity(intent)
    }

    private fun createBanner() {
        avBanner = AdView(this)
        avBanner?.setBackgroundColor(Color.BLACK)

        // Compares size buckets: small and normal screens get the 320×50 BANNER, while large and
        // xlarge screens get the 468×60 FULL_BANNER.
        val screenLayout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            avBanner?.adUnitId = "YOUR_BANNER_AD_UNIT_ID" // 本番用広告ユニットID
            avBanner?.adSize = AdSize.BANNER // 320 x 50
        } else {
            avBanner?.adUnitId = "YOUR_FULL_BANNER_AD_UNIT_ID" // 本番用広告ユニットID
            avBanner?.adSize = AdSize.FULL_BANNER // 468 x 60
        }

        val llAd = findViewById<LinearLayout>(R.id.llAd)
        // llAd comes from activity_main, so this works only after that view has been added to the
        // drawer.
        llAd.addView(avBanner)

        val request = AdRequest.Builder().build()
        avBanner?.loadAd(request)
    }

    /**
     * Converts the screen width to dp for an anchored adaptive banner; for example, 1080 px at
     * density 2.625 gives 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun createInterstitial() {
    }

    /**
     * Counts launches up to 30 while the review is not done, and shows the prompt once the count
     * reaches 30 and the search holds at least 6 keywords. Trace: at count 29 with 6 keywords, the
     * count becomes 30, is reset to 0 and the dialog appears. With only 5 keywords, the count
     * stays at 30 without further increments, and the prompt appears on the first launch after a
     * sixth keyword is added. After the done flag is set, the count stays at 0, so the prompt
     * never returns.
     */
    private fun review() {
        val count = pref.getInt(PREFKEY_REVIEW_COUNT, PREF_DEFAULT_REVIEW_COUNT)
        if (!pref.getBoolean(PREFKEY_REVIEW_DONE, PREF_DEFAULT_REVIEW_DONE)) {
            if (count < App.REVIEW_COUNT_CRITERIA) {
                pref.edit().putInt(PREFKEY_REVIEW_COUNT, count + 1).commit()
            }
        }

        val search = TvSearch(this)
        search.readPref()
        if (pref.getInt(PREFKEY_REVIEW_COUNT, PREF_DEFAULT_REVIEW_COUNT) >= App.REVIEW_COUNT_CRITERIA &&
                search.keywordList.size >= App.REVIEW_MIN_KEYWORD) {
            // The reset happens before the dialog is shown, so choosing "later" waits another 30
            // launches.
            pref.edit().putInt(PREFKEY_REVIEW_COUNT, 0).apply()

            val dialog = AlertDialog.Builder(this)
            // The dialog cannot be cancelled, so the user must choose one of its three buttons.
            dialog.setCancelable(false)
            dialog.setTitle("評価しませんか？")
            dialog.setMessage(
                    "TV番組一括検索をお使い頂き、ありがとうございます。" +
                    "もし気に入っていただけたらGooglePlayでアプリの評価していただけると開発の励みになります。" +
                    "星5点満点での評価のほか、コメントも可能です。"
            )
            dialog.setNeutralButton("あとで",
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            // "Do not rate" sets the done flag and records "No", which stops all further counting.
            dialog.setNegativeButton("評価しない",
                    DialogInterface.OnClickListener { dialog, which ->
                        pref.edit().putBoolean(PREFKEY_REVIEW_DONE, true).apply()
                        pref.edit().putString(PREFKEY_REVIEW_STATUS, "No").apply()
                        dialog.dismiss()
                    }
            )
            dialog.setPositiveButton("評価する",
                    DialogInterface.OnClickListener { dialog, which ->
                        pref.edit().putBoolean(PREFKEY_REVIEW_DONE, true).apply()
                        pref.edit().putString(PREFKEY_REVIEW_STATUS, "Yes").apply()
                        val intent = Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=jp.gr.java_conf.tvikkatsu"))
                        startActivity(intent)
                        dialog.dismiss()
                    }
            )
            dialog.create().show()
        }
    }

    private fun showInterstitial() {
    }

    companion object {
        /**
         * Name of the private SharedPreferences file that holds the review count, done flag and
         * status.
         */
        private val PREFNAME = "preference"
        private val PREFKEY_REVIEW_COUNT = "prefkey_review_count" // 評価取得回数
        private val PREFKEY_REVIEW_DONE = "prefkey_review_done" // 評価取得済みフラグ
        private val PREFKEY_REVIEW_STATUS = "prefkey_review_status" // 評価取得結果
        private val PREFKEY_INTERSTITIAL_COUNT = "prefkey_interstitial_count" // インタースティシャル取得回数

        private val PREF_DEFAULT_REVIEW_COUNT = 0
        private val PREF_DEFAULT_REVIEW_DONE = false

    }
}
