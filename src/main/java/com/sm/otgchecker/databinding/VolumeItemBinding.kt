/*
 * Binds one storage volume row: an icon, a name, a warning ImageView, a ProgressBar, and percent,
 * total, available and used TextViews. A list adapter can call inflate with its RecyclerView as
 * parent and false for attachment, so the row gets proper LayoutParams without being added twice.
 */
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

class VolumeItemBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val ivIcon: ImageView,
    @JvmField val tvName: TextView,
    @JvmField val ivWarning: ImageView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val tvPercent: TextView,
    @JvmField val tvTotal: TextView,
    @JvmField val tvAvailable: TextView,
    @JvmField val tvUsed: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VolumeItemBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VolumeItemBinding {
            val root = inflater.inflate(R.layout.volume_item, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): VolumeItemBinding = VolumeItemBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.ivIcon)!!,
            rootView.findViewById(R.id.tvName)!!,
            rootView.findViewById(R.id.ivWarning)!!,
            rootView.findViewById(R.id.progressBar)!!,
            rootView.findViewById(R.id.tvPercent)!!,
            rootView.findViewById(R.id.tvTotal)!!,
            rootView.findViewById(R.id.tvAvailable)!!,
            rootView.findViewById(R.id.tvUsed)!!
        )
    }
}
