/*
 * Builds, shows and returns the upgrade dialogs. The pro dialog leads to the store listing, to
 * PayActivity when in-app payment is enabled, or to the activate dialog; a code that PaySDK
 * accepts there opens the success dialog, which lets the user copy or screenshot the code and
 * posts an EmptyHolder to the default EventBus. The activate and success dialogs attach their
 * button listeners in an OnShowListener, because getButton only returns the buttons once the
 * dialog is shown, and so that taps do not close the dialog on their own.
 */
package app.eleven.com.fastfiletransfer;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.eleven.com.fastfiletransfer.holders.EmptyHolder;

import io.github.skyhacker2.pay.PaySDK;
import io.reactivex.android.schedulers.AndroidSchedulers;
import org.greenrobot.eventbus.EventBus;
import io.github.skyhacker2.pay.PayUtils;
import io.github.skyhacker2.updater.OnlineConfig;

import java.io.File;
import java.util.List;

public class DialogHelper {
    public static AlertDialog showProDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("获取高级版本")
                .setMessage("暂时包含以下功能:\n" +
                "1. 移除广告\n" +
                "2. 网页上观看手机视频")
                .setPositiveButton("GooglePlay", (dialog, which) -> {
                    // The intent is checked with queryIntentActivities first, so a device without
                    // a store app gets a toast instead of an ActivityNotFoundException from
                    // startActivity.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=io.github.example.magnetsearchpro"));
                    PackageManager packageManager = context.getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
                    boolean isIntentSafe = activities.size() > 0;
                    if (isIntentSafe) {
                        context.startActivity(it);
                    } else {
                        Toast.makeText(context, "GooglePlay没有安装", Toast.LENGTH_LONG).show();
                    }
                })
                .setNeutralButton("激活", (dialog, which) -> {
                    // The pro dialog is closed before the activate dialog opens, so only one is on
                    // screen.
                    dialog.dismiss();
                    showActivateDialog(context);
                });

        double price = PaySDK.getInstance(context).getLocalPrice();
        // The buy button needs all three: showBuy, a non-zero local price and the remote payEnable
        // flag equal to "true", which defaults to "false" when missing. For example, a price of 0
        // hides the button even when payment is enabled.
        boolean showBuy = !AppUtils.isProOrGooglePlayBuild(context) || !AppUtils.isGooglePlayServiceAvailable(context);
        if (showBuy && price != 0 && OnlineConfig.getString("payEnable", "false").equals("true")) {
            // The price is joined as a double, so a price of 6 is shown as 6.0.
            builder.setNegativeButton("购买(￥" + price + ")", (dialog, which) -> {
                Intent intent = new Intent(context, PayActivity.class);
                context.startActivity(intent);
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showActivatedDialog(Context context, String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message = "你的激活码: " + code;
        // Not cancelable, so back or outside taps do not close it; only the Close button does,
        // which keeps the code visible until the user chooses.
        builder.setCancelable(false);
        // Listeners are null here and replaced once the dialog is shown, so Copy and Screenshot
        // leave the dialog open.
        builder.setTitle("🎉🎉🎉激活成功").setMessage("你已获得高级版本\n"+
                "请重新打开App\n" + message +"\n\n请复制或截图保存你的激活码").setPositiveButton("截图保存",null);
        builder.setNegativeButton("复制激活码",null);
        builder.setNeutralButton("关闭",null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener((di) -> {
            AlertDialog alert = (AlertDialog) di;
            Button copy = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            copy.setOnClickListener((v)->{
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("", code));
                Toast.makeText(context, "已复制激活码", Toast.LENGTH_LONG).show();
            });

            Button screenshot = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            screenshot.setOnClickListener((v)->{
                // The context must be an Activity, because both the screenshot and the permission
                // request cast it.
                int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without the permission, it is requested and the user must tap again.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // The image is named after the code, so code ABC123 becomes FFT/ABC123.jpg,
                    // and it captures this dialog's own window.
                    File file = new File(AppUtils.getFftDirectory(), code + ".jpg");
                    PayUtils.takeScreenshot((Activity) context, dialog.getWindow().getDecorView(), file);
                    Toast.makeText(context, "保存成功：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "请授权重试", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4000);
                }
            });

            Button close = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
            close.setOnClickListener((v)->{
                di.dismiss();
            });
        });
        dialog.show();
        // Each call posts a new EmptyHolder after the dialog is shown, and any subscriber
        // registered for that type on the default EventBus receives it.
        EventBus.getDefault().post(new EmptyHolder());
        return dialog;
    }

    public static AlertDialog showMessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton("关闭", (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showActivateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated with a null parent because the dialog attaches the view itself through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pay_activate, null);
        TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
        TextInputEditText input = view.findViewById(R.id.input);
        builder.setTitle("激活操作").setView(view).setPositiveButton("激活", null).setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener((di)->{
            AlertDialog alert = (AlertDialog) di;
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((v)->{
                // The text is taken as typed, so a code of only spaces passes the empty check and
                // goes to PaySDK unchanged.
                String code = input.getText().toString();
                if (!TextUtils.isEmpty(code)) {
                    // The result is handled on the main thread so the dialogs and error text can
                    // be touched, and any error becomes FALSE, so a failed request shows the same
                    // invalid-code message as a rejected code.
                    PaySDK.getInstance(context).activeApp(code).observeOn(AndroidSchedulers.mainThread()).onErrorReturnItem(Boolean.FALSE)
                            .subscribe((b)->{
                                if (b) {
                                    di.dismiss();
                                    // The entry dialog closes before the success dialog opens, and
                                    // the same code is passed on for display and for the
                                    // screenshot file name.
                                    showActivatedDialog(context, code);
                                } else {
                                    inputLayout.setError("无效激活码");
                                }
                            });
                } else {
                    inputLayout.setError("激活码不能为空");
                }
            });
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener((v)->{
                di.dismiss();
            });
        });
        dialog.show();
        return dialog;
    }
}
