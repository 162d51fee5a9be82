package com.wt.jp_cashier_store.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 小票打印ESC/POS命令工具类
 * 提供常用的打印指令封装，方便快速构建小票内容
 */
public class EscPosUtils {

    // ==================== 基础控制命令 ====================

    /**
     * 初始化打印机
     * @return 初始化命令字节
     */
    public static byte[] initPrinter() {
        return new byte[]{0x1B, 0x40}; // ESC @
    }

    /**
     * 打印并换行
     * @return 换行命令字节
     */
    public static byte[] lineFeed() {
        return new byte[]{0x0A}; // LF
    }

    /**
     * 打印并走纸指定行数
     * @param lines 走纸行数
     * @return 走纸命令字节
     */
    public static byte[] lineFeeds(int lines) {
        return new byte[]{0x1B, 0x64, (byte) lines}; // ESC d n
    }

    // ==================== 对齐方式设置 ====================

    /**
     * 设置对齐方式
     * @param align 对齐方式：0-左对齐，1-居中，2-右对齐
     * @return 对齐命令字节
     */
    public static byte[] setAlign(int align) {
        return new byte[]{0x1B, 0x61, (byte) align}; // ESC a n
    }

    // ==================== 文字样式设置 ====================

    /**
     * 设置文字大小
     * @param size 文字大小：0-1倍，1-2倍宽，16-2倍高，17-2倍宽高
     * @return 字体大小命令字节
     */
    public static byte[] setFontSize(int size) {
        return new byte[]{0x1D, 0x21, (byte) size}; // GS ! n
    }

    /**
     * 设置文字加粗
     * @param enable true-加粗，false-取消
     * @return 加粗命令字节
     */
    public static byte[] setBold(boolean enable) {
        return new byte[]{0x1B, 0x45, (byte) (enable ? 1 : 0)}; // ESC E n
    }

    /**
     * 设置下划线
     * @param enable true-开启，false-关闭
     * @return 下划线命令字节
     */
    public static byte[] setUnderline(boolean enable) {
        return new byte[]{0x1B, 0x2D, (byte) (enable ? 1 : 0)}; // ESC - n
    }

    /**
     * 设置行高（行间距）
     * @param height 行高值，0-255
     * @return 行高命令字节
     */
    public static byte[] setLineSpacing(int height) {
        return new byte[]{0x1B, 0x33, (byte) height}; // ESC 3 n
    }

    // ==================== 条码/二维码打印指令 ====================

    /**
     * 设置条码HRI字符打印位置（文字在条码上/下方）
     * @param position 位置：0-不打印，1-上方，2-下方，3-上下都打印
     * @return 命令字节
     */
    public static byte[] selectHRICharacterPrintPosition(int position) {
        return new byte[]{0x1D, 0x48, (byte) position}; // GS H n
    }

    /**
     * 设置条码宽度
     * @param width 条码宽度
     * @return 命令字节
     */
    public static byte[] setBarcodeWidth(int width) {
        return new byte[]{0x1D, 0x77, (byte) width}; // GS w n
    }

    /**
     * 设置条码高度
     * @param height 条码高度（单位：点）
     * @return 命令字节
     */
    public static byte[] setBarcodeHeight(int height) {
        return new byte[]{0x1D, 0x68, (byte) height}; // GS h n
    }

    // ==================== 文字打印指令 ====================

    /**
     * 打印单行文字
     * @param text 要打印的文字
     * @return 文字字节数组
     */
    public static byte[] printText(String text) {
        try {
            return text.getBytes("GBK");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    /**
     * 打印单行文字（指定编码）
     * @param text 要打印的文字
     * @param encoding 编码格式
     * @return 文字字节数组
     */
    public static byte[] printText(String text, String encoding) {
        try {
            return text.getBytes(encoding);
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    /**
     * 打印文字并换行
     * @param text 要打印的文字
     * @return 文字+换行字节数组
     */
    public static byte[] printLine(String text) {
        return concatBytes(printText(text), lineFeed());
    }

    // ==================== 切纸指令 ====================

    /**
     * 全切（切断所有纸张）
     * @return 全切命令字节
     */
    public static byte[] cutPaper() {
        return new byte[]{0x1D, 0x56, 0x00}; // GS V 0
    }

    /**
     * 部分切（只切一层纸，保留连接）
     * @return 部分切命令字节
     */
    public static byte[] partialCutPaper() {
        return new byte[]{0x1D, 0x56, 0x01}; // GS V 1
    }

    // ==================== 钱箱控制指令 ====================

    /**
     * 发送钱箱打开指令
     * @return 钱箱命令字节
     */
    public static byte[] openCashDrawer() {
        return new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}; // ESC p m t1 t2
    }

    // ==================== 条码打印指令 ====================

    /**
     * 打印一维条码
     * @param code 条码内容
     * @param type 条码类型
     *             0: UPC-A, 1: UPC-E
     *             2: EAN13, 3: EAN8
     *             4: CODE39, 5: ITF
     *             6: CODABAR, 7: CODE93
     *             8: CODE128
     * @param height 条码高度（点）
     * @param width 条码宽度
     * @param hriPosition 条码下方文字位置：0-不打印，1-上方，2-下方，3-上下都打印
     * @return 条码命令字节数组
     */
    public static byte[] printBarcode(String code, int type, int height, int width, int hriPosition) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // 设置条码高度
            baos.write(setBarcodeHeight(height));
            // 设置条码宽度
            baos.write(setBarcodeWidth(width));
            // 设置HRI字符位置
            baos.write(selectHRICharacterPrintPosition(hriPosition));
            // 打印条码：类型0-6为 GS k m d1...dk NUL，类型7、8为 GS k (m+65) n d1...dn
            if (type > 6) {
                baos.write(new byte[]{0x1D, 0x6B, (byte) (type + 65), (byte) code.getBytes().length}); // GS k m n
                baos.write(code.getBytes());
            } else {
                baos.write(new byte[]{0x1D, 0x6B, (byte) type}); // GS k m
                baos.write(code.getBytes());
                baos.write(0x00); // 终止符
            }
        } catch (IOException e) {
            // 处理异常
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    // ==================== 二维码打印指令 ====================

    /**
     * 打印二维码
     * @param content 二维码内容
     * @param size 二维码大小（模块大小）
     * @param errorLevel 错误纠正级别：48-L，49-M，50-Q，51-H
     * @return 二维码命令字节数组
     */
    public static byte[] printQRCode(String content, int size, int errorLevel) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] contentBytes = content.getBytes("GBK");
            int storeLength = contentBytes.length + 3;
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) size}); // GS ( k 模块大小
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) errorLevel}); // GS ( k 纠错级别
            baos.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (storeLength % 256), (byte) (storeLength / 256), 0x31, 0x50, 0x30});
            // 存储二维码数据
            baos.write(contentBytes);
            baos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30}); // GS ( k 打印
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }
    // ==================== 图片打印指令 ====================

    /**
     * 打印位图图片（基础版）
     * 注：需要图片转换为位图数据，这里提供基础指令框架
     * @param bitmapData 位图字节数据
     * @param width 图片宽度（像素）
     * @return 图片打印命令字节数组
     */
    public static byte[] printImage(byte[] bitmapData, int width) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(new byte[]{});
            // 写入宽度参数（低字节、高字节）
            baos.write((byte) (width % 256));
            baos.write((byte) (width / 256));
            // 写入位图数据
            baos.write(bitmapData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    // ==================== 工具方法 ====================

    /**
     * 合并多个字节数组
     * @param arrays 要合并的字节数组
     * @return 合并后的字节数组
     */
    public static byte[] concatBytes(byte[]... arrays) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            for (byte[] array : arrays) {
                baos.write(array);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * 打印分隔线
     * @param ch 分隔线字符
     * @param charCount 字符数量
     * @return 分隔线字节数组
     */
    public static byte[] printDivider(char ch, int charCount) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charCount; i++) {
            sb.append(ch);
        }
        return printLine(sb.toString());
    }

    /**
     * 打印两列文字（左对齐+右对齐）
     * @param leftText 左列文字
     * @param rightText 右列文字
     * @param totalChars 总字符宽度
     * @return 两列文字字节数组
     */
    public static byte[] printTwoColumns(String leftText, String rightText, int totalChars) {
        int leftLen = getGbkLength(leftText);
        int rightLen = getGbkLength(rightText);
        if (leftLen + rightLen > totalChars) {
            return concatBytes(printLine(leftText), printLine(rightText));
        }
        int spaceCount = totalChars - leftLen - rightLen;
        StringBuilder sb = new StringBuilder();
        sb.append(leftText);
        for (int i = 0; i < spaceCount; i++) {
            sb.append(" ");
        }
        sb.append(rightText);
        return printLine(sb.toString());
    }

    public static byte[] generateDoubleSizeColumns(List<String> leftColumn, List<String> rightColumn) throws IOException {
        if (leftColumn == null || rightColumn == null || leftColumn.size() != rightColumn.size()) {
            throw new IllegalArgumentException("左右列数据不能为空且长度必须一致");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        setDoubleSizeBold(outputStream, true);
        for (int i = 0; i < leftColumn.size(); i++) {
            printDataRow(outputStream, leftColumn.get(i), rightColumn.get(i));
        }
        setDoubleSizeBold(outputStream, false);
        return outputStream.toByteArray();
    }

    public static byte[] generateWhiteDoubleSizeColumns(List<String> leftColumn, List<String> rightColumn) throws IOException {
        if (leftColumn == null || rightColumn == null || leftColumn.size() != rightColumn.size()) {
            throw new IllegalArgumentException("左右列数据不能为空且长度必须一致");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        setDoubleSizeBold(outputStream, true);
        for (int i = 0; i < leftColumn.size(); i++) {
            printDataWhiteRow(outputStream, leftColumn.get(i), rightColumn.get(i));
        }
        setDoubleSizeBold(outputStream, false);
        return outputStream.toByteArray();
    }

    private static void setDoubleSizeBold(ByteArrayOutputStream outputStream, boolean enable) throws IOException {
        if (enable) {
            outputStream.write(setLineSpacing(120));
            outputStream.write(setFontSize(0x11));
            outputStream.write(setBold(true));
        } else {
            outputStream.write(setLineSpacing(80));
            outputStream.write(setFontSize(0x00));
            outputStream.write(setBold(false));
        }
    }

    // 打印左右列数据
    private static void printDataWhiteRow(ByteArrayOutputStream outputStream,
                                            String leftColumn,
                                            String rightColumn) throws IOException {
        outputStream.write(setAlign(0));
        outputStream.write(printText(leftColumn));
        outputStream.write(columnGap(leftColumn, rightColumn));
        outputStream.write(setAlign(2));
        outputStream.write(printText(rightColumn));
        outputStream.write(lineFeed());
    }

    // 打印左右列数据
    private static void printDataRow(ByteArrayOutputStream outputStream,
                                     String leftColumn,
                                     String rightColumn) throws IOException {
        outputStream.write(setAlign(0));
        outputStream.write(printText(leftColumn));
        outputStream.write(columnGap(leftColumn, rightColumn));
        outputStream.write(setAlign(2));
        outputStream.write(setReverseMode(true));
        outputStream.write(printText(rightColumn));
        outputStream.write(setReverseMode(false));
        outputStream.write(lineFeed());
    }

    // 对齐命令只在行首生效，故左右列之间补空格，使右列靠右（倍宽字体每行24个字符宽）
    private static byte[] columnGap(String leftColumn, String rightColumn) {
        StringBuilder sb = new StringBuilder();
        for (int i = getGbkLength(leftColumn) + getGbkLength(rightColumn); i < 24; i++) {
            sb.append(" ");
        }
        return printText(sb.toString());
    }

    public static byte[] setReverseMode (boolean enable) {
        return new byte[]{0x1D, 0x42, (byte) (enable ? 1 : 0)}; // GS B n
    }

    /**
     * 获取字符串编码后的字节长度（兼容中英文）
     * @param text 要计算的字符串
     * @return 字节长度
     */
    private static int getGbkLength(String text) {
        try {
            return text.getBytes("GBK").length;
        } catch (Exception e) {
            // 兜底：异常时按字符数估算
            return text.length();
        }
    }

    public static String formatDate(Long time, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(time);
    }
}
