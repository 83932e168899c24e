/*
 * Robolectric tests of app start. One checks that the launcher's container shows two tabs, the
 * loopback address with the default port, and a server that answers /heartbeat. The other checks
 * that a file already in the FFT folder becomes a FileRecord only once storage permission is
 * granted. tearDown stops the app after each test, so one test's server doesn't hold the port for
 * the next.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import app.eleven.com.fastfiletransfer.data.model.FileRecord;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() throws Exception {
        TestApp.stop();
    }

    @Test
    public void launcherLeadsToTabsAndARunningServer() throws Exception {
        ContainerActivity activity = TestApp.start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // The tab titles are compared as the literal strings the app shows.
        assertEquals(2, tabs.getTabCount());
        assertEquals("状态", tabs.getTabAt(0).getText().toString());
        assertEquals("已接收文件", tabs.getTabAt(1).getText().toString());

        TextView address = activity.findViewById(R.id.ipAddress);
        // 2333 is the service's default port, shown on the loopback address in this environment.
        assertEquals("http://127.0.0.1:2333", address.getText().toString());
        assertEquals("TestWiFi", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
        assertTrue(TestApp.service.isRunning());
        // A JSON code of 0 from /heartbeat shows that the HTTP server itself answers, beyond what
        // isRunning says.
        assertTrue(TestApp.get("/heartbeat").contains("\"code\":0"));
    }

    @Test
    public void storageIsAskedForThenFilesInTheFolderBecomeRecords() throws Exception {
        // The file exists before launch, so only the folder scan that follows a grant can create
        // its record.
        File old = new File(AppUtils.getFftDirectory(), "before.txt");
        old.getParentFile().mkdirs();
        old.createNewFile();
        ContainerActivity activity = TestApp.startUngranted();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // While the permission request is unanswered, no record is made.
        assertNull(FileRecord.findByPath(old.getAbsolutePath()));

        // Only the first result varies; the second is 0, which equals
        // PackageManager.PERMISSION_GRANTED. A denied first result gives the toast and still no
        // record.
        activity.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_DENIED, 0});
        assertEquals("没有写入SD卡权限", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_GRANTED, 0});
        // The granted answer lets the scan run, so the file created before launch now has its
        // record.
        assertNotNull(FileRecord.findByPath(old.getAbsolutePath()));
    }
}
