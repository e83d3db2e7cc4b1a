/*
 * Binds a text-input dialog layout with a title, an EditText named etName, an error TextView, and
 * cancel and save TextViews. Callers create it through inflate or bind and then read etName and
 * drive tvError through the fields.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R

class InputDialogBinding private constructor(
    private val rootView: LinearLayout,
    @JvmField val tvDialogTitle: TextView,
    @JvmField val etName: EditText,
    @JvmField val tvError: TextView,
    @JvmField val tvCancel: TextView,
    @JvmField val tvSave: TextView
) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): InputDialogBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): InputDialogBinding {
            val root = inflater.inflate(R.layout.input_dialog, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): InputDialogBinding = InputDialogBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tvDialogTitle)!!,
            rootView.findViewById(R.id.etName)!!,
            rootView.findViewById(R.id.tvError)!!,
            rootView.findViewById(R.id.tvCancel)!!,
            rootView.findViewById(R.id.tvSave)!!
        )
    }
}
