/*
 * Binds a small layout whose FrameLayout root contains another FrameLayout named adContainer.
 * MainBinding reuses it by passing its included view to bind.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class LayoutBannerBinding private constructor(
    private val rootView: FrameLayout,
    @JvmField val adContainer: FrameLayout
) : ViewBinding {
    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutBannerBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutBannerBinding {
            val root = inflater.inflate(R.layout.layout_banner, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): LayoutBannerBinding = LayoutBannerBinding(
            rootView as FrameLayout,
            rootView.findViewById(R.id.adContainer)!!
        )
    }
}
