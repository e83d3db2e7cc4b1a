/*
 * Checks the launch path under Robolectric: the splash screen starts MainActivity and finishes
 * itself, and the main screen then shows four buttons. The androidx.startup provider is set up
 * first so its initializers run as they would in the app. The intent that the splash screen
 * started is fed back in to build MainActivity.
 */
package com.sm.otgchecker

import android.view.View
import androidx.startup.InitializationProvider
import com.sm.otgchecker.activities.MainActivity
import com.sm.otgchecker.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashOpensMainActivityWithItsButtons() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        for (id in listOf(R.id.otgSupportButton, R.id.deviceInfoButton, R.id.volumeButton, R.id.menuButton)) {
            assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
        }
    }
}
