// Device stand-in: a plain program that plays the part of a device for the tools, on 127.0.0.1 only; it is not a device.
package device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Start: <code>Device &lt;https port&gt; &lt;device password&gt; [-algorithm 0|1|2] [-noqconn]</code> (port 0: any free
 * port; -noqconn: no qconn file service on port 8000).
 * The device's files are kept in a temporary folder: installed apps in apps/, their sandboxes in accounts/1000/appdata/.
 */
public class Device {
    static File root;
    private static HttpsServer https;
    private static ExecutorService executor;
    private static QConnService qconn;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Device <https port> <device password> [-algorithm 0|1|2] [-noqconn]");
            System.exit(1);
        }
        int port = start(args);
        if (!Arrays.asList(args).contains("-noqconn")) {
            startQConn();
        }
        System.out.println("device stand-in: https://127.0.0.1:" + port + ", files in " + root);
    }

    /** Starts the device with the command line's arguments; returns the HTTPS port. */
    public static synchronized int start(String... args) throws Exception {
        int algorithm = 2;
        for (int i = 2; i + 1 < args.length; i++) {
            if (args[i].equals("-algorithm")) {
                algorithm = Integer.parseInt(args[++i]);
            }
        }
        root = Files.createTempDirectory("device").toFile();
        executor = Executors.newCachedThreadPool();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/cgi-bin/", new DeviceHttps(root, args[1], algorithm));
        https.setExecutor(executor);
        https.start();
        return https.getAddress().getPort();
    }

    /** Starts the qconn file service on port 8000 over the device's files. */
    public static synchronized void startQConn() throws IOException {
        qconn = new QConnService(root, QConnService.PORT);
        qconn.start();
    }

    public static synchronized void stop() throws IOException {
        if (https != null) {
            https.stop(0);
            executor.shutdownNow();
            https = null;
            if (qconn != null) {
                qconn.close();
                qconn = null;
            }
            Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** A self-signed certificate for 127.0.0.1, made with keytool. */
    private static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("device", ".p12");
        store.delete();
        char[] pass = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "device", "-keyalg", "EC", "-validity", "365", "-dname", "CN=127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        } finally {
            store.delete();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }
}
