// Replacement for the printer maker's SDK (net.posprinter), which no registry serves.
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class DataForSendToPrinterPos80 {

    /**
     * GS v 0: the bitmap turned black and white by Floyd-Steinberg dithering (transparency over
     * white) and centred in pageWidth dots, a bit a dot, the most significant first. Dithering and
     * Center are the only types that the project uses.
     */
    public static byte[] printRasterBmp(int m, Bitmap bitmap, BitmapToByteData.BmpType bmpType,
                                        BitmapToByteData.AlignType alignType, int pageWidth) {
        int width = Math.min(bitmap.getWidth(), pageWidth);
        int height = bitmap.getHeight();
        int rowBytes = (pageWidth + 7) / 8;
        int left = (pageWidth - width) / 2;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] gray = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float alpha = Color.alpha(c) / 255f;
            gray[i] = (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) * alpha + 255 * (1 - alpha);
        }
        byte[] data = new byte[8 + rowBytes * height];
        byte[] head = {0x1D, 0x76, 0x30, (byte) m, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, data, 0, head.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean black = gray[i] < 128;
                float error = gray[i] - (black ? 0 : 255);
                if (x + 1 < width) gray[i + 1] += error * 7 / 16;
                if (y + 1 < height) {
                    if (x > 0) gray[i + width - 1] += error * 3 / 16;
                    gray[i + width] += error * 5 / 16;
                    if (x + 1 < width) gray[i + width + 1] += error / 16;
                }
                if (black) {
                    int dot = left + x;
                    data[8 + y * rowBytes + dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        return data;
    }
}
