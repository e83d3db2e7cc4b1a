package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.sm.otgchecker.R
import com.sm.otgchecker.databinding.ConflictDialogBinding
import com.sm.otgchecker.databinding.DialogFileInfoBinding
import com.sm.otgchecker.databinding.DialogMessageBinding
import com.sm.otgchecker.databinding.InputDialogBinding
import com.sm.otgchecker.databinding.PopupSortBinding

/**
 * The file manager's dialogs. Each kind keeps its latest dialog, so that its hide twin can close it.
 */
private var conflictDialog: Dialog? = null
private var cancelDialog: Dialog? = null
private var installDialog: Dialog? = null
private var fileInfoDialog: Dialog? = null
private var sortPopup: PopupWindow? = null

// A title, a message and one or two buttons; the positive button closes the dialog, then acts.
private fun showMessageDialog(
    context: Context,
    title: String,
    message: String,
    positive: Int,
    negative: Int?,
    onPositive: () -> Unit = {}
): Dialog {
    val dialog = Dialog(context)
    val binding = DialogMessageBinding.inflate(LayoutInflater.from(context))
    dialog.setContentView(binding.root)
    binding.tvDialogTitle.text = title
    binding.tvDialogMessage.text = message
    binding.tvPositive.setText(positive)
    binding.tvPositive.setOnClickListener {
        dialog.dismiss()
        onPositive()
    }
    if (negative == null) {
        binding.tvNegative.visibility = View.GONE
    } else {
        binding.tvNegative.setText(negative)
        binding.tvNegative.setOnClickListener { dialog.dismiss() }
    }
    dialog.show()
    return dialog
}

/**
 * Asks what to do with an entry that already exists: skip, rename or replace, optionally for all
 * later conflicts. info holds the entry's kind and its (shortened) name. The choice goes to onChoice,
 * which closes the dialog. The paste waits for that choice, so Back does not cancel the dialog;
 * onCancel runs only if something else cancels it.
 */
fun showConflictDialog(
    activity: Activity,
    info: Pair<String, String>,
    contentLayout: View,
    dullView: View,
    onChoice: (Pair<String, Boolean>, Dialog, ConflictDialogBinding) -> Unit,
    onCancel: () -> Unit
) {
    val dialog = Dialog(contentLayout.context)
    val binding = ConflictDialogBinding.inflate(LayoutInflater.from(activity))
    dialog.setContentView(binding.root)
    binding.tvConflictMessage.text = activity.getString(R.string.conflict_message, info.second)
    binding.tvSkip.setOnClickListener { onChoice(Pair("SKIP_FILE", binding.cbApplyToAll.isChecked), dialog, binding) }
    binding.tvRename.setOnClickListener { onChoice(Pair("RENAME_FILE", binding.cbApplyToAll.isChecked), dialog, binding) }
    binding.tvReplace.setOnClickListener { onChoice(Pair("REPLACE_FILE", binding.cbApplyToAll.isChecked), dialog, binding) }
    dialog.setCancelable(false)
    dialog.setOnCancelListener { onCancel() }
    dialog.setOnDismissListener { dullView.visibility = View.GONE }
    dullView.visibility = View.VISIBLE
    conflictDialog = dialog
    dialog.show()
}

fun hideConflictDialog() {
    conflictDialog?.dismiss()
    conflictDialog = null
}

/**
 * Asks for a name: a new folder's, or (isRename) a new name for the entry called defaultName. Save
 * hands the trimmed name to onSave, which shows its error in the dialog or closes it.
 */
fun Activity.showInputDialog(
    onSave: (String, Dialog, InputDialogBinding) -> Unit,
    isRename: Boolean = false,
    defaultName: String = "",
    isDirectory: Boolean = true
) {
    val dialog = Dialog(this)
    val binding = InputDialogBinding.inflate(LayoutInflater.from(this))
    dialog.setContentView(binding.root)
    binding.tvDialogTitle.setText(if (isRename) R.string.rename_title else R.string.create_folder)
    binding.etName.setText(defaultName)
    // A file's extension is left out of the selection, so typing keeps it.
    binding.etName.setSelection(0, if (isDirectory) defaultName.length else defaultName.substringBeforeLast(".").length)
    binding.tvCancel.setOnClickListener { dialog.dismiss() }
    binding.tvSave.setOnClickListener { onSave(binding.etName.text.toString().trim(), dialog, binding) }
    dialog.show()
}

fun showDeleteConfirm(activity: Activity, message: String, positiveAction: () -> Unit) {
    showMessageDialog(activity, activity.getString(R.string.delete), message, R.string.delete, R.string.cancel, positiveAction)
}

fun showCancelDialog(activity: Activity, title: String, onCancel: () -> Unit) {
    cancelDialog = showMessageDialog(activity, title, activity.getString(R.string.cancel_message), R.string.yes, R.string.no, onCancel)
}

fun hideCancelDialog() {
    cancelDialog?.dismiss()
    cancelDialog = null
}

fun showInstallDialog(context: Context, onAccept: () -> Unit) {
    installDialog = showMessageDialog(
        context, context.getString(R.string.install_title), context.getString(R.string.install_message),
        R.string.ok, R.string.cancel, onAccept
    )
}

fun hideInstallDialog() {
    installDialog?.dismiss()
    installDialog = null
}

// counts holds the numbers of files and of folders inside a directory.
fun Activity.showFileInfoDialog(
    name: String,
    path: String,
    date: String,
    counts: Pair<Int, Int>,
    size: String,
    isDirectory: Boolean
) {
    val dialog = Dialog(this)
    val binding = DialogFileInfoBinding.inflate(LayoutInflater.from(this))
    dialog.setContentView(binding.root)
    binding.tvInfoName.text = name
    binding.tvInfoPath.text = path
    binding.tvInfoDate.text = date
    binding.tvInfoSize.text = size
    binding.llInfoCount.visibility = if (isDirectory) View.VISIBLE else View.GONE
    binding.tvInfoCount.text = getString(R.string.files_folders_count, counts.first, counts.second)
    binding.tvOk.setOnClickListener { dialog.dismiss() }
    fileInfoDialog = dialog
    dialog.show()
}

fun hideFileInfoDialog() {
    fileInfoDialog?.dismiss()
    fileInfoDialog = null
}

/**
 * Offers the sort keys (name, size, time) and orders (forward, reverse), with the current ones
 * checked. A pick goes to onCallBack as its action name.
 */
fun Activity.showSortPopup(anchor: View, key: String, order: String, onCallBack: (String) -> Unit) {
    val binding = PopupSortBinding.inflate(LayoutInflater.from(this))
    val popup = PopupWindow(binding.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    val choices = mapOf(
        binding.rbName to "NAME_WISE_FILTER", binding.rbSize to "SIZE_WISE_FILTER", binding.rbTime to "TIME_WISE_FILTER",
        binding.rbForward to "FORWARD_ORDER", binding.rbReverse to "REVERSE_ORDER"
    )
    for ((button, action) in choices) {
        button.isChecked = action == key || action == order
        button.setOnClickListener {
            popup.dismiss()
            onCallBack(action)
        }
    }
    sortPopup = popup
    popup.showAsDropDown(anchor)
}

fun dismissSortPopup() {
    sortPopup?.dismiss()
    sortPopup = null
}

// No validated connection: the action needs one.
fun showNoConnectionDialog(activity: Activity) {
    showMessageDialog(activity, activity.getString(R.string.no_connection_title), activity.getString(R.string.no_connection_message), R.string.ok, null)
}

// A purchase is still pending.
fun showInfoDialog(activity: Activity) {
    showMessageDialog(activity, activity.getString(R.string.purchase_pending_title), activity.getString(R.string.purchase_pending_message), R.string.ok, null)
}

// Asks before leaving; leaving ends the whole task.
fun showExitPrompt(activity: Activity) {
    showMessageDialog(
        activity, activity.getString(R.string.exit_title), activity.getString(R.string.exit_message),
        R.string.exit, R.string.cancel
    ) { activity.finishAffinity() }
}

// The toolbar becomes the screen's action bar; the screen's own title view shows the title.
fun attachToolbar(activity: AppCompatActivity, toolbar: Toolbar) {
    activity.setSupportActionBar(toolbar)
    activity.supportActionBar?.setDisplayShowTitleEnabled(false)
}
