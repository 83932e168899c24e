package app.eleven.com.fastfiletransfer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.i;

import app.eleven.com.fastfiletransfer.ContainerActivity;
import app.eleven.com.fastfiletransfer.services.ServerService;

public class BaseFragment extends i {
    protected SharedPreferences prefs;
    protected ServerService getServer() {
        return ((ContainerActivity) j()).getService();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServerStateChanged(intent);
        }
    };

    protected void onServerStateChanged(Intent intent) {

    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        this.prefs = j().getSharedPreferences(j().getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public void c() {
        super.c();
        IntentFilter filter = new IntentFilter();
        filter.addAction("server_state_unavailable");
        filter.addAction("server_state_started");
        filter.addAction("server_state_stopped");
        filter.addAction("server_state_upload_file");
        filter.addAction("server_state_delete_file");
        j().registerReceiver(receiver, filter);
    }

    @Override
    public void d() {
        super.d();
        j().unregisterReceiver(receiver);
    }
}
