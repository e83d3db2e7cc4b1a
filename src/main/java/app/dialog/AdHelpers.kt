package app.dialog

import android.app.Activity
import android.content.Context
import android.view.View

/**
 * Glue between the screens and the ad SDK. The SDK here is a stand-in that never fills an ad
 * (see stubs/), so no banner or interstitial is ever shown: containers stay hidden and nothing
 * waits for an ad.
 */
fun Context.shouldShowBanner(): Boolean = !ResultCodes.isAdsRemoved() && isInternetAvailable()

fun showBanner(activity: Activity, container: View) {
    // No banner is available to fill the container.
    hideBanner(activity, container)
}

fun hideBanner(activity: Activity, container: View) {
    container.visibility = View.GONE
}

object ActivityHelpers {

    fun loadBannerAd(activity: Activity, container: View) {
        if (activity.shouldShowBanner()) showBanner(activity, container) else hideBanner(activity, container)
    }

    // No interstitial is loaded or shown; the screen goes on at once.
    fun loadInterstitialAd(activity: Activity) {}

    fun showExitAd(activity: Activity) {}
}
