/*
 * Packs a reading's JSON file and its recordings into a plain tar, and unpacks a gzipped tar in
 * three steps: buildFileName names the .tar inside the target folder, deCompressGZipFile writes
 * it, and unTarFile extracts its entries and records their names. Every method streams whole
 * files. createReadingToTar reports failure as false, while the unpacking methods pass IOException
 * to the caller.
 */
package com.lordalio.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Tar and gzip helpers for the readings and the recordings of the device.
 */
public class CompressUtility {

	/**
	 * The recordings are taken from the folder of jsonFile, where getWave copied them. A recording
	 * above 32 kHz is converted first and its _32k.wav goes into the tar beside it.
	 */
	public static boolean createReadingToTar(String tarFile, String jsonFile, List<WaveUtility> waves) {
		File json = new File(jsonFile);
		File dir = json.getParentFile();
		// try-with-resources closes the tar even when a step throws, so a failed build can leave a
		// partly written file at tarFile and still return false.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(tarFile))) {
			addToTar(tar, json);
			for (WaveUtility wave : waves) {
				// Waves without a recording name add nothing. heterodynWave runs before
				// heterodynWaveFile is checked because the call is what sets that name when a 32
				// kHz copy is made.
				if (wave.waveRecordName == null)
					continue;
				wave.heterodynWave();
				addToTar(tar, new File(dir, wave.waveRecordName));
				if (wave.heterodynWaveFile != null)
					addToTar(tar, new File(dir, wave.heterodynWaveFile));
			}
			return true;
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println("createReadingToTar: " + e.getMessage());
		}
		return false;
	}

	private static void addToTar(TarArchiveOutputStream tar, File file) throws IOException {
		// Building the entry from the File sets its size before the copy. The entry name is the
		// bare file name, so every entry sits at the tar root whatever folder it came from.
		tar.putArchiveEntry(new TarArchiveEntry(file, file.getName()));
		Files.copy(file.toPath(), tar);
		tar.closeArchiveEntry();
	}

	public static String buildFileName(File input, String folder) {
		String name = input.getName();
		// Only a trailing ".gz" is cut: "waves.tar.gz" with folder "out" gives "out" + separator +
		// "waves.tar", while "a.tgz" keeps its name.
		if (name.endsWith(".gz"))
			name = name.substring(0, name.length() - 3);
		return folder + File.separator + name;
	}

	public static File deCompressGZipFile(File input, File output) throws IOException {
		// A bare file name has no parent, hence the null check before creating folders.
		if (output.getParentFile() != null)
			output.getParentFile().mkdirs();
		try (InputStream in = new GzipCompressorInputStream(new FileInputStream(input));
				OutputStream out = new FileOutputStream(output)) {
			IOUtils.copy(in, out);
		}
		return output;
	}

	public static void unTarFile(File tar, File destDir, List<String> files) throws IOException {
		try (TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(tar))) {
			TarArchiveEntry entry;
			// getNextEntry returns null after the last entry. Each file is copied from the same
			// stream, which IOUtils.copy reads only up to the end of the current entry.
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					IOUtils.copy(in, out);
				}
				// Directory entries are not listed; only file names are added to files, in archive
				// order.
				files.add(entry.getName());
			}
		}
	}
}
