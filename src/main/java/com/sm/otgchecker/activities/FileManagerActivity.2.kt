package com.sm.otgchecker.activities

import ui.adapter.FileManagerAdapter
import android.text.Editable
import android.text.TextWatcher
import com.sm.otgchecker.datalayers.model.FileManagerModel
import databinding.FileManagerBinding
import interfaces.AdCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Locale

class FileManagerActivity : FileBrowserActivity<FileManagerBinding>(), FileManagerAdapter.FileClickListener, AdCallback {

    // Number of files skipped during the last transfer
    private var skippedCount = 0

    private suspend fun transferFiles(
        list: List<FileManagerModel>,
        file: File, pro:(Int)-> Unit,
        checkOverWrite: suspend (File) -> Pair<String, Boolean>
    ): Boolean {
        try {
            var status = "SKIP_FILE"
            var isChecking = false
            skippedCount = 0
            val fileSizes = sumSelectedFileSizes(list)
            var run =0L
            var run1 =0

            for (item in list) {
                // Items without a file are skipped and not counted.
                val source = item.file ?: continue
                var dest = File(file, source.name)

                if (dest.exists()) {
                    // Once the user ticks "apply to all", the last answer is reused
                    if (!isChecking) {
                        val (statusNew, checkboxStatus) = checkOverWrite(dest)
                        status = statusNew
                        isChecking = checkboxStatus
                    }

                    // Skipped items still advance the progress count.
                    if (status == "SKIP_FILE") {
                        skippedCount++
                        run1++
                        withContext(Dispatchers.Main) { updateProgressCount(run1) }
                        continue
                    }

                    if (status == "RENAME_FILE") {
                        dest = makeUniqueFile(dest)
                    }
                }

                if (source.isDirectory) {
                    // A list entry is added only for a directory this call created, not for an
                    // existing one being merged into.
                    if (!dest.exists()) {
                        if (dest.mkdirs()) {
                            val fileManagerModel = FileManagerModel(dest, "directory", source.listFiles()?.size?:0)
                            addModel(fileManagerModel)
                        }
                    }
                    if (!copyDirectory(source, dest, fileSizes) { copied ->
                            run += copied
                            // Progress is cumulative bytes over the total selected size, e.g. 300
                            // of 1200 bytes copied gives 25.
                            pro((run * 100 / fileSizes).toInt())
                        }) return false
                } else {
                    // The first failed copy ends the whole transfer; items already handled stay
                    // copied or moved.
                    if (!copyFileToFile(source, dest, true) { copied ->
                            run += copied
                            pro((run * 100 / fileSizes).toInt())
                        }) return false
                }

                if (isMoveMode() && source.exists()) {
                    if (source.isDirectory) {
                        // A moved directory's source is deleted only once it is empty; File.delete
                        // fails on a non-empty directory.
                        if (source.listFiles()?.isEmpty() == true && source.delete()) {
                            removeFileFromList(source)
                        }
                    } else if (source.length() == dest.length() && source.delete()) {
                        removeFileFromList(source)
                    }
                }

                run1++
                withContext(Dispatchers.Main) { updateProgressCount(run1) }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    private fun setupSearchTextWatcher() {
        binding.edtSearchSubCategory.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Locale.ROOT keeps lowercasing the same on every device locale.
                getAdapter()?.filter?.filter(s?.trim().toString().lowercase(Locale.ROOT))
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
