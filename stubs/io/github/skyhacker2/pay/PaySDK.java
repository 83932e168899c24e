package io.github.skyhacker2.pay;

import android.content.Context;

import java.util.UUID;

import io.reactivex.Observable;

/**
 * Stand-in for the maker's billing library (no billing service here). It answers unpaid and not
 * active, with no price, and refuses every activation code. Only a test's own call to setActive,
 * setPaid or setLocalPrice changes that. One instance per application.
 */
public class PaySDK {
    private static PaySDK instance;

    private final Context context;
    private boolean active;
    private String activeCode;
    private String paidCode;
    private double localPrice;
    private String orderId;

    private PaySDK(Context context) {
        this.context = context;
    }

    public static synchronized PaySDK getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PaySDK(app);
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public String getActiveCode() {
        return activeCode;
    }

    public double getLocalPrice() {
        return localPrice;
    }

    /** The order that was last started, or null. */
    public String getOrderId() {
        return orderId;
    }

    /** Starts a new order. */
    public Observable<PayUrlParams> getPayUrlParams() {
        orderId = UUID.randomUUID().toString();
        PayUrlParams params = new PayUrlParams();
        params.orderId = orderId;
        return Observable.just(params);
    }

    public String getPayUrl(String orderId) {
        return "https://pay.example/order?id=" + orderId;
    }

    /** An order is paid only where a test set it paid. */
    public Observable<Order> queryOrder(String orderId) {
        Order order = new Order();
        order.isPay = paidCode != null;
        order.activeCode = paidCode;
        return Observable.just(order);
    }

    /** No code is valid here. */
    public Observable<Boolean> activeApp(String code) {
        return Observable.just(false);
    }

    /** For tests only. */
    public void setActive(String code) {
        active = code != null;
        activeCode = code;
    }

    /** For tests only: the orders are paid, with this activation code. */
    public void setPaid(String code) {
        paidCode = code;
    }

    /** For tests only. */
    public void setLocalPrice(double price) {
        localPrice = price;
    }

    public static class PayUrlParams {
        public String orderId;
    }

    public static class Order {
        public boolean isPay;
        public String activeCode;
    }
}
