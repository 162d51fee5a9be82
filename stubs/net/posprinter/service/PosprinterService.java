// Replacement for the printer maker's SDK (net.posprinter), which no registry serves: the port
// work, the ticket's processDataBeforeSend among it, runs on one background thread, in call
// order, and the callbacks on the main thread.
package net.posprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;

public class PosprinterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new PortBinder();
    }

    private static class PortBinder extends Binder implements IMyBinder {
        private final Handler port;
        private final Handler main = new Handler(Looper.getMainLooper());
        private Socket socket;

        PortBinder() {
            HandlerThread thread = new HandlerThread("printer-port");
            thread.start();
            port = new Handler(thread.getLooper());
        }

        @Override
        public void ConnectNetPort(String ip, int port, TaskCallback callback) {
            this.port.post(() -> {
                try {
                    closeSocket();
                    socket = new Socket(ip, port);
                    answer(callback, true);
                } catch (IOException e) {
                    answer(callback, false);
                }
            });
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData processData) {
            port.post(() -> {
                if (socket == null) {
                    answer(callback, false);
                    return;
                }
                try {
                    List<byte[]> data = processData.processDataBeforeSend();
                    OutputStream out = socket.getOutputStream();
                    for (byte[] bytes : data) {
                        out.write(bytes);
                    }
                    out.flush();
                    answer(callback, true);
                } catch (IOException e) {
                    answer(callback, false);
                }
            });
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            port.post(() -> answer(callback, closeSocket()));
        }

        private boolean closeSocket() {
            if (socket == null) {
                return false;
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // the port is let go all the same
            }
            socket = null;
            return true;
        }

        private void answer(TaskCallback callback, boolean succeeded) {
            main.post(() -> {
                if (succeeded) {
                    callback.OnSucceed();
                } else {
                    callback.OnFailed();
                }
            });
        }
    }
}
