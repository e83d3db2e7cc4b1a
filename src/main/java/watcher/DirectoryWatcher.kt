package watcher

import android.os.FileObserver
import java.io.File

/**
 * Watches one directory for entries made, moved in or out, and deleted, and reports each event
 * with the entry's File. FileObserver calls back on its own thread.
 */
class DirectoryWatcher(
    path: String?,
    private val onChange: (Int, File) -> Unit
) : FileObserver(File(path ?: ""), CREATE or DELETE or DELETE_SELF or MOVED_FROM or MOVED_TO) {

    private val directory = File(path ?: "")

    override fun onEvent(event: Int, path: String?) {
        // DELETE_SELF has no child path: it reports the directory itself.
        val file = if (path == null) directory else File(directory, path)
        onChange(event and ALL_EVENTS, file)
    }
}
