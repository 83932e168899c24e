/*
 * Edits either the port or the password setting, chosen by the "type_edit" extra: 0, which is also
 * the default, for the port and 1 for the password. onCreate fills the field from prefs using
 * coded defaults. The done menu item calls saveSetting, which validates the text, stores it with
 * apply and closes the screen only on success.
 */
package app.eleven.com.fastfiletransfer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

public class EditActivity extends BaseActivity {
    private EditText editText;
    /**
     * Any other value leaves the field blank and makes saveSetting do nothing.
     */
    private int editType = 0;

    private void saveSetting() {

        if (editType == 0) {
            try {
                // Any text that parses as an int is stored, e.g. "8080". Text such as "80a", or an
                // empty field, throws; the must_number message is shown and the screen stays open.
                int port = Integer.parseInt(editText.getText().toString());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("port", port);
                editor.apply();
                onBackPressed();
            } catch (NumberFormatException e) {
                Toast.makeText(this, getString(R.string.must_number), Toast.LENGTH_LONG).show();
            }
        } else if (editType == 1) {
            String password = editText.getText().toString();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, getString(R.string.must_not_empty), Toast.LENGTH_SHORT).show();
                // Returning keeps the screen open and the previously saved password unchanged.
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("password", password);
            editor.apply();
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_port);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        editType = getIntent().getIntExtra("type_edit", 0);
        editText = findView(R.id.edt_port);

        if (editType == 0) {
            setTitle(R.string.title_setting_port);
            int port = prefs.getInt("port", 2333);
            editText.setText(port + "");
        } else if (editType == 1) {
            setTitle(R.string.title_setting_password);

            String password = prefs.getString("password", "123456");
            editText.setText(password);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_port, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                saveSetting();
        }
        // Returns true for every item, so unmatched items are also reported as handled.
        return true;
    }
}
