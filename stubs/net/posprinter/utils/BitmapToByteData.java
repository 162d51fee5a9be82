// Replacement for the printer maker's SDK (net.posprinter), which no registry serves.
package net.posprinter.utils;

public class BitmapToByteData {
    public enum BmpType { Dithering }

    public enum AlignType { Center }
}
