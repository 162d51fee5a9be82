/*
 * Drives the print methods on com.jzhu.jump/plugin through AppHost, mostly by way of
 * AppCase.print. It checks the text and raw bytes the printer received, and also what the app sent
 * to Dart, the broadcasts, the toasts and the bound services. order() builds a base order that
 * each test extends with put, so tests never share one map.
 */
package com.wt.jp_cashier_store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.wt.jp_cashier_store.ui.MainAct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import printer.PrinterStandIn;

public class PrintJobsTest extends AppCase {

    /**
     * Every value is a string, numbers included, and productList is a JSON array held in a string.
     * A new map is made on each call, so keys that one test adds do not reach another test.
     */
    static Map<String, Object> order() {
        return args("storeTitle", "ラーメン一番", "storeDesc", "いらっしゃいませ", "tableCode", "A3", "count", "2",
                "totalNum", "3", "totalPrice", "2100", "taxRate", "10", "taxAmount", "1910", "taxRatePrice", "190",
                "amountPrice", "2100", "payPrice", "2100", "loginCode", "T123", "address", "東京都新宿区", "mobile", "03-1234",
                "productList", "[{\"title\":\"餃子\",\"price\":\"500.00\",\"show_price\":\"500\",\"num\":\"1\"}]");
    }

    @Test
    public void connectAndDisconnectReachThePrinterAndTellDart() throws Exception {
        // kind reads success only if the handler answered before call returned, because Answer
        // starts as "no answer".
        assertEquals("success", host.call("printConnect", args("printIp", "127.0.0.1")).kind);
        PrinterStandIn.Connection connection = host.printer.connection(0);
        assertNotNull(connection);
        host.call("printDisConnect", args());
        assertTrue(connection.awaitClosed());
        // The app sends one JSON message for each connect and disconnect on com.jzhu.send/plugin,
        // in call order.
        assertEquals(Arrays.asList("{\"type\":\"printConnect\"}", "{\"type\":\"printDisConnect\"}"), host.sentToDart);
        // A method name that the handler does not know is answered notImplemented.
        assertEquals("notImplemented", host.call("printLabel", args()).kind);
    }

    @Test
    public void preSettlementTicketPrintsItsQrCode() throws Exception {
        Map<String, Object> order = order();
        order.put("qrCodeUrl", "https://example.com/q");
        PrinterStandIn.Connection printed = print("printPreSettlementOrder", order);
        assertTrue(printed.text().contains("会計前伝票"));
        // The row pads the title and ends with show_price, the quantity and their product: 500 x 1
        // gives ￥500x1=￥500.
        assertTrue(printed.text().contains("餃子                               ￥500x1=￥500\n"));
        byte[] store = {0x1D, 0x28, 0x6B, 24, 0, 0x31, 0x50, 0x30};
        // The bytes named store, followed at once by the GBK bytes of qrCodeUrl, must appear
        // exactly once, so the QR content is sent once and unchanged.
        assertEquals(1, count(printed.bytes(), concat(store, gbk("https://example.com/q"))));
        // A second fixed sequence, expected exactly once next to the stored data.
        assertEquals(1, count(printed.bytes(), new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30}));
    }

    @Test
    public void settlementTicketPrintsPaymentsAndChange() throws Exception {
        Map<String, Object> order = order();
        order.put("payList", "[{\"title\":\"現金\",\"price\":\"3000\"}]");
        // lookPrice is printed as the change row, so 900 appears after お釣り, while payList gives
        // one row for each payment.
        order.put("lookPrice", "900");
        String text = print("printSettlementOrder", order).text();
        assertTrue(text.contains("現金                                      ￥3000\n"));
        assertTrue(text.contains("お釣り                                     ￥900\n"));
        // taxRate "10" and taxRatePrice "190" from order() give the tax row 10%課税額 with ￥190.
        assertTrue(text.contains("10%課税額                                  ￥190\n"));
        // Every broadcast sent during the job must name the app's own package.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals("com.wt.jp_cashier_store", sent.getPackage());
        }
    }

    @Test
    public void invoicePrintsTheAddressee() throws Exception {
        Map<String, Object> order = order();
        order.put("remarks", "山田");
        order.put("businessName", "一番食堂");
        String text = print("printInvoiceOrder", order).text();
        assertTrue(text.contains("領 収 書\n"));
        // remarks is printed as the addressee followed by 様, and businessName after 事業者名：.
        assertTrue(text.contains("山田        様\n"));
        assertTrue(text.contains("事業者名：一番食堂\n"));
        assertTrue(text.contains("*領収書明細*\n"));
    }

    @Test
    public void shiftHandoverPrintsDiscountsTaxRatesAndPayments() throws Exception {
        // Here taxRate is a JSON array of rows, not the single rate string that order() uses.
        String text = print("printShiftHandover", args("printUsername", "佐藤", "totalNum", "12",
                "discountList", "[{\"title\":\"クーポン\",\"price\":\"300\"}]",
                "taxRate", "[{\"title\":\"10%対象\",\"price\":\"9000\"}]",
                "payList", "[{\"title\":\"カード\",\"price\":\"8700\"}]")).text();
        assertTrue(text.contains("売上精算\n"));
        assertTrue(text.contains("クーポン                                   ￥300\n"));
        // Tax-rate rows have a shorter gap between title and price than the discount and payment
        // rows.
        assertTrue(text.contains("10%対象   ￥9000\n"));
        assertTrue(text.contains("カード                                    ￥8700\n"));
    }

    @Test
    public void kitchenTicketIsOneForAllItemsOrOneAnItem() throws Exception {
        String items = "[{\"title\":\"餃子\",\"num\":\"2\"},{\"title\":\"炒飯\",\"num\":\"1\"}]";
        // printType 1 puts all items on one ticket: one cut, and each item printed once as title,
        // quantity and 個.
        byte[] together = print("printKitchenMake", args("printType", "1", "tableCode", "A3", "productList", items)).bytes();
        assertEquals(1, count(together, CUT));
        assertEquals(1, count(together, gbk("餃子 2個")));
        assertEquals(1, count(together, gbk("炒飯 1個")));
        // This second connect is the printer's connection(1); connection(0) was the one print
        // opened and closed.
        host.call("printConnect", args("printIp", "127.0.0.1"));
        // The printer's port thread waits until the broadcast is handled, as a busy port would.
        List<Looper> background = new ArrayList<>(ShadowLooper.getAllLoopers());
        // Only the background loopers, such as the printer's port thread, are paused; the main
        // looper still runs while host.call drains it.
        background.remove(Looper.getMainLooper());
        background.forEach(looper -> shadowOf(looper).pause());
        // printType 2 prints each item on its own ticket, so connection(1) must show two cuts, one
        // per item.
        host.call("printKitchenMake", args("printType", "2", "tableCode", "A3", "productList", items));
        background.forEach(looper -> shadowOf(looper).unPause());
        host.call("printDisConnect", args());
        PrinterStandIn.Connection apart = host.printer.connection(1);
        assertTrue(apart.awaitClosed());
        assertEquals(2, count(apart.bytes(), CUT));
        assertEquals(1, count(apart.bytes(), gbk("餃子 2個")));
        assertEquals(1, count(apart.bytes(), gbk("炒飯 1個")));
        // After the apart job the latest toast must be 打印成功.
        assertEquals("打印成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClosedScreenNoLongerPrintsNorHoldsTheService() throws Exception {
        // A second MainAct is created and destroyed first. Printing still works through
        // host.activity, and exactly one service connection stays bound, so destroying that
        // MainAct released its binding.
        Robolectric.buildActivity(MainAct.class).setup().destroy();
        byte[] printed = print("printKitchenMake", args("printType", "1", "productList", "[{\"title\":\"餃子\",\"num\":\"2\"}]")).bytes();
        assertEquals(1, count(printed, CUT));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void refundKitchenTicketIsReversed() throws Exception {
        String items = "[{\"title\":\"餃子\",\"num\":\"2\"}]";
        byte[] reversed = {0x1D, 0x42, 1};
        byte[] refund = print("printKitchenMake", args("printType", "1", "refundType", "2", "productList", items)).bytes();
        // The item text must follow directly after the bytes named reversed when refundType is 2.
        assertEquals(1, count(refund, concat(reversed, gbk("餃子 2個"))));
    }

    @Test
    public void testPaperPrintsConnectedAndTheTimeOnA24HourClock() throws Exception {
        // A time zone in which it is now 15 o'clock here, so that the ticket is printed in the afternoon.
        TimeZone given = TimeZone.getDefault();
        long utcHour = System.currentTimeMillis() / 3_600_000 % 24;
        // Example: at 20:xx UTC, offset is (15 - 20 + 24) % 24 = 19, which is above 14, so the
        // zone becomes GMT-05:00 and the local hour is 15; at 03:xx UTC, offset 12 gives
        // GMT+12:00. The format %+03d writes the sign and two digits, so 5 becomes +05.
        int offset = (int) ((15 - utcHour + 24) % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
        try {
            String text = print("printTestPaper", args("printIp", "127.0.0.1")).text();
            assertTrue(text.contains("连接成功\n"));
            // The hour may be 15 or 16 because the clock can pass the hour between setting the
            // zone and printing. (?s) lets .* run across lines, and on failure the text is shown
            // as the message.
            assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d 1[56]:\\d\\d:\\d\\d\n.*"));
        } finally {
            // Restores the JVM-wide default zone so that later tests run in their usual zone.
            TimeZone.setDefault(given);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros up to the combined length, and arraycopy then fills that tail
        // with b.
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
