/*
 * Tests PrinterConnection's printHtml output and BtPrinter's message-driven connection handling
 * against Robolectric's Bluetooth shadows, using helpers imported from PrintingTest (ADDR, bytes,
 * assertWritten, sink, socket, msg, staticField, stopPrinter, connectByAddress). After each test,
 * tearDown closes the connection and stops the printer so that no link or printer state carries
 * into the next test.
 */
package com.velvefen.customer;

import static com.velvefen.customer.PrintingTest.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvefen.customer.btprint.BtPrinter;
import com.velvefen.customer.btprint.PrinterConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/** The rules printing rests on: printHtml's ESC/POS bytes and BtPrinter's message codes. */
@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {
    /**
     * The text every dividing tag must produce: 32 dashes.
     */
    private static final String D = "-".repeat(32);
    /**
     * The run of stars expected on each side of joint text.
     */
    private static final String STARS = "**********";
    private final PrinterConnection printer = new PrinterConnection();

    @After
    public void tearDown() throws Exception {
        printer.close();
        stopPrinter();
    }

    /**
     * Connects to ADDR, prints with a second argument of 0, and compares everything written with
     * expected.
     */
    private void assertPrints(String html, String expected) throws Exception {
        assertTrue(printer.connect(ADDR));
        printer.printHtml(html, 0);
        assertWritten(expected);
    }

    @Test
    public void printHtmlEncodesEachTag() throws Exception {
        assertTrue(printer.connect(ADDR));
        // None of this text appears in the expected bytes, so a call with no tags adds no printed
        // characters.
        printer.printHtml("no tags, so nothing", 0);
        // The expected stream shows that text inside an unknown tag ("U") prints without
        // formatting and that text after the last tag ("not printed") is dropped.
        String html = "<middle>合计</middle><bold>B</bold><left>L</left><right>R</right><dh>H</dh><dw>W</dw>"
                + "<dwh>X</dwh><unknown>U<br/><dividing/><joint>J</joint>not printed";
        String expected = bytes(27, 64, 0x1C, 0x26, 27, 97, 1, "合计", 27, 0x45, 1, "B", 27, 0x45, 0,
                27, 97, 0, "L", 27, 97, 2, "R", 0x1D, 0x21, 1, "H", 0x1D, 0x21, 0, 0x1D, 0x21, 0x10, "W",
                0x1D, 0x21, 0, 0x1D, 0x21, 0x11, "X", 0x1D, 0x21, 0, "U", 13, 10, D,
                27, 97, 1, STARS, "J", STARS, 13, 10, 27, 97, 0, 13, 10, 13, 10, 13, 10);
        printer.printHtml(html, 0);
        assertWritten(expected);
        // Nothing may follow the closing sequence in the sink.
        assertEquals("bytes after the closing CRLFs", 0, sink().available());
    }

    @Test
    public void tableCellsArePositionedAndLongCellsSplit() throws Exception {
        // "12.5" at (192/12-4)*12/2 + 8*24 = 264 (nL 8, nH 1), "xyz" at (8-3)*24/2 + 192 = 252;
        // 24 letters in a td50 (8 a line) take 3 lines.
        String html = "<tr><td50>abc</td><td50>12.5</td></tr>"
                + "<tr><td50>ABCDEFGHIJKLMNOPQRSTUVWX</td><td50>xyz</td></tr>\n";
        String expected = bytes(27, 64, 0x1C, 0x26,
                27, 97, 0, "abc", 27, 0x24, 8, 1, "12.5", 13, 10,
                27, 97, 0, "ABCDEFGH", 13, 10, "IJKLMNOP", 27, 0x24, 252, 0, "xyz", 13, 10, "QRSTUVWX", 13, 10,
                13, 10, 13, 10, 13, 10);
        assertPrints(html, expected);
    }

    @Test
    public void receiptWithSixDividingLinesPrints() throws Exception {
        // Six dividing lines print 6 * 32 bytes from 6 * 11 characters: more than the 128 spare bytes.
        String html = "<dividing/>Shop<dividing/>Tea 12.50<dividing/>Rice 8.00<dividing/>Total 20.50"
                + "<dividing/>Paid 20.50<dividing/>Thanks<br/>\n";
        assertPrints(html, bytes(27, 64, 0x1C, 0x26, D, "Shop", D, "Tea 12.50", D, "Rice 8.00", D,
                "Total 20.50", D, "Paid 20.50", D, "Thanks", 13, 10, 13, 10, 13, 10, 13, 10));
    }

    /**
     * The listener's answers in arrival order; ask reads only the entry it waits for.
     */
    private final List<String> answers = new ArrayList<>();

    /** Sends m to the printer thread and waits for the listeners' answer: "code name address". */
    private String ask(Message m) {
        // Noting the count before sending makes ask wait for, and return, the one answer produced
        // by this message.
        int n = answers.size();
        BtPrinter.getInstance().sendMessage(m);
        TestSupport.waitFor(() -> answers.size() > n);
        return answers.get(n);
    }

    @Test
    public void btPrinterAnswersConnectKeepDisconnectAndRetry() throws Exception {
        Handler listener = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Each answer is formatted as "what name address", so a failure shows the code
                // alongside the printer it refers to.
                answers.add(m.what + " " + m.getData().getString("name") + " " + m.getData().getString("address"));
            }
        };
        BtPrinter.addListener(listener);
        try {
            BluetoothSocket first = socket();
            // The first connect to ADDR answers code 5 and leaves BtPrinter connected.
            assertEquals("5 RPP02 " + ADDR, ask(msg(8, "RPP02", ADDR)));
            assertTrue(BtPrinter.isConnected());

            // Same address while connected: the link is kept, no new socket is taken.
            ShadowBluetoothDevice.reset();
            assertEquals("5 RPP02 " + ADDR, ask(msg(8, "RPP02", ADDR)));
            assertSame("a new socket was opened", first, staticField(PrinterConnection.class, "socket"));
            assertTrue(BtPrinter.isConnected() && first.isConnected());

            // Message 9 disconnects: the socket is closed, the static socket field is cleared and
            // the stored address is reset to null.
            BtPrinter.getInstance().sendMessage(msg(9, null, null));
            TestSupport.waitFor(() -> !BtPrinter.isConnected());
            assertFalse(first.isConnected());
            assertNull(staticField(PrinterConnection.class, "socket"));
            assertNull(BtPrinter.getInstance().getAddress());

            // With the socket returned by socket() closed first, the connect request answers 16
            // and the printer stays disconnected.
            socket().close();
            assertEquals("16 RPP02 " + ADDR, ask(msg(8, "RPP02", ADDR)));
            assertFalse(BtPrinter.isConnected());

            // 16 restarts the radio and connects again; this time the socket opens.
            ShadowBluetoothDevice.reset();
            assertEquals("5 RPP02 " + ADDR, ask(msg(16, "RPP02", ADDR)));
            assertTrue(BtPrinter.isConnected());

            // Shutting down while connected closes the link, so the next worker can connect again.
            BluetoothSocket last = (BluetoothSocket) staticField(PrinterConnection.class, "socket");
            BtPrinter.shutdown();
            TestSupport.waitFor(() -> !BtPrinter.isConnected());
            assertFalse(last.isConnected());
            ShadowBluetoothDevice.reset();
            connectByAddress();
        } finally {
            // Listeners are registered statically, so this one is removed even on failure to keep
            // its answers out of later tests.
            BtPrinter.removeListener(listener);
        }
    }
}
