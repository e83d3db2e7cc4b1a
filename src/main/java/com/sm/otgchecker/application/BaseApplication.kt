/*
 * Sets up process-wide services when the app starts and watches the whole process lifecycle so
 * that an ad can be shown on return. onCreate stores the singleton, installs MultiDex, initializes
 * AppPref, records window dimensions, registers itself with ProcessLifecycleOwner and then starts
 * MobileAds. On each process ON_STOP it flags a pending ad unless ads are removed.
 */
package com.sm.otgchecker.application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.dialog.ResultCodes
import androidx.multidex.MultiDexApplication
import androidx.multidex.MultiDex
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.sm.otgchecker.activities.BillingBaseActivity
import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication(), LifecycleEventObserver {
companion object{
    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var instance:BaseApplication
}
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // Process ON_STOP fires when the app's last activity stops, so the flag marks a
                // background trip.
                if(!ResultCodes.isAdsRemoved()) BillingBaseActivity.setAdShowPending(true)
            }
            else -> {}
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance=this
        MultiDex.install(this)
        AppPref.initialize(this)
        setBaseWindowDimensions(this@BaseApplication)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        MobileAds.initialize(this) { onInitializationStatus(it) }
    }

    private fun onInitializationStatus(status: InitializationStatus) {
    }


    // Seconds since the epoch, wrapped into the Int range
    fun generateNotificationId(): Int {
        try {
            val now = Date()

            // Example: 1,700,000,000,000 ms becomes 1,700,000,000 s, which is below Int.MAX_VALUE
            // (2,147,483,647) and so stays unchanged.
            return (now.time / 1000 % (Int.MAX_VALUE)).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            val random = Random()
            // nextInt(8989) gives 0..8988, so the result lies in 10..8998.
            return random.nextInt(9999 - 1000) + 10
        }
    }
}
