package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class ActivityExitBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val btnBack: TextView,
    @JvmField val btnCancel: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityExitBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityExitBinding {
            val root = inflater.inflate(R.layout.activity_exit, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityExitBinding = ActivityExitBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.btnBack)!!,
            rootView.findViewById(R.id.btnCancel)!!
        )
    }
}
