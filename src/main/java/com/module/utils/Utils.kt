/*
 * Two Context extensions build and show modal dialogs from view-binding layouts, each with a
 * transparent window background and a width of 90% of SCREEN_WIDTH. In each one, the secondary
 * button only dismisses the dialog, and the primary button also calls the caller's listener. They
 * share no state, and every call inflates and shows a new Dialog.
 */
package com.module.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.common.module.utils.SCREEN_WIDTH
import com.sm.otgchecker.databinding.SmDialogBuyAdfreeBinding
import com.sm.otgchecker.databinding.SmDialogForRateUsBinding

fun Context.showDialogBuyAdFree(
    onClickListener: View.OnClickListener,
) {
    val dialog = Dialog(this)
    val binding = SmDialogBuyAdfreeBinding.inflate(LayoutInflater.from(this))
    dialog.setContentView(binding.root)
    dialog.window?.apply {
        val attribs = WindowManager.LayoutParams()
        // Starts from the window's current attributes so that only the width and height below
        // change.
        attribs.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        attribs.width = WindowManager.LayoutParams.MATCH_PARENT
        attribs.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This final width replaces the MATCH_PARENT set above, using integer division: a
        // SCREEN_WIDTH of 1080 gives 1080 - 108 = 972 pixels, and 1075 gives 1075 - 107 = 968.
        attribs.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        attributes = attribs
    }
    // Outside taps are ignored, so only the buttons or the back key close the dialog.
    dialog.setCanceledOnTouchOutside(false)
    binding.apply {
        // The listener runs before dismiss, so the dialog is still showing while the callback
        // executes.
        tvBuy.setOnClickListener {
            onClickListener.onClick(it)
            dialog.dismiss()
        }
        tvNotNow.setOnClickListener {
            dialog.dismiss()
        }
    }
    dialog.show()
}

fun Context.showRateAppDialog(
    rateNowClickListener: View.OnClickListener,
) {
    val dialog = Dialog(this)
    val binding = SmDialogForRateUsBinding.inflate(LayoutInflater.from(this))
    dialog.setContentView(binding.root)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(false)
    dialog.window?.apply {
        val attribs = WindowManager.LayoutParams()
        attribs.copyFrom(attributes)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        attribs.width = WindowManager.LayoutParams.MATCH_PARENT
        attribs.height = WindowManager.LayoutParams.WRAP_CONTENT
        attribs.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        attributes = attribs
    }
    binding.tvLater.setOnClickListener {
        dialog.dismiss()
    }
    // Here dismiss comes first, so the dialog is already closing when the callback starts.
    binding.tvRateNow.setOnClickListener {
        dialog.dismiss()
        rateNowClickListener.onClick(it)
    }

    dialog.show()
}
