/*
 * Checks the home screen's drawer items, buttons and start-up behaviour under Robolectric, mostly
 * by reading the intents it starts and the dialogs and toasts it shows. Setup registers the
 * androidx startup provider, resets preferences, turns off the first-run info screen and grants
 * the notification permission. Tests that need other conditions change these before starting
 * MainActivity. Intents are read from the application's queue of started activities, which hands
 * each one out once. Billing is driven by calling onPurchasesUpdated directly with hand-built
 * purchases.
 */
package com.sm.otgchecker

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.startup.InitializationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.common.module.storage.AppPref
import com.google.android.material.navigation.NavigationView
import com.sm.otgchecker.activities.ExitActivity
import com.sm.otgchecker.activities.InfoActivity
import com.sm.otgchecker.activities.LicenseDetailActivity
import com.sm.otgchecker.activities.MainActivity
import com.sm.otgchecker.activities.PrivacyPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use calls AppPref.getInstance() afresh rather than holding one instance
     * from construction.
     */
    private val prefs get() = AppPref.getInstance()

    @Before
    fun setUp() {
        // Registering the provider runs the startup initializers before any screen is built.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        resetPrefs()
        // With the first-run flag off, MainActivity does not start the info screen, which most
        // tests here rely on.
        prefs.setValue(AppPref.isFirstTimeShowInfoScreen, false)
        // Granted up front so a plain launch does not request it;
        // notificationPermissionIsAskedWhenMissing overrides this.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * setup() moves the activity through create, start and resume, so the screen's start-up code
     * has run before the test looks at it.
     */
    private fun startMain(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun setOnline() {
        // Marks the active network as validated, the state the connection checks below treat as
        // online.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun navigate(main: MainActivity, id: Int) {
        // Runs the item's handler as a tap would, without the drawer having to be open.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
    }

    /**
     * Takes the intent off the queue, so a second call returns the next one, or null when nothing
     * more was started.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    private fun clickInLatestDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        waitUntil { true }
    }

    /**
     * Collects the texts of the whole dialog window, not of one view.
     */
    private fun latestDialogTexts(): List<String> =
        (ShadowDialog.getLatestDialog().window!!.decorView as android.view.ViewGroup).texts()

    @Test
    fun firstLaunchShowsInfoScreenOnce() {
        // With the flag on, launching MainActivity starts InfoActivity first.
        prefs.setValue(AppPref.isFirstTimeShowInfoScreen, true)
        startMain()
        val infoIntent = nextStarted()!!
        assertEquals(InfoActivity::class.java.name, infoIntent.component!!.className)
        val info = Robolectric.buildActivity(InfoActivity::class.java, infoIntent).setup().get()
        val icon = info.findViewById<ImageView>(R.id.ivBack)
        // On first launch the info screen offers a close icon; opened later from the info button
        // it shows a back icon instead.
        assertEquals(R.drawable.ic_close, shadowOf(icon.drawable).createdFromResId)
        assertEquals(app.getString(R.string.title_info), info.findViewById<TextView>(R.id.tvTitle).text)
        icon.performClick()
        assertTrue(info.isFinishing)

        val main = startMain()
        // A second launch starts nothing, so the first showing has turned the flag off.
        assertNull(nextStarted())
        main.findViewById<View>(R.id.infoButton).performClick()
        val again = Robolectric.buildActivity(InfoActivity::class.java, nextStarted()).setup().get()
        assertEquals(R.drawable.ic_back, shadowOf(again.findViewById<ImageView>(R.id.ivBack).drawable).createdFromResId)
    }

    @Test
    fun shareItemOffersTextWithStoreLinkAndClosesDrawer() {
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Opened without animation so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false)
        navigate(main, R.id.navShareApp)
        // Robolectric draws no frames: computeScroll, which a draw pass calls, moves the drawer's slide on.
        val chooser = nextStarted()!!
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(app.getString(R.string.shareAppMessage)))
        // The message ends with a store link for this app's package.
        assertTrue(text.endsWith("details?id=com.sm.otgchecker"))
        waitUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
    }

    @Test
    fun rateNowOpensStoreListingOrWebListing() {
        val main = startMain()
        navigate(main, R.id.navRateApp)
        clickInLatestDialog(R.id.tvRateNow)
        // With activity checks off, the market: link is started as it is.
        assertEquals("market://details?id=com.sm.otgchecker", nextStarted()!!.dataString)

        // No app takes market: links: the web listing opens instead.
        shadowOf(main.application).checkActivities(true)
        // Registers an activity that accepts VIEW on http, so only the web listing can be
        // resolved.
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName("web", "Browser"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            android.content.ComponentName("web", "Browser"),
            android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") }
        )
        // The rate button opens the same dialog as the drawer item.
        main.findViewById<View>(R.id.rateButton).performClick()
        clickInLatestDialog(R.id.tvRateNow)
        assertEquals("http://play.google.com/store/apps/details?id=com.sm.otgchecker", nextStarted()!!.dataString)
    }

    @Test
    fun privacyPolicyNeedsConnectionThenLoadsUrl() {
        val main = startMain()
        navigate(main, R.id.navPrivacyPolicy)
        // Offline, the item shows the no-connection dialog and starts nothing.
        assertTrue(latestDialogTexts().contains(app.getString(R.string.no_connection_title)))
        assertNull(nextStarted())

        setOnline()
        navigate(main, R.id.navPrivacyPolicy)
        val intent = nextStarted()!!
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        val web = policy.findViewById<android.webkit.WebView>(R.id.webView)
        // The policy screen loads the URL passed to it in the url extra.
        assertEquals(intent.getStringExtra("url"), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun licenseItemShowsEveryLicenseNotice() {
        val main = startMain()
        navigate(main, R.id.navLicense)
        val license = Robolectric.buildActivity(LicenseDetailActivity::class.java, nextStarted()).setup().get()
        val url = shadowOf(license.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl
        // The loaded URL points into the assets, so dropping the android_asset prefix opens the
        // same notice file for reading.
        val notices = app.assets.open(url!!.removePrefix("file:///android_asset/")).reader().readText()
        listOf("Apache License 2.0", "Android Software Development Kit License", "BSD License").forEach { assertTrue(it in notices) }
    }

    @Test
    fun exitItemAsksThenEndsTask() {
        val main = startMain()
        navigate(main, R.id.navExit)
        // The exit item only asks at first; the task ends on the positive button.
        assertFalse(main.isFinishing)
        clickInLatestDialog(R.id.tvPositive)
        assertTrue(main.isFinishing)
    }

    @Test
    fun backClosesDrawerThenOpensExitScreen() {
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, the first back only closes it and starts nothing.
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertNull(nextStarted())

        main.onBackPressedDispatcher.onBackPressed()
        // The second back starts ExitActivity for a result, which is handed back to main by hand
        // below.
        val exitIntent = shadowOf(main).nextStartedActivityForResult
        assertEquals(ExitActivity::class.java.name, exitIntent.intent.component!!.className)

        // Cancel keeps the app open.
        val cancel = Robolectric.buildActivity(ExitActivity::class.java, exitIntent.intent).setup().get()
        cancel.findViewById<View>(R.id.btnCancel).performClick()
        // The cancel's result code and data are passed to main directly.
        shadowOf(main).receiveResult(exitIntent.intent, shadowOf(cancel).resultCode, shadowOf(cancel).resultIntent)
        assertFalse(main.isFinishing)

        // Exit's back ends the task.
        val exit = Robolectric.buildActivity(ExitActivity::class.java, exitIntent.intent).setup().get()
        exit.onBackPressedDispatcher.onBackPressed()
        assertTrue(exit.isFinishing)
        // The result left when exit's back finishes it makes main finish too.
        shadowOf(main).receiveResult(exitIntent.intent, shadowOf(exit).resultCode, shadowOf(exit).resultIntent)
        assertTrue(main.isFinishing)
    }

    @Test
    fun buyAdFreeTellsThatBillingIsUnavailable() {
        // The store flag makes the ad-free button act; the first press is offline and gets the
        // no-connection dialog.
        prefs.setValue(AppPref.IS_FROM_PLAY_STORE, true)
        val main = startMain()
        main.findViewById<View>(R.id.adFreeButton).performClick()
        assertTrue(latestDialogTexts().contains(app.getString(R.string.no_connection_title)))

        setOnline()
        main.findViewById<View>(R.id.adFreeButton).performClick()
        clickInLatestDialog(R.id.tvBuy)
        // Under Robolectric the buy path ends in the billing-unavailable toast, and the remove-ads
        // flag stays off.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.billing_unavailable) }
        assertFalse(prefs.sharedPreferences.getBoolean(AppPref.REMOVE_ADS_KEY, false))
    }

    /**
     * Builds a Purchase from its JSON and a signature; only the purchase state varies between
     * tests.
     */
    private fun purchase(state: Int) = Purchase(
        """{"productId":"remove_ads","purchaseState":$state,"purchaseToken":"token","acknowledged":true}""", "sig"
    )

    /**
     * A successful billing result shared by the purchase tests.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    @Test
    fun purchasedProductRemovesAdFreeAndConsentControls() {
        prefs.setValue(AppPref.IS_FROM_PLAY_STORE, true)
        prefs.setValue(AppPref.EEA_USER_KEY, true)
        val main = startMain()
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        assertTrue(menu.findItem(R.id.navConsent).isVisible)

        // A state-0 purchase sets the remove-ads flag and hides the ad-free button, its drawer
        // item and the consent item that was visible for this EEA user.
        main.onPurchasesUpdated(ok, mutableListOf(purchase(0)))
        waitUntil { true }
        assertTrue(prefs.sharedPreferences.getBoolean(AppPref.REMOVE_ADS_KEY, false))
        assertEquals(View.GONE, main.findViewById<View>(R.id.adFreeButton).visibility)
        assertFalse(menu.findItem(R.id.navAdFree).isVisible)
        assertFalse(menu.findItem(R.id.navConsent).isVisible)
    }

    @Test
    fun pendingPurchaseIsRememberedAndReported() {
        val main = startMain()
        // A state-4 purchase is kept as pending: the pending flag is set, the remove-ads flag
        // stays off and the pending dialog appears.
        main.onPurchasesUpdated(ok, mutableListOf(purchase(4)))
        waitUntil { true }
        assertTrue(prefs.sharedPreferences.getBoolean(AppPref.IS_PURCHASE_PENDING, false))
        assertFalse(prefs.sharedPreferences.getBoolean(AppPref.REMOVE_ADS_KEY, false))
        assertTrue(latestDialogTexts().contains(app.getString(R.string.purchase_pending_title)))
    }

    @Test
    fun consentItemOnlyForEeaUsersAndHasNoForm() {
        prefs.setValue(AppPref.IS_FROM_PLAY_STORE, true)
        val menu = startMain().findViewById<NavigationView>(R.id.navigationView).menu
        // From the store but outside the EEA, consent is hidden while ad-free shows.
        assertFalse(menu.findItem(R.id.navConsent).isVisible)
        assertTrue(menu.findItem(R.id.navAdFree).isVisible)

        prefs.setValue(AppPref.EEA_USER_KEY, true)
        setOnline()
        val main = startMain()
        navigate(main, R.id.navConsent)
        // For an online EEA user, the consent item answers with a toast because no consent form is
        // available here.
        assertEquals(app.getString(R.string.consent_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adFreeControlsHiddenWhenNotFromStore() {
        // Being in the EEA is not enough: without the store flag, both the ad-free and the consent
        // controls are hidden.
        prefs.setValue(AppPref.EEA_USER_KEY, true)
        val main = startMain()
        assertEquals(View.GONE, main.findViewById<View>(R.id.adFreeButton).visibility)
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        assertFalse(menu.findItem(R.id.navAdFree).isVisible)
        assertFalse(menu.findItem(R.id.navConsent).isVisible)
    }

    @Test
    fun notificationPermissionIsAskedWhenMissing() {
        // Denied before launch, the permission is requested on start; once granted, a new launch
        // requests nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = startMain()
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = startMain()
        assertNull(shadowOf(granted).lastRequestedPermission)
    }
}
