/*
 * Common base for the app's activities: it opens the package-named shared preferences in onCreate,
 * offers a typed findView shortcut, and passes itself to com.a.a.b_2 on every pause and resume.
 */
package app.eleven.com.fastfiletransfer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class BaseActivity extends AppCompatActivity {
    /**
     * Null until onCreate runs, so subclasses must call super.onCreate before reading it;
     * AppUtils.getDefaultTab reads this same file.
     */
    protected SharedPreferences prefs;

    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.a.a.b_2.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.a.a.b_2.b(this);
    }
}
