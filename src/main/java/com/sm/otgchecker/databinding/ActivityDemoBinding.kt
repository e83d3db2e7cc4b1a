package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class ActivityDemoBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val ivAppLogo: ImageView,
    @JvmField val tvHeading: TextView,
    @JvmField val tvDescription: TextView,
    @JvmField val tvPlayStore: TextView,
    @JvmField val tvContinue: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityDemoBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityDemoBinding {
            val root = inflater.inflate(R.layout.activity_demo, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityDemoBinding = ActivityDemoBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.ivAppLogo)!!,
            rootView.findViewById(R.id.tvHeading)!!,
            rootView.findViewById(R.id.tvDescription)!!,
            rootView.findViewById(R.id.tvPlayStore)!!,
            rootView.findViewById(R.id.tvContinue)!!
        )
    }
}
