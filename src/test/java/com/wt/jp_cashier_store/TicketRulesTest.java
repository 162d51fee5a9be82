/*
 * Checks the formatting and failure rules of tickets through print and AppHost. Quantities lose
 * their trailing zeros, a zero quantity shows only the unit price, a title too wide for one row
 * wraps, tax and QR code rows are left out when not given, and a job without a connection fails.
 */
package com.wt.jp_cashier_store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import printer.PrinterStandIn;

public class TicketRulesTest extends AppCase {

    @Test
    public void productRowsStripZerosShowUnitPriceForNoQuantityAndBreakWhenTooWide() throws Exception {
        Map<String, Object> order = PrintJobsTest.order();
        order.put("productList", "[{\"title\":\"ラーメン\",\"price\":\"300.00\",\"show_price\":\"300\",\"num\":\"2.00\"},"
                + "{\"title\":\"お冷\",\"price\":\"120.50\",\"show_price\":\"120.5\",\"num\":\"0\"},"
                + "{\"title\":\"特製濃厚魚介豚骨つけ麺大盛り味玉チャーシュー増し\",\"price\":\"1200\",\"show_price\":\"1200\",\"num\":\"1\"}]");
        // num "2.00" prints as 2, giving 300x2=￥600. num "0" prints only show_price, 120.5, with
        // no product. The long title takes its own line, and its price part follows on the next
        // line.
        String text = print("printPreSettlementOrder", order).text();
        assertTrue(text.contains("ラーメン                           ￥300x2=￥600\n"));
        assertTrue(text.contains("お冷                                     ￥120.5\n"));
        assertTrue(text.contains("特製濃厚魚介豚骨つけ麺大盛り味玉チャーシュー増し\n￥1200x1=￥1200\n"));
    }

    @Test
    public void taxRateZeroAndNoQrCodeUrlLeaveTheirRowsOut() throws Exception {
        Map<String, Object> order = PrintJobsTest.order();
        order.put("taxRate", "0");
        order.put("qrCodeUrl", "");
        PrinterStandIn.Connection printed = print("printPreSettlementOrder", order);
        // With taxRate "0" no row containing 課税 is printed.
        assertFalse(printed.text().contains("課税"));
        // Not even the first three bytes of the QR commands appear anywhere in the output.
        assertEquals(0, count(printed.bytes(), new byte[]{0x1D, 0x28, 0x6B}));
    }

    @Test
    public void printingBeforeAConnectionFails() throws Exception {
        host.call("printKitchenMake", args("printType", "1", "productList", "[{\"title\":\"餃子\",\"num\":\"2\"}]"));
        assertEquals("打印失败", ShadowToast.getTextOfLatestToast());
        // No printConnect came first, so the printer never saw a connection and the app shows the
        // failure toast.
        assertEquals(0, host.printer.connectionCount());
    }
}
