/*
 * Inflates the shared WebView layout binding that LicenseDetailActivity passes to its base class
 * as its view inflater.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.databinding.CommanActivityWebviewAllBinding
import android.view.LayoutInflater

object LicenseInflater : (LayoutInflater) -> CommanActivityWebviewAllBinding {
    override fun invoke(inflater: LayoutInflater): CommanActivityWebviewAllBinding =
        CommanActivityWebviewAllBinding.inflate(inflater)
}
