// Stand-in for the outside bar signer tool and the signing authority behind it: signs a .bar with a key from a PKCS12 keystore.
package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Usage: BarSigner [-keystore &lt;store&gt;] [-storepass &lt;pass&gt;] [-cskpass &lt;pass&gt;] &lt;bar&gt; &lt;alias&gt;
 * <p>
 * Adds META-INF/&lt;ALIAS&gt;.SF (a SHA-512 digest of META-INF/MANIFEST.MF) and META-INF/&lt;ALIAS&gt;.EC (the
 * signature of the .SF made with the alias' key). "RDK" is the signing authority's pass: without an RDK entry in
 * the keystore it signs with the keystore's first key, unlocked with the -cskpass password.
 */
public class BarSigner {

    public static void main(String[] args) {
        List<String> rest = new ArrayList<String>();
        Map<String, String> options = options(args, rest);
        try {
            if (rest.size() != 2) {
                throw new IllegalArgumentException("Usage: BarSigner [-keystore <store>] [-storepass <pass>] [-cskpass <pass>] <bar> <alias>");
            }
            sign(new File(rest.get(0)), rest.get(1), getKey(options, rest.get(1)));
        } catch (Exception e) {
            System.err.println("[ERROR] " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Collects "-option value" pairs (a repeated option's values joined by commas) and returns them; other arguments
     * go to rest.
     */
    public static Map<String, String> options(String[] args, List<String> rest) {
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-") && i + 1 < args.length) {
                String value = options.get(args[i]);
                options.put(args[i], value == null ? args[i + 1] : value + "," + args[i + 1]);
                i++;
            } else {
                rest.add(args[i]);
            }
        }
        return options;
    }

    public static KeyStore.PrivateKeyEntry getKey(Map<String, String> options, String alias) throws Exception {
        String storePass = options.get("-storepass");
        String keyPass = "RDK".equals(alias) && options.containsKey("-cskpass") ? options.get("-cskpass") : storePass;
        File store = options.containsKey("-keystore") ? new File(options.get("-keystore")) : new File(System.getProperty("user.home"), ".keystore");
        if (!store.isFile()) {
            throw new FileNotFoundException("Keystore not found: " + store);
        }
        if (storePass == null) {
            throw new IllegalArgumentException("No -storepass given for " + store);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        try {
            keyStore.load(in, storePass.toCharArray());
        } finally {
            in.close();
        }
        String name = alias;
        if ("RDK".equals(alias) && !keyStore.isKeyEntry(alias)) {
            for (String each : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(each)) {
                    name = each;
                    break;
                }
            }
        }
        if (!keyStore.isKeyEntry(name)) {
            throw new IllegalArgumentException("No key '" + alias + "' in " + store);
        }
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(name, new KeyStore.PasswordProtection(keyPass.toCharArray()));
    }

    public static void sign(File bar, String alias, KeyStore.PrivateKeyEntry key) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(bar));
        try {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        } finally {
            in.close();
        }
        byte[] manifest = entries.get("META-INF/MANIFEST.MF");
        if (manifest == null) {
            throw new IOException("No META-INF/MANIFEST.MF in " + bar);
        }
        String base = "META-INF/" + alias.toUpperCase(Locale.ROOT);
        byte[] sf = ("Signature-Version: 1.0\r\nSHA-512-Digest-Manifest: "
                + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(manifest)) + "\r\n")
                .getBytes(StandardCharsets.UTF_8);
        String keyAlgorithm = key.getPrivateKey().getAlgorithm();
        Signature signature = Signature.getInstance("SHA512with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm));
        signature.initSign(key.getPrivateKey());
        signature.update(sf);
        entries.remove(base + ".SF");
        entries.remove(base + ".EC");
        entries.put(base + ".SF", sf);
        entries.put(base + ".EC", signature.sign());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bar));
        try {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }
}
