package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(2, tabs.getTabCount());
        assertEquals("状态", tabs.getTabAt(0).getText().toString());
        assertEquals("已接收文件", tabs.getTabAt(1).getText().toString());

        TextView address = activity.findViewById(R.id.ipAddress);
        assertEquals("http://127.0.0.1:2333", address.getText().toString());
        assertEquals("TestWiFi", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
        assertTrue(TestApp.service.isRunning());
        assertTrue(TestApp.get("/heartbeat").contains("\"code\":0"));
    }
}
