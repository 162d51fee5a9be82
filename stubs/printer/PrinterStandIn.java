// Stand-in for the network receipt printer, a device that is not rebuilt: it listens on TCP on
// this machine and keeps the bytes that each connection sent, so that the start and the tests can
// read what was printed.
package printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class PrinterStandIn implements Closeable {
    private static final long WAIT_MILLIS = 5000;

    private final ServerSocket server = new ServerSocket();
    private final List<Connection> connections = new ArrayList<>();

    /** Listens on 127.0.0.1 at the port. */
    public PrinterStandIn(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "printer-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        try {
            while (true) {
                Connection connection = new Connection(server.accept());
                synchronized (this) {
                    connections.add(connection);
                    notifyAll();
                }
            }
        } catch (IOException closed) {
            // the stand-in was closed
        }
    }

    /** How many connections the printer has taken. */
    public synchronized int connectionCount() {
        return connections.size();
    }

    /** The index-th connection, waited for up to five seconds; null when none came. */
    public synchronized Connection connection(int index) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (connections.size() <= index && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return index < connections.size() ? connections.get(index) : null;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static final class Connection {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final Thread reader;

        Connection(Socket socket) {
            reader = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try (Socket s = socket; InputStream in = s.getInputStream()) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (IOException lost) {
                    // the connection ended
                }
            }, "printer-stand-in-connection");
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits up to five seconds for the sender to close; true once it has. */
        public boolean awaitClosed() throws InterruptedException {
            reader.join(WAIT_MILLIS);
            return !reader.isAlive();
        }

        public byte[] bytes() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        /** What the printer printed: the text, decoded as GBK, with the ESC/POS commands left out. */
        public String text() {
            byte[] b = bytes();
            ByteArrayOutputStream shown = new ByteArrayOutputStream();
            for (int i = 0; i < b.length; ) {
                int c = b[i] & 0xFF;
                if (c == 0x1B || c == 0x1D) {
                    i += commandLength(b, i);
                } else {
                    if (c >= 0x20 || c == '\n') {
                        shown.write(c);
                    }
                    i++;
                }
            }
            return new String(shown.toByteArray(), Charset.forName("GBK"));
        }

        private static int commandLength(byte[] b, int i) {
            int command = at(b, i + 1);
            if (b[i] == 0x1B) {
                // Every ESC command other than ESC @ and ESC p is skipped as three bytes. In
                // ESC/POS some run longer, such as ESC * with its bit-image data or ESC D with its
                // tab list that ends in NUL.
                return command == '@' ? 2 : command == 'p' ? 5 : 3;
            }
            switch (command) {
                case 'v': // GS v 0 m xL xH yL yH, then the raster
                    return 8 + (at(b, i + 4) + 256 * at(b, i + 5)) * (at(b, i + 6) + 256 * at(b, i + 7));
                case '(': // GS ( k pL pH, then pL + 256 pH bytes
                    return 5 + at(b, i + 3) + 256 * at(b, i + 4);
                case 'V':
                    return at(b, i + 2) == 65 || at(b, i + 2) == 66 ? 4 : 3;
                // Other GS commands are taken as three bytes, unlike ESC/POS, where GS k carries
                // its barcode data after those bytes.
                default:
                    return 3;
            }
        }

        private static int at(byte[] b, int i) {
            return i < b.length ? b[i] & 0xFF : 0;
        }
    }
}
