// Device stand-in: the RTAS server side, which decrypts and signs a secure target's challenge for the tool; not an RTAS server.
package device;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import javax.crypto.Cipher;

/**
 * Same frame header as the secure target. Hello (1) is answered with hello carrying this server's public key; decrypt
 * (3, the encrypted challenge) with 4: the decrypted challenge (length-prefixed) and this server's signature of it.
 */
public class RTASServer {
    private final KeyPair keyPair;
    private final ServerSocket server;
    private final Thread acceptor;

    /** @param port 0 for any free port */
    public RTASServer(int port) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = SecureTarget.accept(server, this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        SecureTarget.close(server, acceptor);
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            ByteBuffer f;
            while ((f = SecureTarget.readFrame(in)) != null) {
                if (f.getShort(4) == 1) {
                    s.getOutputStream().write(SecureTarget.frame(1, 1, keyPair.getPublic().getEncoded()));
                } else if (f.getShort(4) == 3) {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                    byte[] blob = rsa.doFinal(SecureTarget.rest(f));
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(keyPair.getPrivate());
                    signature.update(blob);
                    byte[] signed = signature.sign();
                    s.getOutputStream().write(SecureTarget.frame(1, 4, ByteBuffer.allocate(2 + blob.length + signed.length)
                            .putShort((short) blob.length).put(blob).put(signed).array()));
                } else {
                    return;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // the tool went away or sent what cannot be decrypted: the connection ends
        }
    }
}
