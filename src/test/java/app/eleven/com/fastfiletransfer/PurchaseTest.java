/*
 * Drives PayActivity through its three starting states, which are set on the PaySDK instance
 * before opening. A new order opens the pay URL and, on return still unpaid, offers another try. A
 * paid order tries to activate with its code. An active user is told so, and the activity
 * finishes. Dialogs are read through ShadowDialog after TestApp.idle().
 */
package app.eleven.com.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import io.github.skyhacker2.pay.PaySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The purchase screen behind the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Fetched with getInstance on the test application; each test sets order, paid or active state
     * on it before calling open().
     */
    private final PaySDK pay = PaySDK.getInstance(RuntimeEnvironment.getApplication());

    private static ActivityController<PayActivity> open() {
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class).setup();
        // Idled so that work queued during setup has run before any assertion.
        TestApp.idle();
        return controller;
    }

    private static AlertDialog latest() {
        TestApp.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newOrderOpensThePayPageAndAnUnpaidOneOffersRefresh() {
        ActivityController<PayActivity> controller = open();
        Intent page = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The started page must be an ACTION_VIEW of the pay URL for the current order id.
        assertEquals(pay.getPayUrl(pay.getOrderId()), page.getDataString());

        // Pausing and resuming stands for coming back from the browser; the order is still unpaid,
        // so the failure dialog appears.
        controller.pause().resume();
        AlertDialog unpaid = latest();
        assertEquals("购买失败", title(unpaid));
        // The negative button doesn't end the flow: a different dialog is shown instead.
        unpaid.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog again = latest();
        assertTrue(again != unpaid && again.isShowing());
        // That dialog's positive button leads to the activity finishing.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void paidOrderIsActivatedWithItsCode() {
        // getPayUrlParams is called before setPaid marks the order paid with code PAID-1.
        pay.getPayUrlParams();
        pay.setPaid("PAID-1");
        open();
        AlertDialog result = latest();
        // PAID-1 isn't accepted, so activation reports failure with the invalid-code message.
        assertEquals("激活失败", title(result));
        assertEquals("无效激活码", message(result));
    }

    @Test
    public void activeUsersAreToldAndLeave() {
        // With an active code, the activity shows the already-bought dialog instead of starting a
        // purchase.
        pay.setActive("CODE");
        ActivityController<PayActivity> controller = open();
        AlertDialog told = latest();
        assertEquals("你已经购买", title(told));
        // Dismissing that dialog, without any button, is enough to finish the activity.
        told.dismiss();
        TestApp.idle();
        assertTrue(controller.get().isFinishing());
    }
}
