package app.dialog

import com.sm.otgchecker.R

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageVolume
import android.provider.Settings
import android.system.Os
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile

import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessaging
import com.sm.otgchecker.activities.SplashActivity
import com.sm.otgchecker.datalayers.model.FileManagerModel

import logging.AppLogger

/**
 * Sorts a list of [FileManagerModel] items based on the given [criteria] and [order].
 *
 * The list is first split into two groups — directories and files — and each group is
 * sorted independently by the specified criterion (time, name, or size). The directories
 * group is always placed before the files group in the final result.
 *
 * @param files    The mutable list of file/folder items to sort. Modified in place.
 * @param criteria One of "TIME_WISE_FILTER", "NAME_WISE_FILTER" or "SIZE_WISE_FILTER".
 *                 Defaults to name-wise alphabetical sort.
 * @param order    Either "FORWARD_ORDER" (A→Z / oldest first / smallest first)
 *                 or any other value for the reverse direction.
 */
fun sortFiles(files: MutableList<FileManagerModel>, criteria: String, order: String) {
    // Together the two filters partition the list, so every item lands in exactly one group. Items
    // with a null file go with the files, because the null check fails.
    val folders = files.filter { it.file?.isDirectory == true }
    val fileItems = files.filter { it.file?.isDirectory != true }

    // Sort each group using the same logic
    val sortedFolders = when (criteria) {
        "TIME_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                // With the Long.MIN_VALUE fallback, items with a null file sort first in forward
                // order and last in reverse.
                folders.sortedBy { it.file?.lastModified() ?: Long.MIN_VALUE }
            else
                folders.sortedByDescending { it.file?.lastModified() ?: Long.MIN_VALUE }
        }

        "NAME_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                // Lowercasing makes name order case-insensitive. Kotlin orders null before any
                // name, so null names come first in forward order.
                folders.sortedBy { it.file?.name?.lowercase() }
            else
                folders.sortedByDescending { it.file?.name?.lowercase() }
        }

        "SIZE_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                folders.sortedBy { it.file?.length() ?: Long.MIN_VALUE }
            else
                folders.sortedByDescending { it.file?.length() ?: Long.MIN_VALUE }
        }

        else -> folders.sortedBy { it.file?.name?.lowercase() }
    }

    val sortedFiles = when (criteria) {
        "TIME_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                fileItems.sortedBy { it.file?.lastModified() ?: Long.MIN_VALUE }
            else
                fileItems.sortedByDescending { it.file?.lastModified() ?: Long.MIN_VALUE }
        }

        "NAME_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                fileItems.sortedBy { it.file?.name?.lowercase() }
            else
                fileItems.sortedByDescending { it.file?.name?.lowercase() }
        }

        "SIZE_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                fileItems.sortedBy { it.file?.length() ?: Long.MIN_VALUE }
            else
                fileItems.sortedByDescending { it.file?.length() ?: Long.MIN_VALUE }
        }

        else -> fileItems.sortedBy { it.file?.name?.lowercase() }
    }

    // Write back: folders first, then files
    files.clear()
    // Clearing and refilling keeps the same list instance, so callers holding the reference see
    // the new order. sortedBy is stable, so ties keep their original relative order.
    files.addAll(sortedFolders + sortedFiles)
}


/**
 * Sorts a list of [FileManagerModel] items by their `documentFile` property, based on
 * the given [criteria] and [order].
 *
 * Works the same way as [sortFiles] but operates on the `documentFile` property instead of
 * the `file` property.
 *
 * @param files    The mutable list of file/folder items to sort. Modified in place.
 * @param criteria One of "TIME_WISE_FILTER", "NAME_WISE_FILTER" or "SIZE_WISE_FILTER".
 *                 Defaults to name-wise alphabetical sort.
 * @param order    Either "FORWARD_ORDER" (A→Z / oldest first / smallest first)
 *                 or any other value for the reverse direction.
 */
fun sortDocumentFiles(files: MutableList<FileManagerModel>, criteria: String, order: String) {
    // A null documentFile counts as a file, not a folder.
    val folders = files.filter { it.documentFile?.isDirectory() == true }
    val fileItems = files.filter { it.documentFile?.isDirectory() != true }

    val sortedFolders = when (criteria) {
        "TIME_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                // lastModified() becomes null only when documentFile is null, and such items sort
                // first in forward order.
                folders.sortedBy { it.documentFile?.lastModified() }
            else
                folders.sortedByDescending { it.documentFile?.lastModified() }
        }

        "NAME_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                folders.sortedBy { it.documentFile?.name?.lowercase() }
            else
                folders.sortedByDescending { it.documentFile?.name?.lowercase() }
        }

        "SIZE_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                folders.sortedBy { it.documentFile?.length() }
            else
                folders.sortedByDescending { it.documentFile?.length() }
        }

        else -> folders.sortedBy { it.documentFile?.name?.lowercase() }
    }

    val sortedFiles = when (criteria) {
        "TIME_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                fileItems.sortedBy { it.documentFile?.lastModified() }
            else
                fileItems.sortedByDescending { it.documentFile?.lastModified() }
        }

        "NAME_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                fileItems.sortedBy { it.documentFile?.name?.lowercase() }
            else
                fileItems.sortedByDescending { it.documentFile?.name?.lowercase() }
        }

        "SIZE_WISE_FILTER" -> {
            if (order == "FORWARD_ORDER")
                fileItems.sortedBy { it.documentFile?.length() }
            else
                fileItems.sortedByDescending { it.documentFile?.length() }
        }

        else -> fileItems.sortedBy { it.documentFile?.name?.lowercase() }
    }

    // Refills the same list instance, with folders before files.
    files.clear()
    files.addAll(sortedFolders + sortedFiles)
}


fun Context.isInstalledFromStore(): Boolean {
    val installerPackages = arrayOf(
        "com.android.vending",           // Google Play
        "com.google.android.feedback",   // Google Play (alt)
        "com.sec.android.app.samsungapps", // Samsung Galaxy Store
        "com.realmestore.app",        // Realme Store
        "com.amazon.venezia",            // Amazon Appstore
        "vivo",                          // Vivo Store
        "xiaomi",                        // Xiaomi GetApps
        "com.heytap.market"              // OPPO/Realme (HeyTap Store)
    ).toMutableList()

    return try {
        // API 30+ reads the initiating installer from InstallSourceInfo; older releases use the
        // deprecated single installer name.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager?.getInstallSourceInfo(packageName)?.initiatingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager?.getInstallerPackageName(packageName)
        }
        // Matching is by substring, so the short entries match any installer name that contains
        // them. A null installer returns false.
        installer != null && installerPackages.any { installer.contains(it) }
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}


/**
 * Divides by units cubed. For example, 8,589,934,592 bytes gives 8.0 with 1024, and about 8.59
 * with 1000.
 */
fun bytesToUnits(bytes: Long, units: Double = 1024.0): Double {
    return bytes / (units * units * units) // Divide by units^3
}

fun Context.createSplashIntent(): Intent {
    return Intent(this@createSplashIntent, SplashActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Combined with NEW_TASK, this discards the existing task so the splash screen becomes
        // its root.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) // Clear the existing task
        putExtra(ResultCodes.getSplashExtraKey(), true)
    }
}

fun deleteTokenIfAdsRemoved() {
    val appPref = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
    if (appPref) {
        // Runs only when the stored remove-ads flag is true.
        FirebaseMessaging.getInstance().deleteToken()
    }
}

/**
 * The receiver is in GB. Values under 1.0 are shown in MB, so 0.5 becomes "512.00 MB". format uses
 * the default locale, so the decimal separator can vary.
 */
fun Double.formatSize(): String {
    return if (this < 1.0) {
        "%.2f MB".format(this * 1024)
    } else {
        "%.2f GB".format(this)
    }
}

@SuppressLint("UseKtx")
fun getAvailableBytes(context: Context, uuid: String): Long {
    try {
        // A missing key falls back to the empty default, which skips the lookup and returns 0.
        val uriString = AppPref.getInstance().sharedPreferences.getString(uuid, "")!!
        if (uriString.isNotEmpty()) {
            val documentFile = DocumentFile.fromTreeUri(context, uriString.toUri())
            documentFile?.let {
                // fstatvfs on an open descriptor reports the filesystem that holds the document.
                // f_bavail counts blocks available to unprivileged callers, and multiplying by
                // f_frsize converts blocks to bytes.
                context.contentResolver.openFileDescriptor(it.uri, "r")?.use { pfd ->
                    val stats = Os.fstatvfs(pfd.fileDescriptor)
                    val availableBlocks = stats.f_bavail
                    val blockSize = stats.f_frsize

                    return availableBlocks * blockSize
                }

            }
        }
    } catch (e: Exception) {
        // Every failure also yields 0, so callers see the same result for an error and for a
        // missing stored URI.
        e.printStackTrace()
    }

    return 0L
}

/**
 * Maps the given storage size in bytes to a GB step: 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024.
 *
 * The thresholds use power-of-two byte boundaries (2^31 = 2 GiB, 2^32 = 4 GiB, etc.).
 * Sizes of 2^40 bytes or more are returned as they are, in GB (base-1024).
 *
 * @param rawSizeInBytes The actual storage capacity as reported by the OS in bytes.
 * @return The matching GB step, or the size in GB for very large sizes.
 */
fun roundUpToGbStep(rawSizeInBytes: Long): Double {
    return when {
        // Each upper bound is a power of two in bytes. For example, 120,000,000,000 bytes lies
        // between 2^36 (about 68.7e9) and 2^37 (about 137.4e9), so it maps to 128.0.
        rawSizeInBytes <= (1L shl 31) -> 2.0
        rawSizeInBytes < (1L shl 32) -> 4.0
        rawSizeInBytes < (1L shl 33) -> 8.0
        rawSizeInBytes < (1L shl 34) -> 16.0
        rawSizeInBytes < (1L shl 35) -> 32.0
        rawSizeInBytes < (1L shl 36) -> 64.0
        rawSizeInBytes < (1L shl 37) -> 128.0
        rawSizeInBytes < (1L shl 38) -> 256.0
        rawSizeInBytes < (1L shl 39) -> 512.0
        rawSizeInBytes < (1L shl 40) -> 1024.0
        else -> bytesToUnits(rawSizeInBytes)
    }
}

/**
 * Returns (total, avail, used). Total is the rounded step size and avail is divided by the chosen
 * base, so used absorbs the difference. For example, a card reporting 59.5 GiB becomes total 64.0.
 * Its divisor is 1000, because 59.5 is not an exact step, so 20,000,000,000 free bytes gives avail
 * 20.0 and used 44.0.
 */
fun getStorageStats(context: Context, path: String?, volumeUuid: String? = null): Triple<Double, Double, Double> {
    try {
        if (path != null) {
            // StatFs throws IllegalArgumentException for an unusable path, which sends control to
            // the document-tree fallback.
            val stats = StatFs(path)

            val availableBlocks = stats.availableBlocksLong
            val blockSize = stats.blockSizeLong
            val totalSizeBytes = stats.blockCountLong * blockSize

            val actualTotalGb = bytesToUnits(totalSizeBytes)
            val divisor = getStorageUnitSize(actualTotalGb)

            val total = roundUpToGbStep(totalSizeBytes)
            val avail = bytesToUnits(availableBlocks * blockSize, units = divisor)
            val used = total - avail
            return Triple(total, avail, used)
        }
    } catch (_: Exception) {
        return getDocumentTreeStats(context, volumeUuid ?: "")
    }

    return Triple(0.0, 0.0, 0.0)
}

/**
 * Same arithmetic and order (total, avail, used) as getStorageStats. The uuid is
 * a preference key whose stored value is a document-tree URI string.
 */
fun getDocumentTreeStats(context: Context, uuid: String): Triple<Double, Double, Double> {
    try {
        val uriString = AppPref.getInstance().sharedPreferences.getString(uuid, "")!!
        if (uriString.isNotEmpty()) {
            val documentFile =
                DocumentFile.fromTreeUri(context, uriString.toUri())
                    ?: return Triple(
                        0.0,
                        0.0,
                        0.0,
                    )
            context.contentResolver.openFileDescriptor(documentFile.uri, "r")?.use { pfd ->
                val stats = Os.fstatvfs(pfd.fileDescriptor)

                val totalSizeBytes = stats.f_blocks * stats.f_frsize
                val availableSizeBytes = stats.f_bavail * stats.f_frsize

                val actualTotalGb = bytesToUnits(totalSizeBytes)
                val divisor = getStorageUnitSize(actualTotalGb)

                val total = roundUpToGbStep(totalSizeBytes)
                val avail = bytesToUnits(availableSizeBytes, units = divisor)
                val used = total - avail

                return Triple(total, avail, used)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return Triple(0.0, 0.0, 0.0)
}

/**
 * Determines the byte-unit divisor used when converting a raw byte count
 * into a "GB" figure.
 *
 * - **API 29 and below** — always base-1024.
 * - **API 30+** — base-1024 when [sizeInGb] is exactly 4, 8, 16, 32, 64, 128, 256,
 *   512 or 1024; base-1000 for any other value.
 *
 * @param sizeInGb The storage size already converted to GB using base-1024.
 *                 Only the API 30+ branch reads this value.
 * @return The divisor to use with [bytesToUnits] for the current OS and capacity.
 */
fun getStorageUnitSize(sizeInGb: Double): Double {
    // The comparison is exact Double equality, so base-1024 applies only when sizeInGb is
    // precisely one of these values. A size such as 63.9 falls through to base-1000.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return when (sizeInGb) {
            4.0 -> 1024.0   // 4 GB boundary   — divide by base-1024 three times
            8.0 -> 1024.0   // 8 GB boundary   — divide by base-1024 three times
            16.0 -> 1024.0   // 16 GB boundary  — divide by base-1024 three times
            32.0 -> 1024.0   // 32 GB boundary  — divide by base-1024 three times
            64.0 -> 1024.0   // 64 GB boundary  — divide by base-1024 three times
            128.0 -> 1024.0  // 128 GB boundary — divide by base-1024 three times
            256.0 -> 1024.0  // 256 GB boundary — divide by base-1024 three times
            512.0 -> 1024.0  // 512 GB boundary — divide by base-1024 three times
            1024.0 -> 1024.0  // 1 TB boundary   — divide by base-1024 three times
            else -> 1000.0  // Fallback        — base-1000
        }
    } else {
        // Strict base-1024 for all devices running Android 10 or below:
        //   1 GB = 1024^3 = 1,073,741,824 bytes
        return 1024.0
    }
}

/**
 * getPath is not public API and is called by reflection. Any failure, including a missing method,
 * returns null.
 */
fun getVolumePath(volume: StorageVolume): String? {
    try {
        val storageVolumeClass = StorageVolume::class.java
        val getPath = storageVolumeClass.getDeclaredMethod("getPath")
        getPath.isAccessible = true
        return getPath.invoke(volume) as String
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

fun Activity.hideKeyboard(view: View?) {
    try {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A null view passes a null window token.
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    } catch (e: Exception) {
        AppLogger.logError("KeyBoardUtil", e.toString())
    }
}

fun String.hasAudioExtension(): Boolean {
    return ResultCodes.getAudioExtensions().any { this.endsWith(it, ignoreCase = true) }
}

fun String.hasVideoExtension(): Boolean {
    return ResultCodes.getVideoExtensions().any { this.endsWith(it, ignoreCase = true) }
}

@SuppressLint("MissingPermission")
fun Context.isInternetAvailable(): Boolean {
    return try {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // VALIDATED requires the system to have confirmed working connectivity, not just an
        // attached network.
        capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (e: Exception) {
        try {
            e.printStackTrace()
            false
        } catch (e2: Exception) {
            e2.printStackTrace()
            false
        }
    }
}

fun String.hasDocumentExtension(): Boolean {
    return ResultCodes.getDocumentExtensions().any { this.endsWith(it, ignoreCase = true) }
}

fun String.hasArchiveExtension(): Boolean {
    return ResultCodes.getArchiveExtensions().any { this.endsWith(it, ignoreCase = true) }
}

// True when a removable external files directory lies on the given volume
fun Context.isRemovableVolume(volume: StorageVolume): Boolean {
    // Before API 30 volumePath is always null, so the result is always false there. An exception
    // ends the scan and also returns false.
    val externalFilesDirs = ContextCompat.getExternalFilesDirs(this, null)
    for (file in externalFilesDirs) {
        try {
            if (Environment.isExternalStorageRemovable(file)) {
                val volumePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    volume.directory?.absolutePath
                } else {
                    null
                }
                if (volumePath != null && file.absolutePath.startsWith(volumePath)) {
                    return true
                }
            }
        } catch (_: Exception) {
            break
        }
    }
    return false
}

fun String.hasApkExtension(): Boolean {
    return ResultCodes.getApkExtensions().any { this.endsWith(it, ignoreCase = true) }
}

fun Activity.openAppSettings(requestCode: Int) {
    val packageName = packageName
    val intent = Intent().apply {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        data = Uri.fromParts("package", packageName, null)
    }
    // A requestCode of zero or less launches the settings screen without expecting a result.
    if (requestCode > 0) {
        startActivityForResult(intent, requestCode)
    } else {
        startActivity(intent)
    }
}

fun Context.shareAppText(shareText: String) {
    val appPackageName = packageName
    val sendIntent = Intent()
    sendIntent.setAction(Intent.ACTION_SEND)
    sendIntent.putExtra(
        Intent.EXTRA_TEXT,
        shareText + "\n\n" + "https://play.google.com/store/apps/details?id=" + appPackageName
    )
    sendIntent.setType("text/plain")
    startActivity(Intent.createChooser(sendIntent, "Share"))
}

fun Context.openPlayStoreListing() {
    val packageName = packageName
    val uri = "market://details?id=$packageName".toUri()
    val intent =
        Intent(
            Intent.ACTION_VIEW,
            uri
        ).apply {
            // NO_HISTORY keeps the store page out of the back stack. The other flags open it as a
            // separate task.
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
        }
    try {
        startActivity(
            intent
        )
    } catch (_: ActivityNotFoundException) {
        // Reached when no app handles the market: scheme; the web listing is opened instead.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                "http://play.google.com/store/apps/details?id=$packageName".toUri()
            )
        )
    }
}

fun Activity.showKeyboard(view: View?) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun Context.showNotification(
    channelId: String,
    notificationId: Int,
    title: String,
    message: String,
    intent: Intent
) {
    val mNotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val contentIntent =
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
    val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val notificationColor =
        ContextCompat.getColor(this, R.color.notificationColor)
    // Channels exist only on API 26+. Creating a channel whose id already exists does not change
    // its importance or behaviour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel =
            NotificationChannel(
                channelId,
                this.getString(R.string.notificationChannelName),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        channel.description = this.getString(R.string.notificationChannelName)
        channel.enableLights(true)
        channel.lightColor = Color.BLUE
        channel.enableVibration(true)
        channel.setShowBadge(true)
        mNotificationManager.createNotificationChannel(channel)
    }
    val mBuilder = NotificationCompat.Builder(this, channelId).apply {
        setSmallIcon(R.drawable.notificationIcon)
        setContentTitle(title)
        setContentText(message)
        setStyle(NotificationCompat.BigTextStyle().bigText(message))
        setAutoCancel(true)
        setSound(alarmSound)
        setDefaults(NotificationCompat.DEFAULT_ALL)
        setColor(notificationColor)
        setContentIntent(contentIntent)
    }
    mNotificationManager.notify(notificationId, mBuilder.build())
}
