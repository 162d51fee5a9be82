// Replacement for the printer maker's SDK (net.posprinter), which no registry serves.
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
