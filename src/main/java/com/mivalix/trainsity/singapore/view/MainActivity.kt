/*
 * Hosts the main screen: a swipeable pager of map fragments, a navigation drawer, a toolbar menu,
 * a route button and a banner ad. Pager moves and drawer picks both go through the current pager
 * index, which is saved to preferences, shown as the toolbar subtitle and reused on the next
 * launch. Map changes and route taps also decrement a stored interstitial countdown. Ads start
 * only after the consent manager allows them, whether that is known during onCreate or reported
 * later through onConsentUpdate.
 */
package com.mivalix.trainsity.singapore.view

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.common.GoogleAdListener
import com.mivalix.trainsity.singapore.common.GoogleIAdListener
import com.mivalix.trainsity.singapore.common.UmpConsentManager
import com.mivalix.trainsity.singapore.utils.Utils
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.ump.ConsentInformation
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, UmpConsentManager.Callbacks {

    /**
     * Preference keys shared through one preferences file, PREFS_NAME; the public ones can be used
     * by other classes to read the same settings.
     */
    companion object {
        private const val TAG = "MainActivity"
        private const val KEY_INTERSTITIAL_COUNT = "keyInterstitialCount"

        const val PREFS_NAME = "trainsityPrefs"
        const val PREFS_VERSION = "prefVersion"
        const val PREFS_LAST_UPDATED = "prefLastUpdated"
        const val PREFS_MAP_POSITION = "prefMapPosition"
        const val PREFS_NIGHT_MODE = "prefNightMode"
        const val PREFS_LEGAL_NOTICES = "prefLegalNotices"
        const val PREFS_NIGHT_MODE_IDX = "prefNightModeIdx"
        const val PREFS_ADVERTISEMENT = "prefAdvertisement"
    }

    private val INTERSTITIAL_INTERVAL = 5

    private var mCoordinatorLayout: CoordinatorLayout? = null
    private var mViewPager: ViewPager? = null
    private var mSectionsPageAdapter: SectionsPageAdapter? = null
    private var mNavigationView: NavigationView? = null
    var mAdView: AdView? = null

    /**
     * Counts down on each map change and each route tap, and is saved after every change. For
     * example 5 becomes 4 after one tap.
     */
    private var mInterstitialCount = INTERSTITIAL_INTERVAL

    private var mIAdListener: GoogleIAdListener? = null
    /**
     * Created on first use, so the consent manager is only fetched once the activity exists and
     * onCreate first touches it.
     */
    private val umpConsentManager: UmpConsentManager by lazy { UmpConsentManager.getInstance(this) }
    /**
     * Guards initializeMobileAdsSdk so the SDK is initialized at most once, even if both the
     * immediate check and the consent callback reach it.
     */
    private var mIsMobileAdsInitializedCalled = AtomicBoolean(false)

    /**
     * Creates one map fragment per pager position. The page count comes from
     * SVGMapFragment.gMapCount, so pager indices run from 0 to that count minus one.
     */
    inner class SectionsPageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return SVGMapFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return SVGMapFragment.gMapCount
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set Day/Night mode before super.onCreate() call.
        val index: Int = Utils.getPreference(App.getInstance(), PREFS_NAME, PREFS_NIGHT_MODE_IDX, 0) as Int
        // The stored index picks an entry from dark_theme_values, and that entry must parse as an
        // integer night-mode constant. The default index 0 takes the first entry.
        val nightMode = resources.getStringArray(R.array.dark_theme_values)[index]
        // Must run before super.onCreate so the first inflation already uses the chosen mode.
        AppCompatDelegate.setDefaultNightMode(nightMode.toInt())

        setTheme(R.style.AppTheme_NoActionBar)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        mCoordinatorLayout = findViewById(R.id.coordinatorLayout)

        mSectionsPageAdapter = SectionsPageAdapter(supportFragmentManager)

        mViewPager = findViewById(R.id.container)
        mViewPager!!.adapter = mSectionsPageAdapter

        // Both scrolling and selection report the position to onMapChange, so it can run many
        // times during one drag.
        mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                onMapChange(position)
            }

            override fun onPageSelected(position: Int) {
                onMapChange(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
        // Hides the banner while the drawer is being dragged and shows it again only once the
        // drawer is fully closed.
        val toggle = object : ActionBarDrawerToggle(this, drawer,
            toolbar, R.string.open_drawer, R.string.close_drawer) {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                if (mAdView != null) {
                    mAdView!!.visibility = View.GONE
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                if (mAdView != null) {
                    mAdView!!.visibility = View.VISIBLE
                }
            }
        }
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        mNavigationView = findViewById(R.id.navigation_view)
        // A null tint list keeps the menu icons in their own colors instead of a single tint.
        mNavigationView!!.itemIconTintList = null
        mNavigationView!!.setNavigationItemSelectedListener(this)

        // Restore last preference map position if one is saved.
        val prefMapNum: Int = Utils.getPreference(this, PREFS_NAME, PREFS_MAP_POSITION, 0) as Int
        // Returns the user to the map that was shown last; with no saved value this is page 0.
        mViewPager!!.currentItem = prefMapNum
        mSectionsPageAdapter!!.notifyDataSetChanged()

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        // Each tap lowers and saves the countdown before opening the route screen, with no route
        // preselected.
        fab.setOnClickListener {
            mInterstitialCount--
            Utils.savePreference(applicationContext, PREFS_NAME, KEY_INTERSTITIAL_COUNT, mInterstitialCount)

            val intent: Intent = RouteActivity.makeShowIntent(this, null, null)
            showIntentAfterInterstitialAd(intent)
        }
        mAdView = findViewById(R.id.mainAdView)
        // Listener for the banner ad.
        mAdView!!.adListener = GoogleAdListener(this, mAdView!!)

        // Create InterstitialAdListener.
        mIAdListener = GoogleIAdListener(applicationContext, resources.getString(R.string.admob_unit_interstitial_id))

        // Check ad consent before initializing ads.
        umpConsentManager.setListener(this)
        // The listener is set first, so a consent update that arrives during this check can reach
        // onConsentUpdate.
        umpConsentManager.checkConsent(this)
        if (umpConsentManager.canRequestAds) {
            initializeMobileAdsSdk()
        }

        // Runs last in onCreate and replaces the in-memory countdown with the stored value, or
        // with INTERSTITIAL_INTERVAL if none is saved.
        mInterstitialCount = Utils.getPreference(applicationContext, PREFS_NAME, KEY_INTERSTITIAL_COUNT, INTERSTITIAL_INTERVAL) as Int
    }

    override fun onResume() {
        super.onResume()
        // Forwards the activity lifecycle to the banner so it pauses, resumes and is released
        // together with the screen.
        mAdView?.resume()
    }

    override fun onPause() {
        super.onPause()
        mAdView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdView?.destroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId

        // The selection is still passed on to the superclass afterwards, so the method returns
        // whatever that call returns.
        if (id == R.id.menu_train_service_status) {
            // Show Train Service Status page
            val intent: Intent = ServiceStatusActivity.makeIntent(this)
            showIntentAfterInterstitialAd(intent)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        var intent: Intent?
        when {
            // Items with an order below 100 are map entries, and their order is used directly as
            // the pager index. For example, order 2 shows page 2.
            item.order < 100 -> {

                mViewPager!!.currentItem = item.order
                mSectionsPageAdapter!!.notifyDataSetChanged()
            }
            else -> {

                // Items at order 100 or above are matched by id. Any id not listed here does
                // nothing except close the drawer.
                when (id) {
                    R.id.nav_about -> {
                        // Show About page
                        intent = AboutFragmentActivity.makeShowIntent(this)
                        showIntentAfterInterstitialAd(intent)
                    }
                    R.id.nav_train_service_status -> {
                        // Show Train Service Status page
                        intent = ServiceStatusActivity.makeIntent(this)
                        showIntentAfterInterstitialAd(intent)
                    }
                }
            }
        }
        // The drawer closes and true is returned for every item, so each item is shown as
        // selected.
        val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Ads are requested as personalized unless a caller passes false.
     */
    private fun requestAds(isPersonalized: Boolean = true) {
        Utils.requestGoogleAd(this, mAdView!!, isPersonalized)
    }

    override fun onConsentUpdate(consentInformation: ConsentInformation) {
        initializeMobileAdsSdk()
    }

    /** Initialize the Mobile Ads SDK if necessary.  */
    private fun initializeMobileAdsSdk() {
        // getAndSet returns the old flag and sets it in one step, so only the first caller gets
        // past this check.
        if (mIsMobileAdsInitializedCalled.getAndSet(true)) {
            return
        }

        MobileAds.initialize(this)
        requestAds()
    }

    /**
     * The position is used as an index into the navigation menu, so the first menu items must
     * follow the same order as the pager pages. A position past the menu's size would fail in
     * getItem.
     */
    private fun onMapChange(position: Int) {
        // Save user's last map position
        Utils.savePreference(this, PREFS_NAME, PREFS_MAP_POSITION, position)

        // Get corresponding menu item Title.
        val menuTitle = mNavigationView!!.menu.getItem(position).title.toString()

        // Show the map name as the toolbar subtitle.
        if (supportActionBar != null) {
            supportActionBar!!.subtitle = menuTitle
        }

        // Count down towards the next interstitial ad.
        mInterstitialCount--
        Utils.savePreference(applicationContext, PREFS_NAME, KEY_INTERSTITIAL_COUNT, mInterstitialCount)
    }

    /**
     * Every screen change from the menu, the drawer or the route button goes through here.
     */
    private fun showIntentAfterInterstitialAd(intent: Intent) {
        // Interstitial ads are not shown for now; start the activity directly.
        startActivity(intent)
    }
}
