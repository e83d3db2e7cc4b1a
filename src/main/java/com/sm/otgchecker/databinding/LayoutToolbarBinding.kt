/*
 * Binds the shared toolbar layout, a Toolbar holding a back ImageView and a title TextView. Screen
 * bindings call bind on the view of their included toolbar, and ActivityFilemanagerBinding copies
 * ivBack and tvTitle from the result.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class LayoutToolbarBinding private constructor(
    private val rootView: Toolbar,
    @JvmField val toolbar: Toolbar,
    @JvmField val ivBack: ImageView,
    @JvmField val tvTitle: TextView
) : ViewBinding {
    override fun getRoot(): Toolbar = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutToolbarBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutToolbarBinding {
            val root = inflater.inflate(R.layout.layout_toolbar, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): LayoutToolbarBinding {
            // The given view must be the Toolbar itself, not a container around it, or the cast
            // throws ClassCastException. The same object is stored as both root and toolbar.
            val root = rootView as Toolbar
            return LayoutToolbarBinding(
                root,
                root,
                rootView.findViewById(R.id.ivBack)!!,
                rootView.findViewById(R.id.tvTitle)!!
            )
        }
    }
}
