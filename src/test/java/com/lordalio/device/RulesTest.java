/*
 * Checks the pieces the HTTP jobs rest on, each built directly without a running server, with
 * requests fed in from memory and files written to a temporary folder. Two tree-building tests and
 * the conversion tests trace concrete numbers through the code: reading totals, mixer constants,
 * sample counts and peak levels. The wave and sine40kAt128k helpers are public so ServiceTest can
 * build its recordings the same way.
 */
package com.lordalio.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordalio.action.ServerAction;
import com.lordalio.listener.SimpleHttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: request parsing, the tree's JSON, the import log, the 32 kHz
 * conversion, the removal lists and the archives.
 */
public class RulesTest {

	@TempDir
	Path dir;

	@Test
	void serverActionParsesItsParameters() {
		// Query values are found by name in the full URL; the path is passed separately as the
		// first argument.
		ServerAction reading = ServerAction.createServerAction("/getReading", "/getReading?tagId=T1&readingsNumber=3");
		assertEquals("T1", reading.getParamMap().get("tagId"));
		assertEquals("3", reading.getParamMap().get("readingsNumber"));
		ServerAction write = ServerAction.createServerAction("/writeSth", "/writeSth?newValue=v&toFile=/tmp/f");
		assertEquals("v", write.getParamMap().get("newValue"));
		assertEquals("/tmp/f", write.getParamMap().get("toFile"));
		assertEquals("99", ServerAction.createServerAction("/set340DateTime", "/set340DateTime?date=99").getParamMap().get("date"));
		// For a body job such as removeAsset, the text stays whole in getParams and no map is
		// built. setTree instead puts the body under the CONTENT key.
		ServerAction remove = ServerAction.createServerAction("/removeAsset", "{\"a\":1}");
		assertNull(remove.getParamMap());
		assertEquals("{\"a\":1}", remove.getParams());
		assertEquals("{}", ServerAction.createServerAction("/setTree", "{}").getParamMap().get("CONTENT"));
	}

	@Test
	void serverActionRefusesUnknownPathsAndMissingValues() {
		// Unknown paths, and paths without the leading slash, give null rather than an action.
		assertNull(ServerAction.createServerAction("/nothing", ""));
		assertNull(ServerAction.createServerAction("controllerRunning", ""));
		// An empty value or a missing expected parameter surfaces as
		// ArrayIndexOutOfBoundsException, not as a null or empty entry.
		assertThrows(ArrayIndexOutOfBoundsException.class,
				() -> ServerAction.createServerAction("/getReading", "/getReading?tagId=&readingsNumber=1"));
		assertThrows(ArrayIndexOutOfBoundsException.class,
				() -> ServerAction.createServerAction("/writeSth", "/writeSth?newValue=v"));
	}

	static HashMap<String, String> header(String request) {
		return SimpleHttpServer.getHeaderToArray(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void headerAndBodyAreRead() {
		// The request line gives VERB and URLPATH, with the query kept, and each header line
		// becomes its own key. A GET without a body has no CONTENT.
		HashMap<String, String> get = header("GET /getTree?x=1 HTTP/1.1\r\nHost: localhost:8095\r\n\r\n");
		assertEquals("GET", get.get("VERB"));
		assertEquals("/getTree?x=1", get.get("URLPATH"));
		assertEquals("localhost:8095", get.get("Host"));
		assertNull(get.get("CONTENT"));
		// The non-ASCII character makes the byte length differ from the char length, so the body
		// must be read by Content-Length in bytes. The "trailing" text past that length is left
		// out.
		String body = "[{\"name\":\"Pompe à eau\"}]";
		HashMap<String, String> post = header("POST /setTree HTTP/1.1\r\nContent-Length: "
				+ body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body + "trailing");
		assertEquals("POST", post.get("VERB"));
		assertEquals("/setTree", post.get("URLPATH"));
		assertEquals(body, post.get("CONTENT"));
	}

	@Test
	void headerCutShortGivesNoVerb() {
		// Without the blank line that ends the header, no VERB is stored. A body shorter than its
		// Content-Length is returned as far as it goes, here 2 of 5 bytes.
		assertNull(header("GET /getTree HTTP/1.1\r\nHost: x").get("VERB"));
		assertEquals("ab", header("POST /setTree HTTP/1.1\r\nContent-Length: 5\r\n\r\nab").get("CONTENT"));
	}

	@Test
	void treeJsonTotalsTheReadingsOfItsPoints() {
		// An asset with two points of measure, each holding one dynamic point with 3 readings.
		// Readings are summed upward, so each point reports 3 and the asset 6.
		TreeNode asset = new TreeNode("A", 1, 0, "Pump", 1, TreeNode.JsonNodeType.jnAssetReadable);
		for (int p = 0; p < 2; p++) {
			TreeNode point = new TreeNode("M" + p, 10 + p, 1, "Point", p, TreeNode.JsonNodeType.jnPointOfMeasure);
			TreeNode dyn = new TreeNode("D" + p, 20 + p, 10 + p, "Dyn", 0, TreeNode.JsonNodeType.jnDynPointOfMeasure);
			dyn.setNbReadings(3);
			// 38000.7 comes back as the integer 38000, so the value is truncated, not rounded.
			dyn.setPointOfMeasureCalcConstant(TreeNode.TypeCalcConstant.tccMixer, 38000.7);
			point.add(dyn);
			asset.add(point);
		}
		JSONObject json = asset.toJson();
		assertEquals(6, json.get("readings"));
		JSONObject point = (JSONObject) ((JSONArray) json.get("childs")).get(1);
		assertEquals(3, point.get("readings"));
		JSONObject dyn = (JSONObject) ((JSONArray) point.get("childs")).get(0);
		// A node without children has no "childs" key at all.
		assertFalse(dyn.containsKey("childs"));
		JSONArray constants = (JSONArray) dyn.get("pointOfMeasureDynamicCalcConstantList");
		assertEquals(1, constants.size());
		assertEquals(38000, ((JSONObject) constants.get(0)).get("value"));
		// getNode finds a node by id and type name, and the lower-case type name still matches. Id
		// 21 asked for as a PointOfMeasure matches nothing, since that id belongs to a dynamic
		// point.
		assertEquals("D1", asset.getNode(21, "dynpointofmeasure").getTagId());
		assertNull(asset.getNode(21, "PointOfMeasure"));
		assertEquals(TreeNode.JsonNodeType.jnSurveyList, TreeNode.getJsonNodeType("surveyslist"));
		assertEquals(TreeNode.JsonNodeType.jnUnknown, TreeNode.getJsonNodeType("Tree"));
	}

	@Test
	void importLogKeepsErrorsWithTheirTags() throws Exception {
		ImportLog log = new ImportLog();
		log.saveToPath(dir.toString());
		// An empty log still writes importlog.txt, with "None" under the Errors heading.
		assertTrue(new String(Files.readAllBytes(dir.resolve("importlog.txt"))).contains("Errors:" + System.lineSeparator() + "None"));
		log.addVerbose("read", false);
		// getErrorIds lists the errors' tags in order inside brackets, while getErrorMessage gives
		// only the first message.
		log.addError("T1", "first");
		log.addError("T2", "second");
		assertTrue(log.hasError());
		assertEquals("[T1,T2]", log.getErrorIds());
		assertEquals("first", log.getErrorMessage());
		log.saveToPath(dir.toString());
		assertTrue(new String(Files.readAllBytes(dir.resolve("importlog.txt"))).contains("T2: second"));
		// clear resets both the error flag and the message.
		log.clear();
		assertFalse(log.hasError());
		assertEquals("", log.getErrorMessage());
	}

	/**
	 * A wave of the given number of 16-bit samples, all zero.
	 */
	static File wave(Path dir, String name, float rate, int samples) throws Exception {
		return wave(dir.resolve(name).toFile(), rate, new byte[samples * 2]);
	}

	/**
	 * A 40 kHz sine sampled at 128 kHz, as 16-bit little-endian PCM.
	 */
	public static byte[] sine40kAt128k(int amplitude, int bytes) {
		byte[] pcm = new byte[bytes];
		for (int i = 0; i < pcm.length / 2; i++) {
			// At 128000 samples per second, 40 kHz advances 2π·40000/128000 = 5π/8 radians per
			// sample, so one cycle spans 3.2 samples. Both callers use amplitudes of 8000 and
			// 24000, within the 16-bit range.
			short v = (short) (amplitude * Math.sin(2 * Math.PI * 40000 * i / 128000.0));
			// Little-endian: the low byte goes first, then the high byte. The arithmetic shift
			// keeps the sign in the high byte.
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	public static File wave(File file, float rate, byte[] pcm) throws Exception {
		// Signed 16-bit mono little-endian. The frame count is bytes / 2, since each frame is one
		// 2-byte sample.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(rate, 16, 1, true, false),
				pcm.length / 2), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	static WaveUtility converter(File file, int rate) {
		// 38000 is the mixer frequency, the same value as the Mixer constant in ServiceTest's
		// tree.
		WaveUtility wave = new WaveUtility(file.getName(), 38000, rate);
		wave.setWavePath(file.getPath());
		wave.setReadingDynamicPoint(new ReadingDynamicPoint("Dyn", file.getName(), 1, rate, 16, 38000, "", null));
		// heterodynWave writes the _32k.wav in the source's folder and sets heterodynWaveFile, or
		// leaves it null when the rate is not converted.
		wave.heterodynWave();
		return wave;
	}

	@Test
	void recordingsAbove32kAreConverted() throws Exception {
		// "rec.a.wav" becomes "rec_32k.wav", so everything from the first dot is dropped. 64000
		// samples at 64 kHz is one second, so the copy has 32000 frames.
		WaveUtility wave = converter(wave(dir, "rec.a.wav", 64000, 64000), 64000);
		assertEquals("rec_32k.wav", wave.heterodynWaveFile);
		AudioInputStream k32 = AudioSystem.getAudioInputStream(dir.resolve("rec_32k.wav").toFile());
		assertEquals(32000f, k32.getFormat().getSampleRate());
		assertEquals(32000, k32.getFrameLength());
	}

	@Test
	void loudRecordingsKeepTheirLevelAndABareNameIsConvertedBesideIt() throws Exception {
		// 40 kHz at 24000 of full scale, mixed with 38 kHz down to 2 kHz
		byte[] pcm = sine40kAt128k(24000, 128000);
		File file = new File("loud.wav"), k32 = new File("loud_32k.wav");
		try {
			// loud.wav is a bare name with no parent folder, so it and its copy land in the
			// working folder and are deleted in finally.
			assertEquals("loud_32k.wav", converter(wave(file, 128000, pcm), 128000).heterodynWaveFile);
			byte[] out = Files.readAllBytes(k32.toPath());
			int peak = 0;
			// Scanning starts half-way through the file, so header bytes are never read as
			// samples.
			for (int i = out.length / 2; i + 1 < out.length; i += 2)
				peak = Math.max(peak, Math.abs((short) ((out[i] & 0xff) | (out[i + 1] << 8))));
			// The 2 kHz difference tone must keep the 24000 amplitude within ±2000, showing that
			// mixing and resampling do not scale the level.
			assertTrue(peak > 22000 && peak < 26000, "peak " + peak);
		} finally {
			file.delete();
			k32.delete();
		}
	}

	@Test
	void recordingsAt32kOrOfOtherRatesAreNotConverted() throws Exception {
		// Rates of 32 kHz, and 96 kHz as well, get no copy and no file is written.
		assertNull(converter(wave(dir, "low.wav", 32000, 100), 32000).heterodynWaveFile);
		assertNull(converter(wave(dir, "odd.wav", 96000, 100), 96000).heterodynWaveFile);
		assertFalse(Files.exists(dir.resolve("low_32k.wav")));
		assertFalse(Files.exists(dir.resolve("odd_32k.wav")));
	}

	@Test
	void tagIdListFlagsWhatTheJsonNoLongerHolds() {
		TagIdObjectList list = new TagIdObjectList();
		list.addTagIdObject("L1", "Hall", TreeNode.JsonNodeType.jnLocation, 4);
		list.addTagIdObject("L2", "Yard", TreeNode.JsonNodeType.jnLocation, 9);
		list.addTagIdObject("L3", "Roof", TreeNode.JsonNodeType.jnLocation, 11);
		list.addTagIdObject("A1", "Pump", TreeNode.JsonNodeType.jnAssetReadable, 5);
		// setObjectToRemove takes the tag ids the JSON still holds, and every other listed object
		// is flagged. L1 and L2 (ids 4 and 9) and A1 (id 5) are flagged, while L3 stays.
		list.setObjectToRemove(Arrays.asList("L3"));
		assertEquals("4,9", list.getIdToRemove(TreeNode.JsonNodeType.jnLocation));
		assertEquals("5", list.getIdToRemove(TreeNode.JsonNodeType.jnAssetReadable));
		// A type with no entries gives the empty string. getId lists every id of a type, flagged
		// or not, comma-separated in the order added.
		assertEquals("", list.getIdToRemove(TreeNode.JsonNodeType.jnPlant));
		assertEquals("4,9,11", list.getId(TreeNode.JsonNodeType.jnLocation));
	}

	@Test
	void gzippedTarIsUnpacked() throws Exception {
		File tgz = dir.resolve("waves.tar.gz").toFile();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tgz)))) {
			for (String name : new String[] { "recording1.wav", "recording2.wav" }) {
				TarArchiveEntry entry = new TarArchiveEntry(name);
				// The size must be set before the entry is put, and exactly that many bytes
				// written, or closeArchiveEntry fails.
				entry.setSize(3);
				tar.putArchiveEntry(entry);
				// Only the first three bytes of each name are written, so each file holds "rec".
				tar.write(name.getBytes(), 0, 3);
				tar.closeArchiveEntry();
			}
		}
		String out = CompressUtility.buildFileName(tgz, dir.resolve("out").toString());
		assertEquals(dir.resolve("out").resolve("waves.tar").toString(), out);
		File tar = CompressUtility.deCompressGZipFile(tgz, new File(out));
		List<String> files = new ArrayList<>();
		CompressUtility.unTarFile(tar, dir.resolve("out").toFile(), files);
		assertEquals(Arrays.asList("recording1.wav", "recording2.wav"), files);
		assertEquals("rec", new String(Files.readAllBytes(dir.resolve("out").resolve("recording2.wav"))));
		// A plain tar is not gzip data, so decompressing it throws IOException.
		assertThrows(java.io.IOException.class, () -> CompressUtility.deCompressGZipFile(tar, dir.resolve("x").toFile()));
	}
}
