package com.sm.otgchecker

import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.sm.otgchecker.activities.FileManagerActivity
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import usbdrive.UsbDriveProvider
import java.io.File
import java.time.Duration

// Runs the main looper, its clock moving on, until cond holds: the file manager lists and copies
// on IO threads, and animations and delayed steps wait for the clock.
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

// A fresh folder in (Robolectric's) external storage, filled with the given entries: names ending
// in "/" are folders, the others files holding their own name.
fun makeFolder(name: String, vararg entries: String): File {
    val root = File(Environment.getExternalStorageDirectory(), name)
    root.deleteRecursively()
    root.mkdirs()
    for (e in entries) {
        val f = File(root, e.trimEnd('/'))
        if (e.endsWith("/")) f.mkdirs() else { f.parentFile!!.mkdirs(); f.writeText(e) }
    }
    return root
}

// AppPref keeps the preferences of the first application of the test JVM: every test starts them empty.
fun resetPrefs() {
    AppPref.getInstance().sharedPreferences.edit().clear().commit()
}

fun fileManagerIntent(path: String, type: String = "PRIMARY_SELECTED"): Intent =
    Intent(RuntimeEnvironment.getApplication(), FileManagerActivity::class.java)
        .putExtra("SELECTED_TYPE", type)
        .putExtra("SELECTED_PATH", path)
        .putExtra("STORAGE_NAME", "Internal storage")
        .putExtra("VOLUME_UID", "")

fun openFileManager(intent: Intent): ActivityController<FileManagerActivity> =
    Robolectric.buildActivity(FileManagerActivity::class.java, intent).setup()

// True once the work the screen runs on its IO scope, its listing among it, has ended.
fun listingEnded(activity: FileManagerActivity) = activity.coroutineScope.coroutineContext[Job]!!.children.none { it.isActive }

// Opens the file manager and waits until its listing has ended and shows.
fun openListed(intent: Intent): FileManagerActivity {
    val activity = openFileManager(intent).get()
    waitUntil { listingEnded(activity) && activity.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE && shownNames(activity).isNotEmpty() }
    return activity
}

// The names the list shows, in order, once it has laid out its rows.
fun shownNames(activity: FileManagerActivity): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.rvFiles)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 5000)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
}

fun row(activity: FileManagerActivity, name: String): View {
    shownNames(activity)
    val list = activity.findViewById<RecyclerView>(R.id.rvFiles)
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tvName).text == name }
}

fun ViewGroup.texts(): List<String> = (0 until childCount).flatMap {
    when (val v = getChildAt(it)) { is TextView -> listOf(v.text.toString()); is ViewGroup -> v.texts(); else -> emptyList() }
}

// A USB drive: the stand-in provider over a fresh local folder, registered with Robolectric, with
// its mounted volume (uuid "USB1") and plenty of free space. Returns the folder and the tree URI.
fun attachUsbDrive(): Pair<File, Uri> {
    val app = RuntimeEnvironment.getApplication()
    val dir = File(app.cacheDir, "usb-drive").apply { deleteRecursively(); mkdirs() }
    val provider = UsbDriveProvider(dir, "USB1")
    provider.attachInfo(app, ProviderInfo().apply { authority = UsbDriveProvider.AUTHORITY })
    ShadowContentResolver.registerProviderInternal(UsbDriveProvider.AUTHORITY, provider)
    shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
        StorageVolumeBuilder("usb", dir, "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setFsUuid("USB1").setIsPrimary(false).setIsRemovable(true).build()
    )
    ShadowStatFs.registerStats(dir, 15_728_640, 3_906_250, 3_906_250)
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 15_728_640, 3_906_250, 3_906_250)
    return dir to provider.treeUri
}

fun usbIntent(treeUri: Uri): Intent = fileManagerIntent(treeUri.toString(), "SELECTED_USB")
    .putExtra("VOLUME_UID", "USB1").putExtra("STORAGE_NAME", "USB drive")
