/*
 * Shows a device summary: an icon chosen by API level, the device name, battery capacity, Android
 * version, RAM and internal-storage usage bars, and raw Build fields. onCreate calls initViews,
 * which loads the banner and interstitial ads, sets the toolbar, starts the marquees and fills
 * every view once, with no later refresh. The activity is its own completionCallback, so
 * onComplete reloads both ads. The back key calls the exit-ad hook.
 */
package com.sm.otgchecker.activities

import com.sm.otgchecker.R
import android.app.ActivityManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.core.content.ContextCompat
import com.sm.otgchecker.ads.AdCallback
import app.dialog.ActivityHelpers
import app.dialog.formatSize
import app.dialog.getStorageStats
import com.sm.otgchecker.databinding.ActivityDeviceInfoBinding
import java.util.Locale

class DeviceInfoActivity : BillingBaseActivity<ActivityDeviceInfoBinding>(
    bindingInflater = DeviceInfoBindingInflater
), AdCallback {

    private fun initViews() {
        setupAds()
        setToolbarTitle()
        startMarquee()
        setupBackButton()
        bindDeviceInfo()
    }

    private fun getDeviceIcon(): Drawable? {
        // Each API range maps to one drawable, and levels above 35 get the default icon. For
        // example, SDK 32 falls in 31..32 and gets ICON_API31.
        return when (Build.VERSION.SDK_INT) {
            in 0..25 -> ContextCompat.getDrawable(this, R.drawable.ICON_LEGACY)
            in 26..27 -> ContextCompat.getDrawable(this, R.drawable.ICON_API26)
            in 28..28 -> ContextCompat.getDrawable(this, R.drawable.ICON_API28)
            in 29..29 -> ContextCompat.getDrawable(this, R.drawable.ICON_API29)
            in 30..30 -> ContextCompat.getDrawable(this, R.drawable.ICON_API30)
            in 31..32 -> ContextCompat.getDrawable(this, R.drawable.ICON_API31)
            in 33..33 -> ContextCompat.getDrawable(this, R.drawable.ICON_API33)
            in 34..34 -> ContextCompat.getDrawable(this, R.drawable.ICON_API34)
            in 35..35 -> ContextCompat.getDrawable(this, R.drawable.ICON_API35)
            else -> ContextCompat.getDrawable(this, R.drawable.ICON_DEFAULT)
        }
    }

    // Reads the battery capacity through the hidden PowerProfile class
    private fun getBatteryCapacity(): String {
        // Any reflection failure yields "-", and the unit is appended either way because "+"
        // applies to the whole try expression. A capacity of 4000.0 becomes "4000 " plus the unit,
        // and a failure becomes "- " plus the unit.
        return try {
            val powerProfileClass = Class.forName("com.android.internal.os.PowerProfile")
            val powerProfile = powerProfileClass.getConstructor(Context::class.java).newInstance(this)
            (powerProfileClass.getMethod("getBatteryCapacity")
                .invoke(powerProfile) as Double).toInt().toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "-"
        } + " ${getString(R.string.BATTERY_UNIT)}"
    }

    private fun getDeviceName(): String {
        var manufacturer = Build.MANUFACTURER
        // Only the first letter is title-cased, so "samsung" becomes "Samsung" and the remaining
        // characters stay unchanged.
        if (manufacturer.isNotEmpty()) {
            manufacturer = buildString {
                append(manufacturer[0].let { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() })
                append(manufacturer.substring(1))
            }
        }
        val model = Build.MODEL
        // The check is case-sensitive after capitalization. Model "Pixel 7" with maker "Google"
        // gives "Google Pixel 7". Model "Samsung S20" contains "Samsung" and is returned alone. A
        // model containing "samsung" in lowercase would still get the prefix.
        return if (model.contains(manufacturer)) model else "$manufacturer $model"
    }

    private fun setupAds() {
        ActivityHelpers.loadBannerAd(this, binding.bannerLayout.adContainer)
        ActivityHelpers.loadInterstitialAd(this)
    }

    private fun startMarquee() {
        // A TextView marquee scrolls only while the view is selected, so these flags start the
        // scrolling of long text.
        binding.tvDeviceName.isSelected = true
        binding.tvBattery.isSelected = true
        binding.tvAndroidVersion.isSelected = true
    }

    private fun setupBackButton() {
        // The toolbar arrow goes through the back dispatcher, so it takes the same path as the
        // system back key.
        binding.toolbar.ivBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    private fun setToolbarTitle() {
        binding.toolbar.tvTitle.text = getString(R.string.DEVICE_INFO)
    }

    private fun bindDeviceInfo() {
        binding.ivAndroidLogo.setImageDrawable(getDeviceIcon())
        binding.tvDeviceName.text = getDeviceName()
        binding.tvBattery.text = getBatteryCapacity()
        binding.tvAndroidVersion.text = "${getString(R.string.ANDROID_VERSION)} ${Build.VERSION.RELEASE}"

        bindMemoryInfo()
        bindStorageInfo()

        binding.tvManufacturer.text = "${Build.MANUFACTURER}"
        binding.tvModel.text = "${Build.MODEL}"
        binding.tvBrand.text = "${Build.BRAND}"
        binding.tvHardware.text = "${Build.HARDWARE}"
        binding.tvDevice.text = "${Build.DEVICE}"
        binding.tvBoard.text = "${Build.BOARD}"
        binding.tvFingerprint.text = "${Build.FINGERPRINT}"
        binding.tvBuildId.text = "${Build.ID}"
    }

    private fun bindMemoryInfo() {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val total = memoryInfo.totalMem
        val available = memoryInfo.availMem
        // Bytes are converted to GiB with 1024^3. With a total of 8 GiB and 2 GiB available, used
        // is 6 GiB and progress is 6 / 8 * 100 = 75. toInt truncates, so 74.9 shows as 74.
        val totalGB = total / (1024.0 * 1024 * 1024)
        val usedGB = (total - available) / (1024.0 * 1024 * 1024)
        val progress = ((usedGB.toFloat() / totalGB) * 100).toInt()

        binding.pbRam.progress = progress
        binding.tvRamPercent.text = "$progress%"
        binding.tvRamFree.text = (available / (1024.0 * 1024 * 1024)).formatSize()
        binding.tvRamUsed.text = usedGB.formatSize()
        binding.tvRamTotal.text = totalGB.formatSize()
    }

    private fun bindStorageInfo() {
        // The returned triple is destructured in the order total, free, used, and progress is used
        // divided by total, times 100.
        val (total, free, used) = getStorageStats(this, Environment.getDataDirectory().path)
        val progress = ((used / total) * 100).toInt()

        binding.pbStorage.progress = progress
        binding.tvStoragePercent.text = "$progress%"
        binding.tvStorageFree.text = free.formatSize()
        binding.tvStorageUsed.text = used.formatSize()
        binding.tvStorageTotal.text = total.formatSize()
    }

    override fun shouldFinishOnBack(): Boolean {
        // Back calls the exit-ad hook; returning true closes the screen.
        ActivityHelpers.showExitAd(this)
        return true
    }

    override fun onComplete() {
        // Reached through completionCallback. It repeats setupAds, so both the banner and the
        // interstitial load again.
        setupAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    /**
     * Returning this routes ad completion to onComplete above.
     */
    override val completionCallback: AdCallback?
        get() = this

}
