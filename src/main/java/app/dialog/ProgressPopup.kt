/*
 * Shows a centred popup with a progress bar, a percentage, a running count and a total, and dims
 * the screen behind it through a separate view. show makes that view visible, and any dismissal
 * hides it again through the dismiss listener. The setters only change the displayed text. reset
 * clears every field and dismisses the popup, but only when it is showing.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow
import com.common.module.utils.SCREEN_WIDTH
import com.sm.otgchecker.databinding.ProgressPopupBinding

@SuppressLint("SetTextI18n")
class ProgressPopup(context: Context, vwDullView: View) {

    private var dullView: View = vwDullView

    /**
     * Backs incrementCount only; setCount does not change it.
     */
    private var count = 0

    private val binding = ProgressPopupBinding.inflate(LayoutInflater.from(context))

    private val popupWindow = PopupWindow(binding.root, MATCH_PARENT, WRAP_CONTENT, true)

    init {
        popupWindow.isOutsideTouchable = false
        popupWindow.isFocusable = false
        // With SCREEN_WIDTH 1080, the width is 1080 − 180 = 900 px, five sixths of the screen.
        popupWindow.width = SCREEN_WIDTH - (SCREEN_WIDTH / 6)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Runs on every dismissal, including the one in reset, so the dimming view never outlives
        // the popup.
        popupWindow.setOnDismissListener {
            hideDullView(this)
        }
    }

    private fun hideDullView(progressPopup: ProgressPopup) {
        progressPopup.dullView.visibility = View.GONE
    }

    fun reset() {
        try {
            // When the popup is not showing, nothing is cleared, and stale text and count survive
            // until the next show or setter.
            if (popupWindow.isShowing) {
                binding.progressBar.progress = 0
                binding.percentText.text = "0%"
                binding.totalText.text = "0"
                binding.countText.text = "0"
                count = 0
                popupWindow.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    val isShowing: Boolean
        get() = popupWindow.isShowing

    fun show(anchorView: View) {
        // Only the bar is zeroed here; the texts and the internal count keep their earlier values.
        binding.progressBar.progress = 0
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0)
        dullView.visibility = View.VISIBLE
    }

    fun incrementCount() {
        // Pre-increment means the first call displays 1.
        binding.countText.text = (++count).toString()
    }

    /**
     * Only the label changes, so a later incrementCount continues from the internal count, not
     * from this value.
     */
    fun setCount(count: Int) {
        binding.countText.text = count.toString()
    }

    fun setProgress(progress: Int) {
        binding.progressBar.progress = progress
        // The value is neither clamped nor checked, so the text shows whatever is passed.
        binding.percentText.text = "$progress%"
    }

    fun setTitleAndCount(title: String, count: Int) {
        binding.titleText.text = title
        binding.totalText.text = count.toString()
    }
}
