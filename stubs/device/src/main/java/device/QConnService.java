// Device stand-in: the qconn file service (protocol: com.alrarix.bbt.qconn.QConnSocket) over the device's files.
package device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the files under the device's root folder on 127.0.0.1: device path /a/b is root/a/b.
 */
public class QConnService implements Runnable {
    public static final int PORT = 8000;

    private final File root;
    private final ServerSocket server;
    private Thread thread;

    public QConnService(File root, int port) throws IOException {
        this.root = root;
        File navigatorState = new File(root, "pps/services/navigator/state");
        if (!navigatorState.exists()) {
            navigatorState.getParentFile().mkdirs();
            Files.write(navigatorState.toPath(), "view::personal\n".getBytes(StandardCharsets.UTF_8));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void start() {
        thread = new Thread(this, "qconn");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the port once the accepting thread has let go of it. */
    public void close() throws IOException {
        server.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "qconn client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Map<String, Closeable> open = new HashMap<>();
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            boolean fileService = false;
            int nextFd = 1;
            for (String line = readLine(in); line != null; line = readLine(in)) {
                String[] words = line.split(" ", 3);
                String verb = words[0];
                byte[] data = null;
                if (verb.equals("write")) {
                    // the data follows the line whatever the reply
                    data = in.readNBytes(Integer.parseInt(words[2]));
                    if (data.length < Integer.parseInt(words[2])) {
                        throw new EOFException();
                    }
                }
                String reply = "ok";
                byte[] replyData = null;
                try {
                    if (verb.equals("service") && words[1].equals("file")) {
                        fileService = true;
                    } else if (verb.equals("end")) {
                        fileService = false;
                    } else if (!fileService) {
                        throw new IOException("no service");
                    } else if (verb.equals("open")) {
                        File file = file(words[2]);
                        String fd = String.valueOf(nextFd++);
                        if (words[1].equals("1")) {
                            open.put(fd, new FileInputStream(file));
                        } else if (words[1].equals("2")) {
                            open.put(fd, new FileOutputStream(file));
                        } else {
                            throw new IOException("bad mode " + words[1]);
                        }
                        reply = "ok " + fd;
                    } else if (verb.equals("read")) {
                        byte[] b = ((InputStream) descriptor(open, words[1])).readNBytes(Integer.parseInt(words[2]));
                        reply = "ok " + b.length;
                        replyData = b;
                    } else if (verb.equals("write")) {
                        ((OutputStream) descriptor(open, words[1])).write(data);
                    } else if (verb.equals("close")) {
                        descriptor(open, words[1]).close();
                        open.remove(words[1]);
                    } else if (verb.equals("stat")) {
                        File file = file(line.substring(5));
                        if (!file.exists()) {
                            throw new IOException("No such file or directory");
                        }
                        reply = file.isDirectory() ? "ok 40755" : "ok 100644";
                    } else if (verb.equals("mkdir")) {
                        File dir = file(line.substring(6));
                        if (!dir.mkdirs() && !dir.isDirectory()) {
                            throw new IOException("cannot create " + dir);
                        }
                    } else if (verb.equals("delete")) {
                        Files.delete(file(line.substring(7)).toPath());
                    } else {
                        throw new IOException("unknown request " + verb);
                    }
                } catch (IOException | RuntimeException e) {
                    reply = "error " + e.getMessage();
                    replyData = null;
                }
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                if (replyData != null) {
                    out.write(replyData);
                }
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        } finally {
            for (Closeable c : open.values()) {
                try {
                    c.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static Closeable descriptor(Map<String, Closeable> open, String fd) throws IOException {
        Closeable c = open.get(fd);
        if (c == null) {
            throw new IOException("bad file descriptor " + fd);
        }
        return c;
    }

    private File file(String path) {
        return new File(root, path);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return null;
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
