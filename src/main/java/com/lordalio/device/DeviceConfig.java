/*
 * Holds the connected device's version and board identifiers. fullParse fills them by reflection
 * from the XML root's child elements, and ToJson writes them out by reflection over the same
 * public fields. firmwareNo stays 0 until fullParse or setEmulator sets it, so before that
 * checkFirmwareVersion fails for any positive minimum.
 */
package com.lordalio.device;

import java.io.File;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration of the connected device, read from its sdtappInfo.xml: one root element holding
 * one element per field, named as the field.
 */
public class DeviceConfig {
	public int firmwareNo;
	public String firmware;
	public String updatepackage_version;
	public String kernel;
	public String fpga;
	public String uboot;
	public String pcb_issue;
	public String pcb_SerialID;
	public String eq_num;
	public String pcb_num;
	public String pcbId;
	public int updatePackageNo;

	/**
	 * The emulated device has no sdtappInfo.xml, so it gets a firmware that the controller accepts.
	 */
	public void setEmulator(boolean emulator) {
		if (emulator) {
			firmware = "emulator";
			// checkFirmwareVersion compares against firmwareNo, so this value decides which
			// minimums the emulator passes.
			firmwareNo = 14960;
			updatepackage_version = "0.0.0";
		}
	}

	public boolean fullParse(String xmlFile, String updatePackageVersion) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile))
					.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Field field;
				try {
					// An element whose name matches no public field is skipped; names are matched
					// case-sensitively. Text and comment nodes are skipped just above.
					field = DeviceConfig.class.getField(node.getNodeName());
				} catch (NoSuchFieldException e) {
					continue;
				}
				String value = node.getTextContent().trim();
				// Only int fields are converted. A non-numeric value there throws
				// NumberFormatException, which ends the whole parse with false and keeps the
				// fields already set.
				if (field.getType() == int.class)
					field.setInt(this, Integer.parseInt(value));
				else
					field.set(this, value);
			}
			// The argument replaces any updatepackage_version read from the XML.
			updatepackage_version = updatePackageVersion;
			return true;
		} catch (Exception e) {
			System.out.println("DeviceConfig: " + e.getMessage());
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public JSONObject ToJson() {
		JSONObject json = new JSONObject();
		// getFields lists every public field, so a new public field is exported too; fields not
		// yet set appear as null or 0.
		for (Field field : DeviceConfig.class.getFields()) {
			try {
				json.put(field.getName(), field.get(this));
			} catch (IllegalAccessException e) {
				System.out.println(e.getMessage());
			}
		}
		return json;
	}

	public boolean checkFirmwareVersion(int min) {
		return firmwareNo >= min;
	}
}
