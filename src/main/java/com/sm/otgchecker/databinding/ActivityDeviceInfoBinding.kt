package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class ActivityDeviceInfoBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val toolbar: LayoutToolbarBinding,
    @JvmField val bannerLayout: LayoutBannerBinding,
    @JvmField val ivAndroidLogo: ImageView,
    @JvmField val tvDeviceName: TextView,
    @JvmField val tvBattery: TextView,
    @JvmField val tvAndroidVersion: TextView,
    @JvmField val pbRam: ProgressBar,
    @JvmField val tvRamPercent: TextView,
    @JvmField val tvRamFree: TextView,
    @JvmField val tvRamUsed: TextView,
    @JvmField val tvRamTotal: TextView,
    @JvmField val pbStorage: ProgressBar,
    @JvmField val tvStoragePercent: TextView,
    @JvmField val tvStorageFree: TextView,
    @JvmField val tvStorageUsed: TextView,
    @JvmField val tvStorageTotal: TextView,
    @JvmField val tvManufacturer: TextView,
    @JvmField val tvModel: TextView,
    @JvmField val tvBrand: TextView,
    @JvmField val tvHardware: TextView,
    @JvmField val tvDevice: TextView,
    @JvmField val tvBoard: TextView,
    @JvmField val tvFingerprint: TextView,
    @JvmField val tvBuildId: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityDeviceInfoBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityDeviceInfoBinding {
            val root = inflater.inflate(R.layout.activity_device_info, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityDeviceInfoBinding = ActivityDeviceInfoBinding(
            rootView as LinearLayout,
            LayoutToolbarBinding.bind(rootView.findViewById(R.id.toolbar)!!),
            LayoutBannerBinding.bind(rootView.findViewById(R.id.bannerLayout)!!),
            rootView.findViewById(R.id.ivAndroidLogo)!!,
            rootView.findViewById(R.id.tvDeviceName)!!,
            rootView.findViewById(R.id.tvBattery)!!,
            rootView.findViewById(R.id.tvAndroidVersion)!!,
            rootView.findViewById(R.id.pbRam)!!,
            rootView.findViewById(R.id.tvRamPercent)!!,
            rootView.findViewById(R.id.tvRamFree)!!,
            rootView.findViewById(R.id.tvRamUsed)!!,
            rootView.findViewById(R.id.tvRamTotal)!!,
            rootView.findViewById(R.id.pbStorage)!!,
            rootView.findViewById(R.id.tvStoragePercent)!!,
            rootView.findViewById(R.id.tvStorageFree)!!,
            rootView.findViewById(R.id.tvStorageUsed)!!,
            rootView.findViewById(R.id.tvStorageTotal)!!,
            rootView.findViewById(R.id.tvManufacturer)!!,
            rootView.findViewById(R.id.tvModel)!!,
            rootView.findViewById(R.id.tvBrand)!!,
            rootView.findViewById(R.id.tvHardware)!!,
            rootView.findViewById(R.id.tvDevice)!!,
            rootView.findViewById(R.id.tvBoard)!!,
            rootView.findViewById(R.id.tvFingerprint)!!,
            rootView.findViewById(R.id.tvBuildId)!!
        )
    }
}
