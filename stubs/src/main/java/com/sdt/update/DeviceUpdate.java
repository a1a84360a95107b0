/*
 * Stand-in for the maker's update library and its update service, which cannot be had here. The
 * service is a local folder of packages, named by the setting "updatefolder": one file a package,
 * with its number in its name (updatePackage_15.self is package 15).
 */
package com.sdt.update;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUpdate {
	public boolean sdt340_update_available = false;
	public Path localupdatePackageFilePath;
	private DeviceInfo deviceInfo;
	private File newestPackage;

	public DeviceUpdate(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Looks for the package with the highest number above the device's updatePackageNo.
	 */
	public void updateRequest() {
		File[] files = new File(ResourceBundle.getBundle("SDTDeviceController").getString("updatefolder")).listFiles();
		int newest = deviceInfo.updatePackageNo;
		if (files != null) {
			for (File f : files) {
				Matcher m = Pattern.compile("\\d+").matcher(f.getName());
				if (f.isFile() && m.find() && Integer.parseInt(m.group()) > newest) {
					newest = Integer.parseInt(m.group());
					newestPackage = f;
				}
			}
		}
		sdt340_update_available = newestPackage != null;
	}

	public boolean downloadUpdatePackage() throws Exception {
		if (newestPackage == null)
			return false;
		localupdatePackageFilePath = Files.copy(newestPackage.toPath(),
				Paths.get(System.getProperty("java.io.tmpdir"), newestPackage.getName()),
				StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}
