/*
 * Drives an in-app purchase through PaySDK, and onCreate takes one of three paths. An inactive app
 * with a stored order re-checks that order, and an active app shows a message and closes.
 * Otherwise startPay fetches order parameters, keeps orderId and opens the payment URL with an
 * ACTION_VIEW intent. startPay also sets payPending, so onResume calls checkOrder when PaySDK
 * holds an order id; a paid order is then activated with its code through activeApp. Every
 * subscription observes on the main thread and is held in disposables, which onDestroy disposes.
 */
package app.eleven.com.fastfiletransfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import io.github.skyhacker2.pay.PaySDK;

public class PayActivity extends AppCompatActivity {
    private static final String TAG = PayActivity.class.getSimpleName();
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    PaySDK paySdk;
    /**
     * Owns every subscription made here and is disposed in onDestroy, so no result is delivered
     * after the activity is gone.
     */
    CompositeDisposable disposables;
    /**
     * Set by startPay from the fetched parameters and read by checkOrder.
     */
    String orderId;
    /**
     * Set by startPay and cleared in onResume just before checkOrder, so onResume checks each
     * pending payment once; later checks come from the refresh button.
     */
    boolean payPending;

    /**
     * Queries orderId and branches on isPay. An unpaid order shows a dialog that cannot be
     * cancelled and offers two buttons: close finishes, and refresh calls checkOrder again. A paid
     * order passes activeCode to activeApp.
     */
    private void checkOrder() {
        disposables.add(paySdk.queryOrder(orderId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                    if (!item.isPay) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
                        builder.setTitle("购买失败")
                                .setMessage("订单未支付\n" +
                                        "如果你已经支付，请按刷新按钮刷新状态，如果还不成功，请加作者QQ，\"关于\"-\"QQ\"")
                                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setNegativeButton("刷新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkOrder();
                                    }
                                }).setCancelable(false);
                        builder.create().show();
                        return;
                    } else {
                        // A true result shows the activated dialog and finishes when it is
                        // dismissed; false or an error shows a message and leaves the activity
                        // open.
                        disposables.add(paySdk.activeApp(item.activeCode).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(ret -> {
                                    if (ret) {
                                        DialogHelper.showActivatedDialog(PayActivity.this, item.activeCode)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        finish();
                                                    }
                                                });
                                    } else {
                                        DialogHelper.showMessageDialog(PayActivity.this,
                                                "激活失败",
                                                "无效激活码");
                                    }
                                }, e -> {
                                    DialogHelper.showMessageDialog(PayActivity.this,
                                            "激活失败",
                                            "发生错误");
                                }));
                    }
                }, e -> {
                    DialogHelper.showMessageDialog(PayActivity.this,
                            "激活失败",
                            "发生错误")
                            .setOnDismissListener(dialog -> {
                                dialog.dismiss();
                            });
                }));
    }

    /**
     * payPending is set before the request, so it stays set even when fetching the parameters
     * fails and only a toast is shown.
     */
    public void startPay() {
        payPending = true;
        disposables.add(PaySDK.getInstance(PayActivity.this).getPayUrlParams()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                    orderId = item.orderId;
                    String url = PaySDK.getInstance(PayActivity.this).getPayUrl(orderId);
                    Log.d(TAG, "url: " + url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK starts the payment page in a separate task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }, e -> {
                    Toast.makeText(PayActivity.this, "访问错误", Toast.LENGTH_LONG).show();
                })
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("小磁力BT内购");

        paySdk = PaySDK.getInstance(this);
        disposables = new CompositeDisposable();

        mProgressBar.setVisibility(View.VISIBLE);

        // An inactive app with a stored order id resumes that order instead of starting fresh:
        // unpaid calls startPay for new parameters, and paid goes straight to activation.
        if (!paySdk.isActive() && paySdk.getOrderId() != null) {
            disposables.add(paySdk.queryOrder(paySdk.getOrderId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(item -> {
                        if (!item.isPay) {
                            startPay();
                        } else {
                            disposables.add(paySdk.activeApp(item.activeCode).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(ret -> {
                                        if (ret) {
                                            DialogHelper.showActivatedDialog(PayActivity.this, item.activeCode)
                                                    .setOnDismissListener(dialog -> finish());
                                        } else {
                                            DialogHelper.showMessageDialog(PayActivity.this,
                                                    "激活失败",
                                                    "无效激活码");
                                        }
                                    }, e -> {
                                        Log.e(TAG, String.valueOf(e.getMessage()));
                                        DialogHelper.showMessageDialog(PayActivity.this,
                                                "激活失败",
                                                "发生错误");
                                    }));
                        }

                    }, e -> {
                        Toast.makeText(PayActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
                    })
            );
            // Returning here skips the active check and the plain startPay below.
            return;
        }

        // When already active, shows a message and closes on dismiss without paying.
        if (paySdk.isActive()) {
            DialogHelper.showMessageDialog(this,
                    "你已经购买", "")
                    .setOnDismissListener(dialog -> {
                        finish();
                    });
            return;
        }

        // Reached only when the app is inactive and no order id is stored.
        startPay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs both the flag and an order id from PaySDK. Clearing the flag first means a later
        // resume does not query again.
        if (payPending && paySdk.getOrderId() != null) {
            payPending = false;
            checkOrder();
        }
    }
}
