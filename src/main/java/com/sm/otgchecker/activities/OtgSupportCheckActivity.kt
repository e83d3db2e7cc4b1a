/*
 * Checks whether the device reports USB host support and shows the result as a title, description,
 * Lottie-style animation file and status image. onCreate calls the base setup first, then
 * setupViews, which loads ads, sets the toolbar title, wires the back arrow and finally fills the
 * status views. The activity hands itself out as its ad completion callback, so a finished ad
 * comes back through onComplete and reruns loadAds.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.sm.otgchecker.ads.AdCallback
import com.sm.otgchecker.databinding.ActivityOtgSupportCheckBinding
import com.sm.otgchecker.utils.loadNativeAd
import com.sm.otgchecker.utils.showBackPressInterstitialAd
import com.sm.otgchecker.utils.showInterstitialAdDirect

class OtgSupportCheckActivity : BillingBaseActivity<ActivityOtgSupportCheckBinding>(
    ActivityOtgSupportCheckBinding::inflate
), AdCallback {

    private fun setupViews() {
        loadAds()
        setupTitle()
        setupBackButton()
        // Status filling runs last; the result is read once per setupViews call and is not
        // rechecked later, such as when an ad completes.
        updateSupportStatus()
    }

    private fun updateSupportStatus() {
        // The feature flag reflects what the device declares, not whether a cable or device is
        // attached now.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            binding.titleText.text = getString(R.string.otg_supported_title)
            binding.description.text = getString(R.string.otg_supported_message)

            // Success Animation/UI
            binding.animationView.setAnimation("Congratulation.json")
            binding.statusImage.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_otg_supported
                )
            )
        } else {
            binding.titleText.text = getString(R.string.otg_not_supported_title)
            binding.description.text = getString(R.string.otg_not_supported_message)

            // Failure Animation/UI
            binding.animationView.setAnimation("oops.json")
            binding.statusImage.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_otg_not_supported
                )
            )
        }
    }

    /**
     * Each call also shows an interstitial, and onComplete calls this again, so every completed ad
     * callback repeats both.
     */
    private fun loadAds() {
        loadNativeAd(binding.flNativeAd, true)
        this.showInterstitialAdDirect()
    }

    private fun setupBackButton() {
        binding.toolbar.ivBack.setOnClickListener {
            // Routing through the dispatcher makes the arrow take the same path as the system back
            // gesture, including shouldFinishOnBack.
            onBackPressedDispatcher.onBackPressed()
        }
    }
    private fun setupTitle() {
        binding.toolbar.tvTitle.setText(getString(R.string.otg_support_check_title))
    }

    override fun shouldFinishOnBack(): Boolean {
        // The back-press interstitial is requested before true is returned, so it is asked for on
        // every back press.
        showBackPressInterstitialAd()
        return true
    }
    override fun onComplete() {
        loadAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupViews reads binding, so it must come after super.onCreate.
        setupViews()
    }

    override val completionCallback: AdCallback?
        get() = this
}
