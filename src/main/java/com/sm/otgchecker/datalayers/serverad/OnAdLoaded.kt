package com.sm.otgchecker.datalayers.serverad

// Told when the ad data has been loaded.
interface OnAdLoaded {
    fun adLoad(value: Boolean)
}
