package app.dialog

import android.app.Activity
import com.common.module.storage.AppPref
import com.sm.otgchecker.datalayers.model.FileManagerModel

/**
 * Shared values: the models picked for copy or move, the result codes of the exit screen, the
 * cache file and extra names, and the extension lists that decide how a file is opened.
 */
object ResultCodes {

    // Filled by the source screen before VolumeActivity opens, read by the paste.
    val items = ArrayList<FileManagerModel>()

    fun exitResultCode(): Int = Activity.RESULT_OK

    fun stayInAppCode(): Int = Activity.RESULT_CANCELED

    fun cacheFileName(): String = "ad_data.json"

    fun getSplashExtraKey(): String = "IS_FROM_NOTIFICATION"

    fun isAdsRemoved(): Boolean = AppPref.getInstance().sharedPreferences.getBoolean(AppPref.REMOVE_ADS_KEY, false)

    fun getAudioExtensions() = listOf(".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac", ".amr", ".opus")

    fun getVideoExtensions() = listOf(".mp4", ".mkv", ".avi", ".3gp", ".webm", ".mov", ".flv")

    fun getDocumentExtensions() = listOf(".pdf", ".txt", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".csv", ".html")

    fun getArchiveExtensions() = listOf(".zip", ".rar", ".7z", ".tar", ".gz")

    fun getApkExtensions() = listOf(".apk")
}
