/*
 * Gives each test a fresh AppHost before it runs and closes it afterwards. Its helpers build
 * argument maps, run one complete print job from connect to disconnect, count runs of bytes, and
 * encode text as GBK so that it can be compared with what the printer received.
 */
package com.wt.jp_cashier_store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.PrinterStandIn;

/** The app as it joins itself under Robolectric, with the Dart side and the printer played. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final byte[] CUT = {0x1D, 0x56, 0x00};

    AppHost host;

    @Before
    public void startApp() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopApp() throws Exception {
        host.close();
    }

    /**
     * Takes keys and values in turn, so args("a", "1") gives {a=1}; an odd number of strings
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, Object> args(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Connects, plays the call, disconnects, and gives what the printer received; it ends with the cut. */
    PrinterStandIn.Connection print(String method, Map<String, Object> arguments) throws Exception {
        host.call("printConnect", args("printIp", "127.0.0.1"));
        host.call(method, arguments);
        host.call("printDisConnect", args());
        // connection(0) is the first connection the printer accepted, so print is meant for a
        // test's first print job.
        PrinterStandIn.Connection connection = host.printer.connection(0);
        assertTrue(connection.awaitClosed());
        byte[] bytes = connection.bytes();
        // Compares the last three bytes with CUT. Math.max keeps copyOfRange from getting a
        // negative start when fewer than three bytes arrived; in that case the arrays differ in
        // length and the assert fails.
        assertArrayEquals(CUT, Arrays.copyOfRange(bytes, Math.max(0, bytes.length - CUT.length), bytes.length));
        return connection;
    }

    static int count(byte[] bytes, byte[] part) {
        int n = 0;
        // Overlapping matches count too: in {1,1,1}, the part {1,1} is counted twice.
        for (int i = 0; i + part.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part)) {
                n++;
            }
        }
        return n;
    }

    static byte[] gbk(String text) {
        // GBK is the charset in which these tests expect ticket text to reach the printer.
        return text.getBytes(Charset.forName("GBK"));
    }
}
