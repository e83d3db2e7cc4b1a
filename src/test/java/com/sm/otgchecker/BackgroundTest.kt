/*
 * Exercises the app's background paths under Robolectric: the periodic reminder work, push
 * messages, the app-open ad on return from the background, the ad helpers, and two small value
 * providers. Before each test, preferences are reset and the first-time info-screen flag is
 * cleared. The notification permission is granted and the startup provider is run. Posted
 * notifications are read back through the shadow NotificationManager.
 */
package com.sm.otgchecker

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.counter.IntProvider
import app.dialog.AppOpenAdManager
import app.topics.TopicsProvider
import com.common.module.storage.AppPref
import com.google.firebase.messaging.RemoteMessage
import com.sm.otgchecker.activities.DeviceInfoActivity
import com.sm.otgchecker.activities.MainActivity
import com.sm.otgchecker.activities.OtgSupportCheckActivity
import com.sm.otgchecker.activities.SplashActivity
import com.sm.otgchecker.application.BaseApplication
import com.sm.otgchecker.notification.push.service.FCMIntentService
import com.sm.otgchecker.notification.workmanager.NotificationWorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        resetPrefs()
        AppPref.getInstance().setValue(AppPref.isFirstTimeShowInfoScreen, false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @Test
    fun reminderIsScheduledEverySixHoursAndPostsANotification() {
        // MainActivity is set up twice. A single entry under the worker's class name shows that
        // the second launch kept the existing unique work instead of adding another.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val name = NotificationWorkManager::class.java.name
        val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
        assertEquals(1, works.size)
        var interval = 0L
        // Room refuses the main thread.
        thread { interval = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(works[0].id.toString())!!.intervalDuration }.join()
        // The interval is stored in milliseconds, so six hours must read as 21,600,000.
        assertEquals(TimeUnit.HOURS.toMillis(6), interval)

        // WorkManager here stays bound to the first test's application, so the worker is run by hand.
        val direct = Executor { it.run() }
        // The parameters are built by hand with a random id and no input. Both executors run each
        // task at once on the calling thread, so doWork has finished before the assertions. The
        // progress and foreground updaters return futures that are never completed.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() }
        )
        assertEquals(ListenableWorker.Result.success(), NotificationWorkManager(app, params).doWork())
        // last() takes the newest notification, so an earlier one in the list does not matter.
        val shown = notifications.last()
        assertEquals(app.getString(R.string.notification_title), shadowOf(shown).contentTitle)
        assertEquals(app.getString(R.string.notification_message), shadowOf(shown).contentText)
        // The tap target is read from the PendingIntent's saved Intent and must be the splash
        // screen.
        assertEquals(SplashActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }

    /**
     * Builds the message straight from a Bundle. The sender and message id are always set;
     * withNotification adds the title Hello and the body World.
     */
    private fun pushMessage(withNotification: Boolean) = RemoteMessage(Bundle().apply {
        putString("from", "123")
        putString("google.message_id", "m1")
        if (withNotification) {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Hello")
            putString("gcm.n.body", "World")
        }
    })

    @Test
    fun pushMessageWithNotificationIsShownUnlessAdsAreRemoved() {
        val service = Robolectric.buildService(FCMIntentService::class.java).create().get()
        // A message without the notification keys must post nothing.
        service.onMessageReceived(pushMessage(withNotification = false))
        assertTrue(notifications.isEmpty())

        service.onMessageReceived(pushMessage(withNotification = true))
        val shown = notifications.single()
        assertEquals("Hello", shadowOf(shown).contentTitle)
        assertEquals("World", shadowOf(shown).contentText)
        assertEquals("com.sm.otgcheckerPUSH", shown.channelId)
        assertEquals(SplashActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // With ads removed and earlier notifications cleared, the same notification message must
        // leave the list empty.
        AppPref.getInstance().setValue(AppPref.REMOVE_ADS_KEY, true)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        service.onMessageReceived(pushMessage(withNotification = true))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun backgroundingAsksForAnAppOpenAdOnReturnUnlessAdsAreRemoved() {
        // Clears AppOpenAdManager's static instance by reflection, so a manager left over from
        // another test cannot satisfy the assertions.
        AppOpenAdManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val owner = ProcessLifecycleOwner.get()

        AppPref.getInstance().setValue(AppPref.REMOVE_ADS_KEY, true)
        (app as BaseApplication).onStateChanged(owner, Lifecycle.Event.ON_STOP)
        main.pause().resume()
        // With ads removed, no manager may be created on return.
        assertNull(AppOpenAdManager.instance)

        AppPref.getInstance().setValue(AppPref.REMOVE_ADS_KEY, false)
        (app as BaseApplication).onStateChanged(owner, Lifecycle.Event.ON_STOP)
        main.pause().resume()
        assertNotNull(AppOpenAdManager.instance)
        // No ad fills: the screen goes on as before.
        main.get().findViewById<View>(R.id.infoButton).performClick()
        assertNotNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun adHelpersHideTheirContainersAndNeverHoldTheBackPress() {
        val info = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        // adContainer sits inside the bannerLayout include and must be GONE once the screen is set
        // up.
        assertEquals(View.GONE, info.findViewById<View>(R.id.bannerLayout).findViewById<View>(R.id.adContainer).visibility)
        // One back press must finish the screen, with nothing shown in between.
        info.onBackPressedDispatcher.onBackPressed()
        assertTrue(info.isFinishing)

        val otg = Robolectric.buildActivity(OtgSupportCheckActivity::class.java).setup().get()
        assertEquals(View.GONE, otg.findViewById<View>(R.id.flNativeAd).visibility)
        otg.onBackPressedDispatcher.onBackPressed()
        assertTrue(otg.isFinishing)
    }

    @Test
    fun topicsAreUnavailableAndIntsComeFromThePlatform() {
        // Topics must be reported as unavailable here.
        assertNull(TopicsProvider.create(app))
        // Twenty draws collected into a set must hold more than one value, so they are not all the
        // same.
        val values = (1..20).map { IntProvider.getValue() }.toSet()
        assertTrue(values.size > 1)
        // Every one of 100 calls to valueAt(4) must fall in 0..15.
        assertTrue((1..100).map { IntProvider.valueAt(4) }.all { it in 0..15 })
    }
}
