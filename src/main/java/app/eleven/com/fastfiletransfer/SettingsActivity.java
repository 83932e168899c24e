/*
 * Shows the settings as a vertical RecyclerView list fed by a SettingsAdapter. Every row is
 * redrawn each time the screen comes back to the foreground, so values changed elsewhere appear.
 */
package app.eleven.com.fastfiletransfer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import app.eleven.com.fastfiletransfer.adapter.SettingsAdapter;

public class SettingsActivity extends BaseActivity {
    private SettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // getSupportActionBar returns null when the activity has no action bar, so the up arrow is
        // enabled only when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        RecyclerView list = findView(R.id.settingsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SettingsAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The editors and the upgrade dialogs change what the rows show.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
