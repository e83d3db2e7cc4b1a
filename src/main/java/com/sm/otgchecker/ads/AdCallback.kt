package com.sm.otgchecker.ads

// Told when the ad flow of a screen has finished.
interface AdCallback {
    fun onComplete()
}
