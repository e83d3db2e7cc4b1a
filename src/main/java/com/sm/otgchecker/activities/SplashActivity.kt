package com.sm.otgchecker.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog.isInstalledFromStore
import com.common.module.storage.AppPref

/**
 * The launcher: records whether the app came from a store, which decides whether the ad-free
 * controls show, and opens the home screen.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPref.getInstance().setValue(AppPref.IS_FROM_PLAY_STORE, isInstalledFromStore())
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
