/*
 * Shows the help layout and finishes when its left title-bar button is tapped, which returns to
 * the screen that started it.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.os.Bundle;
import android.view.View;

import ble.co.madlife.www.ble.R;

/**
 * Shows how to use the app. The back button closes it.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.bLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
