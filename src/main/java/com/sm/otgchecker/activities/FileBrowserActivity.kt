package com.sm.otgchecker.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import androidx.documentfile.provider.DocumentFile
import app.dialog.hideFileInfoDialog
import app.dialog.hideKeyboard
import com.common.module.storage.AppPref
import com.sm.otgchecker.R
import com.sm.otgchecker.databinding.ActivityFilemanagerBinding
import com.sm.otgchecker.datalayers.model.FileManagerModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Subclasses fill items in onFileReady or onDocumentFileReady, which run on the IO dispatcher, and
 * render them in updateAdapter on the main thread.
 */
abstract class FileBrowserActivity :
    BillingBaseActivity<ActivityFilemanagerBinding>(ActivityFilemanagerBinding::inflate) {

    var selectedUri: Uri? = null

    var customPath: String? = null

    var currentFile: File? = null

    var currentDocFile: DocumentFile? = null

    var currentPath: String? = null
        private set

    val items: MutableList<FileManagerModel> = ArrayList()

    var storageType: String = "PRIMARY_SELECTED"

    var usbUid = ""
    var secondaryUid = ""
    var currentTitle: String = ""

    /**
     * Both filters are read from preferences when the activity object is constructed, so later
     * changes to the stored values are not seen until it is created again.
     */
    var selectedFilter = getSelectedFilter("SELECTED_FILTER", true)

    var selectedFilterOrder = getSelectedFilter("SELECTED_FILTER_ORDER")

    var copyFromPrimaryKey = "IS_COPY_FROM_PRIMARY"

    val storageManager: StorageManager by lazy {
        getSystemService(Context.STORAGE_SERVICE) as StorageManager
    }

    /**
     * SupervisorJob keeps one failed load from cancelling its sibling loads. Once this scope is
     * cancelled it cannot launch again, so reloadFiles replaces it.
     */
    var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** The listing that reloadFiles started last; the next reloadFiles cancels it. */
    private var loadJob: Job? = null

    var forceRefresh = false
    var copyMode = false
    var moveMode = false

    private val usbRemoverReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent?.action == "CUSTOM_USB_REMOVER_RECEIVER") {
                val uid = intent.getStringExtra("VOLUME_UID")

                // A null or empty UID is ignored, so an empty usbUid or secondaryUid never matches
                // a broadcast.
                if (uid != null && uid != ""
                    && (uid == usbUid || uid == secondaryUid)
                ) {
                    // Cancelling stops any listing still running on the volume that was removed.
                    if (coroutineScope.isActive) {
                        try {
                            coroutineScope.cancel()
                        } catch (_: Exception) {

                        }
                    }
                    // In copy or move mode the caller gets FINISH_SCREEN so it can close as well.
                    if (copyMode || moveMode)
                        setResult(RESULT_OK, Intent().putExtra("FINISH_SCREEN", true))

                    // This guard keeps a second broadcast from calling finish again on a closing
                    // screen.
                    if (!isFinishing) {
                        hideFileInfoDialog()
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Reads a stored filter value, falling back to the name-wise filter or the forward order.
     */
    private fun getSelectedFilter(key: String, isNameFilter: Boolean = false): String {
        val defaultValue = if (isNameFilter) "NAME_WISE_FILTER" else "FORWARD_ORDER"
        return AppPref.getInstance().sharedPreferences.getString(key, defaultValue) as String
    }

    /**
     * Registers a BroadcastReceiver to listen for the "CUSTOM_USB_REMOVER_RECEIVER" intent action.
     * Handles API level differences for receiver registration.
     */
    private fun registerUsbReceiver() {
        // From API 33 the exported flag is passed explicitly. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(
                usbRemoverReceiver,
                IntentFilter("CUSTOM_USB_REMOVER_RECEIVER"),
                RECEIVER_NOT_EXPORTED
            )
        else
            registerReceiver(usbRemoverReceiver, IntentFilter("CUSTOM_USB_REMOVER_RECEIVER"))
    }

    /**
     * Loads the selected file or directory path based on the storage type.
     * Handles both USB and primary storage.
     */
    private fun loadSelectedPath() {

        // Initializes file or document reference based on the selected storage type.
        if (storageType == "SELECTED_USB") {

            // If selectedUri is null, currentPath stays null and currentDocFile keeps its previous
            // value.
            selectedUri?.let {
                val docFile = DocumentFile.fromTreeUri(this, it)
                currentDocFile = docFile
                currentPath = docFile?.uri.toString()
            }

        } else {
            // With no customPath, browsing starts at the root of primary external storage.
            currentFile = customPath?.let { File(it) }
                ?: Environment.getExternalStorageDirectory()

            currentPath = currentFile?.absolutePath
        }
    }

    open fun setupView() {

        // The receiver is only unregistered in onDestroy, so setupView should run once per
        // activity.
        registerUsbReceiver()
        loadSelectedPath()

        binding.tvPath.apply {
            //  To scroll the long path
            movementMethod = ScrollingMovementMethod()

            isFocusable = true
            isFocusableInTouchMode = true

            requestFocus()  // To continue to scroll the long path to last
        }
    }

    fun refreshUi(isLoaded: Boolean) {

        val startAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        val endAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out)

        binding.tvTitle.text = currentTitle

        // If both are set, the File path is shown instead of the DocumentFile path.
        if (currentFile != null) {
            binding.tvPath.text = currentFile!!.absolutePath
        } else if (currentDocFile != null) {
            binding.tvPath.text = formatPath(currentDocFile!!.uri.path.toString())
        }

        // Manage layout visibility or hide unused layouts
        if (copyMode) {
            binding.tvActionTitle.text = getString(R.string.copy_here)
        } else if (moveMode) {
            binding.tvActionTitle.text = getString(R.string.move_here)
        }

        // forceRefresh shows the normal list even while copying or moving.
        if ((copyMode || moveMode) && !forceRefresh) {

            binding.llToolbarActions.visibility = View.GONE

            if (isLoaded) {
                binding.apply {
                    ivPasteAction.setImageResource(R.drawable.ic_paste)
                    llCopyMoveHeader.visibility = View.VISIBLE
                    llCopyMoveFooter.visibility = View.VISIBLE
                    llEmptyView.visibility = View.VISIBLE
                    llEmptyView.startAnimation(startAnim)
                }
            } else {
                binding.apply {
                    llCopyMoveHeader.visibility = View.GONE
                    llCopyMoveFooter.visibility = View.GONE
                    llEmptyView.visibility = View.GONE
                }
            }

            binding.llListOptions.visibility = View.GONE
            binding.llListContainer.visibility = View.GONE
        } else {
            if (isLoaded) {
                if (items.isNotEmpty()) {

                    binding.llEmptyView.visibility = View.GONE
                    binding.llEmptyView.startAnimation(endAnim)
                    binding.llListOptions.visibility = View.VISIBLE
                    binding.llListOptions.startAnimation(startAnim)
                    binding.llListContainer.visibility = View.VISIBLE
                    binding.llListContainer.startAnimation(startAnim)
                } else {

                    binding.llEmptyView.visibility = View.VISIBLE
                    binding.llEmptyView.startAnimation(startAnim)
                    binding.llListContainer.visibility = View.GONE
                    binding.llListContainer.startAnimation(endAnim)
                }
            } else {
                binding.apply {
                    llEmptyView.visibility = View.GONE
                    llEmptyView.startAnimation(endAnim)
                    llListOptions.visibility = View.GONE
                    llListContainer.visibility = View.GONE
                    llListContainer.startAnimation(endAnim)
                    llListOptions.startAnimation(endAnim)
                }
            }
        }

        // Hide the keyboard on the search action of the search field
        binding.edtSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(binding.edtSearch)
                true
            } else {
                false
            }
        }
    }

    abstract fun updateAdapter(isLoaded: Boolean = false)
    abstract suspend fun onFileReady(directory: File)
    abstract suspend fun onDocumentFileReady(directory: DocumentFile)

    /**
     * Clears the item list and prepares the screen to reload from the given file location.
     * Called when navigating into a file or folder.
     *
     * @param destinationFile The file or folder to be loaded into the current view.
     */
    protected fun reloadFiles(destinationFile: Any) {
        // A listing still running for the previous folder is cancelled, so its entries do not mix
        // with this one's.
        val previousLoad = loadJob?.apply { cancel() }

        // Stop any ongoing scroll and reset the empty data view
        binding.rvFiles.stopScroll()
        binding.rvFiles.setEmptyData("", "", 0, true)

        // Remove existing items and update the adapter
        items.clear()
        // Old rows are cleared from the adapter before the new load starts.
        updateAdapter()

        // Reset the empty data view again
        binding.rvFiles.setEmptyData("", "", 0, true)

        // Recreate coroutine scope if it is no longer active
        if (!coroutineScope.isActive) {
            // The scope may have been cancelled by USB removal, and a cancelled scope silently
            // ignores launch.
            coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        }

        // Launch coroutine to handle file loading. It waits for the cancelled listing to stop, then
        // clears what that listing added after the clear above.
        loadJob = coroutineScope.launch {
            previousLoad?.join()
            items.clear()
            // Any other type loads nothing, but the adapter is still refreshed.
            if (destinationFile is File) {
                onFileReady(destinationFile)
            } else if (destinationFile is DocumentFile) {
                onDocumentFileReady(destinationFile)
            }

            // Update adapter on the main thread
            withContext(Dispatchers.Main) {
                // If the scope is cancelled before this point, the adapter is not updated.
                updateAdapter(isLoaded = true)
            }
        }

        binding.rvFiles.requestFocus()
    }


    /**
     * Formats the path by replacing everything up to the first ":" with the storage name string.
     *
     * @param absolutePath The full path as a string.
     * @return The formatted path.
     */
    fun formatPath(absolutePath: String): String {
        // Only the first colon counts. For example, "/tree/VOL:DCIM/a:b" becomes the storage name
        // followed by ":DCIM/a:b".
        val colonIndex = absolutePath.indexOf(":")
        if (colonIndex == -1) {
            // no colon found, return as is
            return absolutePath
        } else {
            val remainingPath = absolutePath.substring(colonIndex + 1)
            return "${getString(R.string.storage_name)}:$remainingPath"
        }
    }

    /**
     * Counts how many files in the array are hidden: their name starts with ".".
     *
     * @param documentFiles Array of [DocumentFile] to check.
     * @return Number of files whose name starts with ".".
     */
    protected fun countDotEntries(documentFiles: Array<DocumentFile>?): Int {

        // Entries with a null name are not counted.
        if (documentFiles.isNullOrEmpty()) return 0
        return documentFiles.count { it.name?.startsWith(".") == true }
    }

    /**
     * Counts how many files in the array are hidden: their name starts with ".".
     *
     * @param files Array of [File] to check.
     * @return Number of files whose name starts with ".".
     */
    protected fun countDotFiles(files: Array<File>?): Int {
        if (files.isNullOrEmpty()) return 0
        return files.count { it.name.startsWith(".") }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pending loads are cancelled so they do not touch views after the activity is destroyed.
        if (coroutineScope.isActive) {
            coroutineScope.cancel()
        }

        // unregisterReceiver throws IllegalArgumentException if setupView never registered the
        // receiver.
        unregisterReceiver(usbRemoverReceiver)
    }

}
