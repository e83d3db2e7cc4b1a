/*
 * An exit screen that reports its outcome through a result code. The system back key sets
 * ResultCodes.exitResultCode() with an empty Intent and finishes. btnBack goes through the back
 * dispatcher, and Cancel returns RESULT_CANCELED with the launching Intent.
 */
package com.sm.otgchecker.activities

import android.content.Intent
import android.os.Bundle
import com.sm.otgchecker.ads.AdCallback
import app.dialog.ResultCodes
import com.sm.otgchecker.databinding.ActivityExitBinding

class ExitActivity : BillingBaseActivity<ActivityExitBinding>(
    bindingInflater = ExitBindingInflater
) {

    private fun setupButtons() {
        binding.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.btnCancel.setOnClickListener {
            // The intent that started this activity is passed back unchanged as the result data.
            setResult(RESULT_CANCELED, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupButtons()
    }

    override val completionCallback: AdCallback?
        get() = null

    // Returns the exit result code to the caller and closes
    override fun shouldFinishOnBack(): Boolean {
        val resultIntent = Intent()
        setResult(ResultCodes.exitResultCode(), resultIntent)
        finish()
        return true
    }
}
