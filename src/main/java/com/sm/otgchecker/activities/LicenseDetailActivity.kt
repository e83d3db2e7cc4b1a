/*
 * Displays the app's bundled HTML license pages in a WebView under a toolbar titled with the
 * license string. onCreate sets up the toolbar, pads the WebView, and then lists the license asset
 * folder. Each .html file it finds is loaded through an android_asset URL. No ad completion
 * callback is supplied to the base class.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import com.sm.otgchecker.databinding.CommanActivityWebviewAllBinding
import com.sm.otgchecker.ads.AdCallback
import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup

class LicenseDetailActivity : BillingBaseActivity<CommanActivityWebviewAllBinding>(LicenseInflater) {

    override fun shouldFinishOnBack(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    override val completionCallback: AdCallback?
        get() = null

    /**
     * Initialize and setup view components
     */
    private fun setupViews() {
        setupToolbar()
        setupWebViewMargins()
        loadLicenseFiles()
    }

    /**
     * Set horizontal margins for the web view
     */
    private fun setupWebViewMargins() {
        // Casts the existing layout params to MarginLayoutParams, so the cast throws if the parent
        // gives another type; the margins are 20 pixels left and right.
        binding.webView.layoutParams = (binding.webView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMargins(20, 0, 20, 0)
        }
    }

    /**
     * Load all HTML license files from assets
     */
    private fun loadLicenseFiles() {
        binding.webView.apply {
            clearCache(true)
            settings.builtInZoomControls = true
            setInitialScale(2)
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
        }

        try {
            assets.list(APP_EULA_SUBDIR)?.forEach { eulaFile ->
                if (!TextUtils.isEmpty(eulaFile) && eulaFile.endsWith(HTML_EXTENSION)) {
                    binding.webView.loadUrl("$ANDROID_ASSET_PREFIX$eulaFile")
                }
            }
        } catch (e: Exception) {
            // A failure while listing or loading is only printed, and the activity stays open.
            e.printStackTrace()
        }
    }

    /**
     * Setup toolbar with title and back button
     */
    private fun setupToolbar() {
        binding.toolbar.tvTitle.setText(R.string.title_license)
        binding.toolbar.ivBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    companion object {
        private const val APP_EULA_SUBDIR = "license"
        /**
         * Built from the subdirectory constant, so the asset listing and the URL always point at
         * the same folder.
         */
        private const val ANDROID_ASSET_PREFIX = "file:///android_asset/$APP_EULA_SUBDIR/"
        private const val HTML_EXTENSION = ".html"
    }

}
