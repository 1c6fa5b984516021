package com.mivalix.trainsity.singapore.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.GoogleAdListener
import com.mivalix.trainsity.singapore.common.StateRetainer
import com.mivalix.trainsity.singapore.common.UmpConsentManager
import com.mivalix.trainsity.singapore.model.DataSvcMediator
import com.mivalix.trainsity.singapore.utils.LoggerConfig
import com.mivalix.trainsity.singapore.utils.Utils
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayout
import com.google.android.ump.ConsentInformation
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the service list and detail fragments. In two-pane layout both containers stay visible; in
 * one-pane layout a hidden TabLayout swaps which container is shown.
 */
class ServiceStatusActivity
    : AppCompatActivity(),
        UmpConsentManager.Callbacks,
        StatusDetailFragment.Callbacks,
        ServiceStatusFragment.Callbacks {

    companion object {
        /** Log tag. */
        private val TAG = ServiceStatusActivity::class.java.simpleName

        /** Key to retain activity data for when state is lost due to configuration change. */
        private const val KEY_SELECTED_TAB = "keySelectedTab"

        /** Index of service lines tab */
        private const val TAB_INDEX_SERVICE_LINES = 0

        /** Index of service line details tab */
        private const val TAB_INDEX_SERVICE_STATUS_DETAIL = 1

        /**
         * Returns an appropriate context-specific[Intent] object for creating an instance of[ServiceStatusActivity] (this class).
         *
         * @param context Current UI context.
         * @return The context-specific instance of [Intent].
         */
        fun makeIntent(context: Context): Intent = Intent(context, ServiceStatusActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Represents mobile ad view. */
    private val mAdView by lazy { findViewById<AdView>(R.id.mainAdView) }

    /** Tells if current layout mode is two pane or one pane layout. */
    private val mTwoPane by lazy { findViewById<View>(R.id.twoPaneLayout) != null }

    /** [TabLayout] that represents every tab item. */
    private val mTabLayout by lazy { findViewById<TabLayout>(R.id.tabs) }

    /** Represents currently selected tab item for one pane layout. */
    private var mSelectedTab = 0

    /** Responsible for contact user to get consent. */
    private val mUmpConsentManager by lazy { UmpConsentManager.getInstance(this) }

    /** Responsible for retaining state of UI in certain situations like screen orientation change. */
    private lateinit var mStateRetainer: StateRetainer

    /** Represents a flag to tell if mobile ads was initialized or not. */
    private val mIsMobileAdsInitializedCalled = AtomicBoolean(false)

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before any lazy view property is read. mTwoPane, mAdView and mTabLayout each
        // call findViewById once and keep that result.
        setContentView(R.layout.activity_service_status)

        // The ViewModel survives configuration changes, so firstTimeIn() tells a fresh launch
        // apart from a recreation such as a rotation.
        mStateRetainer = ViewModelProvider(this)[StateRetainer::class.java]

        // Restore state from ViewModel if it exists, to have state retained for when user
        // for example rotates device.
        val firstTimeIn: Boolean = mStateRetainer.firstTimeIn()
        if (firstTimeIn) {
            if (!mTwoPane) {
                // A fresh one-pane launch starts on the list tab. Two-pane never stores a tab
                // because it has no tab switching.
                mStateRetainer.put(
                        KEY_SELECTED_TAB,
                        TAB_INDEX_SERVICE_LINES
                )
            }
        } else {
            if (!mTwoPane) {
                // Falls back to the list tab when nothing was stored, for example when the
                // previous instance was two-pane.
                mSelectedTab = mStateRetainer.get(KEY_SELECTED_TAB) as Int?
                        ?: TAB_INDEX_SERVICE_LINES
            }
        }

        setSupportActionBar(findViewById(R.id.toolbar))

        // Show the time when train service alerts were last updated.
        val lastUpdated = Utils.getPreference(
                this,
                "trainsityPrefs",
                "prefLastUpdated",
                ""
        ) as String
        supportActionBar?.subtitle = lastUpdated

        /*
         * Enable Up button as back button in Action Bar.
         */
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Listen for ad events.
        mAdView?.setAdListener(GoogleAdListener(this, mAdView))

        // The listener is set before checkConsent so that any consent callback reaches this
        // activity.
        mUmpConsentManager.setListener(this)

        // Check for latest consent status from cache.
        mUmpConsentManager.checkConsent(this)

        /*
         * Only ask ad service for ad after consent process is done and consent was given to
         * show ads.
         */
        if (mUmpConsentManager.canRequestAds) {
            // If cached consent already allows ads, they start now rather than waiting for
            // onConsentUpdate.
            initializeMobileAdsSdk()
        }

        if (mTwoPane) {
            // In two-pane mode, tabs are not visible.
            findViewById<View>(R.id.tabs).visibility = View.GONE
        } else {
            // In one-pane mode, tabs are visible.
            setupTabLayout()
        }

        // Runs after setupTabLayout. Tab selection only toggles container visibility, and those
        // containers exist in the layout before any fragment is added.
        initializeFragments()
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        super.onResume()
        if (mAdView != null) {
            mAdView.resume()
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onPause() {
        super.onPause()
        if (mAdView != null) {
            mAdView.pause()
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mAdView != null) {
            mAdView.destroy()
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    /**
     * Create and initialize fragments that will be in host's layout.
     */
    private fun initializeFragments() {
        try {
            val serviceStatusFragment = ServiceStatusFragment.getInstance()
            val statusDetailFragment = StatusDetailFragment()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction
                    .replace(R.id.container, serviceStatusFragment, "ServiceStatusFragment")
            fragmentTransaction
                    .replace(R.id.container_detail, statusDetailFragment, "StatusDetailFragment")
            fragmentTransaction.commit()
            // Runs the commit now, so both fragments can be found by tag as soon as onCreate
            // returns.
            fragmentManager.executePendingTransactions()
        } catch (e: Exception) {
            if (LoggerConfig.ON) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Set up tab layout.
     */
    private fun setupTabLayout() {
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Routes the tab through the same handler used for programmatic navigation from
                // onItemClick.
                onTabItemSelected(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Tab 0 is usually selected by default, so select() below fires a reselect rather
                // than a select. Handling it the same way still applies the container visibility.
                onTabItemSelected(tab.position)
            }
        })

        // Get the tab at currently selected index and touch it so it looks like user chose it.
        mTabLayout.getTabAt(mSelectedTab)?.select()

        // Keep the tabs hidden.
        mTabLayout.visibility = View.GONE
    }

    /**
     * When user touches a tab item in the bottom, take action involving going back and forth between
     * service lines list and the service lines details view.
     *
     * @param tabIndex The index of the tab item.
     */
    private fun onTabItemSelected(tabIndex: Int) {
        val containerView = findViewById<View>(R.id.container)
        val containerDetailView = findViewById<View>(R.id.container_detail)

        // Save currently selected tab for later reference.
        mSelectedTab = tabIndex
        // Any other index leaves visibility unchanged but is still stored.
        when (tabIndex) {
            TAB_INDEX_SERVICE_LINES -> {
                containerView.visibility = View.VISIBLE
                containerDetailView.visibility = View.GONE

                // When user goes from detail view to list view, this triggers widget to be visible.
                containerView.requestLayout()
            }
            TAB_INDEX_SERVICE_STATUS_DETAIL -> {
                containerView.visibility = View.GONE
                containerDetailView.visibility = View.VISIBLE

                // When user goes from list view to details, this forces the detail widget to re-layout.
                containerDetailView.requestLayout()
            }
        }

        // We only need to be aware of tab item index if we're in one pane layout. In two pane layout,
        // the layout is static and tabs are invisible.
        if (!mTwoPane) {
            // Stored so that a recreated activity reopens on the same pane.
            mStateRetainer.put(
                    KEY_SELECTED_TAB,
                    tabIndex
            )

            val layout = findViewById<View>(R.id.onePaneLayout)
            // The parent is laid out again after one child goes GONE and the other VISIBLE.
            layout.requestLayout()
        }
    }

    /**
     * Retrieves an instance of [ServiceStatusFragment] and refreshes it.
     */
    fun refreshFragments() {
        val fragment = Utils.findFragmentByTag(
                this,
                "ServiceStatusFragment"
        )
        if (fragment is ServiceStatusFragment) {
            fragment.refresh()
        }
    }

    /**
     * Request to show a mobile ad.
     *
     * @param isPersonalized Whether to request personalized ads.
     */
    private fun requestAds(isPersonalized: Boolean = true) {
        Utils.requestGoogleAd(this, mAdView, isPersonalized)
    }

    /**
     * Downloads the latest train service alerts when user swipes to refresh.
     *
     * @param sender Object that initiated the swipe action.
     */
    override fun onSwipeRefreshStart(sender: SwipeRefreshLayout) {
        // The indicator is set only if it is not already showing.
        if (!sender.isRefreshing) {
            sender.isRefreshing = true
        }
        // The download runs off the main thread, and the result is handled on Main because it
        // touches views, preferences and toasts. The work is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            val datapayload = withContext(Dispatchers.IO) {
                DataSvcMediator.getInstance(applicationContext).downloadTrainServiceAlerts()
            }
            withContext(Dispatchers.Main) {
                sender.isRefreshing = false
                // A null payload means the download failed.
                if (datapayload != null) {
                    /*
                     * Only save the last updated time and refresh the list when the data
                     * has changed.
                     */
                    val lastUpdated = datapayload.first
                    val sharedPrefsLastUpdated = Utils.getPreference(
                            this@ServiceStatusActivity,
                            "trainsityPrefs",
                            "prefLastUpdated",
                            ""
                    ) as String
                    // The timestamp string decides whether anything changed. When the stored value
                    // equals the downloaded one, for example both "10:05", nothing is saved or
                    // refreshed.
                    if (lastUpdated.contentEquals(sharedPrefsLastUpdated)) {
                        val toast = Toast.makeText(
                                this@ServiceStatusActivity,
                                getString(R.string.no_updates),
                                Toast.LENGTH_SHORT
                        )
                        toast.show()
                    } else {
                        Utils.savePreference(
                                this@ServiceStatusActivity,
                                "trainsityPrefs",
                                "prefLastUpdated",
                                lastUpdated
                        )
                        // The subtitle shows the same value that was just saved, matching what
                        // onCreate reads from preferences.
                        supportActionBar?.subtitle = lastUpdated
                        refreshFragments()
                    }
                } else {
                    val toast = Toast.makeText(
                            this@ServiceStatusActivity,
                            getString(R.string.unable_to_retrieve_train_service_alerts),
                            Toast.LENGTH_SHORT
                    )
                    toast.show()
                }

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onItemClick(
            id: String,
            detail: String,
            sender: View
    ) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The id becomes the clip label and the detail becomes the copied text.
        val clip = ClipData.newPlainText(id, detail)
        clipboard.setPrimaryClip(clip)
        val toastText = getString(R.string.copied_to_clipboard)
        val toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * {@inheritDoc}
     */
    override fun onItemClick(id: String, sender: View) {
        // Relies on initializeFragments having added the detail fragment under this tag.
        val fragment = Utils.findFragmentByTag(
                this,
                "StatusDetailFragment"
        ) as StatusDetailFragment
        if (!mTwoPane) {
            // In one-pane layout the detail container is shown before its content is refreshed. In
            // two-pane layout it is already visible.
            onTabItemSelected(TAB_INDEX_SERVICE_STATUS_DETAIL)
        }
        fragment.refresh(id)
    }

    /**
     * {@inheritDoc}
     */
    override fun onMoreClick(id: String, sender: View) {
    }

    /**
     * {@inheritDoc}
     *
     * Set up the mobile ads after user fills up consent form or when its not necessary to show such
     * a thing.
     */
    override fun onConsentUpdate(consentInformation: ConsentInformation) {
        // This can arrive after onCreate has already started ads. The guard in
        // initializeMobileAdsSdk turns a second call into a no-op.
        initializeMobileAdsSdk()
    }

    /**
     * Initialize the mobile ads and asks for ads.
     */
    private fun initializeMobileAdsSdk() {
        // Both onCreate and onConsentUpdate can call this. getAndSet lets only the first call
        // initialize the SDK and request an ad.
        if (mIsMobileAdsInitializedCalled.getAndSet(true)) {
            return
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this)

        // Set up the mobile ads.
        requestAds()
    }
}
