/*
 * Robolectric tests of the badge search screen, of the SMSGBLEMBLE link class and of the command
 * bytes CommandHelper builds. Badge objects stand for LED badges: they advertise under a name,
 * address and signal strength, record the bytes written to them, answer through notify and can
 * drop the link. Blocking link calls run on a separate thread while runUntil advances the main
 * looper in 50 ms steps, so both sides make progress. Every test begins with location switched on.
 */
package ble.co.madlife.www.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;

import ble.co.madlife.www.ble.bluetooth.CommandHelper;
import ble.co.madlife.www.ble.bluetooth.ISHelpful;
import ble.co.madlife.www.ble.bluetooth.SMSGBLEMBLE;
import ble.co.madlife.www.ble.bluetooth.StaticDatas;
import ble.co.madlife.www.ble.host.Badge;
import ble.co.madlife.www.ble.model.DataBean;
import ble.co.madlife.www.ble.ui.activity.BluetoothActivity;
import ble.co.madlife.www.ble.ui.activity.NewMsgActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The address every single-badge test uses; connect and getConnectionState find the badge by
     * it.
     */
    static final String MAC = "11:22:33:44:55:66";
    Context app = RuntimeEnvironment.getApplication();
    BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);

    @Before
    public void locationOn() {
        // Location is on before each test; the one test that needs it off switches it off itself.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /**
     * Runs the main thread, as the phone's clock goes on, until done or until ms have passed.
     */
    static void runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Each step moves the looper clock by 50 ms and sleeps 5 ms of real time so other threads
        // can run; a limit of 30000 ms allows up to 600 steps. It returns without failing when
        // time runs out, so callers assert afterwards.
        for (long t = 0; !done.getAsBoolean() && t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    static String texts(Activity screen) {
        return AppTest.texts(screen.getWindow().getDecorView());
    }

    /**
     * The badge search, opened as Save in New message opens it.
     */
    static ActivityController<BluetoothActivity> searchAfterSave(String msg) {
        // Follows the app's own path: Save in NewMsgActivity stores the message and starts
        // BluetoothActivity, and the search screen is built from that very intent.
        NewMsgActivity compose = Robolectric.buildActivity(NewMsgActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.etMsg)).setText(msg);
        MessagesTest.click(compose.findViewById(R.id.bSave));
        ActivityController<BluetoothActivity> search = Robolectric.buildActivity(BluetoothActivity.class,
                shadowOf(compose).getNextStartedActivity()).setup();
        // Lets the work posted during setup, such as results of the scan, reach the list before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    static void tap(BluetoothActivity search, String name) {
        RecyclerView list = search.findViewById(R.id.rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's texts begin with the device name on its own line, so tapping "LEDBT-01" does
            // not also tap a row named "LEDBT-010".
            if (AppTest.texts(list.getChildAt(i)).startsWith(name + "\n")) {
                list.getChildAt(i).performClick();
            }
        }
    }

    static void pull(RecyclerView list, float from, float to) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at y from, then move and up at y to, all at x 100 and one timestamp; a pull
            // from 10 to 600 is a long downward drag at the top of the list.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, action == MotionEvent.ACTION_DOWN ? from : to, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAListedBadgeSendsTheSavedMessageThenDropsTheLink() throws Exception {
        // Of the three advertisers, the list must show the two badges and leave out the one named
        // "Phone".
        Badge badge = new Badge("LEDBT-01", MAC, -50);
        badge.advertise();
        new Badge("Phone", "AA:BB:CC:DD:EE:FF", -40).advertise();
        new Badge("Hello badge", "AA:BB:CC:DD:EE:00", -45).advertise();
        BluetoothActivity search = searchAfterSave("Hi there").get();
        // A row shows name, signal strength and address, one per line, in that order.
        assertTrue(texts(search).contains("LEDBT-01\nRssi: -50\nMac: " + MAC + "\n"));
        assertTrue(texts(search).contains("Hello badge\n"));
        assertFalse(texts(search).contains("Phone"));

        tap(search, "LEDBT-01");
        // Waits for the final toast; 30000 ms of looper time leaves room for the connect and send
        // steps.
        runUntil(() -> ShadowToast.showedToast("send command success"), 30000);
        assertTrue(ShadowToast.showedToast("connect success"));
        DataBean saved = DataBean.listAll(DataBean.class).get(0);
        // The badge must have received exactly the bytes CommandHelper builds for the saved row,
        // with nothing before or after.
        assertArrayEquals(CommandHelper.getCmd(saved), badge.received());
        assertEquals(BluetoothProfile.STATE_CONNECTED, manager.getConnectionState(badge.device, BluetoothProfile.GATT));
        // After sending, the screen drops the link by itself, within 4000 ms of looper time.
        runUntil(() -> !badge.isLinked(), 4000);
        assertFalse(badge.isLinked());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, manager.getConnectionState(badge.device, BluetoothProfile.GATT));

        search.findViewById(R.id.bLeft).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void eachBadgeIsListedOnceAndAPullRescans() throws Exception {
        new Badge("LEDBT-01", MAC, -50).advertise();
        ActivityController<BluetoothActivity> controller = searchAfterSave("Hi");
        BluetoothActivity search = controller.get();
        // A second advertisement from the same address with a new strength must update the listed
        // entry, not add another.
        new Badge("LEDBT-01", MAC, -70).advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, StaticDatas.getInstance().scandevice_list.size());
        assertTrue(texts(search).contains("Rssi: -70"));

        RecyclerView list = search.findViewById(R.id.rv);
        // Empties the shared list, advances the clock a second and pulls down; the rescan must
        // find the one badge again.
        StaticDatas.getInstance().scandevice_list.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pull(list, 10, 600);
        assertEquals(1, StaticDatas.getInstance().scandevice_list.size());
        // Pausing the search screen must stop its scan, leaving no callback registered with the
        // scanner.
        controller.pause();
        assertTrue(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aBadgeThatDoesNotAnswerGivesConnectFail() throws Exception {
        Badge badge = new Badge("LEDBT-01", MAC, -50);
        // A badge with answers off must end in "connect fail", with no "connect success" and no
        // bytes written to it.
        badge.answers = false;
        badge.advertise();
        BluetoothActivity search = searchAfterSave("Hi").get();
        tap(search, "LEDBT-01");
        runUntil(() -> ShadowToast.showedToast("connect fail"), 30000);
        assertTrue(ShadowToast.showedToast("connect fail"));
        assertFalse(ShadowToast.showedToast("connect success"));
        assertEquals(0, badge.received().length);
    }

    @Test
    public void locationAndBluetoothOffAreAskedForThenTheScanStarts() {
        Badge badge = new Badge("LEDBT-01", MAC, -50);
        badge.advertise();
        // Both location and the adapter start off, so the screen has to ask for location first
        // and, once that returns, for Bluetooth.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        shadowOf(manager.getAdapter()).setEnabled(false);
        BluetoothActivity search = searchAfterSave("Hi").get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppTest.texts(dialog.getWindow().getDecorView()).contains("Location Service"));
        // The dialog's neutral button opens the system location settings.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(search).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        locationOn();
        // Handing the settings result back, with location now on, makes the screen move on to the
        // Bluetooth enable request.
        shadowOf(search).receiveResult(settings, Activity.RESULT_OK, null);
        Intent enable = shadowOf(search).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(manager.getAdapter()).setEnabled(true);
        // Once the adapter is on and the enable result comes back, the screen confirms with a
        // toast and the scan lists the badge.
        shadowOf(search).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Turned On"));
        assertTrue(texts(search).contains("LEDBT-01"));
    }

    @Test
    public void linkCallsSendAndCollectTheReplyReadRssiAndReportOneDrop() throws Exception {
        final Badge badge = new Badge("LEDBT-02", MAC, -60);
        // Drives the link class directly; connect, sendCmd and getRssi block, so they run on the
        // caller thread while the test thread runs the looper. The badge never advertises here, so
        // connect finds it by address alone.
        final SMSGBLEMBLE ble = new SMSGBLEMBLE(app, manager, manager.getAdapter());
        final int[] drops = {0};
        // Counts disconnect callbacks; two drops must report only one.
        ble.setCallback(() -> drops[0]++);
        // 45 bytes, each with a different value, so that splitting and order show up; at 20 bytes
        // a packet the badge sees 20, 20 and 5.
        final byte[] cmd = new byte[45];
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = (byte) i;
        }
        // out keeps each call's result in call order for checks once the thread ends; late holds
        // the thread just before its last send.
        final Object[] out = new Object[6];
        final Semaphore late = new Semaphore(0);
        Thread caller = new Thread(() -> {
            out[0] = ble.connect(MAC, 6000, 1);
            out[1] = ble.sendCmd(cmd, 5000);
            out[2] = ble.getRssi(1000);
            out[3] = ble.getRssi(1000);
            // Only 500 ms to wait while the badge keeps still, so this send must time out and
            // return null.
            out[4] = ble.sendCmd(cmd, 500);
            late.acquireUninterruptibly();
            out[5] = ble.sendCmd(cmd, 5000);
        });
        caller.start();
        runUntil(() -> badge.received().length == cmd.length, 10000);
        // The reply sent back: the checksum ISHelpful.getLrc computes over the 45 received bytes,
        // then 0x01; sendCmd must return it byte for byte.
        byte[] reply = {ISHelpful.getLrc(badge.received(), 0, cmd.length), 0x01};
        badge.notify(reply);
        // The badge keeps still until the second command has timed out, then answers it late.
        runUntil(() -> caller.getState() == Thread.State.WAITING, 10000);
        // A stray notification arriving after that send gave up; the next sendCmd must not take it
        // as its answer but wait for the real reply.
        badge.notify(new byte[]{0x7f});
        late.release();
        // Three sends of 45 bytes each (135 bytes) mean the third command has fully arrived; the
        // RSSI reads write nothing.
        runUntil(() -> badge.received().length == 3 * cmd.length, 10000);
        badge.notify(reply);
        runUntil(() -> !caller.isAlive(), 10000);

        assertEquals(true, out[0]);
        assertArrayEquals(cmd, Arrays.copyOf(badge.received(), cmd.length));
        List<byte[]> packets = badge.packets();
        // Nine packets: three 45-byte commands at 20, 20 and 5 bytes each.
        assertEquals(9, packets.size());
        assertEquals(20, packets.get(0).length);
        assertEquals(20, packets.get(1).length);
        assertEquals(5, packets.get(2).length);
        assertArrayEquals(reply, (byte[]) out[1]);
        // Both RSSI reads report the badge's -60.
        assertEquals(-60, out[2]);
        assertEquals(-60, out[3]);
        assertNull(out[4]);
        assertArrayEquals(reply, (byte[]) out[5]);
        List<BluetoothGattService> services = ble.getServiceList();
        assertEquals(Badge.SERVICE, services.get(0).getUuid());
        assertEquals(Badge.WRITE, ble.getCharact(Badge.SERVICE.toString(), Badge.WRITE.toString()).getUuid());

        // Two drops must call back once, close the link and clear the service list; disConnect
        // then returns true once and false the second time.
        badge.drop();
        badge.drop();
        assertEquals(1, drops[0]);
        assertFalse(ble.isConnected());
        assertNull(ble.getServiceList());
        assertTrue(ble.disConnect());
        assertFalse(ble.disConnect());
        // After exit, sendCmd returns null; after close, getRssi returns 0.
        ble.exit();
        assertNull(ble.sendCmd(cmd, 1000));
        ble.close();
        assertEquals(0, ble.getRssi(1000));
    }

    @Test
    public void closingTheLinkStopsSending() throws Exception {
        // Created so that connect by MAC finds a badge; it does not need to advertise.
        new Badge("LEDBT-02", MAC, -60);
        final SMSGBLEMBLE ble = new SMSGBLEMBLE(app, manager, manager.getAdapter());
        Thread caller = new Thread(() -> ble.connect(MAC, 6000, 1));
        caller.start();
        runUntil(() -> !caller.isAlive(), 10000);
        assertTrue(ble.isConnected());
        ble.close();
        assertFalse(ble.isConnected());
        // After close, sendDatas must refuse to write.
        assertFalse(ble.sendDatas(new byte[]{1}));
    }

    @Test
    public void getCmdLaysOutStartLengthParametersTextAndChecksum() {
        DataBean bean = new DataBean();
        bean.setMsg("AB");
        bean.setLight(5);
        bean.setStyle(DataBean.style_italics);
        bean.setAnimation(DataBean.animation_close);
        bean.setSpeed(3);
        byte[] cmd = CommandHelper.getCmd(bean);
        byte[] start = StaticDatas.cms_start;
        assertEquals(5, start.length);
        // After the five start bytes: type bytes 1 and 0, a two-byte length of 8, then light 5,
        // speed 3, style byte 7 and animation byte 3, then each character as a zero byte and its
        // code.
        byte[] body = {1, 0, 0, 8, 5, 3, 7, 3, 0, 'A', 0, 'B'};
        // 5 start bytes, 12 body bytes and 1 checksum byte make 18.
        assertEquals(18, cmd.length);
        for (int i = 0; i < 17; i++) {
            assertEquals(i < 5 ? start[i] : body[i - 5], cmd[i]);
        }
        // The checksum is an XOR over the eight bytes the length counts; the zero high byte of
        // each character drops out, leaving 5 ^ 3 ^ 7 ^ 3 ^ 'A' ^ 'B'.
        assertEquals(5 ^ 3 ^ 7 ^ 3 ^ 'A' ^ 'B', cmd[17]);

        // Styles other than 2 and 3 fall back to 1; animations other than 1 to 7 to 8.
        bean.setStyle(-1);
        bean.setAnimation(DataBean.animation_none);
        cmd = CommandHelper.getCmd(bean);
        // cmd[10] is the style byte and cmd[11] the animation byte, so the fallbacks give 1 and 8
        // and the checksum changes with them.
        assertEquals(1, cmd[10]);
        assertEquals(8, cmd[11]);
        assertEquals(5 ^ 1 ^ 8 ^ 3 ^ 'A' ^ 'B', cmd[17]);
    }
}
