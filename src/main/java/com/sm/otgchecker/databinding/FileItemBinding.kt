/*
 * Binds one file row: an icon, name, sub-info and date TextViews, and a CheckBox under a
 * LinearLayout root. Because inflate accepts a parent without attaching, a list adapter can pass
 * the RecyclerView as parent to get correct row LayoutParams and let the RecyclerView add the row
 * itself.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class FileItemBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val itemRow: LinearLayout,
    @JvmField val ivFolderImage: ImageView,
    @JvmField val tvName: TextView,
    @JvmField val tvSubInfo: TextView,
    @JvmField val tvDate: TextView,
    @JvmField val checkBox: CheckBox
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FileItemBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FileItemBinding {
            val root = inflater.inflate(R.layout.file_item, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): FileItemBinding {
            // itemRow and the root are the same LinearLayout, so listeners set on itemRow apply to
            // the whole row view.
            val root = rootView as LinearLayout
            // Lookups run once per binding, so holding one binding per row avoids repeated
            // findViewById while the row is rebound.
            return FileItemBinding(
                root,
                root,
                rootView.findViewById(R.id.ivFolderImage)!!,
                rootView.findViewById(R.id.tvName)!!,
                rootView.findViewById(R.id.tvSubInfo)!!,
                rootView.findViewById(R.id.tvDate)!!,
                rootView.findViewById(R.id.checkBox)!!
            )
        }
    }
}
