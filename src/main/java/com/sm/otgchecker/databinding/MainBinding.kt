/*
 * Binds the main screen: a DrawerLayout root holding the main content, a top bar of TextViews,
 * three feature buttons, an included banner layout and a NavigationView. bind casts the root,
 * binds the banner first through LayoutBannerBinding, and then looks up every other view once. The
 * drawerLayout field and getRoot return the same DrawerLayout object, so either can be used to
 * open or close the drawer.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.navigation.NavigationView
import com.sm.otgchecker.R

class MainBinding private constructor(
    private val rootView: DrawerLayout,
    @JvmField val drawerLayout: DrawerLayout,
    @JvmField val rlMain: RelativeLayout,
    @JvmField val rlTopView: LinearLayout,
    @JvmField val menuButton: TextView,
    @JvmField val infoButton: TextView,
    @JvmField val adFreeButton: TextView,
    @JvmField val rateButton: TextView,
    @JvmField val contentLayout: LinearLayout,
    @JvmField val otgSupportButton: TextView,
    @JvmField val deviceInfoButton: TextView,
    @JvmField val volumeButton: TextView,
    @JvmField val bannerLayout: LayoutBannerBinding,
    @JvmField val navigationView: NavigationView
) : ViewBinding {
    override fun getRoot(): DrawerLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): MainBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MainBinding {
            // The inflater never attaches. With attachToParent true and a non-null parent, the
            // DrawerLayout root is added with addView before bind runs.
            val root = inflater.inflate(R.layout.main, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): MainBinding {
            val root = rootView as DrawerLayout
            // The bannerLayout id must name a FrameLayout, because LayoutBannerBinding.bind casts
            // it. Its adContainer is found inside that FrameLayout only.
            val bannerLayout = LayoutBannerBinding.bind(rootView.findViewById(R.id.bannerLayout)!!)
            // The order must match the constructor, and the nine TextView arguments are
            // interchangeable to the compiler, so a misordered lookup compiles but connects the
            // wrong button.
            return MainBinding(
                root,
                root,
                rootView.findViewById(R.id.rlMain)!!,
                rootView.findViewById(R.id.rlTopView)!!,
                rootView.findViewById(R.id.menuButton)!!,
                rootView.findViewById(R.id.infoButton)!!,
                rootView.findViewById(R.id.adFreeButton)!!,
                rootView.findViewById(R.id.rateButton)!!,
                rootView.findViewById(R.id.contentLayout)!!,
                rootView.findViewById(R.id.otgSupportButton)!!,
                rootView.findViewById(R.id.deviceInfoButton)!!,
                rootView.findViewById(R.id.volumeButton)!!,
                bannerLayout,
                rootView.findViewById(R.id.navigationView)!!
            )
        }
    }
}
