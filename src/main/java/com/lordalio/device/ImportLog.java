/*
 * Collects the errors and progress messages of an import and can print them or write them to
 * importlog.txt in a given folder. addError stores each tag id and message at the same index in
 * two parallel lists, which saveToPath and getErrorIds read; clear empties all three lists for the
 * next import.
 */
package com.lordalio.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ImportLog {
	List<String> errortagId = new ArrayList<>();
	List<String> errorMessage = new ArrayList<>();
	List<String> verbosedata = new ArrayList<>();
	/**
	 * Overwrites the file with a Messages section and then an Errors section, printing None when
	 * there are no errors; write failures are ignored.
	 */
	public void saveToPath(String filePath) {
		try {
	            PrintWriter pw = new PrintWriter(new FileOutputStream(filePath + File.separator + "importlog.txt"));
	            pw.println("Messages:");
	            for (String s : verbosedata) {
	            	pw.println(s);
	            }
	            pw.println("Errors:");
	            if (errorMessage.size() > 0) {
	            	for (int i = 0; i < errorMessage.size(); ++i)
	            		pw.println(errortagId.get(i) + ": " + errorMessage.get(i));
	            } else {
	            	pw.println("None");
	            }
	            pw.close();
	            } catch (Exception e) {
	        	}
	}
	
	public void addError(String tagid, String message) {
		errortagId.add(tagid);
		errorMessage.add(message);
		System.out.println(message);	
	}
	
	public void addVerbose(String message, Boolean toConsole) {
		verbosedata.add(message);
		if (toConsole) {
			System.out.println(message);
		}
	}
	
	public Boolean hasError() {
		if (errortagId.size() > 0) {
			return true;
		}
		return false;
	}
	
	public String getErrorIds() {
		return "[" + String.join(",", errortagId) + "]";
	}
	
	/**
	 * Only the first error message is returned, or an empty string when there is none.
	 */
	public String getErrorMessage() {
		if (errorMessage.size() > 0) {
		    return errorMessage.get(0);
		} else {
			return "";
		}
	}
	
	public void showVerboseMessage() {
		for (int i = 0; i < verbosedata.size(); ++i) {
			System.out.println(verbosedata.get(i));
		}
	}
	
	public void clear() {
		errortagId.clear();
		errorMessage.clear();
		verbosedata.clear();
	}
}
