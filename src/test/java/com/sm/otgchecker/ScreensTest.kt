/*
 * Checks three screens under Robolectric against conditions set before each is built. The OTG
 * check is tested against the USB host feature, and device info against the build name, memory and
 * storage figures. The home screen is tested for handing off to a promotion screen when a status
 * flag is set and a cached JSON describes it. Preferences are reset before each test and the
 * first-run info screen is turned off, so MainActivity does not redirect there. Every screen is
 * built with setup(), so its creation code reads the conditions already in place.
 */
package com.sm.otgchecker

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.dialog.writeCacheFile
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.sm.otgchecker.activities.DemoActivity
import com.sm.otgchecker.activities.DeviceInfoActivity
import com.sm.otgchecker.activities.MainActivity
import com.sm.otgchecker.activities.OtgSupportCheckActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetPrefs()
        AppPref.getInstance().setValue(AppPref.isFirstTimeShowInfoScreen, false)
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun otgScreen(usbHost: Boolean): OtgSupportCheckActivity {
        // The feature is set before the screen is built, so the result follows the value passed
        // in.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost)
        return Robolectric.buildActivity(OtgSupportCheckActivity::class.java).setup().get()
    }

    @Test
    fun otgCheckFollowsUsbHostFeature() {
        val yes = otgScreen(true)
        assertEquals(app.getString(R.string.otg_supported_title), text(yes, R.id.titleText))
        assertEquals(app.getString(R.string.otg_supported_message), text(yes, R.id.description))
        assertEquals(R.drawable.ic_otg_supported, shadowOf(yes.findViewById<ImageView>(R.id.statusImage).drawable).createdFromResId)
        val animation = yes.findViewById<LottieAnimationView>(R.id.animationView)
        // The animation loads on its own, so the test waits until a composition is in place.
        waitUntil { animation.composition != null }

        val no = otgScreen(false)
        assertEquals(app.getString(R.string.otg_not_supported_title), text(no, R.id.titleText))
        assertEquals(app.getString(R.string.otg_not_supported_message), text(no, R.id.description))
        assertEquals(R.drawable.ic_otg_not_supported, shadowOf(no.findViewById<ImageView>(R.id.statusImage).drawable).createdFromResId)
        val oops = no.findViewById<LottieAnimationView>(R.id.animationView)
        waitUntil { oops.composition != null }
    }

    @Test
    fun deviceInfoShowsNameBatteryVersionMemoryAndStorage() {
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-A515F")
        // 8 GiB total and 2 GiB free give 6 GiB used, and 6 / 8 = 75 %, matching the bar, percent
        // and GB texts below.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 2L shl 30 }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // 1000 blocks of 4 KiB, 250 of them free: 75 % used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250)

        val info = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        // The maker is capitalised and put before the model.
        assertEquals("Samsung SM-A515F", text(info, R.id.tvDeviceName))
        assertTrue(text(info, R.id.tvBattery).endsWith(" " + app.getString(R.string.BATTERY_UNIT)))
        assertTrue(text(info, R.id.tvAndroidVersion).startsWith(app.getString(R.string.ANDROID_VERSION)))
        assertEquals(75, info.findViewById<ProgressBar>(R.id.pbRam).progress)
        assertEquals("75%", text(info, R.id.tvRamPercent))
        assertEquals("8.00 GB", text(info, R.id.tvRamTotal))
        assertEquals("6.00 GB", text(info, R.id.tvRamUsed))
        assertEquals("2.00 GB", text(info, R.id.tvRamFree))
        // The storage percent text must agree with the bar's progress.
        assertEquals(text(info, R.id.tvStoragePercent), "${info.findViewById<ProgressBar>(R.id.pbStorage).progress}%")
        assertTrue(text(info, R.id.tvStorageTotal).endsWith("GB"))
        // 2 TiB is past the last step and is shown as it is.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 29, 0, 0)
        val big = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        // 2^29 blocks of 4 KiB make 2^41 bytes, and 2^41 / 2^30 gives 2048.00 GB.
        assertEquals("2048.00 GB", text(big, R.id.tvStorageTotal))

        // A model that already names the maker is shown alone.
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Google Pixel 7")
        val pixel = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        assertEquals("Google Pixel 7", text(pixel, R.id.tvDeviceName))
    }

    @Test
    fun changedStatusReplacesHomeByDemoScreen() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // With the status flag on and a cached changeStatus entry, MainActivity finishes at once
        // and starts DemoActivity instead.
        AppPref.getInstance().setValue(AppPref.IS_STATUS_CHANGED, true)
        app.writeCacheFile(
            """{"changeStatus":{"appLogo":"","description":"A cleaner app","buttonText":"Try it##Install","playStoreUrl":"market://details?id=other.app"}}"""
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        val demoIntent = shadowOf(app).nextStartedActivity
        assertEquals(DemoActivity::class.java.name, demoIntent.component!!.className)

        val demo = Robolectric.buildActivity(DemoActivity::class.java, demoIntent).setup().get()
        // The button text is split on ##: the first part becomes the heading, the second the store
        // button.
        assertEquals("A cleaner app", text(demo, R.id.tvDescription))
        assertEquals("Try it", text(demo, R.id.tvHeading))
        assertEquals("Install", text(demo, R.id.tvPlayStore))
        demo.findViewById<TextView>(R.id.tvPlayStore).performClick()
        // The store button opens the cached playStoreUrl.
        assertEquals("market://details?id=other.app", shadowOf(app).nextStartedActivity.dataString)

        demo.findViewById<TextView>(R.id.tvContinue).performClick()
        val back: Intent = shadowOf(app).nextStartedActivity
        // Continue starts the home screen with comeFromDemo set and closes the demo.
        assertTrue(back.getBooleanExtra("comeFromDemo", false))
        assertTrue(demo.isFinishing)
        // Opened from the demo, the home screen stays.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, back).setup().get().isFinishing)

        val again = Robolectric.buildActivity(DemoActivity::class.java, demoIntent).setup().get()
        // Back from the demo also finishes it.
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
    }
}
