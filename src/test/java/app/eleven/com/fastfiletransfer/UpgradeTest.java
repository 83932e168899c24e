/*
 * Exercises DialogHelper's pro, activation and activated dialogs, plus the settings row for an
 * active code, all opened on a freshly set-up SettingsActivity. The shared PaySDK instance and the
 * OnlineConfig payEnable value decide which buttons the pro dialog offers, and tearDown clears
 * payEnable so that a test enabling purchases does not affect the next one. press() runs the main
 * looper before and after a click because the dialogs' buttons behave as the tests expect only
 * after the show listener has run. Events counts EmptyHolder posts on the default EventBus.
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.eleven.com.fastfiletransfer.holders.EmptyHolder;

import io.github.skyhacker2.pay.PaySDK;
import io.github.skyhacker2.updater.OnlineConfig;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The upgrade, activation and activated dialogs behind the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same PaySDK the app uses, so setLocalPrice and setActive here change what the dialogs
     * and the settings list show.
     */
    private final PaySDK pay = PaySDK.getInstance(app);

    @After
    public void tearDown() {
        OnlineConfig.setString("payEnable", null);
    }

    private static Activity activity() {
        // A fully set-up activity gives the dialogs a window and lets tests read the requested
        // permissions and started activities from its shadow.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A button, once the dialog's show listener has run. */
    private static void press(AlertDialog dialog, int which) {
        // Idling first lets the show listener set up the buttons, and idling afterwards runs what
        // the click posted.
        TestApp.idle();
        dialog.getButton(which).performClick();
        TestApp.idle();
    }

    public static class Events {
        int received;

        @Subscribe
        public void on(EmptyHolder holder) {
            received++;
        }
    }

    @Test
    public void proDialogOffersStoreActivationAndBuyingWhenEnabled() {
        Activity activity = activity();
        AlertDialog dialog = DialogHelper.showProDialog(activity);
        // With payEnable unset, the buy button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // No activity resolves the market intent yet, so the positive button only shows a toast.
        assertEquals("GooglePlay没有安装", ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=io.github.example.magnetsearchpro"));
        // Registering a ResolveInfo makes the market intent resolvable, so the same button now
        // starts an activity with that URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        press(DialogHelper.showProDialog(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        pay.setLocalPrice(6);
        // A local price alone still leaves the buy button hidden; payEnable must also be "true".
        assertEquals(View.GONE, DialogHelper.showProDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        OnlineConfig.setString("payEnable", "true");
        AlertDialog buy = DialogHelper.showProDialog(activity);
        // The label shows the price of 6 formatted as a float, giving 6.0.
        assertEquals("购买(￥6.0)", buy.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(buy, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        press(DialogHelper.showProDialog(activity), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button opens the activation dialog, recognised by its input_layout.
        assertNotNull(latest().findViewById(R.id.input_layout));
    }

    @Test
    public void activationRefusesEmptyAndInvalidCodes() {
        AlertDialog dialog = DialogHelper.showActivateDialog(activity());
        TextInputLayout layout = dialog.findViewById(R.id.input_layout);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // With empty input, the positive button shows an error on the layout instead of checking a
        // code.
        assertEquals("激活码不能为空", layout.getError().toString());

        ((TextInputEditText) dialog.findViewById(R.id.input)).setText("SOME-CODE");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("无效激活码", layout.getError().toString());
        // An invalid code keeps the dialog open and leaves pay inactive, so the positive click
        // does not dismiss the dialog on failure.
        assertTrue(dialog.isShowing());
        assertFalse(pay.isActive());

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void activatedDialogCopiesAndSavesTheCode() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        Activity activity = activity();
        AlertDialog dialog = DialogHelper.showActivatedDialog(activity, "CODE-1");
        // The subscriber is registered only around showActivatedDialog, so the count of 1 means
        // showing the dialog posts exactly one EmptyHolder.
        EventBus.getDefault().unregister(events);
        assertEquals(1, events.received);

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Button screenshot = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        screenshot.performClick();
        // Without the write permission, the screenshot button asks for it and shows a toast
        // instead of saving.
        assertEquals("请授权重试", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the same button writes CODE-1.jpg into the app's fft directory.
        screenshot.performClick();
        File saved = new File(AppUtils.getFftDirectory(), "CODE-1.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the header, giving the MIME type and width without decoding
        // the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getAbsolutePath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The image width matching the dialog's decor view shows that the saved file is a capture
        // of the dialog window.
        assertEquals(dialog.getWindow().getDecorView().getWidth(), options.outWidth);

        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsUpgradeRowShowsTheCodeOnceActive() {
        pay.setActive("CODE-2");
        assertTrue(AppUtils.isProOrActive(app));
        // TestApp.layout is needed so the row's view holder exists; position 2 is the upgrade row.
        RecyclerView list = TestApp.layout(activity().findViewById(R.id.settingsList));
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("你已激活高级版", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("激活码：CODE-2", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        row.performClick();
        TextView message = latest().findViewById(android.R.id.message);
        // Tapping the active row opens a dialog whose message includes the saved code.
        assertTrue(message.getText().toString().contains("你的激活码: CODE-2"));
    }
}
