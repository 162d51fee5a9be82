// Replacement for the printer maker's SDK (net.posprinter), which no registry serves.
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapProcess {

    /** The bitmap scaled to the width, its aspect ratio kept. */
    public static Bitmap compressBmpByYourWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap cut from top to bottom into strips at most that high. */
    public static List<Bitmap> cutBitmap(int height, Bitmap bitmap) {
        List<Bitmap> strips = new ArrayList<>();
        for (int top = 0; top < bitmap.getHeight(); top += height) {
            strips.add(Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), Math.min(height, bitmap.getHeight() - top)));
        }
        return strips;
    }
}
