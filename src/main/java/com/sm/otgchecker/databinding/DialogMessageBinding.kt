/*
 * Wraps a two-button message dialog layout with a title, a message, and negative and positive
 * TextViews. inflate builds the tree and bind fills the fields, which is the only path to an
 * instance because the constructor is private.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class DialogMessageBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val tvDialogTitle: TextView,
    @JvmField val tvDialogMessage: TextView,
    @JvmField val tvNegative: TextView,
    @JvmField val tvPositive: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogMessageBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogMessageBinding {
            val root = inflater.inflate(R.layout.dialog_message, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): DialogMessageBinding = DialogMessageBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tvDialogTitle)!!,
            rootView.findViewById(R.id.tvDialogMessage)!!,
            rootView.findViewById(R.id.tvNegative)!!,
            rootView.findViewById(R.id.tvPositive)!!
        )
    }
}
