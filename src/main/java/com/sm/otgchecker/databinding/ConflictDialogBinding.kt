/*
 * Holds the views of a conflict dialog: a title and message, a CheckBox named cbApplyToAll, and
 * three TextViews named skip, rename and replace. inflate produces the view tree and bind collects
 * the children of the LinearLayout root, so a caller can set texts and click listeners through the
 * fields.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class ConflictDialogBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val tvConflictTitle: TextView,
    @JvmField val tvConflictMessage: TextView,
    @JvmField val cbApplyToAll: CheckBox,
    @JvmField val tvSkip: TextView,
    @JvmField val tvRename: TextView,
    @JvmField val tvReplace: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ConflictDialogBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ConflictDialogBinding {
            val root = inflater.inflate(R.layout.conflict_dialog, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ConflictDialogBinding = ConflictDialogBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tvConflictTitle)!!,
            rootView.findViewById(R.id.tvConflictMessage)!!,
            rootView.findViewById(R.id.cbApplyToAll)!!,
            rootView.findViewById(R.id.tvSkip)!!,
            rootView.findViewById(R.id.tvRename)!!,
            rootView.findViewById(R.id.tvReplace)!!
        )
    }
}
