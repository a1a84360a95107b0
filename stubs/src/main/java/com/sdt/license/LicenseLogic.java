/*
 * Stand-in for the maker's licence library, which no registry serves. The licence check stays in
 * force: this stand-in refuses every key.
 */
package com.sdt.license;

public class LicenseLogic {

	public boolean VerifyLicenceCode(int serialNr, int hardwareCode, long licenceNr) {
		return false;
	}
}
