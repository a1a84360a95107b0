/*
 * Creates two empty SQLite database files in a given folder by running bundled SQL scripts against
 * each. creatNewDatabases opens a connection to the first file, prints the SQLite version, runs
 * its script and closes it, then does the same for the second file. It reuses the one connection
 * field that runScripts and getSqliteVersion read, so those helpers must only run while that field
 * holds an open connection.
 */
package com.lordalio.device;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

public class EmptyDatabases {
	private Connection connection;
	/**
	 * Any exception is swallowed, so a failed query prints an empty version string.
	 */
	private void getSqliteVersion() {
		String ret = "";
		Statement stmt;
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT sqlite_version()");
			if (rs.next()) {
				ret = rs.getString(1);
			}
			stmt.close();
		} catch (Exception e) {
		}
		System.out.println("Sqlite version: " + ret);

	}

	/**
	 * Returns false only when opening or closing a connection throws SQLException; the boolean
	 * from runScripts is not checked, and a failure on the first file means the second is never
	 * created.
	 */
	public boolean creatNewDatabases(String path) {
		boolean ret = false;
		try {

			connection = DriverManager
					.getConnection("jdbc:sqlite:" + path + File.separatorChar
							+ "sdt280_empty.db");
			getSqliteVersion();
			runScripts("sdt280.sql");
			connection.close();

			connection = DriverManager
					.getConnection("jdbc:sqlite:" + path + File.separatorChar
							+ "sdt280_sensors_empty.db");
			runScripts("sdt280_sensors.sql");
			connection.close();
			ret = true;
		} catch (SQLException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
		return ret;
	}

	protected boolean runScripts(String filename) {
		InputStream fileStream;
		boolean ret = false;
		String delimeter = ";";
		// A relative name resolves against this class's package, so the scripts must sit beside it
		// on the classpath.
		fileStream = this.getClass().getResourceAsStream(filename);
		if (fileStream != null) {
			Scanner scanner;
			Statement currentStatement = null;
			try {
				scanner = new Scanner(fileStream).useDelimiter(delimeter);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			while (scanner.hasNext()) {
				// Splitting on ';' drops the semicolon, so it is added back; a trailing chunk of
				// only whitespace becomes ';', which trims to length 1 and is skipped by the next
				// check.
				String rawStatement = scanner.next() + delimeter;
				try {
					if (rawStatement.trim().length() > 1 && !rawStatement.contains("/*") && !rawStatement.contains("//")) {
						currentStatement = connection.createStatement();
						currentStatement.execute(rawStatement);
						currentStatement.close();
					}

				} catch (SQLException e) {
					System.out.println(rawStatement);
					e.printStackTrace();
				} finally {
					if (currentStatement != null) {
						try {
							currentStatement.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					currentStatement = null;
					// Set after every chunk, so the method returns true once the script had any
					// content, even if every statement failed; a failed statement is printed and
					// the loop goes on.
					ret = true;
				}
			}
			scanner.close();
		} else {
			System.out.println("getResourceAsStream is null");
		}
		return ret;
	}
}
