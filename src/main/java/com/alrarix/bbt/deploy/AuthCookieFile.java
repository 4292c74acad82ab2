package com.alrarix.bbt.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Keeps the device's authentication cookie between runs, one per device and
 * password, in a file in the user's home folder or, for the GUI, in memory.
 * A login that fails drops the kept cookie.
 */
public class AuthCookieFile {
	/**
	 * One properties file shared by every device and password; it is rewritten whole on each
	 * change.
	 */
	private static final File FILE = new File(System.getProperty("user.home"), //$NON-NLS-1$
			".bbt/deploy-cookies.properties"); //$NON-NLS-1$
	/**
	 * Shared by all instances in the process. It is also the lock validateAuthCookie holds while
	 * updating either store.
	 */
	private static final Properties MEMORY = new Properties();

	private final String deviceIP;
	private final String key;
	private boolean useMemoryStore;
	private boolean pending;
	private Cookie newCookie;

	public AuthCookieFile(String deviceIP, String password) {
		this.deviceIP = deviceIP;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			byte[] digest = md.digest((deviceIP + '\n' + password)
					.getBytes(StandardCharsets.UTF_8));
			// Hex of the SHA-256 of device and password, so changing either gives a new entry, and
			// only the digest is written. Leading zero digits are dropped, so the key can be
			// shorter than 64 characters.
			key = new BigInteger(1, digest).toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setUseMemoryStore(boolean useMemoryStore) {
		this.useMemoryStore = useMemoryStore;
	}

	/** @return the kept cookie of this device and password, or null */
	public Cookie getAuthCookie() {
		String value = load().getProperty(key);
		if (value == null) {
			return null;
		}
		BasicClientCookie cookie = new BasicClientCookie(Deploy.AUTH_COOKIE, value);
		cookie.setDomain(deviceIP);
		cookie.setPath("/"); //$NON-NLS-1$
		return cookie;
	}

	/** A login with the password follows: unless it stores a cookie, the kept one is dropped. */
	public void setPending() {
		pending = true;
	}

	public void storeAuthCookie(Cookie cookie) {
		newCookie = cookie;
	}

	/** Keeps the cookie a login stored, or drops the kept one when the pending login failed. */
	public void validateAuthCookie() {
		// Nothing to do unless a login stored a cookie or was marked pending.
		if (newCookie == null && !pending) {
			return;
		}
		synchronized (MEMORY) {
			Properties cookies = load();
			if (newCookie != null) {
				cookies.setProperty(key, newCookie.getValue());
			} else {
				// Pending with no new cookie means the login failed, so the kept cookie goes.
				cookies.remove(key);
			}
			if (!useMemoryStore) {
				try {
					FILE.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(FILE);
					try {
						cookies.store(out, null);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					Deploy.printDebug("Cannot keep the authentication cookie: " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
		// Cleared so that the next call changes nothing until another login.
		pending = false;
		newCookie = null;
	}

	private Properties load() {
		if (useMemoryStore) {
			// The live shared object, so changes made through it take effect without any write.
			return MEMORY;
		}
		Properties cookies = new Properties();
		if (FILE.isFile()) {
			try {
				InputStream in = new FileInputStream(FILE);
				try {
					cookies.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Deploy.printDebug("Cannot read the authentication cookies: " + e.getMessage()); //$NON-NLS-1$
			}
		}
		return cookies;
	}
}
