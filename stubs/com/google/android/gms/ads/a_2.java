package com.google.android.gms.ads;

/** Stand-in for AdMob's ad listener (no ad network here): a() closed, b() opened, c() loaded. */
public abstract class a_2 {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
