/*
 * Shows a scrolling list of messages, either text or files, each sent by ME or OTHER, and lets the
 * user act on them with a long press. MessageAdapter is a DiffUtil-backed ListAdapter. Its view
 * type picks the layout and holder class, and each holder's bind reads the adapter's selection
 * state and routes clicks back into it. Selection mode and the selected list live only in the
 * adapter. Holders read them at bind time, so a change in mode shows only after the rows are
 * rebound. The long-press bottom sheet starts multi-select, copies text, or deletes through
 * MessageRepository.
 */
package app.eleven.com.fastfiletransfer.widgets

import a1.MessageItemDecoration
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.eleven.com.fastfiletransfer.pro.R
import com.cocosw.bottomsheet.BottomSheet
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import n0.FileInfo
import n0.Message
import n0.MessageType
import n0.Sender
import q0.MessageRepository
import z0.FileUtils

class MessageListWidget : RecyclerView {
    val messageList: MutableList<Message> = ArrayList()
    val messageAdapter: MessageAdapter

    var onLongClickMessageListener: OnLongClickMessageListener? = null
        set(value) {}

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        messageAdapter = MessageAdapter()
    }

    /**
     * The layout manager, animator, adapter and decoration are installed on attach, not in the
     * constructor. Until then messageAdapter exists and can take submitted lists, but the view
     * does not display it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        layoutManager = createLayoutManager()
        itemAnimator = DefaultItemAnimator()
        adapter = messageAdapter
        addItemDecoration(MessageItemDecoration())
    }

    private fun createLayoutManager(): LayoutManager {
        return LinearLayoutManager(context)
    }

    /**
     * Both checks use Message equality. Two messages that differ in any field compared by equals
     * count as different items, so an edit shows as a removal plus an insertion, not an in-place
     * change.
     */
    class MessageDiffCallback : DiffUtil.ItemCallback<Message>() {
        override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
            return newItem == oldItem
        }

        override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
            return newItem == oldItem
        }
    }

    abstract class BaseMessageHolder(itemView: View) : ViewHolder(itemView) {
        abstract fun bind(message: Message, adapter: MessageAdapter)
    }

    class TextMessageHolder(itemView: View) : BaseMessageHolder(itemView) {
        private val messageText: TextView = itemView.findViewById(R.id.tv_message)
        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

        override fun bind(message: Message, adapter: MessageAdapter) {
            checkBox.visibility = if (adapter.isSelectionMode) View.VISIBLE else View.GONE
            // The old listener is cleared before isChecked is restored. On a recycled holder, that
            // listener still points at the previously bound message and would select or deselect
            // it.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = adapter.isMessageSelected(message)
            // Clicks on the row or the text toggle the checkbox, so every selection change passes
            // through this listener into the adapter.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->  // 选择状态改变,自动选择或者取消选择当前消息
                if (isChecked) {
                    adapter.selectMessage(message)
                } else {
                    adapter.deselectMessage(message)
                }
            }
            messageText.text = message.text
            itemView.setOnClickListener { // 整条消息点击事件
                if (adapter.isSelectionMode) {
                    checkBox.isChecked = !checkBox.isChecked
                }
            }
            messageText.setOnClickListener {  // 文本点击事件
                if (adapter.isSelectionMode) {  // 选择模式下，点击 selection
                    checkBox.isChecked = !checkBox.isChecked
                }
            }

            // showMessageMenu always returns true, so the long press is consumed.
            messageText.setOnLongClickListener { v ->
                adapter.showMessageMenu(message, v)
            }
        }
    }

    class FileMessageHolder(itemView: View) : BaseMessageHolder(itemView) {
        private val fileNameView: TextView = itemView.findViewById(R.id.tv_file_name)
        private val fileSizeView: TextView = itemView.findViewById(R.id.tv_file_size)
        private val fileIcon: IconicsImageView = itemView.findViewById(R.id.icon)
        private val appIconView: ImageView = itemView.findViewById(R.id.iv_app_icon)
        private val appNameView: TextView = itemView.findViewById(R.id.tv_app_name)
        private val dividerView: View = itemView.findViewById<View>(R.id.divider)
        private val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

        override fun bind(message: Message, adapter: MessageAdapter) {
            // Only FILE and FILES set the icon and texts. For any other type, the values from the
            // holder's previous binding stay in place.
            if (message.type === MessageType.FILE) {

                var iconColor = R.color.colorFolder
                val context: Context = itemView.context

                val imageIcon: IconicsDrawable

                // The !! throws if a FILE message has no fileInfo, so FILE messages must carry
                // one.
                val name = message.fileInfo!!.name

                // The checks run in order and the first match wins. Zip and unmatched names keep
                // the default colorFolder. For example, "a.zip" gets cmd_zip_box in colorFolder.
                if (FileUtils.isImage(name)) {
                    imageIcon = IconicsDrawable(context, "cmd_image")
                    iconColor = R.color.colorAccent
                } else if (FileUtils.isVideo(name)) {
                    imageIcon = IconicsDrawable(context, "cmd_video")
                    iconColor = R.color.colorCommonFile
                } else if (FileUtils.isApk(name)) {
                    imageIcon = IconicsDrawable(context, "cmd_android")
                    iconColor = R.color.colorApk
                } else if (FileUtils.isPdf(name)) {
                    imageIcon = IconicsDrawable(context, "cmd_file_pdf")
                    iconColor = R.color.colorPDF
                } else if (FileUtils.isWord(name)) {
                    imageIcon = IconicsDrawable(context, "cmd_file_word")
                    iconColor = R.color.colorWord
                } else if (FileUtils.isExcel(name)) {
                    imageIcon = IconicsDrawable(context, "cmd_file_excel")
                    iconColor = R.color.colorExcel
                } else if (FileUtils.isPpt(name)) {
                    imageIcon = IconicsDrawable(context, "cmd_file_powerpoint")
                    iconColor = R.color.colorPPT
                } else if (FileUtils.isZip(name)) {
                    imageIcon = IconicsDrawable(context, "cmd_zip_box")
                } else {
                    imageIcon = IconicsDrawable(context, "cmd_file")
                }

                imageIcon.color(itemView.context.resources.getColor(iconColor))
                fileIcon.icon = imageIcon
                fileNameView.text = message.fileInfo?.name
                // A missing size is formatted as 0.
                fileSizeView.text = FileUtils.formatSize(message.fileInfo?.size ?: 0L)
            } else if (message.type === MessageType.FILES) {
                val imageIcon = IconicsDrawable(itemView.context, "cmd_folder")
                imageIcon.color(itemView.context.resources.getColor(R.color.colorFolder))
                fileIcon.icon = imageIcon

                val files: List<FileInfo>? = message.files;
                val count = files?.size ?: 0
                // The first file's name is shown with the total count. For three files starting
                // with "a.txt", the name reads "a.txt 等3个文件" and the size line reads "3 项".
                fileNameView.text = "${files?.firstOrNull()?.name} 等${count}个文件"
                fileSizeView.text = "${count} 项"
            }

            // The sender strip is shown only when both avatar and senderName are present.
            // Otherwise all three views are hidden.
            if (message.avatar != null && message.senderName != null) {
                dividerView.visibility = View.VISIBLE
                message.avatar?.let {
                    appIconView.visibility = View.VISIBLE
                    appIconView.setImageDrawable(it)
                }
                message.senderName?.let {
                    appNameView.visibility = View.VISIBLE
                    // A fixed notice is appended after the sender's name.
                    appNameView.text = it + " (分享过来的文件不会复制一份，退出APP失效)"
                }
            } else {
                // These views must be hidden explicitly. The branch above only ever sets them
                // VISIBLE, so a recycled row would otherwise keep another message's sender strip.
                dividerView.visibility = View.GONE
                appNameView.visibility = View.GONE
                appIconView.visibility = View.GONE
            }

            checkBox.visibility = if (adapter.isSelectionMode) View.VISIBLE else View.GONE
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = adapter.isMessageSelected(message)
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->  // 选择状态改变,自动选择或者取消选择当前消息
                if (isChecked) {
                    adapter.selectMessage(message)
                } else {
                    adapter.deselectMessage(message)
                }
            }

            // Outside selection mode, a tap on a file row does nothing.
            itemView.setOnClickListener {
                adapter.let {
                    if (adapter.isSelectionMode) {  // 处于选择模式下，单击 进入选择/反选
                        checkBox.isChecked = !checkBox.isChecked
                    }
                }
            }

            itemView.setOnLongClickListener { view ->
                adapter.showMessageMenu(message, view)
            }

        }
    }

    class MessageAdapter : ListAdapter<Message, BaseMessageHolder>(MessageDiffCallback()) {
        /**
         * The view type combines sender and message type: ME gives 0 or 1, OTHER gives 100 or 101.
         * Any type other than TEXT maps to a file layout. For example, OTHER with FILES gives 101
         * and the other-file layout.
         */
        private val meTextType = 0
        private val meFileType = 1
        private val otherTextType = 100
        private val otherFileType = 101

        var isSelectionMode = false
            private set
        /**
         * This list is replaced, not cleared, when selection mode starts.
         */
        private var selectedMessages: MutableList<Message> = ArrayList()

        var selectionListener: SelectionListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageHolder {
            // The else branch covers otherTextType along with any unlisted value.
            return when (viewType) {
                meTextType -> {
                    val view =
                        LayoutInflater.from(parent.context).inflate(R.layout.message_me_text_item, parent, false)
                    TextMessageHolder(view)
                }
                meFileType -> {
                    val view =
                        LayoutInflater.from(parent.context).inflate(R.layout.message_me_file_item, parent, false)
                    FileMessageHolder(view)
                }
                otherFileType -> {
                    val view =
                        LayoutInflater.from(parent.context).inflate(R.layout.message_other_file_item, parent, false)
                    FileMessageHolder(view)
                }
                else -> {
                    val view =
                        LayoutInflater.from(parent.context).inflate(R.layout.message_other_text_item, parent, false)
                    TextMessageHolder(view)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            val message = getItem(position)
            return when (message.sender) {
                Sender.ME -> {
                    when (message.type) {
                        MessageType.TEXT -> meTextType
                        else -> meFileType
                    }
                }
                Sender.OTHER -> {
                    when (message.type) {
                        MessageType.TEXT -> otherTextType
                        else -> otherFileType
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: BaseMessageHolder, position: Int) {
            // The adapter itself is passed in so the holder can query and change the selection.
            holder.bind(getItem(position), this)
        }

        fun enterSelectionMode() {
            isSelectionMode = true
            // A new list drops any earlier selection. A list obtained before this call from
            // getSelectedMessages keeps its old contents.
            selectedMessages = ArrayList()

            // The rows are not rebound here. The caller must refresh them for checkboxes to
            // appear, as the multi_select branch does.
            selectionListener?.onSelectionStarted()
        }

        fun exitSelectionMode() {
            isSelectionMode = false
            // The selected list is kept after exit and only cleared on the next
            // enterSelectionMode.
            selectionListener?.onSelectionEnded()
        }

        fun selectMessage(message: Message) {
            // The contains check uses Message equality, so a message equal to one already selected
            // is not added twice.
            if (!selectedMessages.contains(message)) {
                selectedMessages.add(message)
            }
        }

        fun deselectMessage(message: Message) {
            selectedMessages.remove(message)
        }

        fun getSelectedMessages(): List<Message> {
            // This returns the adapter's live backing list, not a copy, so later select and
            // deselect calls show through it.
            return selectedMessages
        }

        fun isMessageSelected(message: Message): Boolean {
            return selectedMessages.contains(message)
        }

        fun showMessageMenu(message: Message, view: View): Boolean {
            // The cast throws ClassCastException unless the view's context is an Activity.
            val context = view.context as Activity
            // Text messages get the text action menu, and every other type gets the file menu.
            BottomSheet.Builder(context).sheet(
                if (message.type === MessageType.TEXT) R.menu.message_action else R.menu.message_action_file
            ).listener { di, which ->
                when (which) {
                    R.id.multi_select -> {
                        enterSelectionMode()
                        // The pressed message is selected before the rebind, so its checkbox is
                        // drawn already checked.
                        selectMessage(message)
                        // A full rebind is needed because every holder reads isSelectionMode only
                        // inside bind.
                        notifyDataSetChanged()
                    }
                    // Only the repository is told to delete. This adapter's list changes only when
                    // a new list is submitted to it.
                    R.id.delete_message -> MessageRepository.delete(message)
                    R.id.copy -> {
                        // For messages without text, the clip's text is whatever message.text
                        // holds.
                        val clipData: ClipData = ClipData.newPlainText("message", message.text)

                        val clipboard: ClipboardManager = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                        clipboard.setPrimaryClip(clipData)
                        Toast.makeText(view.context, R.string.copied, Toast.LENGTH_SHORT).show()
                    }
                    R.id.delete_all -> {
                        // Deleting everything requires confirmation first.
                        showDeleteDialog(view.context)
                    }
                    else -> {

                    }
                }
            }.build().show()
            return true
        }

        private fun showDeleteDialog(context: Context) {
            // The dialog cannot be dismissed by back or an outside tap, so one of the two buttons
            // must be chosen.
            AlertDialog.Builder(context)
                .setMessage(R.string.delete_all_tips)
                .setPositiveButton(R.string.app_yes) { di, i ->
                    onDeleteConfirmed(di, i)
                }
                .setNegativeButton(R.string.app_no) { di, i ->
                    onDeleteCancelled(di, i)
                }
                .setCancelable(false)
                .create()
                .show()
        }

        private fun onDeleteCancelled(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        private fun onDeleteConfirmed(di: DialogInterface, i: Int) {
            di.dismiss()
            // The dialog is dismissed before the repository clears all messages.
            MessageRepository.clearAll()
        }

    }

    interface OnLongClickMessageListener {}
    /**
     * onSelectionStarted is called by enterSelectionMode and onSelectionEnded by
     * exitSelectionMode, and only when a listener is set.
     */
    interface SelectionListener {
        fun onSelectionStarted()
        fun onSelectionEnded()
    }
}
