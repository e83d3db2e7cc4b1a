/*
 * Shows the page named by the "url" extra in a WebView with JavaScript and zoom enabled, under a
 * toolbar whose back arrow goes through the back dispatcher. onCreate calls setupViews and then
 * setupToolbar and setupWebView again, so each setup runs twice and the page load is issued twice.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import android.os.Bundle
import com.sm.otgchecker.ads.AdCallback
import com.sm.otgchecker.databinding.CommanActivityWebviewAllBinding

class PrivacyPolicyActivity : BillingBaseActivity<CommanActivityWebviewAllBinding>(
    CommanActivityWebviewAllBinding::inflate
) {

    private fun setupViews() {
        setupToolbar()
        setupWebView()
    }

    private fun setupWebView() {
        try {
            if (intent==null){
                // finish does not stop this method: the settings below still apply, and the
                // intent?. call skips loading when there is no intent.
                finish()
            }
            binding.webView.clearCache(true)
            binding.webView.settings.javaScriptEnabled = true
            binding.webView.settings.builtInZoomControls = true
            // A scale of 1 together with overview mode and a wide viewport opens the page zoomed
            // out to its full width.
            binding.webView.setInitialScale(1)
            binding.webView.settings.loadWithOverviewMode = true
            binding.webView.settings.useWideViewPort = true
            // A missing extra leaves the WebView empty.
            intent?.getStringExtra("url")?.let {
                binding.webView.loadUrl(it)
            }
        } catch (e: Exception) { }
    }


    private fun setupToolbar() {
        binding.toolbar.tvTitle.setText(R.string.privacy_policy)
        binding.toolbar.ivBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun shouldFinishOnBack(): Boolean {
        // Back here shows no ad.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
        setupToolbar()
        setupWebView()
    }

    override val completionCallback: AdCallback?
        get() = null
}
