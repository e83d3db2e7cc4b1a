/*
 * Sends debug and error messages to Logcat under the caller's tag.
 */
package logging

import android.util.Log

object AppLogger {

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
