/*
 * Binds the file-details dialog layout: five TextViews for name, path, date, size and an OK
 * action, plus the LinearLayout llInfoCount that wraps tvInfoCount. Getting an instance from
 * inflate or bind resolves every view once against the given root.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class DialogFileInfoBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val tvInfoName: TextView,
    @JvmField val tvInfoPath: TextView,
    @JvmField val tvInfoDate: TextView,
    @JvmField val tvInfoSize: TextView,
    @JvmField val llInfoCount: LinearLayout,
    @JvmField val tvInfoCount: TextView,
    @JvmField val tvOk: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogFileInfoBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogFileInfoBinding {
            val root = inflater.inflate(R.layout.dialog_file_info, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): DialogFileInfoBinding = DialogFileInfoBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tvInfoName)!!,
            rootView.findViewById(R.id.tvInfoPath)!!,
            rootView.findViewById(R.id.tvInfoDate)!!,
            rootView.findViewById(R.id.tvInfoSize)!!,
            rootView.findViewById(R.id.llInfoCount)!!,
            rootView.findViewById(R.id.tvInfoCount)!!,
            rootView.findViewById(R.id.tvOk)!!
        )
    }
}
