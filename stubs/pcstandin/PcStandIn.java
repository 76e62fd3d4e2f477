// Stand-in for the PC program (not the product's): a plain Java program that plays the PC side of
// the app's Wi-Fi protocol as SocketServerService and SocketUtility define it. Every packet has the
// 43-byte head: version 4, category, encoding, 36-byte GUID, data size (LE32). It announces itself
// to the app's server (status notification, subject 1), then listens on its own address, port 1111,
// where it answers liveness checks (subject 1 -> 2), accepts requests to send (0x1C -> subject 4,
// or subject 10 "abort" for the request number given with --abort), acknowledges the file info
// (0x1D -> 6) and each segment (0x1E -> 7), and writes the files to a folder that it prints.
//
//   java -cp target/classes pcstandin.PcStandIn [appHost:port] [ownAddress] [folder] [--abort N]
//
// Defaults: 127.0.0.1:1111, 127.0.0.2, a new temporary folder. The app's server listens on port
// 1111 of every address and later connects to <announcing address>:1111, so on one machine the
// stand-in can listen there only once the app's server has stopped; it retries until the port is
// free.
package pcstandin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcStandIn {

    public static final int PORT = 1111;

    private final InetSocketAddress mApp;
    private final InetAddress mOwnAddress;
    public final File mFolder;
    /** Request to send (1-based count) that is answered with abort; 0: none. */
    public volatile int mAbortAt;
    private int mRequests;
    /** The files received whole, in order. */
    public final List<File> mReceived = new CopyOnWriteArrayList<>();
    private ServerSocket mServer;

    public PcStandIn(InetSocketAddress app, InetAddress ownAddress, File folder) {
        mApp = app;
        mOwnAddress = ownAddress;
        mFolder = folder;
        mFolder.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        String app = "127.0.0.1:" + PORT, own = "127.0.0.2", folder = null;
        int abortAt = 0, n = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--abort")) {
                abortAt = Integer.parseInt(args[++i]);
            } else if (n++ == 0) {
                app = args[i];
            } else if (n == 2) {
                own = args[i];
            } else {
                folder = args[i];
            }
        }
        int colon = app.lastIndexOf(':');
        PcStandIn pc = new PcStandIn(new InetSocketAddress(app.substring(0, colon), Integer.parseInt(app.substring(colon + 1))),
                InetAddress.getByName(own),
                folder != null ? new File(folder) : Files.createTempDirectory("pcstandin").toFile());
        pc.mAbortAt = abortAt;
        System.out.println("PC stand-in: received files go to " + pc.mFolder.getAbsolutePath());
        pc.announce();
        pc.listen();
    }

    /** Sends the status notification that makes the app store this address as the PC's. */
    public void announce() throws IOException {
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(mOwnAddress, 0));
            socket.connect(mApp, 5000);
            socket.setSoTimeout(5000);
            write(socket.getOutputStream(), (byte) 0x1B, new byte[36], new byte[] {1, 0, 0});
            byte[][] reply = read(new DataInputStream(socket.getInputStream()));
            // the app waits for a next packet or the end before it closes
            socket.shutdownOutput();
            if (reply[0][1] != 0x1B || reply[1][0] != 2) {
                throw new IOException("unexpected reply to the status notification");
            }
            System.out.println("PC stand-in: announced to " + mApp + " from " + mOwnAddress.getHostAddress());
        }
    }

    /** Listens on ownAddress:1111 (waiting while the port is taken) and serves in the background. */
    public void listen() throws IOException, InterruptedException {
        while (mServer == null) {
            try {
                mServer = new ServerSocket(PORT, 50, mOwnAddress);
            } catch (BindException e) {
                Thread.sleep(200);
            }
        }
        System.out.println("PC stand-in: listening on " + mOwnAddress.getHostAddress() + ":" + PORT);
        Thread acceptor = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket client = mServer.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.start();
    }

    public void close() throws IOException {
        if (mServer != null) {
            mServer.close();
        }
    }

    private void serve(Socket client) {
        FileOutputStream out = null;
        File file = null;
        long size = 0, written = 0;
        try (Socket socket = client) {
            socket.setSoTimeout(60 * 1000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream os = socket.getOutputStream();
            while (true) {
                byte[][] packet = read(in);
                byte category = packet[0][1];
                byte[] guid = Arrays.copyOfRange(packet[0], 3, 39);
                byte[] data = packet[1];
                if (category == 0x1B && data.length > 0 && data[0] == 1) {
                    // liveness check
                    write(os, (byte) 0x1B, guid, new byte[] {2, 0, 0});
                } else if (category == 0x1C) {
                    boolean abort;
                    synchronized (this) {
                        abort = ++mRequests == mAbortAt;
                    }
                    System.out.println("PC stand-in: request to send, " + (abort ? "aborted" : "accepted"));
                    write(os, (byte) 0x1B, guid, abort ? new byte[] {10, 1, 0} : new byte[] {4, 0, 0});
                } else if (category == 0x1D) {
                    // file name (UTF-16LE), size (LE32), segment count
                    String name = new String(data, 0, data.length - 5, StandardCharsets.UTF_16LE);
                    size = le32(data, data.length - 5) & 0xFFFFFFFFL;
                    written = 0;
                    file = new File(mFolder, new File(name.replace('\\', '/')).getName());
                    out = new FileOutputStream(file);
                    write(os, (byte) 0x1B, guid, new byte[] {6, 0, 0});
                } else if (category == 0x1E && out != null) {
                    // packet type, file type, segment number, then the segment's bytes
                    out.write(data, 3, data.length - 3);
                    written += data.length - 3;
                    if (written >= size) {
                        out.close();
                        out = null;
                        mReceived.add(file);
                        System.out.println("PC stand-in: received " + file.getAbsolutePath() + " (" + written + " bytes)");
                    }
                    write(os, (byte) 0x1B, guid, new byte[] {7, 0, 0});
                } else {
                    System.out.println("PC stand-in: packet category " + category + " ignored");
                }
            }
        } catch (EOFException e) {
            // the app closed the connection
        } catch (IOException e) {
            System.out.println("PC stand-in: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /** Reads one packet: {head (43 bytes), data}. */
    private static byte[][] read(DataInputStream in) throws IOException {
        byte[] head = new byte[43];
        in.readFully(head);
        byte[] data = new byte[le32(head, 39)];
        in.readFully(data);
        return new byte[][] {head, data};
    }

    private static void write(OutputStream os, byte category, byte[] guid, byte[] data) throws IOException {
        byte[] packet = new byte[43 + data.length];
        packet[0] = 4;
        packet[1] = category;
        System.arraycopy(guid, 0, packet, 3, 36);
        for (int i = 0; i < 4; i++) {
            packet[39 + i] = (byte) (data.length >> (8 * i));
        }
        System.arraycopy(data, 0, packet, 43, data.length);
        os.write(packet);
        os.flush();
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
