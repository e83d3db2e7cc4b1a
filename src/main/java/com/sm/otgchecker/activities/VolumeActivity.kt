package com.sm.otgchecker.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.activity.result.contract.ActivityResultContracts
import com.common.module.storage.AppPref
import com.sm.otgchecker.R
import com.sm.otgchecker.databinding.ActivityVolumeBinding
import com.sm.otgchecker.interfaces.VolumeClickListener
import ui.adapter.VolumeAdapter
import java.io.File

/**
 * Lists the storage volumes. Picking one opens the file manager on it: internal storage by its
 * path, a USB drive through the document tree the user grants for it. Opened from a selection, it
 * picks the destination of a copy or move, and closes once the paste has ended.
 */
class VolumeActivity : BillingBaseActivity<ActivityVolumeBinding>(ActivityVolumeBinding::inflate), VolumeClickListener {

    private val storageManager by lazy { getSystemService(Context.STORAGE_SERVICE) as StorageManager }

    // The USB volume whose tree the user is asked for.
    private var pendingVolume: StorageVolume? = null

    private val treeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val volume = pendingVolume
        val treeUri = result.data?.data
        if (result.resultCode == RESULT_OK && volume != null && treeUri != null) {
            // The grant is kept across restarts; the volume's stats and free space read it by uuid.
            contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            AppPref.getInstance().setValue(volume.uuid ?: "", treeUri.toString())
            AppPref.getInstance().setValue(AppPref.USB_TREE_URI, treeUri.toString())
            binding.rvVolumes.adapter?.notifyDataSetChanged()
            openFileManager(volume, treeUri.toString())
        }
    }

    // A copy or move that ended closes this screen too, and the source screen reloads.
    private val fileManagerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val forPaste = intent.getBooleanExtra("IS_COME_FOR_COPY", false) || intent.getBooleanExtra("IS_COME_FOR_MOVE", false)
        if (result.resultCode == RESULT_OK && forPaste) {
            setResult(RESULT_OK, Intent().putExtra("REFRESH_SCREEN", true))
            finish()
        }
    }

    // An unmounted or ejected volume is told to every open browser on it, which then closes.
    private val volumeStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val path = intent.data?.path ?: return
            val uuid = storageManager.getStorageVolume(File(path))?.uuid ?: return
            sendBroadcast(Intent("CUSTOM_USB_REMOVER_RECEIVER").putExtra("VOLUME_UID", uuid).setPackage(packageName))
            loadVolumes()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.toolbar.tvTitle.setText(R.string.volumes_title)
        binding.toolbar.ivBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        loadVolumes()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addDataScheme("file")
        }
        // The volume broadcasts come from the system, which a not-exported receiver still hears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(volumeStateReceiver, filter, RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(volumeStateReceiver, filter)
    }

    private fun loadVolumes() {
        binding.rvVolumes.adapter = VolumeAdapter(ArrayList(storageManager.storageVolumes), this)
    }

    override fun onVolumeSelected(volume: StorageVolume, position: Int, path: String?) {
        if (volume.isPrimary) {
            @Suppress("DEPRECATION")
            openFileManager(volume, path ?: Environment.getExternalStorageDirectory().path)
            return
        }
        // A tree granted before is used again while its permission holds.
        val treeUri = AppPref.getInstance().sharedPreferences.getString(volume.uuid ?: "", "")!!
        if (treeUri.isNotEmpty() && contentResolver.persistedUriPermissions.any { it.uri.toString() == treeUri }) {
            openFileManager(volume, treeUri)
        } else {
            pendingVolume = volume
            treeLauncher.launch(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) volume.createOpenDocumentTreeIntent()
                else Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            )
        }
    }

    private fun openFileManager(volume: StorageVolume, path: String) {
        val intent = Intent(this, FileManagerActivity::class.java)
        // A copy or move hands on what the source screen said (IS_COME_FOR_*, COPY_FROM, COPY_VOLUME_USB_UID).
        this.intent.extras?.let { intent.putExtras(it) }
        intent.putExtra("SELECTED_TYPE", if (volume.isPrimary) "PRIMARY_SELECTED" else "SELECTED_USB")
            .putExtra("SELECTED_PATH", path)
            .putExtra("STORAGE_NAME", if (volume.isPrimary) getString(R.string.internalStorage) else volume.getDescription(this))
            .putExtra("VOLUME_UID", volume.uuid ?: "")
        fileManagerLauncher.launch(intent)
    }

    override fun shouldFinishOnBack(): Boolean = true

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(volumeStateReceiver)
    }
}
