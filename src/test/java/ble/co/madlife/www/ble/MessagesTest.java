/*
 * Robolectric tests of composing, checking, saving, listing, editing and deleting messages, read
 * and written through DataBean's database calls. The helpers reach each screen as the app does:
 * fromMenu goes through the home menu, compose feeds a given intent to NewMsgActivity, and openRow
 * taps a row of the saved list. Taps go through click so that work posted by the screens has run
 * before anything is checked.
 */
package ble.co.madlife.www.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import ble.co.madlife.www.ble.bluetooth.CommandHelper;
import ble.co.madlife.www.ble.bluetooth.Helpful;
import ble.co.madlife.www.ble.model.DataBean;
import ble.co.madlife.www.ble.ui.activity.BluetoothActivity;
import ble.co.madlife.www.ble.ui.activity.MainActivity;
import ble.co.madlife.www.ble.ui.activity.MsgListActivity;
import ble.co.madlife.www.ble.ui.activity.NewMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    static NewMsgActivity compose(Intent intent) {
        return Robolectric.buildActivity(NewMsgActivity.class, intent).setup().get();
    }

    /**
     * A tap, and then what the tap posted to the main thread runs, as on a phone.
     */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen that the home screen's menu item opens.
     */
    static Intent fromMenu(int item) {
        MainActivity home = AppTest.home();
        home.findViewById(R.id.bRight).performClick();
        AppTest.menu().getContentView().findViewById(item).performClick();
        // The intent the menu item started, for building the next screen exactly as the app would.
        return shadowOf(home).getNextStartedActivity();
    }

    static EditText field(NewMsgActivity screen) {
        return screen.findViewById(R.id.etMsg);
    }

    static void choose(NewMsgActivity screen, int list, int position) {
        // Looks the item up by child index, so the list must already have laid that item out.
        click(((RecyclerView) screen.findViewById(list)).getChildAt(position));
    }

    static boolean chosen(NewMsgActivity screen, int list, int position) {
        return ((RecyclerView) screen.findViewById(list)).getChildAt(position).isSelected();
    }

    /**
     * Writes a row directly, without the compose screen, with speed 3 and light 6 fixed; timestamp
     * sets its place in the newest-first list.
     */
    static DataBean saved(String msg, int style, int animation, long timestamp) {
        DataBean bean = new DataBean();
        bean.setMsg(msg);
        bean.setStyle(style);
        bean.setAnimation(animation);
        bean.setSpeed(3);
        bean.setLight(6);
        bean.setTimestamp(timestamp);
        bean.save();
        return bean;
    }

    static List<DataBean> rows() {
        return DataBean.listAll(DataBean.class);
    }

    /**
     * The saved list, with the popup of its row at position opened.
     */
    static PopupWindow openRow(ActivityController<MsgListActivity> list, int position) {
        click(((RecyclerView) list.get().findViewById(R.id.rv)).getChildAt(position));
        // Read right after the tap, while the row's popup is the latest one the application
        // showed.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void composeCountsStylesAndSavesThenOpensTheBadgeSearch() {
        NewMsgActivity screen = compose(fromMenu(R.id.llNewMsg));
        // A new message starts with the speed bar at 4.
        assertEquals(4, ((SeekBar) screen.findViewById(R.id.sbSpeed)).getProgress());
        field(screen).setText("Hello");
        // The counter follows the field's text: 5 characters against a limit of 250.
        assertEquals("TEXT(5 OF 250 CHARACTERS MAX)", ((TextView) screen.findViewById(R.id.tvEtCount)).getText());
        choose(screen, R.id.rvStyle, 1);
        assertEquals(Typeface.BOLD, field(screen).getTypeface().getStyle());
        ((SeekBar) screen.findViewById(R.id.sbSpeed)).setProgress(7);
        ((SeekBar) screen.findViewById(R.id.sbLight)).setProgress(0);
        click(screen.findViewById(R.id.bSave));

        DataBean row = rows().get(0);
        assertEquals(1, rows().size());
        assertEquals("Hello", row.getMsg());
        // Bars save one above their progress: speed 7 is stored as 8 and light 0 as 1.
        assertEquals(8, row.getSpeed());
        assertEquals(1, row.getLight());
        assertEquals(DataBean.style_bold, row.getStyle());
        // With no animation picked, the row is saved with animation_left.
        assertEquals(DataBean.animation_left, row.getAnimation());
        // The timestamp is the save time, within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - row.getTimestamp()) < 60000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), next.getComponent().getClassName());
        // The saved bean travels to the search screen as the serializable extra "DataBean".
        assertEquals("Hello", ((DataBean) next.getSerializableExtra("DataBean")).getMsg());
    }

    @Test
    public void saveRefusesAnEmptyOrNonStandardTextAndMasksListedWords() {
        NewMsgActivity screen = compose(new Intent());
        click(screen.findViewById(R.id.bSave));
        // Saving with nothing typed is refused with a toast.
        assertEquals("Please input message", ShadowToast.getTextOfLatestToast());
        // The check refuses codes just outside 20 to 128, and keeps those at its edges.
        for (char refused : new char[]{19, 129}) {
            field(screen).setText("ok" + refused);
            // The warning comes as soon as the text changes, before any save is tried.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Contains non-standard characters"));
            click(screen.findViewById(R.id.bSave));
        }
        assertEquals(0, rows().size());
        // A refused save neither writes a row nor starts the search screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        for (char kept : new char[]{20, 128}) {
            // Reset so that a toast left from the refused codes cannot pass for a new warning.
            ShadowToast.reset();
            screen = compose(new Intent());
            field(screen).setText("ok" + kept);
            assertNull(ShadowToast.getTextOfLatestToast());
            click(screen.findViewById(R.id.bSave));
        }
        // Each edge code saved one row.
        assertEquals(2, rows().size());

        screen = compose(new Intent());
        field(screen).setText("what the hell");
        click(screen.findViewById(R.id.bSave));
        // Listed words are masked letter for letter before the row is written, so the third row
        // holds the masked text.
        assertEquals("what the ****", rows().get(2).getMsg());
    }

    @Test
    public void filterTrashMasksWholeWordsStrongWordsAnywhereAndDropsLineBreaksAndCjk() {
        // "ASS" is masked whatever its case, while "class" keeps its letters because only whole
        // words match.
        assertEquals("a *** and a class", CommandHelper.filterTrash("a ASS and a class"));
        assertEquals("****, off", CommandHelper.filterTrash("fuck, off"));
        // A strong word is masked even inside another word: "Fuckkk", six letters with its
        // repeated k, becomes four asterisks.
        assertEquals("x****x", CommandHelper.filterTrash("xFuckkkx"));
        // Both line breaks and the two CJK characters are removed, while the space stays.
        assertEquals("ab c", CommandHelper.filterTrash("a\n\nb 你好c"));
        assertNull(CommandHelper.filterTrash(null));
    }

    @Test
    public void theHundredthRowIsTheLastSavedButTheMessageIsStillSent() {
        // 99 rows with timestamps 0 to 98 leave room for one more.
        for (int i = 0; i < 99; i++) {
            saved("m" + i, 1, 1, i);
        }
        NewMsgActivity screen = compose(new Intent());
        field(screen).setText("last");
        click(screen.findViewById(R.id.bSave));
        assertEquals(100, rows().size());

        screen = compose(new Intent());
        field(screen).setText("one more");
        click(screen.findViewById(R.id.bSave));
        // The 101st save writes no row and warns with a toast, yet the search still starts with
        // the new text.
        assertEquals(100, rows().size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have exceeded the maximum"));
        assertEquals("one more", ((DataBean) shadowOf(screen).getNextStartedActivity()
                .getSerializableExtra("DataBean")).getMsg());
    }

    @Test
    public void aTextWiderThanTheBadgeLeavesOnlyScrollingEnabled() {
        NewMsgActivity screen = compose(new Intent());
        choose(screen, R.id.rvAnimation, 1);
        field(screen).setText("123456789");
        // Nine characters at 6 columns make 54, more than the 48-column screen, so the text must
        // scroll.
        assertTrue(NewMsgActivity.isOutOfMax);
        RecyclerView anims = screen.findViewById(R.id.rvAnimation);
        // The first two animation buttons stay enabled, and the one already chosen stays chosen.
        assertTrue(anims.getChildAt(0).isEnabled() && anims.getChildAt(1).isEnabled());
        assertTrue(chosen(screen, R.id.rvAnimation, 1));
        field(screen).setText("12345678");
        // Eight characters make exactly 48 columns, which still fits.
        assertFalse(NewMsgActivity.isOutOfMax);
        // Bold letters are wider: the same eight no longer fit.
        choose(screen, R.id.rvStyle, 1);
        // Bold's 7 columns make 8 × 7 = 56, more than 48.
        assertTrue(NewMsgActivity.isOutOfMax);
    }

    @Test
    public void isOutOfScreeMaxSizeFollowsEachStyleToItsEdge() {
        // The longest text that fits in each style: 8 × 6 = 48 for Standard, 6 × 7 = 42 for Bold
        // and Italics where 7 would make 49, and index -1 falls back to Standard; one more
        // character must overflow.
        String[] fits = {"12345678", "123456", "123456", "12345678"};
        int[] styles = {0, 1, 2, -1};
        for (int i = 0; i < styles.length; i++) {
            assertFalse(Helpful.isOutOfScreeMaxSize(RuntimeEnvironment.getApplication(), fits[i], styles[i]));
            assertTrue(Helpful.isOutOfScreeMaxSize(RuntimeEnvironment.getApplication(), fits[i] + "x", styles[i]));
        }
    }

    @Test
    public void savedMessagesAreListedNewestFirstAndATapShowsTheirPopup() {
        saved("old", 1, 1, 100);
        saved("new", 1, 1, 300);
        saved("middle", 1, 1, 200);
        ActivityController<MsgListActivity> list = Robolectric.buildActivity(MsgListActivity.class, fromMenu(R.id.llSavedMsg)).setup();
        // Saved out of order; the list must show timestamps 300, 200, 100 from the top.
        assertTrue(AppTest.texts(list.get().getWindow().getDecorView()).endsWith("new\nmiddle\nold\n"));
        // Row 1 is "middle", so Send must hand on that bean.
        PopupWindow popup = openRow(list, 1);
        assertTrue(popup.isShowing());
        click(popup.getContentView().findViewById(R.id.bSend));
        Intent send = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("middle", ((DataBean) send.getSerializableExtra("DataBean")).getMsg());
    }

    @Test
    public void editOpensTheRowAndSaveUpdatesIt() {
        DataBean bean = saved("before", DataBean.style_italics, DataBean.animation_right, 1);
        ActivityController<MsgListActivity> list = Robolectric.buildActivity(MsgListActivity.class).setup();
        click(openRow(list, 0).getContentView().findViewById(R.id.bEdit));
        NewMsgActivity screen = compose(shadowOf(list.get()).getNextStartedActivity());

        // Opened from Edit, the compose screen takes a new title and fills every control from the
        // row.
        assertEquals("EDIT MESSAGE", ((TextView) screen.findViewById(R.id.tvNewMessageTitle)).getText());
        assertEquals("before", field(screen).getText().toString());
        assertEquals(Typeface.ITALIC, field(screen).getTypeface().getStyle());
        assertTrue(chosen(screen, R.id.rvStyle, 2));
        assertTrue(chosen(screen, R.id.rvAnimation, 1));
        // Stored speed 3 and light 6 show as progress 2 and 5, undoing the offset added on save.
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.sbSpeed)).getProgress());
        assertEquals(5, ((SeekBar) screen.findViewById(R.id.sbLight)).getProgress());

        field(screen).setText("after");
        click(screen.findViewById(R.id.bSave));
        // Saving an edit updates the same row, found by its id, instead of adding one.
        assertEquals(1, rows().size());
        DataBean row = DataBean.findById(DataBean.class, bean.getId());
        assertEquals("after", row.getMsg());
        assertEquals(DataBean.style_italics, row.getStyle());
        assertEquals(DataBean.animation_right, row.getAnimation());
        // Pausing and resuming makes the list reload from the table, so the edited text shows.
        list.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTest.texts(list.get().getWindow().getDecorView()).endsWith("after\n"));
    }

    @Test
    public void anAnimationWithoutAButtonIsKeptOnSave() {
        DataBean bean = saved("snow", DataBean.style_standard, DataBean.animation_none, 1);
        // The edit intent can carry just the row id, as a long under "DataBean".
        Intent edit = new Intent().putExtra("DataBean", bean.getId().longValue());
        NewMsgActivity screen = compose(edit);
        // animation_none has no button, so neither button is chosen, and saving must keep the
        // stored animation.
        assertFalse(chosen(screen, R.id.rvAnimation, 0) || chosen(screen, R.id.rvAnimation, 1));
        assertTrue(chosen(screen, R.id.rvStyle, 0));
        click(screen.findViewById(R.id.bSave));
        assertEquals(DataBean.animation_none, DataBean.findById(DataBean.class, bean.getId()).getAnimation());
    }

    @Test
    public void deleteAsksFirstAndYesDropsTheRowFromTheList() {
        saved("keep", 1, 1, 1);
        saved("drop", 1, 1, 2);
        ActivityController<MsgListActivity> list = Robolectric.buildActivity(MsgListActivity.class).setup();
        RecyclerView rv = list.get().findViewById(R.id.rv);
        // Row 0 is "drop", the newer of the two.
        click(openRow(list, 0).getContentView().findViewById(R.id.bDel));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete?", shadowOf(ask).getMessage());
        // No leaves both rows in place.
        click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, rows().size());

        click(openRow(list, 0).getContentView().findViewById(R.id.bDel));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, rows().size());
        assertEquals("keep", rows().get(0).getMsg());
        // Yes deletes the row from the table and from the adapter's list without a reload.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertNotNull(rv);
    }
}
