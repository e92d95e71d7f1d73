/*
 * Robolectric tests of app start-up, the home screen's menu and the help screen. home resolves the
 * launcher intent that the app declares and checks that it names MainActivity before building that
 * activity, so the tests open the screen a phone would. menu reads the popup window Robolectric
 * saw last, and texts flattens a view tree into its visible strings; the other test classes reuse
 * all three helpers.
 */
package ble.co.madlife.www.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import ble.co.madlife.www.ble.application.BLEApplication;
import ble.co.madlife.www.ble.ui.activity.HelpActivity;
import ble.co.madlife.www.ble.ui.activity.MainActivity;
import ble.co.madlife.www.ble.ui.activity.MsgListActivity;
import ble.co.madlife.www.ble.ui.activity.NewMsgActivity;

import iknow.android.utils.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static MainActivity home() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails here, before any click, if the launcher entry names a different activity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static PopupWindow menu() {
        // Whichever PopupWindow the application showed most recently, so it has to be read right
        // after the action that opens the wanted popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The texts of the shown TextViews under view, one a line.
     */
    static String texts(View view) {
        // A visible TextView ends the descent and a hidden one adds nothing; any other view that
        // is not a ViewGroup yields an empty string, because the loop condition fails at once.
        if (view instanceof TextView && view.isShown()) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // Children are visited in order, so the result lists texts top to bottom as the layout
        // nests them, each followed by a line break.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void startCreatesTheApplicationAndTheHomeScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BLEApplication);
        MainActivity home = home();
        // getInstance, given the activity, must hand back the very application object Robolectric
        // created.
        assertSame(RuntimeEnvironment.getApplication(), BLEApplication.getInstance(home));
        assertTrue(home.findViewById(R.id.bRight).isShown());
        // Start-up must leave DeviceUtil reporting the same width as the activity's display
        // metrics.
        assertEquals(home.getResources().getDisplayMetrics().widthPixels, DeviceUtil.getDeviceWidth());
    }

    @Test
    public void menuButtonTogglesTheMenuAndItsItemsOpenTheirScreens() {
        int[] items = {R.id.llNewMsg, R.id.llSavedMsg, R.id.llHelp};
        Class<?>[] screens = {NewMsgActivity.class, MsgListActivity.class, HelpActivity.class};
        MainActivity home = home();
        for (int i = 0; i < items.length; i++) {
            // Each round reopens the menu, since tapping an item must have closed it before its
            // screen starts.
            home.findViewById(R.id.bRight).performClick();
            PopupWindow menu = menu();
            assertTrue(menu.isShowing());
            menu.getContentView().findViewById(items[i]).performClick();
            assertFalse(menu.isShowing());
            // Each item must start its own screen, matched by position in items and screens.
            assertEquals(screens[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Two taps in a row: the first shows the popup and the second must hide it again.
        home.findViewById(R.id.bRight).performClick();
        home.findViewById(R.id.bRight).performClick();
        assertFalse(menu().isShowing());
    }

    @Test
    public void helpShowsHowToUseTheAppAndBackClosesIt() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // A phrase from the help text must be among the visible texts somewhere in the window.
        assertTrue(texts(help.getWindow().getDecorView()).contains("tap SAVE"));
        help.findViewById(R.id.bLeft).performClick();
        assertTrue(help.isFinishing());
    }
}
