/*
 * Lists storage volumes as RecyclerView rows, each showing a name, an icon, total, available and
 * used sizes, a usage bar and an unmountable warning. Each bind works out the volume's path, reads
 * its sizes through getStorageStats and, on tap, hands the volume, position and path to the
 * hosting context, which must implement VolumeClickListener.
 */
package ui.adapter

import com.sm.otgchecker.R
import com.sm.otgchecker.databinding.VolumeItemBinding
import com.sm.otgchecker.interfaces.VolumeClickListener
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageVolume
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.dialog.formatSize
import app.dialog.getStorageStats
import app.dialog.getVolumePath as utilsVolumePath

class VolumeAdapter(lstInfo: ArrayList<StorageVolume>, private val context: Context) : RecyclerView.Adapter<VolumeAdapter.VolumeViewHolder>() {

    private val volumes = lstInfo
    /**
     * The cast runs at construction, so a context that doesn't implement VolumeClickListener
     * throws ClassCastException as soon as the adapter is created.
     */
    private val volumeClickListener = context as VolumeClickListener


    inner class VolumeViewHolder(val binding: VolumeItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: VolumeViewHolder, position: Int) {
        val volume = volumes[position]

        val volumePath: String? = getVolumePath(volume)

        /**
         * The volume uuid is passed as well: when StatFs fails on the path, the stats come from the
         * document tree stored under that uuid.
         */
        val (total, available, used) = getStorageStats(context, volumePath, volume.uuid)

        holder.binding.apply {
            // Marks the name view as selected, which a TextView needs before a marquee ellipsize
            // will scroll.
            tvName.isSelected = true

            if (volume.isPrimary) {
                tvName.text = context.getString(R.string.internalStorage)
                ivIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.internalStorageIcon
                    )
                )
            } else {
                // Non-primary volumes show their system description; a description containing "SD"
                // or "Card", ignoring case, gets the SD card icon, and anything else gets the USB
                // icon.
                val desc = volume.getDescription(context)
                if (desc.contains("SD", true) || desc.contains("Card", true)) {
                    ivIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.sdCardIcon
                        )
                    )
                } else {
                    ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.usbIcon))
                }
                tvName.text = desc

            }

            tvTotal.text = total.formatSize()
            tvAvailable.text = available.formatSize()
            tvUsed.text = used.formatSize()

            // Share of used space scaled to 0–100, e.g. 2 GB used of 8 GB gives 25; the "%.1f"
            // format below requires a floating-point value here.
            val usedPercent = (used / total) * 100

            // Usage between 0 and 1 percent still fills one step of the bar and shows one decimal,
            // e.g. 0.42 gives 0.4; otherwise the bar and text use the truncated whole percent, so
            // 37.9 shows 37.
            if (usedPercent > 0 && usedPercent < 1) {
                progressBar.progress = 1
                tvPercent.text = "${String.format("%.1f", usedPercent)}%"
            } else {
                progressBar.progress = usedPercent.toInt()
                tvPercent.text = "${usedPercent.toInt()}%"
            }

            // The warning appears only for MEDIA_UNMOUNTABLE, and any other state hides it.
            if (volume.state == Environment.MEDIA_UNMOUNTABLE) {
                ivWarning.visibility = View.VISIBLE
            } else {
                ivWarning.visibility = View.GONE
            }

            // ── Pass volume, position and path to the listener ──
            root.setOnClickListener {
                // adapterPosition is read at tap time, so it reflects moves since the bind and is
                // -1 (NO_POSITION) while the row is being removed.
                volumeClickListener.onVolumeSelected(volume, holder.adapterPosition, volumePath)
            }
        }
    }

    // Mount path: directory on API 30+, external storage for the primary volume, else the util lookup
    private fun getVolumePath(volume: StorageVolume): String? {
        return when {
            // On API 30 and up, StorageVolume.getDirectory returns null for a volume that isn't
            // mounted, which gives a null path.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> volume.directory?.absolutePath
            volume.isPrimary -> @Suppress("DEPRECATION") Environment.getExternalStorageDirectory().path
            else -> utilsVolumePath(volume)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VolumeViewHolder {
        val binding = VolumeItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return VolumeViewHolder(binding)
    }

    override fun getItemCount(): Int = volumes.size
}
