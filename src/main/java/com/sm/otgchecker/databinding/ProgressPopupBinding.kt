/*
 * Binds a progress popup layout with a title, a ProgressBar, and percent, count and total
 * TextViews under a LinearLayout root. Callers create it with inflate or bind and update the bar
 * and the three texts through the fields as work advances.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class ProgressPopupBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val titleText: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val percentText: TextView,
    @JvmField val countText: TextView,
    @JvmField val totalText: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ProgressPopupBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ProgressPopupBinding {
            val root = inflater.inflate(R.layout.progress_popup, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ProgressPopupBinding = ProgressPopupBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.titleText)!!,
            rootView.findViewById(R.id.progressBar)!!,
            rootView.findViewById(R.id.percentText)!!,
            rootView.findViewById(R.id.countText)!!,
            rootView.findViewById(R.id.totalText)!!
        )
    }
}
