// Stand-in for the outside debug-token request tool and the signing authority behind it: writes a debug-token .bar and signs it.
package net.rim.device.codesigning.debugtoken;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.rim.device.codesigning.barsigner.BarSigner;

/**
 * Usage: DebugTokenRequest (-deviceid &lt;pin&gt;)... [-keystore &lt;store&gt;] [-storepass &lt;pass&gt;] [-cskpass &lt;pass&gt;] &lt;token.bar&gt;
 * <p>
 * The token's author is the subject of the keystore's "author" certificate; the device ids are listed, comma
 * separated, in Debug-Token-Device-Id; the token expires 30 days from now. It is signed like a bar (RDK, then author).
 */
public class DebugTokenRequest {

    public static void main(String[] args) {
        List<String> rest = new ArrayList<String>();
        Map<String, String> options = BarSigner.options(args, rest);
        try {
            if (rest.size() != 1 || !options.containsKey("-deviceid")) {
                throw new IllegalArgumentException("Usage: DebugTokenRequest -deviceid <pin>... [-keystore <store>] [-storepass <pass>] [-cskpass <pass>] <token.bar>");
            }
            File token = new File(rest.get(0));
            KeyStore.PrivateKeyEntry rdk = BarSigner.getKey(options, "RDK");
            KeyStore.PrivateKeyEntry author = BarSigner.getKey(options, "author");
            X509Certificate certificate = (X509Certificate) author.getCertificate();
            Matcher cn = Pattern.compile("CN=([^,]+)").matcher(certificate.getSubjectX500Principal().getName());
            String manifest = "Package-Type: debug-token\r\n"
                    + "Package-Author: " + (cn.find() ? cn.group(1) : certificate.getSubjectX500Principal().getName()) + "\r\n"
                    + "Package-Author-Id: " + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) + "\r\n"
                    + "Debug-Token-Device-Id: " + options.get("-deviceid") + "\r\n"
                    + "Debug-Token-Expiry-Date: " + Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS) + "\r\n";
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(token));
            try {
                out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                out.write(manifest.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            } finally {
                out.close();
            }
            BarSigner.sign(token, "RDK", rdk);
            BarSigner.sign(token, "author", author);
        } catch (Exception e) {
            System.err.println("[ERROR] " + e.getMessage());
            System.exit(1);
        }
    }
}
