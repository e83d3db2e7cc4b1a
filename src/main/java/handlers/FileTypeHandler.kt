/*
 * Decides what kind of file something is by matching the end of its name, and launches a viewer
 * for it. Every check and every open call first reduces the File or DocumentFile to its name
 * through nameOf. Every open call goes through open. open builds a content URI, prefers the MIME
 * type the platform knows for the extension, and otherwise uses the broad type the caller passed.
 * It then starts an ACTION_VIEW that is allowed to read the URI. If no app can show the file, the
 * user gets a toast instead of a crash.
 */
package handlers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import app.dialog.hasApkExtension
import app.dialog.hasArchiveExtension
import app.dialog.hasAudioExtension
import app.dialog.hasDocumentExtension
import app.dialog.hasVideoExtension
import com.sm.otgchecker.R
import java.io.File

/**
 * Tells a file's kind from its extension and opens it with an ACTION_VIEW of the matching type.
 * The file is a java.io.File (primary storage) or a DocumentFile (USB).
 */
class FileTypeHandler {

    /**
     * The dot is part of each entry, so a bare name "jpg" does not match; matching ignores case,
     * so PHOTO.JPG counts.
     */
    private val imageExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".heic")

    /**
     * A DocumentFile without a name, or any other object, gives an empty name, which matches no
     * extension.
     */
    private fun nameOf(file: Any?): String = when (file) {
        is File -> file.name
        is DocumentFile -> file.name ?: ""
        else -> ""
    }

    fun isAudio(file: Any?) = nameOf(file).hasAudioExtension()
    fun isVideo(file: Any?) = nameOf(file).hasVideoExtension()
    fun isDocument(file: Any?) = nameOf(file).hasDocumentExtension()
    fun isApk(file: Any?) = nameOf(file).hasApkExtension()
    fun isArchive(file: Any?) = nameOf(file).hasArchiveExtension()
    fun isImage(file: Any?) = imageExtensions.any { nameOf(file).endsWith(it, ignoreCase = true) }

    fun openAudio(context: Context, file: Any?) = open(context, file, "audio/*")
    fun openVideo(context: Context, file: Any?) = open(context, file, "video/*")
    fun openDocument(context: Context, file: Any?) = open(context, file, "application/*")
    fun openArchive(context: Context, file: Any?) = open(context, file, "application/*")
    fun openImage(context: Context, file: Any?) = open(context, file, "image/*")
    fun installApk(context: Context, file: Any?) = open(context, file, "application/vnd.android.package-archive")

    private fun open(context: Context, file: Any?, fallbackType: String) {
        // Plain files are handed out as FileProvider content URIs; USB documents already are.
        val uri: Uri = when (file) {
            is File -> FileProvider.getUriForFile(context, "com.sm.otgchecker.provider", file)
            is DocumentFile -> file.uri
            else -> return
        }
        // The empty default gives "" for a name with no dot; "Report.PDF" gives "pdf", lowercased
        // so the lookup sees one key whatever the name's case.
        val extension = nameOf(file).substringAfterLast('.', "").lowercase()
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: fallbackType
        // Without the read grant the receiving app could not open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.cannotOpenFile), Toast.LENGTH_SHORT).show()
        }
    }
}
