package com.sm.otgchecker.utils

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

/**
 * Native and interstitial ad glue. The ad SDK here never fills an ad (see stubs/): the native ad's
 * container stays hidden, and no interstitial holds up the screen or its back press.
 */
fun Activity.loadNativeAd(container: FrameLayout, isLarge: Boolean) {
    container.visibility = View.GONE
}

fun Activity.showInterstitialAdDirect() {}

fun Activity.showBackPressInterstitialAd() {}
