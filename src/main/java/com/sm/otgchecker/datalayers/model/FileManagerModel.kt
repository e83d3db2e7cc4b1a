/*
 * Wraps one entry backed by either java.io.File or DocumentFile, together with a type label and a
 * child count. Each constructor sets only one backing, and the getters derive name, path or URI,
 * and directory status from whichever is present.
 */
package com.sm.otgchecker.datalayers.model

import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Holds either a File or a DocumentFile; when file is set it wins over documentFile in every
 * getter.
 */
class FileManagerModel {
    /**
     * Stays 0 unless a constructor with a count is used.
     */
    var subFileCount = 0
    var fileType = ""
    var documentFile: DocumentFile? =null
    var file: File? =null
    val fileName: String
    get() {
        if (file != null)
            return file?.name ?: ""
        return documentFile?.name ?: ""
    }
    val pathOrUri: String
        get() {
            if (file != null)
                return file?.absolutePath ?: ""
            // With neither backing set, the null URI becomes the text "null" rather than "".
            return documentFile?.uri.toString()
        }
    val isDirectory: Boolean
        get() {
            if (file != null)
                return file?.isDirectory ?: false
            // With neither backing set, this reports false.
            return documentFile?.isDirectory ?: false
        }

    constructor()
    constructor(file: File?,filetype: String){
        this.file=file
        this.fileType=filetype;
    }
    constructor(file: File?,filetype: String,count: Int){
        this.file=file
        this.fileType=filetype;
        this.subFileCount=count
    }
    constructor(file: DocumentFile?,filetype: String){
        this.documentFile=file
        this.fileType=filetype;
    }
    constructor(file: DocumentFile?,filetype: String,count: Int){
        this.documentFile=file
        this.fileType=filetype;
        this.subFileCount=count
    }
}
