/*
 * Callback that receives a chosen StorageVolume, its list position and a nullable path.
 */
package com.sm.otgchecker.interfaces

import android.os.storage.StorageVolume

interface VolumeClickListener {
    fun onVolumeSelected(volume: StorageVolume, position: Int, path: String?)
}
