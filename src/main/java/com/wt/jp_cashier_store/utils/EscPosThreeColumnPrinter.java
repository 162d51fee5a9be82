/*
 * Turns three strings into one row of fixed-width text columns, encoded as GBK bytes.
 * generateThreeColumns fits each value to 16 chars with formatColumn, printDataRow joins them, and
 * writeText encodes the row. No state is shared, and no line feed or printer command is added.
 */
package com.wt.jp_cashier_store.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class EscPosThreeColumnPrinter {

    // 列宽配置（根据实际纸宽调整）
    private static final int LEFT_WIDTH = 16;
    private static final int MIDDLE_WIDTH = 16;
    private static final int RIGHT_WIDTH = 16;

    // 字符集配置
    private static final String DEFAULT_ENCODING = "GBK";

    /**
     * 生成带严格对齐的三列打印数据
     * @param leftColumn  左列内容
     * @param middleColumn 中列内容
     * @param rightColumn 右列内容
     * @return 字节数组
     */
    public static byte[] generateThreeColumns(String leftColumn, String middleColumn, String rightColumn) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // 统一列长度
        String leftFormatted = formatColumn(leftColumn, LEFT_WIDTH);
        String middleFormatted = formatColumn(middleColumn, MIDDLE_WIDTH);
        String rightFormatted = formatColumn(rightColumn, RIGHT_WIDTH);

        // 直接拼接数据
        printDataRow(outputStream, leftFormatted, middleFormatted, rightFormatted);

        // The result holds only the row text, so callers add any line feed.
        return outputStream.toByteArray();
    }

    /**
     * 格式化列内容：超长截断，否则按目标宽度格式化
     * @param content 原始内容
     * @param width   目标宽度
     * @return 处理后的字符串
     */
    private static String formatColumn(String content, int width) {
        // A null column becomes 16 spaces, keeping the later columns in place.
        if (content == null) {
            content = "";
        }
        // Width counts Java chars, not GBK bytes, so a Chinese character counts as one.
        if (content.length() > width) {
            return content.substring(0, width); // 严格截断
        }
        // The format "%-16s" pads on the right, so "abc" becomes "abc" plus 13 spaces.
        return String.format("%-" + width + "s", content);
    }

    // 打印三列数据
    private static void printDataRow(ByteArrayOutputStream outputStream,
                                     String leftColumn,
                                     String middleColumn,
                                     String rightColumn) throws IOException {
        // With only ASCII text, the joined row is always 48 chars.
        String lineContent = leftColumn + middleColumn + rightColumn;
        writeText(outputStream, lineContent);
    }

    // 统一文本输出方法
    private static void writeText(ByteArrayOutputStream outputStream, String text) throws IOException {
        outputStream.write(text.getBytes(Charset.forName(DEFAULT_ENCODING)));
    }
}
