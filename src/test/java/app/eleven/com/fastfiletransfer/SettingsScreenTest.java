/*
 * Tests SettingsActivity's list as reached from the container's settings menu item. It covers row
 * contents and view types, the editors and choosers the rows open, and the about rows that start
 * outside activities or copy to the clipboard. It also covers entries added for other apps from
 * AppManager. Helpers read a row's views by adapter position and click a row, returning the next
 * started activity or null.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import app.eleven.com.fastfiletransfer.adapter.SettingsAdapter;

import io.github.skyhacker2.aboutpage.AppInfo;
import io.github.skyhacker2.aboutpage.AppManager;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the toolbar's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and read by the text and click helpers, so every test that uses them calls
     * open() first.
     */
    private RecyclerView list;

    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    private static AppInfo appInfo(String packageName, String name) {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        info.name = name;
        info.description = name + "!";
        return info;
    }

    /**
     * The menu click only records an intent, so SettingsActivity is built from that intent by
     * hand.
     */
    private void open() throws Exception {
        ContainerActivity container = TestApp.start();
        shadowOf(container).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(container).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        list = TestApp.layout(settings.findViewById(R.id.settingsList));
    }

    private TextView text(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private Intent click(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestApp.layout(list);
        // Null when the click started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void rowsShowTheSettingsAndOpenTheEditors() throws Exception {
        // Stored before open(), so row 4's subtitle shows 2400 instead of the default.
        TestApp.prefs().edit().putInt("port", 2400).apply();
        open();
        // 15 rows when no other apps are added.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("Version: 1.0 (1)", text(0, R.id.tv_phone_name).getText().toString());
        assertTrue(text(0, R.id.tv_used_storage).getText().toString().endsWith(" 已用"));
        assertTrue(text(0, R.id.tv_free_storage).getText().toString().endsWith(" 可用"));
        assertEquals("升级", text(1, R.id.title).getText().toString());
        assertEquals("获取高级版", text(2, R.id.title).getText().toString());
        assertEquals("2400", text(4, R.id.subtitle).getText().toString());

        // Row 4 opens the editor in port mode.
        assertEquals(0, click(4).getIntExtra("type_edit", -1));
        // With auth off, row 5 starts nothing and shows the off label.
        assertNull(click(5));
        assertEquals("关", text(5, R.id.subtitle).getText().toString());
        ((Switch) list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.switchBtn)).setChecked(true);
        // Checking the row's switch saves use_auth at once.
        assertTrue(TestApp.prefs().getBoolean("use_auth", false));
        // With auth on, the subtitle shows the current password, and a click now opens the editor
        // in password mode.
        assertEquals("123456", text(5, R.id.subtitle).getText().toString());
        Intent password = click(5);
        assertEquals(EditActivity.class.getName(), password.getComponent().getClassName());
        assertEquals(1, password.getIntExtra("type_edit", -1));
    }

    @Test
    public void choosersSaveThePickedIndex() throws Exception {
        open();
        assertEquals("原始", text(6, R.id.subtitle).getText().toString());
        click(6);
        // Picking item 2 stores index 2 under resolution, shown as 1/3; the same index streams at
        // 0.3 scale in the stream test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestApp.layout(list);
        assertEquals(2, TestApp.prefs().getInt("resolution", 0));
        assertEquals("1/3", text(6, R.id.subtitle).getText().toString());

        click(7);
        // Item 3 stores default_tab 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        TestApp.layout(list);
        assertEquals(3, TestApp.prefs().getInt("default_tab", 0));
        assertEquals("音乐", text(7, R.id.subtitle).getText().toString());
    }

    @Test
    public void aboutRowsReachOutside() throws Exception {
        open();
        // Row 9 opens this app's store page through a market URI.
        assertEquals("market://details?id=app.eleven.com.fastfiletransfer", click(9).getDataString());
        // Rows 10 and 13 start choosers, so the real intent sits in EXTRA_INTENT; row 10's intent
        // is a mail intent.
        Intent mail = click(10).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Intent.ACTION_VIEW, click(11).getAction());

        // Row 12 starts nothing; instead it copies a number to the clipboard and shows a toast.
        assertNull(click(12));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制群号", ShadowToast.getTextOfLatestToast());

        Intent share = click(13).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // Row 2 starts nothing and shows a dialog instead.
        assertNull(click(2));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void otherAppsButThisOneOpenTheirStorePages() throws Exception {
        // Three apps are added, but the one with this app's own package is left out, so the count
        // is 15 + 2 = 17 rows.
        AppManager.getInstance(app).getApps().add(appInfo("com.example.first", "First"));
        AppManager.getInstance(app).getApps().add(appInfo("com.example.second", "Second"));
        AppManager.getInstance(app).getApps().add(appInfo("app.eleven.com.fastfiletransfer", "self, last"));
        open();
        assertEquals(17, list.getAdapter().getItemCount());
        // Other apps follow the fixed rows from position 15 in the order added, each with its
        // description as subtitle.
        assertEquals("First", text(15, R.id.title).getText().toString());
        assertEquals("Second!", text(16, R.id.subtitle).getText().toString());
        assertEquals("market://details?id=com.example.second", click(16).getDataString());
    }

    @Test
    public void viewTypesAndSizesFollowTheirRules() throws Exception {
        SettingsAdapter adapter = new SettingsAdapter(app);
        // The expected view type at each position of the 15 fixed rows.
        int[] types = {0, 1, 2, 1, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 1};
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], adapter.getItemViewType(i));
        }
        // formatSize is private, so it's reached by reflection.
        Method formatSize = SettingsAdapter.class.getDeclaredMethod("formatSize", long.class);
        formatSize.setAccessible(true);
        // The unit changes only above 1024 of the previous unit. 1024 stays "1024.0B", 1536 / 1024
        // = 1.5 gives "1.5K", 2621440 / 1048576 = 2.5 gives "2.5M", and 5368709120 / 1073741824 =
        // 5 gives "5.0G".
        assertEquals("1024.0B", formatSize.invoke(adapter, 1024L));
        assertEquals("1.5K", formatSize.invoke(adapter, 1536L));
        assertEquals("1024.0K", formatSize.invoke(adapter, 1024L * 1024));
        assertEquals("2.5M", formatSize.invoke(adapter, 2621440L));
        assertEquals("5.0G", formatSize.invoke(adapter, 5368709120L));
        // A fresh adapter with no other apps has the same 15 rows.
        assertEquals(15, adapter.getItemCount());
    }
}
