// Replacement for the printer maker's SDK (net.posprinter), which no registry serves.
package net.posprinter.posprinterface;

public interface IMyBinder {
    void ConnectNetPort(String ip, int port, TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData processData);

    void DisconnectCurrentPort(TaskCallback callback);
}
