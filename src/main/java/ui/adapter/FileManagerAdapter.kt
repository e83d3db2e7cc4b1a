/*
 * Shows a directory listing of FileManagerModel rows in a RecyclerView, reading each row from
 * either a java.io.File or a SAF DocumentFile depending on useFileApi. items holds the rows on
 * screen, and allItems keeps the unfiltered list that the name Filter searches; updateItems
 * replaces one or both. Each bind fills in the name, date, count and icon, then attaches click
 * handlers that either toggle the selection or pass the File or DocumentFile to FileClickListener.
 * Selection state lives in the adapter and changes through those handlers and through
 * startSelection, clearSelection and selectAll.
 */
package ui.adapter

import com.sm.otgchecker.R
import com.sm.otgchecker.databinding.FileItemBinding
import selection.SelectionTracker
import constants.FileType
import app.dialog.formatDateOrTime
import app.dialog.hasApkExtension
import app.dialog.hasArchiveExtension
import app.dialog.hasAudioExtension
import app.dialog.hasDocumentExtension
import app.dialog.hasVideoExtension
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import androidx.core.view.setPadding
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.sm.otgchecker.activities.FileManagerActivity
import com.sm.otgchecker.datalayers.model.FileManagerModel
import java.io.File
import java.util.Locale

/**
 * pickMode turns off long-press selection and lets a tap open only directories; useFileApi decides
 * whether item.file or item.documentFile is read throughout the adapter.
 */
class FileManagerAdapter(
    private val useFileApi: Boolean,
    files: MutableList<FileManagerModel>,
    private val context: Context,
    private val listener: FileClickListener,
    private val pickMode: Boolean,
) : RecyclerView.Adapter<FileManagerAdapter.FileViewHolder>(), Filterable {

    // Common listener interface for both java File and SAF DocumentFile items.
    interface FileClickListener {
        /**
         * Receives the File or DocumentFile itself, not the FileManagerModel, so the receiver has
         * to tell the two types apart in line with useFileApi.
         */
        fun onItemOpened(item: Any)
        /**
         * Receives the FileManagerModel after a selection change; selected is true only when a
         * long press has just turned on selection mode, and stays false for taps that toggle a
         * row.
         */
        fun onItemLongClick(item: Any, selected: Boolean = false)
    }

    /**
     * The rows currently displayed; after a filter runs this is a subset of allItems.
     */
    var items: MutableList<FileManagerModel> = files
        private set

    /**
     * Starts as the same list object as items and is replaced only when updateItems runs with
     * updateAll set, so filtering never shrinks it.
     */
    var allItems: List<FileManagerModel> = items
        private set

    /**
     * Filter results pass updateAll = false so the full list survives for the next query, while a
     * new listing passes true; no diff is computed, so notifyDataSetChanged rebinds every row.
     */
    fun updateItems(files: MutableList<FileManagerModel>, updateAll:Boolean) {
        this.items = files
        if (updateAll)
            allItems = files
        notifyDataSetChanged()
    }
    private lateinit var tracker: SelectionTracker

    /**
     * Membership tests and removal rely on FileManagerModel equality, and this list is left as it
     * is when items is replaced.
     */
    val selectedItems: ArrayList<FileManagerModel> = arrayListOf()
    /**
     * Counts selected rows whose fileType equals "directory"; every add and remove below keeps it
     * in step with selectedItems, and clearSelection and selectAll reset it.
     */
    var selectedFolderCount = 0
        private set
    var isSelectionMode = false
        private set

    /**
     * While true, neither a long press nor startSelection can turn on selection mode.
     */
    private var selectionLocked = false // blocks selection mode when true

    /**
     * Reset to -1 once the row at this position has been bound.
     */
    private var pendingPosition = -1

    init {
        // Ids come from getItemId, which lets RecyclerView match rows across notifyDataSetChanged
        // calls.
        setHasStableIds(true)
    }

    private fun isFolder(file: File): Boolean = file.isDirectory

    /**
     * Archive and APK files get a Glide load of the file itself over a placeholder drawable, while
     * video, document and audio names get fixed icons; the tests run in this order, so a name that
     * matches several takes the first.
     */
    private fun loadFileThumbnail(file: File, binding: FileItemBinding) {
        when{
            file.name.hasArchiveExtension() -> {
                Glide.with(context)
                    .load(file)
                    .placeholder(R.drawable.archiveThumbnail)
                    .into(binding.ivFolderImage)
            }
            file.name.hasApkExtension() -> {
                Glide.with(context)
                    .load(file)
                    .placeholder(R.drawable.apkThumbnail)
                    .into(binding.ivFolderImage)
            }
            file.name.hasVideoExtension() -> {
                binding.ivFolderImage.setImageResource(R.drawable.videoIcon)
            }
            file.name.hasDocumentExtension() -> {
                binding.ivFolderImage.setImageResource(R.drawable.documentIcon)
            }
            file.name.hasAudioExtension() -> {
                binding.ivFolderImage.setImageResource(R.drawable.audioIcon)
            }
            else -> {
                binding.ivFolderImage.setImageResource(R.drawable.genericFileIcon)
            }
        }
    }

    /**
     * Makes the same choice as loadFileThumbnail but loads the content URI; a DocumentFile with no
     * name returns early and leaves the image view as the bind left it.
     */
    private fun loadDocumentThumbnail(documentFile: DocumentFile, binding: FileItemBinding) {
        val name = documentFile.name ?: return
        when {
            name.hasArchiveExtension() -> Glide.with(context)
                .load(documentFile.uri)
                .placeholder(R.drawable.archiveThumbnail)
                .into(binding.ivFolderImage)
            name.hasApkExtension() -> Glide.with(context)
                .load(documentFile.uri)
                .placeholder(R.drawable.apkThumbnail)
                .into(binding.ivFolderImage)
            name.hasVideoExtension() -> binding.ivFolderImage.setImageResource(R.drawable.videoIcon)
            name.hasDocumentExtension() -> binding.ivFolderImage.setImageResource(R.drawable.documentIcon)
            name.hasAudioExtension() -> binding.ivFolderImage.setImageResource(R.drawable.audioIcon)
            else -> binding.ivFolderImage.setImageResource(R.drawable.genericFileIcon)
        }
    }

    inner class FileViewHolder(val binding: FileItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, and
     * only the latter touches adapter state.
     */
    private val nameFilter = object : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val list = ArrayList<FileManagerModel>()
            // An empty query restores a copy of every row in allItems.
            if (constraint.isEmpty()) {
                list.addAll(allItems)
            } else {
                // Each item's name is lowercased with the default locale before the substring
                // test, e.g. "Photo.JPG" becomes "photo.jpg", which contains "jpg"; items with no
                // name are left out.
                allItems.forEach { item ->
                    if (useFileApi) {
                        if (item.file?.name?.lowercase(Locale.getDefault())?.contains(
                                constraint.toString()
                            ) == true) {
                            list.add(item)
                        }
                    } else {
                        if (item.documentFile?.name?.lowercase(Locale.getDefault())?.contains(
                                constraint.toString()
                            ) == true) {
                            list.add(item)
                        }
                    }
                }
            }

            val results = FilterResults()
            results.values = list
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // updateAll is false, so allItems keeps the complete list for later queries.
            updateItems(results.values as ArrayList<FileManagerModel>, false)
        }
    }

    override fun getFilter(): Filter = nameFilter

    override fun getItemCount(): Int = items.size

    /**
     * The id is the model's hashCode widened to Long, so it relies on that hash staying the same
     * while the row is shown.
     */
    override fun getItemId(position: Int): Long {
        return items[position].hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int = 0

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val item = items[position]


        if (holder.adapterPosition == pendingPosition) {

            pendingPosition = -1
        }

        // Sets the sub-info visibility from fileType; the file branches below hide it again once
        // they have checked the actual entry.
        if (item.fileType == FileType.FILE) {
            holder.binding.tvSubInfo.visibility = View.GONE
        } else {
            holder.binding.tvSubInfo.visibility = View.VISIBLE
        }

        if (isSelectionMode) {

            holder.binding.checkBox.visibility = View.VISIBLE
        } else {

            holder.binding.checkBox.visibility = View.GONE
        }

        // The checkbox state is rebuilt from selectedItems on every bind because a recycled view
        // keeps the previous row's state.
        if (selectedItems.contains(item)) {

            holder.binding.checkBox.isChecked = true
        } else {
            holder.binding.checkBox.isChecked = false
        }


        // Sends a checkbox tap through the row's click listener, so both use the same toggle
        // logic.
        holder.binding.checkBox.setOnClickListener {
            holder.binding.itemRow.performClick()
        }

        // A thumbnail still loading for the item this row showed before is dropped, so it cannot
        // replace the new item's icon.
        Glide.with(context).clear(holder.binding.ivFolderImage)
        if (useFileApi) {
            val file = item.file
            if (file != null) {
                holder.binding.tvName.text = file.name
                holder.binding.tvDate.text = formatDateOrTime(file.lastModified())

                // A negative subFileCount is shown as "-", e.g. -1 gives "- <label> | "; the SAF
                // branch below prints the number unchanged.
                val subCountInfo = if (item.subFileCount < 0) "-" else item.subFileCount
                holder.binding.tvSubInfo.text = "$subCountInfo ${context.getString(R.string.itemCountLabel)} | "
                // Folders get padding, a background drawable and the folder icon, and no Glide
                // load is started for them.
                if (isFolder(file)) {
                    holder.binding.ivFolderImage.apply {
                        setPadding(this@FileManagerAdapter.context.resources.getDimensionPixelSize(R.dimen.folderPadding)); setBackgroundResource(
                        R.drawable.folderBackground
                        ); scaleType = ImageView.ScaleType.FIT_CENTER; setImageResource(R.drawable.folderIcon)
                    }
                } else {
                    holder.binding.ivFolderImage.setBackgroundResource(R.color.fileBackground)

                    holder.binding.tvSubInfo.visibility = View.GONE
                    // Archives and APKs get Glide thumbnails, so they fill the view with no
                    // padding and CENTER_CROP; other files keep icon padding with FIT_CENTER.
                    if (file.name.hasArchiveExtension() || file.name.hasApkExtension()) {
                        holder.binding.ivFolderImage.apply {
                            setPadding(0); scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    } else {
                        holder.binding.ivFolderImage.apply {
                            setPadding(this@FileManagerAdapter.context.resources.getDimensionPixelSize(R.dimen.filePadding)); scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                    }
                    // Called after scale type and padding are set, so the image lands in an
                    // already configured view.
                    loadFileThumbnail(file, holder.binding)
                }
            }
        } else {
            // ── SAF (DocumentFile) path ──────────────────────────
            val df = item.documentFile
            if (df != null) {
                holder.binding.tvName.text = df.name
                holder.binding.tvDate.text = formatDateOrTime(df.lastModified())
                holder.binding.tvSubInfo.text = "${item.subFileCount} ${context.getString(R.string.itemCountLabel)} | "

                if (df.isDirectory) {
                    holder.binding.ivFolderImage.apply {
                        setPadding(this@FileManagerAdapter.context.resources.getDimensionPixelSize(R.dimen.folderPadding)); setBackgroundResource(
                        R.drawable.folderBackground
                        ); scaleType = ImageView.ScaleType.FIT_CENTER; setImageResource(R.drawable.folderIcon)
                    }
                } else {
                    holder.binding.ivFolderImage.setBackgroundResource(R.color.fileBackground)

                    holder.binding.tvSubInfo.visibility = View.GONE
                    // A null name falls through to the padded FIT_CENTER branch.
                    if ((df.name != null && df.name!!.hasArchiveExtension()) || (df.name != null && df.name!!.hasApkExtension())) {
                        holder.binding.ivFolderImage.apply {
                            setPadding(0); scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    } else {
                        holder.binding.ivFolderImage.apply {
                            setPadding(this@FileManagerAdapter.context.resources.getDimensionPixelSize(R.dimen.filePadding)); scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                    }
                    loadDocumentThumbnail(df, holder.binding)
                }
            }
        }

        // Returning false in pick mode or while selection is locked leaves the long press
        // unhandled; when selection mode is already on, it returns true without changing the
        // selection.
        holder.binding.itemRow.setOnLongClickListener {
            if (pickMode || selectionLocked) return@setOnLongClickListener false
            if (!isSelectionMode) { // enable selection only if not already in selection mode
                isSelectionMode = true
                if (!selectedItems.contains(item)) { // add item to selected items if not already
                    selectedItems.add(item)
                    // Here and in the tap handler, folders are recognised by the string
                    // "directory", so selectedFolderCount counts only models with that fileType.
                    if (item.fileType == "directory") {
                        selectedFolderCount += 1
                    }
                }
                listener.onItemLongClick(item, true) // notify listener of selection change
            }

            true
        }

        // In selection mode a tap toggles the row; otherwise it opens the item, and pick mode
        // accepts only directories.
        holder.binding.itemRow.setOnClickListener {
            if (isSelectionMode) {
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item)
                    if (item.fileType == "directory") {
                        selectedFolderCount -= 1
                    }
                    // Removing the last selected row ends selection mode, but only this row is
                    // notified, so other rows keep their visible checkbox until they are next
                    // bound.
                    if (selectedItems.isEmpty()) {
                        isSelectionMode = false // exits selection mode if no items remain selected
                    }
                } else {
                    if (item.fileType == "directory") {
                        selectedFolderCount += 1
                    }
                    selectedItems.add(item)
                }
                // position is the value captured when this listener was attached, that is, the
                // row's position at its last full bind.
                notifyItemChanged(position, "mm")
                // Reported through onItemLongClick with selected left false, so the listener hears
                // about every toggle.
                listener.onItemLongClick(item)
                return@setOnClickListener
            }
            // Pick mode: only directories can be opened
            if (pickMode) {
                // The cast requires the adapter to be built with a FileManagerActivity as its
                // context; a non-directory shows a toast and opens nothing.
                if (item.fileType != "directory") {
                    (context as FileManagerActivity).showToast(
                        context.getString(R.string.pickFileOnlyMessage)
                    )
                    return@setOnClickListener
                }
                if (useFileApi) item.file?.let { listener.onItemOpened(it) }
                else item.documentFile?.let { listener.onItemOpened(it) }
                return@setOnClickListener
            }

            // Normal navigation
            if (useFileApi) {
                item.file?.let { listener.onItemOpened(it) }
            } else {
                item.documentFile?.let { listener.onItemOpened(it) }
            }
        }
    }

    /**
     * The base call always passes on to the full two-argument bind, so the row is completely
     * rebound first; for the selection payload, checkbox visibility is then set from whether
     * anything is selected at all.
     */
    override fun onBindViewHolder(holder: FileViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty()) {
            return
        }
        for (payload in payloads) {
            if (payload == "mm") {
                if (selectedItems.isNotEmpty()) {
                    holder.binding.checkBox.visibility = View.VISIBLE
                } else {
                    holder.binding.checkBox.visibility = View.GONE
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val binding = FileItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // Each new view holder assigns a new SelectionTracker, replacing the previous one.
        this.tracker = SelectionTracker()
        return FileViewHolder(binding)
    }


    /**
     * Rebinds every row so that all checkboxes appear, with nothing selected yet.
     */
    fun startSelection() {
        if (selectionLocked || isSelectionMode) return // prevents re-enabling selection mode if locked or already active
        isSelectionMode = true
        notifyDataSetChanged()
    }



    /**
     * Only resets state and notifies nothing, so the caller must refresh the list before the
     * checkboxes hide.
     */
    fun clearSelection() {
        isSelectionMode = false
        selectedFolderCount = 0
        selectedItems.clear()
    }

    /**
     * Selects the rows in items, which after a filter may be fewer than allItems; like
     * clearSelection it notifies nothing, so the caller refreshes the view.
     */
    fun selectAll() {
        selectedItems.clear()
        selectedFolderCount = 0
        items.forEach { item ->
            if (item.fileType == "directory") selectedFolderCount++ // count folders during selection
            selectedItems.add(item)
        }
        isSelectionMode = true // enables selection mode to show checkboxes
    }

}
