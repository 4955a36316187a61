/*
 * Drives the app's Bluetooth printing under Robolectric: the JS bridge calls on both main screens,
 * reconnecting a saved printer at start, the ESC/POS bytes a print writes, and the printer manager
 * screen. Every link goes through the static BtPrinter instance and its worker thread, so tearDown
 * stops both after each test and the next test starts unconnected. Bytes the app writes land in
 * the shadow of the one RFCOMM socket Robolectric hands out, and assertWritten reads them back
 * from there. The saved printer address lives in the "lingdiansettingfile" preferences, which the
 * reconnect test fills first and the manager tests check.
 */
package com.velvefen.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.widget.ListView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.btprint.BtPrinter;
import com.velvefen.customer.btprint.LingDianBTPrinterManagerActivity;
import com.velvefen.customer.util.PrinterMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Jobs 26-29: the JS printing calls, reconnect, printing, the printer manager. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * The device every test connects to; socket() reaches the shared shadow socket through it too.
     */
    static final String ADDR = "98:D3:31:00:00:01";

    @Before
    public void grant() {
        // Runs before each test so both main screens can start in every test.
        TestSupport.grantPermissions();
    }

    @After
    public void tearDown() throws Exception {
        // BtPrinter is static and its thread outlives a test, so without this a link from one test
        // would still be up in the next.
        stopPrinter();
    }

    // ---- helpers shared with PrinterConnectionTest ----

    static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Robolectric gives every createRfcommSocket call in a test one socket: the app's. */
    static BluetoothSocket socket() throws IOException {
        // As every call yields that same socket, the random UUID only fills the signature.
        return device(ADDR).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    static Message msg(int what, String name, String address) {
        Message m = Message.obtain();
        m.what = what;
        // The address goes both into obj and into the data bundle beside the name; stopPrinter
        // passes null for both.
        m.obj = address;
        m.getData().putString("name", name);
        m.getData().putString("address", address);
        return m;
    }

    static InputStream sink() throws IOException {
        // An input stream over whatever the app has written to the socket's output stream so far.
        return shadowOf(socket()).getOutputStreamSink();
    }

    /** Checks the first bytes the app wrote to the printer (waiting for them) against expected (hex). */
    static void assertWritten(String expected) throws IOException {
        InputStream sink = sink();
        // The number of expected bytes, counted from the hex words: "1B 40" gives 2.
        int n = expected.split(" ").length;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        TestSupport.waitFor(() -> {
            try {
                // Reads only what is already available and never more than is still missing, so
                // the read does not block and later bytes stay unread; with 16 expected and 10
                // available it takes 10, then 6 on a later pass.
                byte[] b = new byte[Math.min(sink.available(), n - got.size())];
                got.write(b, 0, sink.read(b, 0, b.length));
                return got.size() >= n;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Comparing hex strings makes a failed assertion show both byte runs readably.
        assertEquals(expected, hex(got.toByteArray()));
    }

    /** ESC/POS bytes from ints (one byte each) and strings (GBK). */
    static String bytes(Object... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof String) {
                // ASCII text such as "Table 5" keeps one byte per character in GBK; Chinese
                // characters take two each.
                out.write(((String) p).getBytes("GBK"));
            } else {
                // write(int) keeps only the low 8 bits, so each int becomes exactly one byte.
                out.write((Integer) p);
            }
        }
        return hex(out.toByteArray());
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // Each byte adds a space and two upper-case digits, so {27, 64} builds " 1B 40".
            s.append(String.format(" %02X", x));
        }
        // Drops the leading space, giving "1B 40"; an empty array would make substring(1) throw
        // StringIndexOutOfBoundsException.
        return s.substring(1);
    }

    static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads a static field, and setAccessible lets it read a private one.
        return f.get(null);
    }

    /** Leaves no link and no worker thread behind for the next test. */
    static void stopPrinter() throws Exception {
        // Read through reflection so a missing instance shows up as null.
        BtPrinter p = (BtPrinter) staticField(BtPrinter.class, "instance");
        if (p != null && BtPrinter.isConnected()) {
            // Message 9 goes out only while connected; the wait below then needs the link to drop
            // within waitFor's 10 seconds.
            p.sendMessage(msg(9, null, null));
        }
        TestSupport.waitFor(() -> !BtPrinter.isConnected());
        BtPrinter.shutdown();
        // BtPrinter is a Thread subclass; each live one is joined for up to 10 seconds and must
        // have ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof BtPrinter) {
                t.join(10000);
                assertFalse("printer thread still runs", t.isAlive());
            }
        }
    }

    static void connectByAddress() {
        // The name is set before connecting because the NoX5 screen later answers with it.
        shadowOf(device(ADDR)).setName("RPP02");
        BtPrinter.getInstance().sendMessage(msg(7, null, ADDR));
        // The connection is made on the worker thread, so the test waits for it.
        TestSupport.waitFor(BtPrinter::isConnected);
    }

    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private static void assertOpensManager(Activity a) {
        // getNextStartedActivity takes the oldest started intent off the queue; with none left
        // this throws NullPointerException.
        assertEquals(LingDianBTPrinterManagerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** printText offers the manager when not connected, startBa opens it, then the connected answer. */
    private static void assertJsCalls(Activity a, Supplier<String> current, Runnable printText, Runnable startBa,
            String connectedAnswer) {
        // An empty string is the expected answer while nothing is connected.
        assertEquals("", current.get());
        // Empties the queue of activities started during setup, so the checks below see only what
        // printText and startBa start.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        printText.run();
        assertEquals(PrinterMessages.notConnectedMsg, alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click is handled through the main looper, so it is idled before the manager
        // screen is looked for.
        ShadowLooper.idleMainLooper();
        assertOpensManager(a);
        startBa.run();
        assertOpensManager(a);
        connectByAddress();
        // The NoX5 screen answers with the printer's name ("RPP02") and the X5 screen with its
        // address, as the two callers pass.
        assertEquals(connectedAnswer, current.get());
    }

    // ---- job 26: the JS calls ----

    @Test
    public void jsPrintingCallsOnNoX5Screen() {
        ActivityController<MainNoX5Activity> c = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        // The object the screen registered under the JS name "lingdian".
        MainNoX5Activity.JsBridge js = (MainNoX5Activity.JsBridge) TestSupport.noX5Web().getJavascriptInterface("lingdian");
        assertJsCalls(c.get(), js::currentConnectedBTPrinter, () -> js.printText("<middle>x<br/>", "58"), js::startBa, "RPP02");
        c.destroy();
    }

    @Test
    public void jsPrintingCallsOnX5Screen() {
        ActivityController<MainX5Activity> c = Robolectric.buildActivity(MainX5Activity.class).setup();
        MainX5Activity.JsBridge js = (MainX5Activity.JsBridge) TestSupport.x5Web().getJavascriptInterface("lingdian");
        assertJsCalls(c.get(), js::currentConnectedBTPrinter, () -> js.printText("<middle>x<br/>", "58"), js::startBa, ADDR);
        c.destroy();
    }

    // ---- job 27: reconnect at start, drop on disconnect ----

    @Test
    public void mainScreenReconnectsSavedPrinterAndDropsItOnAclDisconnect() {
        // Saved before setup so the screen finds the address when it starts; commit writes
        // synchronously.
        prefs().edit().putString("lingdianbtprinteraddress", ADDR).commit();
        ActivityController<MainNoX5Activity> c = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        TestSupport.waitFor(BtPrinter::isConnected);
        assertEquals(ADDR, BtPrinter.getInstance().getAddress());
        // A link-lost broadcast for the connected device, which must make BtPrinter drop the
        // connection.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(ADDR)));
        TestSupport.waitFor(() -> !BtPrinter.isConnected());
        c.destroy();
    }

    // ---- job 28: printing when connected ----

    @Test
    public void jsPrintTextWritesEscPosToConnectedPrinter() throws Exception {
        ActivityController<MainNoX5Activity> c = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        connectByAddress();
        ((MainNoX5Activity.JsBridge) TestSupport.noX5Web().getJavascriptInterface("lingdian"))
                .printText("<middle>Table 5<br/>", "58");
        // ESC @ resets the printer, FS & enters Chinese character mode and ESC a 1 centres, then
        // come the text and four CR LF pairs.
        assertWritten(bytes(27, 64, 0x1C, 0x26, 27, 97, 1, "Table 5", 13, 10, 13, 10, 13, 10, 13, 10));
        // A connected print must raise no not-connected alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        c.destroy();
    }

    // ---- job 29: printer manager ----

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lingdiansettingfile", 0);
    }

    private static ActivityController<LingDianBTPrinterManagerActivity> manager() {
        return Robolectric.buildActivity(LingDianBTPrinterManagerActivity.class).setup();
    }

    private static void bond(BluetoothDevice... devices) {
        // Replaces the whole bonded set rather than adding to it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.lingdianBTDeviceListView);
    }

    /** The listed devices as sorted "name=address" entries. */
    private static String listed(Activity a) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) list(a).getAdapter().getItem(i);
            // Each row is a map; PRINTERNAME and PRINTERMAC are the keys the adapter's rows carry.
            items.add(item.get("PRINTERNAME") + "=" + item.get("PRINTERMAC"));
        }
        // Sorted so the assertions do not depend on the adapter's order; Chinese labels sort after
        // ASCII by UTF-16 code.
        Collections.sort(items);
        return items.toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Moves the main looper's clock on by one millisecond and runs the tasks that are due.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    }

    private static void found(Activity a, String address, String name, int major) {
        BluetoothDevice d = device(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBluetoothClass(new BluetoothClass(major));
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        // The receiver runs on the main looper, so it is idled before the list is read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void managerListsPairedPrintersAndFoundNonPhones() {
        BluetoothDevice mpt = device("00:02:0A:00:00:01"), jb = device("8C:DE:52:00:00:02");
        BluetoothDevice rpp = device(ADDR), phone = device("11:22:33:44:55:66");
        shadowOf(rpp).setName("RPP02");
        shadowOf(phone).setName("Phone");
        bond(mpt, jb, rpp, phone);
        Activity a = manager().get();
        click(a, R.id.lingdianPariedButton);
        // The two unnamed devices are expected under labels matched to their address prefixes, and
        // the bonded "Phone" is expected to be left out.
        assertEquals("[MPT蓝牙打印机=00:02:0A:00:00:01, RPP02=" + ADDR + ", 佳博蓝牙打印机=8C:DE:52:00:00:02]", listed(a));

        click(a, R.id.lingdianSearchButton);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // From here only found devices are expected; the paired rows are gone from the final list.
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Phone class, but the 00:02:0A prefix is expected to list it as a printer anyway, while
        // the next phone is left out.
        found(a, "00:02:0A:00:00:03", "X", BluetoothClass.Device.Major.PHONE);
        found(a, "22:00:00:00:00:04", "Phone", BluetoothClass.Device.Major.PHONE);
        found(a, "22:00:00:00:00:05", "Printer", BluetoothClass.Device.Major.IMAGING);
        // Found twice, yet expected once in the list.
        found(a, "22:00:00:00:00:05", "Printer", BluetoothClass.Device.Major.IMAGING);
        assertEquals("[MPT蓝牙打印机=00:02:0A:00:00:03, Printer=22:00:00:00:00:05]", listed(a));
    }

    @Test
    public void managerTapConnectsAndSavesThenDisconnectForgetsAndBackFinishes() {
        shadowOf(device(ADDR)).setName("RPP02");
        bond(device(ADDR));
        ActivityController<LingDianBTPrinterManagerActivity> c = manager();
        Activity a = c.get();
        click(a, R.id.lingdianPariedButton);
        // Taps the first row, the only bonded device.
        list(a).performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> PrinterMessages.connectSuccessMsg.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(BtPrinter.isConnected());
        // A successful connection is expected to save the address.
        assertEquals(ADDR, prefs().getString("lingdianbtprinteraddress", null));

        click(a, R.id.lingdianBTPrinterDisconnectButton);
        // The address is forgotten at once, while the link itself is waited for below.
        assertFalse(prefs().contains("lingdianbtprinteraddress"));
        TestSupport.waitFor(() -> !BtPrinter.isConnected());
        click(a, R.id.lingdianprint_back_button);
        assertTrue(a.isFinishing());
        c.destroy();
    }

    @Test
    public void managerConnectFailureRetriesThenAlerts() throws Exception {
        // Closing the one shared socket before the app uses it is what makes this connection fail.
        socket().close();
        bond(device(ADDR));
        ActivityController<LingDianBTPrinterManagerActivity> c = manager();
        click(c.get(), R.id.lingdianPariedButton);
        list(c.get()).performItemClick(null, 0, 0);
        // Pairing is expected to be reported by a toast before the connect failure alert appears.
        TestSupport.waitFor(() -> PrinterMessages.pairSuccessMsg.equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor(() -> PrinterMessages.connectFailMsg.equals(alertMessage()));
        assertFalse(BtPrinter.isConnected());
        // A failed connection must leave no address saved.
        assertFalse(prefs().contains("lingdianbtprinteraddress"));
        c.destroy();
    }

    @Test
    public void managerWithoutBluetoothToasts() {
        // With this set, Robolectric's getDefaultAdapter returns null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        manager();
        assertEquals("设备没有蓝牙模块，不能使用蓝牙打印", ShadowToast.getTextOfLatestToast());
    }
}
