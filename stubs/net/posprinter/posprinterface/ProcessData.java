// Replacement for the printer maker's SDK (net.posprinter), which no registry serves.
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
