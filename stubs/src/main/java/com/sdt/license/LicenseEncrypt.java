/*
 * Stand-in for the maker's licence library, which no registry serves: only the call that
 * DeviceManager makes, written for this project.
 */
package com.sdt.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

public class LicenseEncrypt {

	/**
	 * This PC's code: a non-negative int made from the first hardware address of its network
	 * interfaces, or from its host name where there is none.
	 */
	public int GenerateHardwareCode() throws Exception {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			if (mac != null && mac.length > 0) {
				return Arrays.hashCode(mac) & Integer.MAX_VALUE;
			}
		}
		return InetAddress.getLocalHost().getHostName().hashCode() & Integer.MAX_VALUE;
	}
}
