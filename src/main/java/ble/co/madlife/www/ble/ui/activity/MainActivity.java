/*
 * The home screen builds one MenuPopup when it is created and reuses it, so every tap on the right
 * title-bar button acts on that same popup and its showing state.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.os.Bundle;
import android.view.View;

import ble.co.madlife.www.ble.R;
import ble.co.madlife.www.ble.ui.view.MenuPopup;

/**
 * The home screen. Its title-bar menu button opens and closes the MenuPopup.
 */
public class MainActivity extends BaseActivity {

    MenuPopup menuPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        menuPopup = new MenuPopup(this);
        findViewById(R.id.bRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped button is passed on, so the popup is placed against the title bar's
                // menu button.
                menuPopup.showPopupWindow(v);
            }
        });
    }
}
