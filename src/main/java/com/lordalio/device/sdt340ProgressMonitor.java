/*
 * Reports SFTP transfer progress on standard output: it announces downloads at start, prints a dot
 * per progress callback and returns true so transfers continue.
 */
package com.lordalio.device;

import com.jcraft.jsch.SftpProgressMonitor;

public class sdt340ProgressMonitor implements SftpProgressMonitor{

	@Override
	public boolean count(long bytes) {
		System.out.print(".");
		return true;
	}

	@Override
	public void end() {
		System.out.println("Transfert terminated");
	}

	@Override
	public void init(int op, String src, String dest, long max) {
		if (op == SftpProgressMonitor.GET) {
			System.out.println("Starting download "+src+" -> "+dest+" total: "+max);
		}
			
	}

}
