/*
 * Holds app settings in one private SharedPreferences file, through a single shared instance.
 * initialize must run before getInstance. Reads choose a typed getter from the reified type of the
 * default value. Writes choose a putter from the runtime type of the value and are saved
 * asynchronously through apply.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

class AppPref(mContext: Context) {

    companion object {
        const val IS_PURCHASE_PENDING = "IS_PURCHASE_PENDING"
        const val IS_FROM_PLAY_STORE = "IS_FROM_PLAY_STORE"
        const val EEA_USER_KEY = "EEA_USER"
        const val REMOVE_ADS_KEY = "REMOVE_ADS_KEY"
        const val USB_TREE_URI = "USB_TREE_URI"
        const val IS_STATUS_CHANGED = "isStatusChanged"
        const val isFirstTimeShowInfoScreen = "isFirstTimeShowInfoScreen"
        private const val PREF_NAME = "user_data"
        //region SINGLETON PATTERN
        // Write only for saving the instance of the singleton
        private var instance: AppPref? = null

        fun initialize(context: Context) {
            // Only the first call builds an instance. Later calls keep it and ignore their
            // context, and this call is not synchronized.
            instance ?: AppPref(context).also { instance = it }
        }

        // Read / Write - synchronized to avoid when multiple thread is trying to access it at the same time
        @Synchronized
        fun getInstance(): AppPref {
            // Calling this before initialize fails, because null cannot be cast to the non-null
            // AppPref.
            return instance as AppPref
        }
//endregion
    }

    var sharedPreferences: SharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Each write opens and applies its own editor, so two setValue calls are saved as two separate
     * edits.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        val editor = sharedPreferences.edit()
        editor.block()
        editor.apply()
    }

    /**
     * getValue("REMOVE_ADS_KEY", false) matches Boolean::class and calls getBoolean. A Double
     * default hits the else branch and throws. If the stored value has a different type than T,
     * the SharedPreferences getter throws ClassCastException.
     */
    inline fun <reified T : Any> getValue(key: String, defaultValue: T): T {
        return when (T::class) {
            String::class -> {
                sharedPreferences.getString(key, defaultValue as? String ?: "") as T
            }

            Int::class -> {
                sharedPreferences.getInt(key, defaultValue as? Int ?:0) as T
            }

            Boolean::class -> {
                sharedPreferences.getBoolean(key, defaultValue as? Boolean ?: false) as T
            }

            Float::class -> {
                sharedPreferences.getFloat(key, defaultValue as? Float ?: 0f) as T
            }

            Long::class -> {
                sharedPreferences.getLong(key, defaultValue as? Long ?: 0L) as T
            }

            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    /**
     * Uses the same type dispatch as getValue, but as a member extension it can only be called
     * where an AppPref is in scope as a receiver.
     */
    inline fun <reified T : Any> SharedPreferences.get(key: String, defaultValue: T): T {
        return when (T::class) {
            String::class -> {
                getString(key, defaultValue as? String ?: "") as T
            }

            Int::class -> {
                getInt(key, defaultValue as? Int ?: 0) as T
            }

            Boolean::class -> {
                getBoolean(key, defaultValue as? Boolean ?: false) as T
            }

            Float::class -> {
                getFloat(key, defaultValue as? Float ?: 0f) as T
            }

            Long::class -> {
                getLong(key, defaultValue as? Long ?: 0L) as T
            }

            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

/**
 * Any other type is stored as its toString, so setValue(key, 1.5) saves the string "1.5". Reading
 * it back needs a String default.
 */
fun setValue(key: String, value: Any) {
    when (value) {
        is String -> edit { putString(key, value) }
        is Int -> edit { putInt(key, value) }
        is Boolean -> edit { putBoolean(key, value) }
        is Float -> edit { putFloat(key, value) }
        is Long -> edit { putLong(key, value) }
        else -> edit { putString(key, value.toString()) } // Default fallback
    }
}
}
