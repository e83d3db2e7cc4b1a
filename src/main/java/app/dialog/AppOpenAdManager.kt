/*
 * Loads and shows a full-screen app-open ad, but only when the caller says the device is
 * connected, isStore holds and the terms were agreed to. The loaded ad and the isShowingAd flag
 * live in the companion object, so they are shared by every instance. The foreground activity is
 * tracked through lifecycle callbacks registered at construction. showAdIfAvailable falls back to
 * loadAd whenever no fresh ad is ready or one is already on screen. After dismissal, the ad is
 * cleared and a new load starts at once.
 */
package app.dialog

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.sm.otgchecker.application.BaseApplication
import java.util.Date

class AppOpenAdManager(private val myApplication: BaseApplication) : Application.ActivityLifecycleCallbacks {

    /**
     * Epoch millis stamped on a successful load; the initial 0 is harmless because availability
     * also needs a non-null ad.
     */
    private var loadedTime: Long = 0
    /**
     * 4 hours gives a freshness window of 4 × 3,600,000 = 14,400,000 ms.
     */
    private var maxAgeHours: Long = 4
    /**
     * Set by any started or resumed activity and cleared when any activity is destroyed, even one
     * that is not the current one.
     */
    private var currentActivity: Activity? = null

    init {
        myApplication.registerActivityLifecycleCallbacks(this)
    }

    private val isAdAvailable: Boolean
        get() {
            return AppOpenAdManager.appOpenAd != null && wasLoadedWithin(maxAgeHours)
        }

    private fun wasLoadedWithin(hours: Long): Boolean {
        // Loaded 3 h ago: 10,800,000 < 14,400,000, so fresh; loaded 5 h ago: 18,000,000, so stale
        // and a reload is allowed.
        val msAgo = Date().time - loadedTime
        return msAgo < hours * 3600000L
    }

    fun loadAd(isConnected: Boolean, isStore: Boolean, isAgreedToTC: Boolean) {
        if (isConnected && isStore && isAgreedToTC) {
            // A fresh ad suppresses a new request, so calling this repeatedly while an ad is
            // cached costs nothing.
            if (!isAdAvailable) {
                val callback = object : AppOpenAd.AppOpenAdLoadCallback() {
                    // Only success is handled; a failed load leaves the stored ad and time as they
                    // were.
                    override fun onAdLoaded(appOpenAd: AppOpenAd) {
                        super.onAdLoaded(appOpenAd)
                        AppOpenAdManager.appOpenAd = appOpenAd
                        loadedTime = Date().time
                    }
                }
                val request = AdRequest.Builder().build()
                val context = myApplication
                AppOpenAd.load(
                    context,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    request,
                    callback
                )
            }
        }
    }

    fun showAdIfAvailable(isConnected: Boolean, isStore: Boolean, isAgreedToTC: Boolean) {
        if (isConnected && isStore && isAgreedToTC) {
            // In this case nothing is shown on this call; a load is attempted instead, and the
            // caller must call again later to display it.
            if (AppOpenAdManager.isShowingAd || !isAdAvailable) {
                loadAd(isConnected, isStore, isAgreedToTC)
                return
            }
            val adContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    // Clearing the ad before reloading is what lets loadAd pass its availability
                    // check and fetch a replacement.
                    override fun onAdDismissedFullScreenContent() {
                        AppOpenAdManager.appOpenAd = null
                        AppOpenAdManager.isShowingAd = false
                        loadAd(isConnected, isStore, isAgreedToTC)
                    }

                    // A show failure changes no state, so the same stored ad stays available to
                    // the next call.
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
                    override fun onAdShowedFullScreenContent() {
                        AppOpenAdManager.isShowingAd = true
                    }
                }
            // The ad is shown only while an activity is tracked; with none, this call shows
            // nothing.
            currentActivity?.let { AppOpenAdManager.appOpenAd?.show(it) }
            appOpenAd?.fullScreenContentCallback = adContentCallback
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    companion object {
        private var appOpenAd: AppOpenAd? = null
        private var isShowingAd = false

        var instance: AppOpenAdManager? = null
            private set

        /**
         * The first call builds the manager with the given application; later calls return that
         * same instance and ignore the argument.
         */
        fun get(baseApplication: BaseApplication): AppOpenAdManager? {
            if (instance == null) {
                instance = AppOpenAdManager(baseApplication)
            }
            return instance
        }
    }
}
