/*
 * Tests EditActivity in the two modes chosen by the type_edit extra: 0 edits the port and 1 the
 * password. Both modes use the same edt_port field. The done action validates the input, saves it
 * to TestApp.prefs() and finishes. Invalid input shows a toast and keeps the screen open.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The port and password editor. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    private static EditActivity edit(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("type_edit", type);
        // setup() runs the activity through create, start and resume, so the field already holds
        // the loaded value.
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    private static EditText field(EditActivity activity) {
        return activity.findViewById(R.id.edt_port);
    }

    @Test
    public void portShowsItsValueAndSavesOnlyNumbers() {
        EditActivity activity = edit(0);
        assertEquals("设置端口", activity.getTitle().toString());
        // With nothing saved, the field shows the default port 2333.
        assertEquals("2333", field(activity).getText().toString());
        field(activity).setText("abc");
        // The done item is delivered directly, as a toolbar tap would deliver it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals("端口必须是数字", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        field(activity).setText("8080");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(activity.isFinishing());
        assertEquals(8080, TestApp.prefs().getInt("port", 0));
        // A fresh editor reads back 8080, which shows the value reached the shared preferences.
        assertEquals("8080", field(edit(0)).getText().toString());
    }

    @Test
    public void passwordMustNotBeEmptyAndHomeLeavesUnsaved() {
        EditActivity activity = edit(1);
        // The password shown when none is saved.
        assertEquals("123456", field(activity).getText().toString());
        field(activity).setText("");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        field(activity).setText("changed");
        // Home finishes even with edited text, and "changed" is never written, so the password key
        // stays absent.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertFalse(TestApp.prefs().contains("password"));
    }
}
