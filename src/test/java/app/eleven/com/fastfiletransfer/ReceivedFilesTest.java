/*
 * Tests the received-files tab. Files written into AppUtils.getFftDirectory() with chosen
 * modification times show in ReceivedFileListWidget newest first. Each extension picks an icon. A
 * tap opens a file through the FileProvider or explains why it can't, and a long press offers
 * share and delete. Helpers wait for the adapter's count, lay the list out so view holders exist,
 * and read rows by position.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.TextView;

import app.eleven.com.fastfiletransfer.data.model.FileRecord;
import app.eleven.com.fastfiletransfer.widgets.ReceivedFileListWidget;

import com.cocosw.bottomsheet.BottomSheet;
import com.mikepenz.iconics.view.IconicsImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The received files tab. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    /**
     * Writes the name as the file's bytes and sets its modification time, which is the key the
     * list sorts on.
     */
    private static File file(String name, long modified) throws IOException {
        File file = new File(AppUtils.getFftDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(modified);
        return file;
    }

    /**
     * Waits through TestApp.waitFor until the adapter holds exactly rows items, then returns the
     * list as laid out by TestApp.layout.
     */
    private static RecyclerView list(ContainerActivity activity, int rows) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recentFileList);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == rows);
        return TestApp.layout(list);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Returns null for a row that hasn't been laid out, which is why list() lays out first.
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).itemView.findViewById(R.id.fileName)).getText().toString();
    }

    private static String icon(RecyclerView list, int position) {
        // Returns the icon name of the row's IconicsImageView, such as "cmd_image".
        return ((IconicsImageView) row(list, position).itemView.findViewById(R.id.icon)).getIcon().getIcon().getName();
    }

    /** Picks an entry of the long press's sheet. */
    private static void pick(RecyclerView list, int position, int index) {
        // The long press opens a BottomSheet, and its grid then receives an item click at index as
        // a user's tap would.
        row(list, position).itemView.performLongClick();
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        AdapterView<?> items = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        items.performItemClick(null, index, items.getItemIdAtPosition(index));
    }

    @Test
    public void filesInTheFolderAreListedNewestFirstAndVanishedOnesDropped() throws Exception {
        // Written out of order: the times 3,000,000 > 2,000,000 > 1,000,000 must give the order
        // new, mid, old.
        file("old.pdf", 1_000_000L);
        file("new.jpg", 3_000_000L);
        file("mid.docx", 2_000_000L);
        TestApp.start();
        RecyclerView list = list(TestApp.container.get(), 3);
        assertEquals("new.jpg", name(list, 0));
        assertEquals("mid.docx", name(list, 1));
        assertEquals("old.pdf", name(list, 2));
        // The path column shows the containing folder with a trailing slash, not the full file
        // path.
        assertEquals(AppUtils.getFftDirectory().getAbsolutePath() + "/",
                ((TextView) row(list, 0).itemView.findViewById(R.id.filePath)).getText().toString());

        // Deleting the file outside the app and then reloading drops its row and also deletes its
        // FileRecord.
        File gone = new File(AppUtils.getFftDirectory(), "new.jpg");
        gone.delete();
        ((ReceivedFileListWidget) list).loadFiles();
        list(TestApp.container.get(), 2);
        assertNull(FileRecord.findByPath(gone.getAbsolutePath()));
    }

    @Test
    public void extensionsChooseTheIcon() throws Exception {
        // The cases cover an upper-case extension (a.PNG still gets the image icon), a double
        // extension judged by its last part (h.tar.7z), and a name with no extension that falls
        // back to the plain file icon.
        String[][] cases = {{"a.PNG", "cmd_image"}, {"b.mkv", "cmd_video"}, {"c.apk", "cmd_android"},
                {"d.pdf", "cmd_file_pdf"}, {"e.doc", "cmd_file_word"}, {"f.xlsx", "cmd_file_excel"},
                {"g.pptx", "cmd_file_powerpoint"}, {"h.tar.7z", "cmd_zip_box"}, {"README", "cmd_file"}};
        for (int i = 0; i < cases.length; i++) {
            // Times fall by 1000 per case, from 9,000,000 for i = 0 to 8,992,000 for i = 8, so row
            // order equals case order.
            file(cases[i][0], 9_000_000L - i * 1000);
        }
        new File(AppUtils.getFftDirectory(), "folder").mkdir();
        // The folder's time of 1000 is the oldest, which puts it in the last row.
        new File(AppUtils.getFftDirectory(), "folder").setLastModified(1000);
        TestApp.start();
        RecyclerView list = list(TestApp.container.get(), cases.length + 1);
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0], cases[i][1], icon(list, i));
        }
        assertEquals("cmd_folder", icon(list, cases.length));
    }

    @Test
    public void tapOpensTheFileOrSaysWhy() throws Exception {
        File pdf = file("doc.pdf", 3_000_000L);
        new File(AppUtils.getFftDirectory(), "dir").mkdir();
        new File(AppUtils.getFftDirectory(), "dir").setLastModified(1_000_000L);
        TestApp.start();
        RecyclerView list = list(TestApp.container.get(), 2);

        row(list, 0).itemView.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file goes out as a content URI of the app's FileProvider, not a file path, and the
        // intent carries a read grant.
        assertEquals(Uri.parse("content://app.eleven.com.fastfiletransfer.fileprovider/external/FFT/doc.pdf"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // From here, Robolectric fails any activity start that no component resolves, so the same
        // tap falls back to the toast.
        shadowOf(app).checkActivities(true);
        row(list, 0).itemView.performClick();
        assertEquals("没有可以打开此文件的应用", ShadowToast.getTextOfLatestToast());

        // Row 1 is the folder; tapping it shows a dialog instead of starting anything.
        row(list, 1).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("暂不支持打开文件夹", title.getText().toString());
        // None of the taps changes the file.
        assertTrue(pdf.exists());
    }

    @Test
    public void longPressSharesOrDeletesAfterConfirming() throws Exception {
        File pdf = file("doc.pdf", 3_000_000L);
        TestApp.start();
        RecyclerView list = list(TestApp.container.get(), 1);

        // Sheet index 1 shares the file, sending the same content URI as EXTRA_STREAM.
        pick(list, 0, 1);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("content://app.eleven.com.fastfiletransfer.fileprovider/external/FFT/doc.pdf"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Sheet index 0 deletes only after confirmation; the negative button leaves the file in
        // place.
        pick(list, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertTrue(pdf.exists());
        pick(list, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertFalse(pdf.exists());
        // After the positive button the file is gone and the list drops to zero rows.
        list(TestApp.container.get(), 0);
    }
}
