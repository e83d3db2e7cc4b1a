/*
 * Shows a promotional card built from a cached JSON ad response. The cache file is parsed with
 * Gson into AdDataResponse, and its changeStatus supplies the logo, description, heading and
 * button text. The Play Store button opens the parsed URL. Continue starts MainActivity with a
 * comeFromDemo flag and finishes this screen.
 */
package com.sm.otgchecker.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.sm.otgchecker.ads.AdCallback
import app.dialog.readCacheFile
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.sm.otgchecker.databinding.ActivityDemoBinding

class DemoActivity : BillingBaseActivity<ActivityDemoBinding>(
    bindingInflater = DemoBindingInflater
) {

    /**
     * Assigned only in bindAdData, and read later by the click listeners, so those listeners must
     * be attached after parsing.
     */
    private lateinit var adDataResponse: AdDataResponse

    private fun bindAdData() {
        val jsonString = readCacheFile()
        adDataResponse = Gson().fromJson(jsonString, AdDataResponse::class.java)
        val changeStatus = adDataResponse.changeStatus
        try {
            Glide.with(this)
                .load(changeStatus?.appLogo).into(binding.ivAppLogo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        binding.tvDescription.text = changeStatus?.description

        // Button text may hold a heading and the button label separated by "##"
        val buttonTexts = changeStatus?.buttonText?.split("##")?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        // "Get it##Install" splits to heading "Get it" and button "Install". "Install" alone, or
        // "A##B##C" with three parts, puts the whole text on the button and leaves the heading as
        // laid out.
        if (buttonTexts != null && buttonTexts.size == 2) {
            binding.tvHeading.text = buttonTexts[0]
            binding.tvPlayStore.text = buttonTexts[1]
        } else {
            binding.tvPlayStore.text = changeStatus?.buttonText
        }

        setClickListeners()
    }

    private fun openPlayStore(url: String?) {
        // A null URL makes the tap do nothing.
        if (url == null) return
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        // Finishing here keeps the back key in MainActivity from returning to this screen.
        finish()
    }

    private fun setClickListeners() {
        binding.tvPlayStore.setOnClickListener {
            openPlayStore(adDataResponse.changeStatus?.playStoreUrl)
        }

        binding.tvContinue.setOnClickListener {
            openMainActivity()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindAdData()

    }

    override fun shouldFinishOnBack(): Boolean {
        // Back closes this activity and all activities below it in the task that share its
        // affinity.
        finishAffinity()
        return true
    }

    override val completionCallback: AdCallback?
        get() = null
}
