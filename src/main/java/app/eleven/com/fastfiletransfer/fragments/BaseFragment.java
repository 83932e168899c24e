/*
 * Base for the app's fragments: it loads the package-named private preferences in onCreate and,
 * between onStart and onStop, forwards the server's state broadcasts to onServerStateChanged,
 * which subclasses override. getServer reaches the service through the hosting activity, so
 * subclasses may call it only while attached to a ContainerActivity.
 */
package app.eleven.com.fastfiletransfer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.eleven.com.fastfiletransfer.ContainerActivity;
import app.eleven.com.fastfiletransfer.services.ServerService;

public class BaseFragment extends Fragment {
    protected SharedPreferences prefs;
    protected ServerService getServer() {
        return ((ContainerActivity) getActivity()).getService();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServerStateChanged(intent);
        }
    };

    /**
     * Empty by default; it runs only while the fragment is started, since the receiver is
     * registered in onStart and unregistered in onStop.
     */
    protected void onServerStateChanged(Intent intent) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("server_state_unavailable");
        filter.addAction("server_state_started");
        filter.addAction("server_state_stopped");
        filter.addAction("server_state_upload_file");
        filter.addAction("server_state_delete_file");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
}
