/*
 * Shows the files recorded as received in a vertical list, newest first, and lets the user open,
 * share or delete each one. Loading runs on a background executor: it drops records whose file is
 * gone, sorts the rest by modification time, then posts the result to the UI thread, where the
 * adapter is refilled. The inner binder fills each row with a name, a folder and a type icon
 * chosen from the extension. It also wires a tap to open the file and a long press to a sheet of
 * share and delete actions. A delete calls loadFiles again, so the list and the stored records are
 * rescanned after each removal.
 */
package app.eleven.com.fastfiletransfer.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import app.eleven.com.fastfiletransfer.AppUtils;
import app.eleven.com.fastfiletransfer.DialogHelper;
import app.eleven.com.fastfiletransfer.R;
import app.eleven.com.fastfiletransfer.data.model.FileRecord;

import com.cocosw.bottomsheet.BottomSheet;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import io.github.skyhacker2.uicomponent.adapter.AdapterItem;
import io.github.skyhacker2.uicomponent.adapter.ItemAdapter;
import io.github.skyhacker2.uicomponent.adapter.ItemBinder;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReceivedFileListWidget extends RecyclerView {
    /**
     * Kept from the constructor and used to start activities, show toasts and resolve colours; the
     * long-press sheet uses getContext() instead.
     */
    private Context context;
    private ItemAdapter adapter;
    /**
     * One binder instance is shared by every row that loadFiles adds.
     */
    private FileItemBinder fileBinder;

    public ReceivedFileListWidget(Context context) {
        this(context, null);
    }

    public ReceivedFileListWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReceivedFileListWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        String fftDir = Environment.getExternalStorageDirectory().getPath() + "/FFT/";
        // 创建FFT目录
        File f = new File(fftDir);
        if (!f.exists()) {
            f.mkdir();
        }
        setLayoutManager(new LinearLayoutManager(context));
        setItemAnimator(new DefaultItemAnimator());
        adapter = new ItemAdapter(context);
        fileBinder = new FileItemBinder();

        setAdapter(adapter);
        // Starts the first background scan right away; rows appear only once the posted update has
        // run on the UI thread.
        loadFiles();
    }

    /**
     * Field initializers run before the constructor body, so this executor already exists when the
     * constructor calls loadFiles(). Having a single thread makes overlapping reloads, such as the
     * one after a delete, run one after another. The thread ends once idle, so a widget that is
     * gone leaves no thread behind.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    {
        // The 10-second keep-alive passed to the constructor applies to the single core thread
        // only because of this call.
        executor.allowCoreThreadTimeOut(true);
    }

    public void loadFiles() {
        // All disk work, including reading and deleting records, happens on the executor thread;
        // only the final block touches views.
        executor.execute(() -> {
            final List<FileRecord> items = FileRecord.loadAll();
            // Walking from the end lets remove(i) drop entries without shifting indices still to
            // be visited; e.g. with three records where index 1 is stale, index 2 has already been
            // checked when index 1 is removed.
            for (int i = items.size() - 1; i >= 0; i--) {
                FileRecord record = items.get(i);
                if (record.getFile() == null || !record.getFile().exists()) {
                    items.remove(i);
                    // Stale records are deleted from storage too, so they do not return on the
                    // next load.
                    record.removeRecord();
                }
            }
            // Sorts newest first: a file modified at 200 comes before one modified at 100, and
            // equal times return 0, so Collections.sort, being stable, keeps their loaded order;
            // getFile() is non-null here because of the filter above.
            Collections.sort(items, new Comparator<FileRecord>() {
                @Override
                public int compare(FileRecord o1, FileRecord o2) {
                    if (o1.getFile().lastModified() == o2.getFile().lastModified()) {
                        return 0;
                    }
                    if (o1.getFile().lastModified() > o2.getFile().lastModified()) {
                        return -1;
                    }
                    return 1;
                }
            });
            // post runs the block on the UI thread, where the adapter and notifyDataSetChanged
            // must be used; the list is rebuilt in full each time rather than diffed.
            post(() -> {
                adapter.getItems().clear();
                for (FileRecord item : items) {
                    // Rows carry the File itself, not the record, so the binder works from the
                    // file alone.
                    adapter.addItem(new AdapterItem(fileBinder, item.getFile()));
                }
                adapter.notifyDataSetChanged();
            });
        });
    }

    class FileItemBinder extends ItemBinder<File> {
        /**
         * Returns the lowercased text after the last dot, e.g. "Photo.JPG" gives "jpg" and
         * "a.tar.gz" gives "gz"; a name without a dot, or ending in one like "file.", gives ""
         * because split drops trailing empty strings.
         */
        private String getExtension(String fileName) {
            String[] array = fileName.split("\\.");
            if (array.length < 2) {
                return "";
            }
            return array[array.length - 1].toLowerCase();
        }

        /**
         * This and the checks below use contains on the extension, so a substring also matches;
         * e.g. "xlsx" passes isExcel through "xls" alone.
         */
        private boolean isImage(String fileName) {
            String ext = getExtension(fileName);
            if (ext.contains("jpg") || ext.contains("jpeg") || ext.contains("png") || ext.contains("gif")) {
                return true;
            }
            return false;
        }

        private boolean isVideo(String fileName) {
            String ext = getExtension(fileName);
            if (ext.contains("mp4") || ext.contains("avi") || ext.contains("mkv") || ext.contains("mov")) {
                return true;
            }
            return false;
        }

        private boolean isApk(String fileName) {
            String ext = getExtension(fileName);
            if (ext.contains("apk")) {
                return true;
            }
            return false;
        }

        private boolean isPdf(String fileName) {
            String ext = getExtension(fileName);
            if (ext.contains("pdf")) {
                return true;
            }
            return false;
        }

        private boolean isWord(String fileName) {
            String ext = getExtension(fileName);
            if (ext.contains("doc") || ext.contains("docx")) {
                return true;
            }
            return false;
        }

        private boolean isExcel(String fileName) {
            String ext = getExtension(fileName);
            if (ext.contains("xls") || ext.contains("xlsx")) {
                return true;
            }
            return false;
        }

        private boolean isPpt(String fileName) {
            String ext = getExtension(fileName);
            if (ext.contains("ppt") || ext.contains("pptx")) {
                return true;
            }
            return false;
        }

        private boolean isArchive(String fileName) {
            String ext = getExtension(fileName);
            if (ext.contains("zip") || ext.contains("rar") || ext.contains("7z")) {
                return true;
            }
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent) {
            // Inflates without attaching, as RecyclerView adds the row view to the parent itself.
            return createViewHolder(LayoutInflater.from(context).inflate(R.layout.recent_file_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, File file, int position) {
            TextView tvFileName = holder.itemView.findViewById(R.id.fileName);
            TextView tvFilePath = holder.itemView.findViewById(R.id.filePath);
            IconicsImageView icon = holder.itemView.findViewById(R.id.icon);
            tvFileName.setText(file.getName());
            // 只显示文件所在目录
            String absolutePath = file.getAbsolutePath();
            // E.g. "/sdcard/FFT/a.txt" minus the 5 characters of "a.txt" leaves "/sdcard/FFT/",
            // trailing slash included.
            tvFilePath.setText(absolutePath.substring(0, absolutePath.length() - file.getName().length()));
            // Listeners are set on every bind because a recycled view keeps the previous row's
            // listeners; each one captures this row's file.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String ext = getExtension(file.getName());
                    if (!TextUtils.isEmpty(ext)) {
                        // Returns null for an unknown extension, in which case the intent carries
                        // no MIME type.
                        String type = mime.getMimeTypeFromExtension(ext);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri contentUri = FileProvider.getUriForFile(context,
                                    AppUtils.getFileProviderAuthority(context),
                                    file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // NEW_TASK lets startActivity work even when the stored context is not
                            // an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(contentUri, type);
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), type);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        try {
                            ReceivedFileListWidget.this.context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ReceivedFileListWidget.this.context, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Reached only for names without an extension; a plain file without one
                        // gets no reaction to a tap.
                        if (file.isDirectory()) {
                            DialogHelper.showMessageDialog(ReceivedFileListWidget.this.context, "暂不支持打开文件夹", "请在文件管理器中查看");
                            return;
                        }
                    }
                }
            });
            holder.itemView.setOnLongClickListener(view -> {
                // getContext() is cast to Activity, so the widget must be created with an Activity
                // context for a long press to work.
                new BottomSheet.Builder((Activity) ReceivedFileListWidget.this.getContext())
                        .sheet(R.menu.file_action)
                        .listener((dialog, which) -> {
                            switch (which) {
                                case R.id.delete:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ReceivedFileListWidget.this.getContext());
                                    builder.setTitle("确定要删除？")
                                            .setNegativeButton("取消", (dialog1, which1) -> {
                                                // Both buttons dismiss the bottom sheet captured as
                                                // dialog; the alert itself closes after either
                                                // button is pressed.
                                                dialog.dismiss();
                                            })
                                            .setPositiveButton("删除", (dialog1, which1) -> {
                                                dialog.dismiss();
                                                // Directories go through AppUtils.deleteRecursive,
                                                // since File.delete does not remove a non-empty
                                                // directory.
                                                if (file.isDirectory()) {
                                                    AppUtils.deleteRecursive(file);
                                                } else {
                                                    file.delete();
                                                }
                                                // Reloading lets loadFiles see that the file is
                                                // missing and remove its record as well.
                                                loadFiles();
                                            });
                                    builder.show();
                                    break;
                                case R.id.share:
                                    // Mirrors the open path but passes the file as EXTRA_STREAM;
                                    // names without an extension cannot be shared.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                                    String ext = getExtension(file.getName());
                                    if (!TextUtils.isEmpty(ext)) {
                                        String type = mime.getMimeTypeFromExtension(ext);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            Uri contentUri = FileProvider.getUriForFile(context,
                                                    AppUtils.getFileProviderAuthority(context),
                                                    file);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                            intent.setType(type);
                                        } else {
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                            intent.setType(type);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        }
                                        try {
                                            ReceivedFileListWidget.this.context.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(ReceivedFileListWidget.this.context, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        })
                        .build().show();
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            });
            IconicsDrawable iconicsDrawable;
            int color;
            // The first matching check wins, and directories are tested only after every extension
            // check, so a folder named "pics.png" gets the image icon.
            if (isImage(file.getName())) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_image");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorAccent);
            } else if (isVideo(file.getName())) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_video");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorAccent);
            } else if (isApk(file.getName())) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_android");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorApk);
            } else if (isPdf(file.getName())) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_file_pdf");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorPDF);
            } else if (isWord(file.getName())) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_file_word");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorWord);
            } else if (isExcel(file.getName())) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_file_excel");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorExcel);
            } else if (isPpt(file.getName())) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_file_powerpoint");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorPPT);
            } else if (isArchive(file.getName())) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_zip_box");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorAccent);
            } else if (file.isDirectory()) {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_folder");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorFolder);
            } else {
                iconicsDrawable = new IconicsDrawable(ReceivedFileListWidget.this.context, "cmd_file");
                color = ReceivedFileListWidget.this.context.getResources().getColor(R.color.colorAccent);
            }
            iconicsDrawable.color(color);
            icon.setIcon(iconicsDrawable);
        }
    }
}
