/*
 * Runs the app's home screen: it wires buttons and a navigation drawer to other screens and
 * dialogs, gates the volume screen behind storage access, and shows or hides ads and purchase
 * options from stored preferences. onCreate calls setupScreen, which asks for notification
 * permission, may open the info screen on first run, schedules a periodic notification job and
 * starts ad loading. Storage access takes two paths: from Android 11 it checks all-files access
 * and sends the user to the system setting, and before that it uses runtime permissions. The ad
 * callbacks adLoad and onComplete, plus onResume, decide banner visibility and hide the ad-free
 * and consent menu entries.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import com.sm.otgchecker.databinding.MainBinding
import com.sm.otgchecker.ads.AdCallback
import app.dialog.dismissDialog
import app.dialog.hasPermissions
import app.dialog.requestPermissions
import app.dialog.shouldShowRationale
import app.dialog.showRationaleDialog
import app.dialog.ResultCodes
import app.dialog.hideBanner
import app.dialog.isInternetAvailable
import app.dialog.openPlayStoreListing
import app.dialog.shareAppText
import app.dialog.shouldShowBanner
import app.dialog.showBanner
import app.dialog.showExitPrompt
import app.dialog.showInfoDialog
import app.dialog.showNoConnectionDialog
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import com.common.module.storage.AppPref
import com.google.android.material.navigation.NavigationView
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.otgchecker.datalayers.serverad.OnAdLoaded
import com.sm.otgchecker.notification.workmanager.NotificationWorkManager
import java.util.concurrent.TimeUnit
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

/**
 * The binding comes from MainBinding::inflate through the base class, and the activity serves as
 * its own ad completion callback, ad load listener and drawer item listener.
 */
class MainActivity : BillingBaseActivity<MainBinding>(MainBinding::inflate),
    AdCallback, OnAdLoaded, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set from whether the launching intent carries the comeFromDemo extra at all, whatever its
     * value; while true, adLoad never redirects to the demo screen.
     */
    private var cameFromDemo = false

    /**
     * Registered as a property initializer so it exists at construction, before the activity
     * starts, as the result API requires. Whatever the settings page returns, the storage check
     * runs again, so a grant made there leads straight on to the volume screen.
     */
    private var settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            setAdShowing(false)
            requestStoragePermission()
        }

    /**
     * Ignores the result code and checks all-files access again: granted opens the volume screen,
     * otherwise the rationale dialog comes back.
     */
    private var allFilesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        setAdShowing(false)
        checkAllFilesAccess()
    }

    private fun setupScreen() {
        // Edge-to-edge insets are applied first, before any other screen is opened from here.
        applyEdgeToEdge(binding.rlMain, binding.rlTopView)
        setLightStatusBar(false)

        requestNotificationPermission()
        val prefs = AppPref.getInstance().sharedPreferences
        // A missing key counts as true, so on a fresh install the info screen opens on top of this
        // one.
        if (prefs.getBoolean(AppPref.isFirstTimeShowInfoScreen, true))
            launchActivity(Intent(this, InfoActivity::class.java))

        // This is read before ad loading starts below, so adLoad can consult it.
        cameFromDemo = intent.hasExtra("comeFromDemo")
        setupNavigationDrawer()
        setupClickListeners()

        scheduleNotificationWork()
        initStartupChecks()
        checkPurchasePending()
    }

    private fun setupNavigationDrawer() {
        binding.infoButton.visibility = View.VISIBLE
        binding.navigationView.setNavigationItemSelectedListener(this)
        val iconColors = ContextCompat.getColor(this, R.color.drawerIconTint)
        binding.navigationView.itemIconTintList = ColorStateList.valueOf(iconColors)

        val drawerToggle =
            ActionBarDrawerToggle(
                this,
                binding.drawerLayout,
                R.string.navigationDrawerOpen,
                R.string.navigationDrawerClose
            )
        binding.drawerLayout.addDrawerListener(drawerToggle)
        // Syncing after the listener is added makes the drawer indicator match the drawer's
        // current open or closed state.
        drawerToggle.syncState()
    }

    private fun setupClickListeners() {
        binding.adFreeButton.setOnClickListener { _ -> showBuyAdFreeDialog() }
        binding.infoButton.setOnClickListener { _ -> openInfo() }
        binding.rateButton.setOnClickListener { _ -> showRateAppDialog() }
        binding.menuButton.setOnClickListener { _ ->
            binding.drawerLayout.openDrawer(GravityCompat.START)
        }
        binding.volumeButton.setOnClickListener { _ -> requestStoragePermission() }
        binding.otgSupportButton.setOnClickListener { _ -> openOtgSupport() }
        binding.deviceInfoButton.setOnClickListener { _ -> openDeviceInfo() }
    }

    private fun openInfo() {
        launchActivity(Intent(this, InfoActivity::class.java))
    }

    private fun openLicense() {
        launchActivity(Intent(this, LicenseDetailActivity::class.java))
    }

    private fun openPrivacyPolicy() {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        intent.putExtra("url", "http://policy.example:8081/consent/policy/AppInfo")
        startActivity(intent)
    }

    fun openOtgSupport() {
        launchActivity(Intent(this, OtgSupportCheckActivity::class.java))
    }

    private fun openDeviceInfo() {
        launchActivity(Intent(this, DeviceInfoActivity::class.java))
    }

    private fun openVolumeScreen() {
        launchActivity(Intent(this, VolumeActivity::class.java))
    }

    private fun showBuyAdFreeDialog() {
        // The purchase offer needs a connection; confirming the dialog starts the product query,
        // and offline only the no-connection dialog shows.
        if (this.isInternetAvailable()) {
            showDialogBuyAdFree {
                queryProductDetails()
            }
        } else {
            showNoConnectionDialog(this)
        }
    }

    private fun showRateAppDialog() {
        showRateAppDialog {
            openPlayStoreListing()
        }
    }

    /**
     * The consent form is only offered online and while ads have not been removed; once
     * REMOVE_ADS_KEY is true the entry is hidden instead.
     */
    private fun showConsentForm() {
        if (!isInternetAvailable()) {
            showNoConnectionDialog(this)
            return
        }
        val prefs = AppPref.getInstance().sharedPreferences
        if (!prefs.getBoolean("REMOVE_ADS_KEY", false)) {
            loadConsentForm()
        } else {
            hideMenuItem(R.id.navConsent)
        }
    }

    private fun checkPurchasePending() {
        val prefs = AppPref.getInstance().sharedPreferences
        if (prefs.getBoolean("IS_PURCHASE_PENDING", false)) {
            showInfoDialog(this)
        }
    }

    private fun runStartupChecks() {
        startLoadingAd(this)
    }

    private val notificationPermissions: Array<String> =
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request. Request code 1234 is not handled in onRequestPermissionsResult, so the
        // outcome is not acted on here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasPermissions(notificationPermissions)) {
                requestPermissions(
                    notificationPermissions,
                    1234
                )
            }
        }
    }

    private val delayMillis: Int = 1500 

    private fun updateBannerVisibility() {
        // When shouldShowBanner is false the container is hidden outright; otherwise the measured
        // layout decides.
        if (shouldShowBanner()) {
            adjustBannerLayout()
        } else binding.bannerLayout.adContainer.visibility = View.GONE
    }

    private val storageRequestCode: Int = 1001
    private val storagePermissions: Array<String> =
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    /**
     * Message and title follow the same API split as requestStoragePermission, so the text matches
     * the path in use.
     */
    private fun getStorageMessage(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        getString(R.string.allFilesPermissionMessage)
    else
        getString(R.string.storagePermissionMessage)

    private fun getStorageTitle(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        getString(R.string.allFilesPermissionTitle)
    else getString(R.string.storagePermissionTitle)

    private fun showAllFilesAccessDialog(title: String, message: String) {
        // Any open dialog is dismissed first. The positive action opens the all-files setting for
        // this package only, and the negative action does nothing.
        dismissDialog()
        showRationaleDialog(
            title,
            message,
            {
                val intent =
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = "package:$packageName".toUri()
                allFilesLauncher.launch(intent)
            },
            { }
        )
    }

    private fun showPermissionRationale(requestCode: Int, title: String, message: String) {
        dismissDialog()
        showRationaleDialog(
            title,
            message,
            {
                // After a denial, a false rationale result means the system will not show the
                // request dialog again, so the user is sent to the app's details page instead.
                if (!shouldShowRationale(
                        storagePermissions
                    )
                ) {
                    // User has permanently denied the permission
                    // Open App Settings
                    val intent =
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    // Only the storage code launches settings; with any other code the positive
                    // action builds the intent and stops.
                    if (requestCode == storageRequestCode)
                        settingsLauncher.launch(intent)
                } else {
                    // Request the permissions again

                    requestPermissions(
                        storagePermissions,
                        requestCode

                    )
                }
            },
            { }
        )
    }

    private fun requestStoragePermission() {
        // From Android 11 the all-files access check replaces the runtime permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            checkAllFilesAccess()
        } else {
            if (hasPermissions(storagePermissions)) {
                // Permissions already granted, open the volume screen
                openVolumeScreen()
            } else {
                // Ask for the storage permissions
                requestPermissions(storagePermissions, storageRequestCode)
            }
        }
    }

    /**
     * Also called by allFilesLauncher on return from settings, so the check repeats after each
     * visit.
     */
    fun checkAllFilesAccess() {
        if (!Environment.isExternalStorageManager()) {
            showAllFilesAccessDialog(getStorageTitle(), getStorageMessage())
        }else openVolumeScreen()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes, including the notification one, fall through with no action.
        if (requestCode == storageRequestCode) {
            val granted = ArrayList<String?>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    granted.add(permissions[i])
            }
            // Every requested permission must be granted. For example [GRANTED, DENIED] gives a
            // granted size of 1 against 2 results, so the rationale shows; an empty result array,
            // as when the request is cancelled, also lands here.
            if (granted.isEmpty() || granted.size != grantResults.size) {
                showPermissionRationale(
                    requestCode,
                    getStorageTitle(),
                    getStorageMessage()
                )
            } else {
                openVolumeScreen()
            }
        }
    }

    private fun initStartupChecks() {
        runStartupChecks()
    }

    // Shows the banner only when there is enough room left below the content
    private fun adjustBannerLayout() {
        // View heights are only known after layout, so the decision waits for the next global
        // layout pass.
        binding.rlMain.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on its first call, so each call of
                    // adjustBannerLayout decides exactly once.
                    binding.rlMain.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val margin = resources.getDimensionPixelSize(R.dimen.bannerMargin)
                    val container = binding.rlMain.height
                    // The margin is counted twice, above and below the content.
                    val contentBottom = binding.contentLayout.height + margin + margin
                    val minBannerSpace =
                        resources.getDimensionPixelSize(R.dimen.bannerMinSpace)
                    val availableSpace = container - contentBottom
                    // For example, a container of 2000 px, content of 1500 px and margin of 24 px
                    // leave 2000 − 1548 = 452 px; with a minimum of 400 px the banner shows, and
                    // with 460 px it is hidden.
                    val hasRoom = availableSpace > minBannerSpace

                    if (hasRoom) {
                        showBanner(this@MainActivity, binding.bannerLayout.adContainer)
                    } else {
                        hideBanner(this@MainActivity, binding.bannerLayout.adContainer)
                    }
                }
            })
    }

    private fun rateAppFromMenu() {
        openPlayStoreListing()
    }

    private fun privacyPolicy() {
        if (isInternetAvailable()) {
            openPrivacyPolicy()
        } else {
            showNoConnectionDialog(this)
        }
    }

    /**
     * The value argument is ignored. Unless this screen was opened from the demo, a true
     * IS_STATUS_CHANGED flag replaces it with DemoActivity.
     */
    override fun adLoad(value: Boolean) {
        if (!cameFromDemo) {
            val prefs = AppPref.getInstance().sharedPreferences
            if (prefs.getBoolean(AppPref.IS_STATUS_CHANGED, false)) {
                startActivity(Intent(this, DemoActivity::class.java))
                finish()
                return
            }
        }
    }

    /**
     * Refreshes the banner, hides the ad-free button and menu entries once ads are removed, then
     * shows the info dialog again if a purchase is still pending.
     */
    override fun onComplete() {
        updateBannerVisibility()
        val prefsComplete =
            AppPref.getInstance().sharedPreferences
        if (prefsComplete.getBoolean("REMOVE_ADS_KEY", false)) {
            binding.adFreeButton.visibility = View.GONE

            hideMenuItem(R.id.navAdFree)
            hideMenuItem(R.id.navConsent)
        }
        checkPurchasePending()
    }


    /**
     * Hands this activity to the overridden property as the ad callback, which is how completion
     * reaches onComplete.
     */
    override val completionCallback: AdCallback?
        get() = this

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Rating from the drawer goes through the same rate dialog, which opens the store
            // listing on confirmation.
            R.id.navRateApp -> showRateAppDialog { rateAppFromMenu() }
            R.id.navShareApp -> shareAppText(getString(R.string.shareAppMessage))
            R.id.navPrivacyPolicy -> privacyPolicy()
            R.id.navLicense -> openLicense()
            R.id.navConsent -> showConsentForm()
            R.id.navAdFree -> showBuyAdFreeDialog()
            R.id.navExit -> showExitPrompt(this)
        }
        // The drawer closes after any item, including ids not listed above, and returning true
        // marks the item as handled.
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun hideMenuItem(id: Int) {
        val menu = binding.navigationView.menu
        // Nothing in this class makes an item visible again, so a hidden entry stays hidden while
        // the activity lives.
        menu.findItem(id).isVisible = false
    }

    private fun onExitResult(result: ActivityResult) {
        setAdShowing(false)
        // Any result other than the stay-in-app code, including a cancelled exit screen, finishes
        // this activity and those below it in the task.
        if (result.resultCode != ResultCodes.stayInAppCode()) {
            finishAffinity()
        }
    }

    override fun shouldFinishOnBack(): Boolean {
        // Back first closes an open drawer; otherwise it opens the exit screen, and false is
        // returned on both paths so the base class does not finish the activity itself.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            val intent = Intent(this, ExitActivity::class.java)
            exitLauncher.launch(intent)
        }
        return false
    }

    /**
     * Declared after its use in shouldFinishOnBack, but as a property initializer it is registered
     * at construction, before any back press.
     */
    private var exitLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onExitResult(it)
        }

    override fun onResume() {
        updateBannerVisibility()
        val prefs = AppPref.getInstance().sharedPreferences
        // Consent only applies to users flagged as EEA, so the entry is hidden for everyone else.
        if (!prefs.getBoolean(AppPref.EEA_USER_KEY, false))
            hideMenuItem(R.id.navConsent)
        val prefsResume = AppPref.getInstance().sharedPreferences
        if (prefsResume.getBoolean("REMOVE_ADS_KEY", false)) {
            binding.adFreeButton.visibility = View.GONE
            hideMenuItem(R.id.navAdFree)
            hideMenuItem(R.id.navConsent)
        }

        val prefsPlayStore =
            AppPref.getInstance().sharedPreferences
        // Installs not flagged as coming from the Play Store lose the ad-free and consent entries
        // too, even when ads were not removed.
        if (!prefsPlayStore.getBoolean("IS_FROM_PLAY_STORE", false)) {
            binding.adFreeButton.visibility = View.GONE
            hideMenuItem(R.id.navAdFree)
            hideMenuItem(R.id.navConsent)
        }
        // All visibility changes are made before super.onResume runs.
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupScreen()
    }

    private fun scheduleNotificationWork() {
        // Repeats every 6 hours, and the worker class name serves as both tag and unique work
        // name.
        val workRequest =
            PeriodicWorkRequestBuilder<NotificationWorkManager>(
                6, TimeUnit.HOURS
            )
                .addTag(NotificationWorkManager::class.java.name)
                .build()
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            NotificationWorkManager::class.java.name,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }
}
