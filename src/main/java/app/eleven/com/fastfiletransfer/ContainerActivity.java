/*
 * Runs the main screen. onCreate opens the database, starts and binds ServerService and picks an
 * interstitial ad. When isProOrActive is false it also configures the updater. It then sets up the
 * about and rate pages, creates the two tab fragments and requests permissions. The toolbar and
 * ViewPager tabs are built only in onServiceConnected, once the bound service can be reached
 * through getService. When storage access is present, either at once or after
 * onRequestPermissionsResult, initRecords records each file of the app directory and refreshes the
 * uploaded-files tab.
 */
package app.eleven.com.fastfiletransfer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.eleven.com.fastfiletransfer.callbacks.AdDisplayer;
import app.eleven.com.fastfiletransfer.callbacks.AdMobInterstitial;
import app.eleven.com.fastfiletransfer.callbacks.TencentInterstitial;
import app.eleven.com.fastfiletransfer.data.db.DatabaseManager;
import app.eleven.com.fastfiletransfer.data.model.FileRecord;
import app.eleven.com.fastfiletransfer.fragments.StatusFragment;
import app.eleven.com.fastfiletransfer.fragments.UploadedFilesFragment;
import app.eleven.com.fastfiletransfer.services.ServerService;

import io.github.skyhacker2.aboutpage.AboutPage;
import io.github.skyhacker2.rate.RatePage;
import io.github.skyhacker2.updater.Updater;
import io.github.skyhacker2.updater.UpdaterConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContainerActivity extends BaseActivity {
    private static final String TAG = ContainerActivity.class.getSimpleName();

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Filled from R.array.tab_titles in setupViews. Its length is the page count, so it may hold
     * at most two titles, because getItem indexes the two-element fragments array with the same
     * positions.
     */
    private String[] tabTitles;
    /**
     * Built in onCreate before requestPermissions, because initRecords can run inside that call
     * and casts index 1.
     */
    private Fragment[] fragments;

    /**
     * Null until onServiceConnected and null again after onServiceDisconnected, so callers of
     * getService must handle null.
     */
    private ServerService service;
    private AdDisplayer spotAd;


    /**
     * Views are built only when the binding arrives, so the toolbar and tabs stay unset until the
     * service is connected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServerService.LocalBinder binder = (ServerService.LocalBinder) service;
            ContainerActivity.this.service = binder.getService();
            setupViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ContainerActivity.this.service = null;
        }
    };

    private void setupViews() {
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        tabTitles = getResources().getStringArray(R.array.tab_titles);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPaper);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

    }

    private void showSpotAd() {
        boolean isGooglePlay = "pro".equals("google_play");
        // Both conditions must hold: UpdaterConfig must return "true" for showSpotAd, with "false"
        // passed as the fallback, and isGooglePlay must be set.
        if (UpdaterConfig.getString("showSpotAd", "false").equals("true") && isGooglePlay) {
            spotAd.show();
        }
    }

    /**
     * Builds one request, under request code 1000, for every permission that is missing. If
     * storage is already granted, records load at once instead of waiting for
     * onRequestPermissionsResult. Phone state is asked for only when isProOrGooglePlayBuild is
     * false. When nothing is missing, no dialog is shown.
     */
    private void requestPermissions() {
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            initRecords();
        }

        if (!AppUtils.isProOrGooglePlayBuild(this)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        if (permissions.size() > 0)
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1000);
    }

    /**
     * Adds a FileRecord, keyed by absolute path, for each entry of the app directory that has none
     * yet, so repeated calls create no duplicates. For example, with a.txt already recorded and
     * b.jpg new, only b.jpg is saved. A null directory or a null listing skips the loop, but the
     * tab is still refreshed.
     */
    private void initRecords() {
        Log.d(TAG, "initRecords");
        File fftDir = AppUtils.getFftDirectory();
        if (fftDir != null) {
            File[] files = fftDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    FileRecord record = FileRecord.findByPath(file.getAbsolutePath());
                    if (record == null) {
                        record = new FileRecord();
                        record.setPath(file.getAbsolutePath());
                        record.save();
                    }
                }
            }
        }

        // The cast holds because onCreate puts an UploadedFilesFragment at index 1.
        UploadedFilesFragment fragment = (UploadedFilesFragment) fragments[1];
        fragment.refreshFileList();
    }

    public ServerService getService() {
        return service;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager_container);
        DatabaseManager.open(this, new DatabaseManager.DatabaseListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        });

        // The service is started as well as bound, so onDestroy's unbindService does not by itself
        // stop it.
        startService(new Intent(this, ServerService.class));
        bindService(new Intent(this, ServerService.class), serviceConnection, BIND_AUTO_CREATE);

        spotAd = "pro".equals("google_play")
                ? new AdMobInterstitial(this) : new TencentInterstitial(this);

        // The ad check at the end of onCreate uses the same isProOrActive test.
        if (!AppUtils.isProOrActive(this)) {
            Updater.getInstance(this).setUpdateUrl("https://updates.example/api/apps/FFT/app.json");
            Updater.getInstance(this).setDebug(false);
            if ("pro".equals("google_play"))
                Updater.getInstance(this).setGooglePlay(true);
            else
                Updater.getInstance(this).setGooglePlay(false);
        }

        AboutPage.getInstance(this)
                .init();

        RatePage.setup(this, R.string.rate_title, R.string.rate_message);

        fragments = new Fragment[]{new StatusFragment(), new UploadedFilesFragment()};

        requestPermissions();

        if (!AppUtils.isProOrActive(this)) {
            showSpotAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }

        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // Only the storage result is checked; without it in the request, storage was granted
            // and its records loaded already. An empty result array still goes on to initRecords.
            int storage = Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Example: a request for storage and phone state answered granted and denied gives
            // storage 0 and calls initRecords, ignoring the phone-state denial. A request for
            // phone state alone gives storage -1 and a non-empty result, so neither branch runs.
            if (grantResults.length > 0 && storage >= 0 && grantResults[storage] != PackageManager.PERMISSION_GRANTED) {
                // A storage denial leaves the record list unloaded.
                Toast.makeText(this, "没有写入SD卡权限", Toast.LENGTH_LONG).show();
            } else if (grantResults.length == 0 || storage >= 0) {
                initRecords();
            }
        }
    }

    /**
     * An inner class, so it reads the activity's fragments and tabTitles directly; both must be
     * set before the adapter is attached.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }
}
