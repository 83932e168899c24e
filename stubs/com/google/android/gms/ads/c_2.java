package com.google.android.gms.ads;

/** Stand-in for AdMob's ad request (no ad network here). */
public class c_2 {
    /** Its builder. */
    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
