package app.dialog

import com.sm.otgchecker.R
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.common.module.utils.SCREEN_WIDTH
import logging.AppLogger

/**
 * One shared dialog reference for the whole file. Each showRationaleDialog call replaces it, so
 * the dismiss helpers act only on the latest dialog.
 */
private var dialog: Dialog?=null

/**
 * Returns the first permission not granted, in array order, or an empty result when all are
 * granted.
 */
private fun findDeniedPermission(context: Context, permissions: Array<String>): String {
    for (perm in permissions) {
        if (ContextCompat.checkSelfPermission(context, perm)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return perm
        }
    }
    return ""
}

/**
 * Check if the calling context has a set of permissions.
 *
 * @return true if all permissions are already granted, false if at least one permission is not
 * yet granted.
 */
fun Context.hasPermissions(permissions: Array<String>): Boolean {
    return permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
}

/**
 * Check to see if we need to show the rationale for this permission.
 *
 * @return true if a rationale should be shown for the first permission not yet granted
 */
fun Activity.shouldShowRationale(permissions: Array<String>): Boolean {
    // Only the first denied permission is asked about. When every permission is granted the result
    // is false.
    val deniedPermission = findDeniedPermission(this, permissions)
    return !TextUtils.isEmpty(deniedPermission) &&
            shouldShowRequestPermissionRationale(deniedPermission)
}

/**
 * Invokes the system permission requester with the given {@code requestCode}.
 */
fun Activity.requestPermissions(permissions: Array<String>, requestCode: Int) {
    ActivityCompat.requestPermissions(this, permissions, requestCode)
}

/**
 * Shows a dialog explaining why the permission is being used. Handles posting a callback based on the user option.
 */
fun Activity.showRationaleDialog(
    requestMessage: String,
    purposeMessage: String,
    allowListener: View.OnClickListener,
    skipListener: View.OnClickListener
) {
    dialog = Dialog(this)
    dialog?.setContentView(R.layout.dialogPermission)
    val layoutParams = WindowManager.LayoutParams()
    val window = dialog?.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = MATCH_PARENT
        layoutParams.height = WRAP_CONTENT
        // Overrides the MATCH_PARENT width above with nine tenths of the screen width, e.g. 1080 -
        // 108 = 972.
        layoutParams.width = SCREEN_WIDTH - (SCREEN_WIDTH/10)
        window.attributes = layoutParams
    }

    val cardView = dialog?.findViewById<CardView>(R.id.cardView)
    val btnAllow = dialog?.findViewById<AppCompatTextView>(R.id.btnAllow)
    val btnSkip = dialog?.findViewById<AppCompatTextView>(R.id.btnSkip)
    val txtRequestMessage = dialog?.findViewById<AppCompatTextView>(R.id.txtRequestMessage)
    val txtPurposeMessage = dialog?.findViewById<AppCompatTextView>(R.id.txtPurposeMessage)
    txtRequestMessage?.text = requestMessage
    if (purposeMessage.isBlank()) {
        txtPurposeMessage?.visibility = View.GONE // Hide the purpose text if blank
    } else {
        txtPurposeMessage?.text = purposeMessage // Set text if not blank
    }
    val popupEnter = AnimationUtils.loadAnimation(this,
        R.anim.popupEnter
    )
    cardView?.startAnimation(popupEnter)
    // Back and outside taps don't close it, so the user must choose Allow or Skip.
    dialog?.setCancelable(false)

    btnAllow?.setOnClickListener { onAllowClicked(allowListener, it) }
    btnSkip?.setOnClickListener  { onSkipClicked(this, cardView, skipListener, it)}
    dialog?.show()
}

private fun onAllowClicked(onAllowClickListener: View.OnClickListener, view: View) {
    // Allow dismisses at once, before the listener runs.
    dialog?.dismiss()
    onAllowClickListener.onClick(view)
}

private fun onSkipClicked(activity: Activity, cardView: CardView?, onSkipClickListener: View.OnClickListener, view: View) {
    val popupExit = AnimationUtils.loadAnimation(activity,
        R.anim.popupExit
    )
    cardView?.startAnimation(popupExit)
    // Dismissal waits 206 ms so the exit animation can play. The skip listener runs immediately,
    // while the dialog is still showing.
    Handler(Looper.getMainLooper()).postDelayed({ dismissDialogDelayed() }, 206L)
    onSkipClickListener.onClick(view)
}

private fun dismissDialogDelayed() {
    dialog?.dismiss()
}

/**
 * Dismisses only if showing, then drops the reference so later calls do nothing. Exceptions are
 * printed and swallowed.
 */
fun dismissDialog(){
    try {
        if(dialog!=null) {
            if(dialog!!.isShowing){
                dialog!!.dismiss()
            }
        }
        AppLogger.log("hideDialogWhenDeniedPermission", "dismiss")
        dialog=null
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
