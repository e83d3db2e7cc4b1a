/*
 * Holds typed references to the views of the file-manager screen layout, so callers read fields
 * instead of repeating lookups. Callers get an instance from an inflate overload, which inflates
 * the layout and passes its root to bind, or they call bind on a root that already exists. bind
 * first binds the nested toolbar and takes the back arrow and title from it, then looks up each
 * other view once by id. The fields are set only at construction, so a binding stays tied to the
 * one view tree it was built from.
 */
package com.sm.otgchecker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.sm.otgchecker.R
import com.sm.otgchecker.views.EmptyRecyclerView

/**
 * The constructor is private, so instances only come from bind. rlFileManager is the same object
 * as the root, and ivBack and tvTitle are the same objects as toolbarLayout's fields.
 */
class ActivityFilemanagerBinding private constructor(
    private val rootView: RelativeLayout,
    @JvmField val rlFileManager: RelativeLayout,
    @JvmField val toolbarLayout: LayoutToolbarBinding,
    @JvmField val ivBack: ImageView,
    @JvmField val tvTitle: TextView,
    @JvmField val tvSelectedCount: TextView,
    @JvmField val llToolbarActions: LinearLayout,
    @JvmField val btnCreateFolder: TextView,
    @JvmField val ivSearch: TextView,
    @JvmField val ivMore: TextView,
    @JvmField val llSelectionToolbar: LinearLayout,
    @JvmField val cbSelectAll: CheckBox,
    @JvmField val llSearchView: LinearLayout,
    @JvmField val edtSearch: EditText,
    @JvmField val ivClose: TextView,
    @JvmField val tvPath: TextView,
    @JvmField val llCopyMoveHeader: LinearLayout,
    @JvmField val llListContainer: LinearLayout,
    @JvmField val llListOptions: LinearLayout,
    @JvmField val rvFiles: EmptyRecyclerView,
    @JvmField val llEmptyView: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val llCopyMoveFooter: LinearLayout,
    @JvmField val btnOptions: LinearLayout,
    @JvmField val ivPasteAction: ImageView,
    @JvmField val tvActionTitle: TextView,
    @JvmField val llSelectionActions: LinearLayout,
    @JvmField val btnCopyTo: TextView,
    @JvmField val btnMoveTo: TextView,
    @JvmField val shareAction: TextView,
    @JvmField val btnDelete: TextView,
    @JvmField val renameAction: TextView,
    @JvmField val detailsAction: TextView,
    @JvmField val vwDullView: View
) : ViewBinding {
    override fun getRoot(): RelativeLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityFilemanagerBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityFilemanagerBinding {
            // The inflater is always told not to attach, and this method does the attaching
            // itself. A non-null parent still supplies LayoutParams. When attachToParent is true
            // but parent is null, the root comes back unattached.
            val root = inflater.inflate(R.layout.activity_filemanager, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityFilemanagerBinding {
            // The cast throws ClassCastException if the layout's root is not a RelativeLayout.
            // Every lookup is forced with !!, so a missing id throws NullPointerException rather
            // than leaving a null field.
            val root = rootView as RelativeLayout
            // The toolbarLayout view goes to LayoutToolbarBinding.bind, which casts it to Toolbar
            // and searches only inside it.
            val toolbarLayout = LayoutToolbarBinding.bind(rootView.findViewById(R.id.toolbarLayout)!!)
            // Arguments are positional, and each findViewById infers its type from the matching
            // parameter. Swapping two same-typed arguments silently swaps the fields, and a type
            // mismatch throws ClassCastException.
            return ActivityFilemanagerBinding(
                root,
                root,
                toolbarLayout,
                toolbarLayout.ivBack,
                toolbarLayout.tvTitle,
                rootView.findViewById(R.id.tvSelectedCount)!!,
                rootView.findViewById(R.id.llToolbarActions)!!,
                rootView.findViewById(R.id.btnCreateFolder)!!,
                rootView.findViewById(R.id.ivSearch)!!,
                rootView.findViewById(R.id.ivMore)!!,
                rootView.findViewById(R.id.llSelectionToolbar)!!,
                rootView.findViewById(R.id.cbSelectAll)!!,
                rootView.findViewById(R.id.llSearchView)!!,
                rootView.findViewById(R.id.edtSearch)!!,
                rootView.findViewById(R.id.ivClose)!!,
                rootView.findViewById(R.id.tvPath)!!,
                rootView.findViewById(R.id.llCopyMoveHeader)!!,
                rootView.findViewById(R.id.llListContainer)!!,
                rootView.findViewById(R.id.llListOptions)!!,
                rootView.findViewById(R.id.rvFiles)!!,
                rootView.findViewById(R.id.llEmptyView)!!,
                rootView.findViewById(R.id.progressBar)!!,
                rootView.findViewById(R.id.llCopyMoveFooter)!!,
                rootView.findViewById(R.id.btnOptions)!!,
                rootView.findViewById(R.id.ivPasteAction)!!,
                rootView.findViewById(R.id.tvActionTitle)!!,
                rootView.findViewById(R.id.llSelectionActions)!!,
                rootView.findViewById(R.id.btnCopyTo)!!,
                rootView.findViewById(R.id.btnMoveTo)!!,
                rootView.findViewById(R.id.shareAction)!!,
                rootView.findViewById(R.id.btnDelete)!!,
                rootView.findViewById(R.id.renameAction)!!,
                rootView.findViewById(R.id.detailsAction)!!,
                rootView.findViewById(R.id.vwDullView)!!
            )
        }
    }
}
