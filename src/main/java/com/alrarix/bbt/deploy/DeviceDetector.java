package com.alrarix.bbt.deploy;

import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Finds devices connected over USB from this computer's own network
 * interfaces: a USB device gives the computer a link-local (169.254.x.x)
 * address and keeps the first address of that network. Nothing is sent.
 */
public class DeviceDetector {
	private static final DeviceDetector INSTANCE = new DeviceDetector();

	public static DeviceDetector getInstance() {
		return INSTANCE;
	}

	public void printDevices(PrintStream out) {
		int found = 0;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					InetAddress address = ia.getAddress();
					if (!(address instanceof Inet4Address) || !address.isLinkLocalAddress()) {
						continue;
					}
					byte[] b = address.getAddress();
					// Packs the four address bytes big-endian into one int; the & 0xFF keeps each
					// byte unsigned, so 169 stays 169 and does not become -87.
					int ip = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
					// A prefix of 0 needs its own case because Java takes shift counts mod 32, so
					// -1 << 32 would give all ones. For /16 the mask is 0xFFFF0000.
					int mask = ia.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - ia.getNetworkPrefixLength());
					int device = (ip & mask) + 1;
					// If this computer holds the first address itself, no device is counted on
					// that network.
					if (device != ip) {
						out.println(InetAddress.getByAddress(new byte[] { (byte) (device >>> 24),
								(byte) (device >>> 16), (byte) (device >>> 8), (byte) device }).getHostAddress()
								+ " (" + ni.getDisplayName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
						found++;
					}
				}
			}
		} catch (SocketException e) {
			out.println("Cannot read the network interfaces: " + e.getMessage()); //$NON-NLS-1$
		} catch (UnknownHostException e) {
			out.println("Cannot read the network interfaces: " + e.getMessage()); //$NON-NLS-1$
		}
		// This also prints after a failure to read the interfaces.
		if (found == 0) {
			out.println("No devices found"); //$NON-NLS-1$
		}
	}
}
