/*
 * Gives typed access to the views of the OTG support check screen, including a LottieAnimationView
 * and a FrameLayout named flNativeAd. Both inflate overloads end in bind, which casts the root to
 * LinearLayout, binds the toolbar through LayoutToolbarBinding and looks up every other view once
 * by id.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.sm.otgchecker.R

class ActivityOtgSupportCheckBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val toolbar: LayoutToolbarBinding,
    @JvmField val statusImage: ImageView,
    @JvmField val animationView: LottieAnimationView,
    @JvmField val titleText: TextView,
    @JvmField val description: TextView,
    @JvmField val flNativeAd: FrameLayout
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityOtgSupportCheckBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityOtgSupportCheckBinding {
            // Passing false here and calling addView afterwards keeps attachment under this
            // method's control. The parent, when given, still shapes the root's LayoutParams.
            val root = inflater.inflate(R.layout.activity_otg_support_check, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityOtgSupportCheckBinding = ActivityOtgSupportCheckBinding(
            rootView as LinearLayout,
            LayoutToolbarBinding.bind(rootView.findViewById(R.id.toolbar)!!),
            rootView.findViewById(R.id.statusImage)!!,
            rootView.findViewById(R.id.animationView)!!,
            rootView.findViewById(R.id.titleText)!!,
            rootView.findViewById(R.id.description)!!,
            rootView.findViewById(R.id.flNativeAd)!!
        )
    }
}
