/*
 * Wraps the info screen layout. inflate builds the view tree and hands its root to bind, which
 * keeps the LinearLayout root and binds the included toolbar through LayoutToolbarBinding.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class ActivityInfoBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val toolbar: LayoutToolbarBinding
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityInfoBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityInfoBinding {
            // The inflater never attaches. When attachToParent is true the root is added to parent
            // afterwards, and it is added nowhere if parent is null.
            val root = inflater.inflate(R.layout.activity_info, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityInfoBinding = ActivityInfoBinding(
            rootView as LinearLayout,
            LayoutToolbarBinding.bind(rootView.findViewById(R.id.toolbar)!!)
        )
    }
}
