/*
 * Binds the volume list screen: the root LinearLayout, its toolbar through LayoutToolbarBinding,
 * and the RecyclerView named rvVolumes. inflate always finishes by calling bind on the inflated
 * root.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class ActivityVolumeBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val toolbar: LayoutToolbarBinding,
    @JvmField val rvVolumes: RecyclerView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityVolumeBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityVolumeBinding {
            val root = inflater.inflate(R.layout.activity_volume, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityVolumeBinding = ActivityVolumeBinding(
            rootView as LinearLayout,
            LayoutToolbarBinding.bind(rootView.findViewById(R.id.toolbar)!!),
            rootView.findViewById(R.id.rvVolumes)!!
        )
    }
}
