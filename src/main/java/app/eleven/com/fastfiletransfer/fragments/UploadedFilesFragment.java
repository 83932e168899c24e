/*
 * Shows received files and reloads the list when the server reports an upload or deletion, and
 * again on every resume.
 */
package app.eleven.com.fastfiletransfer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.eleven.com.fastfiletransfer.R;
import app.eleven.com.fastfiletransfer.widgets.ReceivedFileListWidget;

public class UploadedFilesFragment extends BaseFragment {
    // UI
    private ReceivedFileListWidget fileList;

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uploaded_files, container, false);
        fileList = view.findViewById(R.id.recentFileList);
        return view;
    }

    @Override
    protected void onServerStateChanged(Intent intent) {
        super.onServerStateChanged(intent);
        if ("server_state_upload_file".equals(intent.getAction())) {
            // Cancelling the pending reload before posting a new one debounces bursts: three
            // uploads 100 ms apart give a single loadFiles 500 ms after the last.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> fileList.loadFiles(), 500);
        } else if ("server_state_delete_file".equals(intent.getAction())) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> fileList.loadFiles(), 500);
        }
    }

    public void refreshFileList() {
        // Null until onCreateView has run, so earlier calls do nothing.
        if (fileList != null) {
            fileList.loadFiles();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fileList.loadFiles();
    }
}
