// Device stand-in: the device's secure target service (127.0.0.1:4455) that the secure connection tool talks to; not a device.
package device;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.Consumer;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Frames: length, version and code as big-endian unsigned shorts, then the payload. The tool sends hello (1), challenge
 * request (3, its public key), decrypted challenge (5), keep alive (6), close (7), password challenge request (8),
 * password (10), ssh key (11) and start services (12); 5, 10 and 11 are AES encrypted with the session key the
 * challenge (4) carries. Answers are feedback (2: 0 OK, 1 refused, 10 other version, 17 no password) or 4 and 9.
 */
public class SecureTarget {
    public static final int PORT = 4455;
    private static final int ITERATIONS = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String password;
    private final int version;
    private final long sessionMillis;
    private final ServerSocket server;
    private final Thread acceptor;
    private volatile byte[] sshKey;

    /**
     * @param password the device password, null for a device without one
     * @param version the only protocol version this target speaks
     * @param sessionMillis how long a session lasts after its services start, -1 for ever
     */
    public SecureTarget(int port, String password, int version, long sessionMillis) throws IOException {
        this.password = password;
        this.version = version;
        this.sessionMillis = sessionMillis;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = accept(server, this::serve);
    }

    /** Serves each connection in a thread of its own; returns the accepting thread. */
    static Thread accept(ServerSocket server, Consumer<Socket> serve) {
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve.accept(socket)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.start();
        return acceptor;
    }

    /** Closes the server socket; the port is free once the accepting thread has left accept(). */
    static void close(ServerSocket server, Thread acceptor) throws IOException {
        server.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the secure target and the RTAS server side from the device program's options. */
    public static void start(String password, String[] args) {
        int version = 2, rtasPort = 0;
        long session = -1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-targetNoPassword": password = null; break;
                case "-targetVersion": version = Integer.parseInt(args[++i]); break;
                case "-targetSession": session = Long.parseLong(args[++i]) * 1000; break;
                case "-rtasPort": rtasPort = Integer.parseInt(args[++i]); break;
                default:
            }
        }
        try {
            new SecureTarget(PORT, password, version, session);
            System.out.println("secure target on 127.0.0.1:" + PORT + ", version " + version
                    + (password == null ? ", no password" : ""));
            System.out.println("RTAS server on 127.0.0.1:" + new RTASServer(rtasPort).getPort());
        } catch (IOException e) {
            System.out.println("secure target: " + e.getMessage());
        }
    }

    /** The last ssh key a tool installed. */
    public byte[] getSSHKey() {
        return sshKey;
    }

    public void close() throws IOException {
        close(server, acceptor);
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            PublicKey clientKey = null;
            byte[] blob = null, sessionKey = null, salt = null, challenge = null;
            boolean authenticated = false;
            long endAt = Long.MAX_VALUE;
            ByteBuffer f;
            while ((f = readFrame(in)) != null) {
                int code = f.getShort(4);
                byte[] reply;
                try {
                    switch (code) {
                        case 1:
                            if (f.getShort(2) != version) {
                                out.write(feedback(10, "Unsupported version, expected version " + version));
                                return;
                            }
                            reply = feedback(0, "");
                            break;
                        case 3:
                            clientKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rest(f)));
                            sessionKey = random(16);
                            blob = ByteBuffer.allocate(40).putShort((short) 1).putShort((short) 16).put(random(16))
                                    .putShort((short) 2).putShort((short) 16).put(sessionKey).array();
                            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            rsa.init(Cipher.ENCRYPT_MODE, clientKey);
                            reply = frame(version, 4, rsa.doFinal(blob));
                            break;
                        case 5:
                            ByteBuffer answer = ByteBuffer.wrap(decrypt(f, sessionKey));
                            byte[] answered = new byte[answer.getShort()];
                            answer.get(answered);
                            Signature signature = Signature.getInstance("SHA256withRSA");
                            signature.initVerify(clientKey);
                            signature.update(answered);
                            if (!Arrays.equals(answered, blob) || !signature.verify(rest(answer))) {
                                reply = feedback(1, "Challenge response invalid");
                            } else {
                                authenticated = password == null;
                                reply = feedback(authenticated ? 17 : 0, "");
                            }
                            break;
                        case 8:
                            salt = random(16);
                            challenge = random(16);
                            reply = frame(version, 9, ByteBuffer.allocate(44).putInt(2).putInt(ITERATIONS)
                                    .putShort((short) 16).putShort((short) 16).put(salt).put(challenge).array());
                            break;
                        case 10:
                            ByteBuffer sent = ByteBuffer.wrap(decrypt(f, sessionKey));
                            sent.getShort();
                            authenticated = new String(rest(sent), StandardCharsets.US_ASCII).equals(hash(salt, challenge));
                            reply = feedback(authenticated ? 0 : 1, authenticated ? "" : "Invalid password");
                            break;
                        case 11:
                        case 12:
                            if (!authenticated) {
                                reply = feedback(1, "Not authenticated");
                            } else if (code == 11) {
                                sshKey = decrypt(f, sessionKey);
                                System.out.println("secure target: ssh key installed: " + new String(sshKey).trim());
                                reply = feedback(0, "");
                            } else {
                                endAt = sessionMillis < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + sessionMillis;
                                System.out.println("secure target: services started");
                                reply = feedback(0, "");
                            }
                            break;
                        case 6:
                            boolean ended = System.currentTimeMillis() >= endAt;
                            reply = feedback(ended ? 1 : 0, ended ? "Session ended by the device" : "");
                            break;
                        case 7:
                            out.write(feedback(0, ""));
                            return;
                        default:
                            reply = feedback(1, "Unknown frame " + code);
                    }
                } catch (GeneralSecurityException | RuntimeException e) {
                    reply = feedback(1, "Invalid frame " + code);
                }
                out.write(reply);
            }
        } catch (IOException e) {
            // the tool went away
        }
    }

    /** SecureTargetAuthenticate's hash for algorithm 2: the challenge joined before the password's hash, both hashed in rounds. */
    private String hash(byte[] salt, byte[] challenge) throws GeneralSecurityException {
        byte[] passwordHash = rounds(salt, password.getBytes());
        byte[] joined = ByteBuffer.allocate(challenge.length + passwordHash.length).put(challenge).put(passwordHash).array();
        return HexFormat.of().withUpperCase().formatHex(rounds(salt, joined));
    }

    private static byte[] rounds(byte[] salt, byte[] data) throws GeneralSecurityException {
        for (int i = 0; i < ITERATIONS; i++) {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array());
            sha512.update(salt);
            data = sha512.digest(data);
        }
        return data;
    }

    /** An encrypted payload: encrypted length, plain length, 16 bytes IV, AES/CBC data. */
    private static byte[] decrypt(ByteBuffer f, byte[] key) throws GeneralSecurityException {
        byte[] encrypted = new byte[f.getShort()];
        f.getShort();
        byte[] iv = new byte[16];
        f.get(iv).get(encrypted);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(encrypted);
    }

    private byte[] feedback(int feedbackCode, String text) {
        byte[] message = (text + "\0").getBytes(StandardCharsets.US_ASCII);
        return frame(version, 2, ByteBuffer.allocate(4 + message.length).putShort((short) feedbackCode)
                .putShort((short) message.length).put(message).array());
    }

    /** Reads one frame; the buffer is positioned after the header. Null at the end of the stream. */
    static ByteBuffer readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[6];
        try {
            in.readFully(frame);
        } catch (EOFException e) {
            return null;
        }
        int length = ByteBuffer.wrap(frame).getShort() & 0xFFFF;
        frame = Arrays.copyOf(frame, Math.max(length, 6));
        in.readFully(frame, 6, frame.length - 6);
        return ByteBuffer.wrap(frame).position(6);
    }

    static byte[] frame(int version, int code, byte[] payload) {
        return ByteBuffer.allocate(6 + payload.length).putShort((short) (6 + payload.length)).putShort((short) version)
                .putShort((short) code).put(payload).array();
    }

    static byte[] rest(ByteBuffer buffer) {
        byte[] rest = new byte[buffer.remaining()];
        buffer.get(rest);
        return rest;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
