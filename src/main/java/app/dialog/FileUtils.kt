/*
 * Counts visible entries in directory listings, formats byte counts with a unit base that depends
 * on the SDK level and the storage size, and reads, writes or deletes one cache file in the app's
 * data directory. Both counters return files first and folders second, and a null listing gives
 * zeros. The cache helpers print I/O errors and carry on, so reading falls back to an empty
 * string.
 */
package app.dialog

import android.content.Context
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import model.CountPair
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import kotlin.math.log10
import kotlin.math.pow

fun countFiles(files: Array<File>?): CountPair {
    var fileCount = 0
    var folderCount = 0
    if (files != null) {
        for (f in files) {
            // java.io.File reports hidden status itself.
            if (f.isHidden) {
                // Skip hidden files and folders
                continue
            }
            if (f.isDirectory) {
                folderCount++
            } else {
                fileCount++
            }
        }
    }
    return CountPair(fileCount, folderCount)
}

fun countEntries(entries: Array<DocumentFile>?): CountPair {
    var files = 0
    var folders = 0
    entries?.forEach { entry ->
        val name = entry.name
        // DocumentFile has no hidden flag, so a leading dot marks an entry as hidden; null or
        // empty names are skipped as well.
        if (name.isNullOrEmpty() || name.startsWith(".")) return@forEach
        if (entry.isDirectory) folders++ else files++
    }
    return CountPair(files, folders)
}

@Suppress("SameParameterValue")
fun formatSize(size: Long, sizeInGb: Double): String {
    // This guard keeps zero and negative sizes away from log10, which has no finite result for
    // them.
    if (size <= 0) return "0 B"

    val unit = getUnitBase(sizeInGb)
    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
    // With 1,500,000 and base 1000, log10 gives 6.18 / 3 = 2.06, so 2, and the result is "1.50
    // MB"; with base 1024 it is also 2, giving "1.43 MB". Long.MAX_VALUE reaches index 6, "EB", so
    // the index stays in range.
    val digitGroups = (log10(size.toDouble()) / log10(unit)).toInt()

    return String.format(
        "%.2f %s",
        size.toDouble() / unit.pow(digitGroups.toDouble()),
        units[digitGroups]
    )
}

/**
 * On Android 11 and newer, 1024 is used only when sizeInGb exactly equals a power of two from 4 to
 * 1024, so 64.0 gives 1024 and 60.0 gives 1000. Older releases always use 1024.
 */
fun getUnitBase(sizeInGb: Double): Double {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        when (sizeInGb) {
            StrictMath.pow(2.0, 2.0) -> 1024.0
            StrictMath.pow(2.0, 3.0) -> 1024.0
            StrictMath.pow(2.0, 4.0) -> 1024.0
            StrictMath.pow(2.0, 5.0) -> 1024.0
            StrictMath.pow(2.0, 6.0) -> 1024.0
            StrictMath.pow(2.0, 7.0) -> 1024.0
            StrictMath.pow(2.0, 8.0) -> 1024.0
            StrictMath.pow(2.0, 9.0) -> 1024.0
            StrictMath.pow(2.0, 10.0) -> 1024.0
            else -> 1000.0 // Default fallback
        }
    } else {
        1024.0
    }
}

fun Context.readCacheFile(): String{
    try {
        // A missing file throws FileNotFoundException, which is an IOException, so the caller gets
        // "".
        val fin = FileInputStream(File(applicationInfo.dataDir+"/"+ ResultCodes.cacheFileName()))
        val bytes = ByteArray(fin.available())
        fin.read(bytes)
        fin.close()
        return String(bytes, Charsets.UTF_8)
    } catch (iOException: IOException) {
        iOException.printStackTrace()
    }
    return ""
}

fun Context.writeCacheFile(mJsonResponse:String){
    try {
        // FileWriter replaces any existing content, and use closes the writer even when writing
        // throws.
        FileWriter(applicationInfo.dataDir+"/"+ResultCodes.cacheFileName()).use { fileWriter ->
            fileWriter.write(mJsonResponse)
            fileWriter.flush()
        }
    } catch (iOException: IOException) {
        iOException.printStackTrace()
    }
}

fun Context.deleteCacheFile() {
    // The result of delete is ignored, so a failed delete is silent.
    val file = File(applicationInfo.dataDir + "/" + ResultCodes.cacheFileName())
    if (file.exists()) {
        file.delete()
    }
}
