/*
 * Shows the info screen with a titled toolbar whose back icon goes back through the back
 * dispatcher. A first-time flag in AppPref chooses the icon: while the flag is still true (its
 * default when unset), the icon becomes a close mark. The back handler then clears the flag, so
 * later visits show the normal back icon.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import com.sm.otgchecker.databinding.ActivityInfoBinding
import com.sm.otgchecker.ads.AdCallback
import android.os.Bundle
import com.common.module.storage.AppPref

class InfoActivity : BillingBaseActivity<ActivityInfoBinding>(ActivityInfoInflater), AdCallback {


    override fun shouldFinishOnBack(): Boolean{
        val pref = AppPref.getInstance().sharedPreferences
        // The flag is written only while it is still true; later back presses find it false and
        // skip the write.
        if(pref.getBoolean(AppPref.isFirstTimeShowInfoScreen, true)){
            AppPref.getInstance().setValue(AppPref.isFirstTimeShowInfoScreen, false)
        }
        // Always lets the base class finish the activity on back.
        return true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }


    /**
     * The base class receives this activity as its AdCallback.
     */
    override val completionCallback: AdCallback?
        get() = this

    /**
     * Initialize and setup view components
     */
    private fun setupViews() {
        setupToolbar()
        setupCloseButton()
    }

    /**
     * Setup close button with click listener
     */
    private fun setupCloseButton() {
        binding.toolbar.ivBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onComplete() {
    }

    private fun setupToolbar() {
        val pref = AppPref.getInstance().sharedPreferences
        // Read in onCreate, before any back press clears the flag, so the first visit still sees
        // true.
        val isFirstTime = pref.getBoolean(AppPref.isFirstTimeShowInfoScreen, true)
        if(isFirstTime){
            binding.toolbar.ivBack.setImageResource(R.drawable.ic_close)
        }
        binding.toolbar.tvTitle.text = getString(R.string.title_info)
    }

}
