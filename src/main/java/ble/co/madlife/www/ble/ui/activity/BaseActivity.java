/*
 * Base for the app's activities, adding goActivity to open another activity by class through an
 * explicit Intent.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected void goActivity(Class clz) {
        startActivity(new Intent().setClass(this, clz));
    }


}
