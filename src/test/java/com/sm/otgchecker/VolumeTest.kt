package com.sm.otgchecker

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.common.module.storage.AppPref
import com.sm.otgchecker.activities.FileManagerActivity
import com.sm.otgchecker.activities.MainActivity
import com.sm.otgchecker.activities.VolumeActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VolumeTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetPrefs()
        AppPref.getInstance().setValue(AppPref.isFirstTimeShowInfoScreen, false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun volumeButtonAsksForAllFilesAccessThenOpensVolumes() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Environment.isExternalStorageManager() looks at the first external dir, which the host must give.
        ShadowEnvironment.addExternalDir("emulated")
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        val allFiles = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE
        appOps.setMode(allFiles, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.volumeButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.allFilesPermissionTitle), dialog.findViewById<TextView>(R.id.txtRequestMessage).text)
        dialog.findViewById<View>(R.id.btnAllow).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.action)
        assertEquals("package:com.sm.otgchecker", settings.dataString)

        appOps.setMode(allFiles, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)
        assertEquals(VolumeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun deniedStoragePermissionShowsRationaleThatAsksAgainOrOpensSettings() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage[0], true)
        main.onRequestPermissionsResult(1001, storage, denied)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAllow).performClick()
        assertEquals(storage.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        // Denied for good: the app's settings page is the way left.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage[0], false)
        main.onRequestPermissionsResult(1001, storage, denied)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAllow).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.sm.otgchecker", settings.dataString)
    }

    @Test
    fun listsVolumesAndOpensInternalStorage() {
        val internal = Environment.getExternalStorageDirectory()
        // 60 GiB shows as a 64 GB volume; 16 GB of it free: 75 % used.
        ShadowStatFs.registerStats(internal, 15_728_640, 3_906_250, 3_906_250)
        val storage = shadowOf(app.getSystemService(StorageManager::class.java))
        storage.addStorageVolume(
            StorageVolumeBuilder("emulated", internal, "Shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build()
        )
        storage.addStorageVolume(
            StorageVolumeBuilder("usb", File("/mnt/media_rw/USB1"), "SanDisk USB", Process.myUserHandle(), "unmountable")
                .setFsUuid("USB1").setIsPrimary(false).setIsRemovable(true).build()
        )
        val volumes = Robolectric.buildActivity(VolumeActivity::class.java).setup().get()
        val list = volumes.findViewById<RecyclerView>(R.id.rvVolumes)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        val first = list.getChildAt(0)
        val second = list.getChildAt(1)
        assertEquals(app.getString(R.string.internalStorage), first.findViewById<TextView>(R.id.tvName).text)
        assertEquals(R.drawable.internalStorageIcon, shadowOf(first.findViewById<ImageView>(R.id.ivIcon).drawable).createdFromResId)
        assertEquals("75%", first.findViewById<TextView>(R.id.tvPercent).text)
        assertEquals(View.GONE, first.findViewById<View>(R.id.ivWarning).visibility)
        assertEquals("SanDisk USB", second.findViewById<TextView>(R.id.tvName).text)
        assertEquals(R.drawable.usbIcon, shadowOf(second.findViewById<ImageView>(R.id.ivIcon).drawable).createdFromResId)
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.ivWarning).visibility)

        first.performClick()
        val open = shadowOf(volumes).nextStartedActivityForResult.intent
        assertEquals(FileManagerActivity::class.java.name, open.component!!.className)
        assertEquals("PRIMARY_SELECTED", open.getStringExtra("SELECTED_TYPE"))
        assertEquals(internal.absolutePath, open.getStringExtra("SELECTED_PATH"))
        assertEquals(app.getString(R.string.internalStorage), open.getStringExtra("STORAGE_NAME"))
    }
}
