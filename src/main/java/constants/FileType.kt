package constants

// The fileType values of FileManagerModel.
object FileType {
    const val FILE = "file"
}
