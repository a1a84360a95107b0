/*
 * Stand-in for the maker's update library, which no registry serves: the device description that
 * DeviceManager.checkDeviceUpdate fills in.
 */
package com.sdt.update;

public class DeviceInfo {
	public String kernel;
	public String fpga;
	public String uboot;
	public String pcb_issue;
	public String pcb_SerialID;
	public String eq_num;
	public String pcb_num;
	public String pcbId;
	public int firmwareNo;
	public int updatePackageNo;
}
