/*
 * Runs each HTTP job end to end with two SimpleHttpServer instances, one in device mode and one in
 * emulator mode, both set up to use a DeviceStandIn on the command port. Requests are hand-written
 * HTTP/1.1 over raw sockets, and the body is returned only after the status line and headers are
 * checked. The servers, the DeviceStandIn and the device files at fixed absolute paths are shared
 * by all tests, so deviceAsMade restores the XML and clears surveys and the tree before each test.
 * startAndStopJobs launches separate JVMs through ServiceHost and Launcher. addReadings seeds the
 * SQLite database directly before the reading jobs are called.
 */
package com.lordalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordalio.device.DeviceConnection;
import com.lordalio.device.EmptyDatabases;
import com.lordalio.device.RulesTest;
import com.lordalio.listener.SimpleHttpServer;
import com.lordalio.run.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.DeviceStandIn;

/**
 * Every job through a SimpleHttpServer, in device mode against the device stand-in and in emulator
 * mode on the local files.
 */
public class ServiceTest {
	/**
	 * Three fixed local ports. startAndStopJobs also uses 18097 and
	 * listenEndsWhenStoppedOrItsPortIsTaken uses 18098, so all five must be free when the tests
	 * run.
	 */
	static final int DEVICE_PORT = 18095, EMULATOR_PORT = 18096, COMMAND_PORT = 15050;
	/**
	 * The device-side XML that DeviceConfig parses; tests rewrite it to change the reported
	 * firmware and kernel.
	 */
	static final String APPINFO = "/var/sdt280info/sdtappInfo.xml";
	/**
	 * One plant holding one location, one asset and one point of measure. That point holds a
	 * dynamic point, with two calc constants and one parameter, and a static point. Tests walk
	 * this tree by child index, so reordering its nodes breaks their lookups.
	 */
	static final String TREE = "[{\"typenode\":\"Plant\",\"tagId\":\"P1\",\"name\":\"Plant 1\",\"childs\":["
			+ "{\"typenode\":\"Location\",\"tagId\":\"L1\",\"name\":\"Hall\",\"sortOrder\":1,\"childs\":["
			+ "{\"typenode\":\"AssetReadable\",\"tagId\":\"A1\",\"name\":\"Pump\",\"sortOrder\":1,\"childs\":["
			+ "{\"typenode\":\"PointOfMeasure\",\"tagId\":\"M1\",\"name\":\"Bearing\",\"sortOrder\":1,\"childs\":["
			+ "{\"typenode\":\"DynPointOfMeasure\",\"tagId\":\"D1\",\"name\":\"Ultrasound\",\"sortOrder\":1,\"technique\":1,"
			+ "\"assetSensorModelHardId\":2,\"pointOfMeasureDynamicCalcConstantList\":["
			+ "{\"typeCalcConstant\":1,\"name\":\"SampleRate\",\"value\":128},{\"typeCalcConstant\":5,\"name\":\"Mixer\",\"value\":38000}],"
			+ "\"childs\":[{\"typenode\":\"ParamDynPointOfMeasure\",\"tagId\":\"DP1\",\"name\":\"RMS\",\"sortOrder\":1,\"unit\":1,"
			+ "\"magnitude\":2,\"typeDetection\":3,\"lastValue\":\"1.5\"}]},"
			+ "{\"typenode\":\"StaticPointOfMeasure\",\"tagId\":\"S1\",\"name\":\"Temperature\",\"sortOrder\":2,\"technique\":3,"
			+ "\"unit\":4,\"magnitude\":5,\"assetSensorModelHardId\":35,\"pointOfMeasureStaticCalcConstantList\":[]}]}]}]}]}]";
	static DeviceStandIn device;
	static SimpleHttpServer deviceServer, emulatorServer;
	/**
	 * Text of APPINFO read once after the DeviceStandIn starts; deviceAsMade writes it back before
	 * each test.
	 */
	static String appInfo;

	@TempDir
	static Path work;

	@BeforeAll
	static void start() throws Exception {
		// Each run starts without the databases and XML left by an earlier run. APPINFO is read
		// back right after start, so it must exist by then or the whole class fails.
		for (String f : new String[] { "/mnt/media/card/records/sdt280.db", "/var/sdt280info/sdt280.db", APPINFO })
			new File(f).delete();
		device = new DeviceStandIn(COMMAND_PORT);
		device.start();
		appInfo = new String(Files.readAllBytes(Paths.get(APPINFO)), StandardCharsets.UTF_8);
		// The user folder is set before either server is built, so downloads such as
		// data/sdt340wav.tar land in the temporary folder.
		SimpleHttpServer.userSDTDir = work.toString();
		deviceServer = startServer(DEVICE_PORT, false);
		emulatorServer = startServer(EMULATOR_PORT, true);
		// Fails the whole class early if the device-mode server cannot reach the command port.
		assertEquals("OK", get(DEVICE_PORT, "/canConnect"));
	}

	static PropertyResourceBundle settings(int port, boolean emulator) throws Exception {
		// Properties built in memory: the HTTP port, the command port on the local host with a
		// 5000 ms timeout, and the emulator flag.
		return new PropertyResourceBundle(new StringReader("httpport=" + port
				+ "\ndeviceipaddress=127.0.0.1\nserverport=" + COMMAND_PORT + "\nservertimeout=5000\ndeviceemulator=" + emulator));
	}

	static SimpleHttpServer startServer(int port, boolean emulator) throws Exception {
		SimpleHttpServer server = new SimpleHttpServer(settings(port, emulator));
		// listen blocks, so it runs on its own thread. The loop polls every 50 ms until
		// getDeviceManager is non-null, which the tests treat as the server being ready.
		new Thread(server::listen).start();
		while (server.getDeviceManager() == null)
			Thread.sleep(50);
		return server;
	}

	@AfterAll
	static void stop() throws Exception {
		deviceServer.stopListen();
		emulatorServer.stopListen();
		device.stop();
	}

	@BeforeEach
	void deviceAsMade() throws Exception {
		// Restores the XML that any test may have rewritten. getConnectedDevices then has the
		// server read it again, and the two deletes give every test an empty tree and no surveys.
		Files.write(Paths.get(APPINFO), appInfo.getBytes(StandardCharsets.UTF_8));
		get(DEVICE_PORT, "/getConnectedDevices");
		get(DEVICE_PORT, "/delSurveys");
		get(DEVICE_PORT, "/delTree");
	}

	static byte[] request(int port, String verb, String path, String body) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			byte[] content = body.getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			// Content-Length is the UTF-8 byte count, not the character count, so bodies with
			// non-ASCII text are framed correctly.
			out.write((verb + " " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + content.length + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.flush();
			// Reads until the server closes the socket, so every response must end with a close.
			// Decoding as ISO-8859-1 maps each byte to one char, so the index found below is also
			// a byte offset.
			byte[] all = IOUtils.toByteArray(socket.getInputStream());
			String text = new String(all, StandardCharsets.ISO_8859_1);
			// The body starts after the first blank line; for example, a 60-byte header followed
			// by CRLFCRLF puts the body at offset 64.
			int start = text.indexOf("\r\n\r\n") + 4;
			// Every job, a NOK answer included, must come back with status 200 and an open CORS
			// header; the Content-type value itself is not compared.
			assertTrue(text.startsWith("HTTP/1.1 200 OK\r\nAccess-Control-Allow-Origin: *\r\nContent-type:"), text);
			byte[] ret = new byte[all.length - start];
			System.arraycopy(all, start, ret, 0, ret.length);
			return ret;
		}
	}

	static String get(int port, String path) throws Exception {
		return new String(request(port, "GET", path, ""), StandardCharsets.UTF_8);
	}

	static String post(int port, String path, String body) throws Exception {
		return new String(request(port, "POST", path, body), StandardCharsets.UTF_8);
	}

	static Object json(String text) throws Exception {
		return new JSONParser().parse(text);
	}

	/**
	 * Children sit under the "childs" key; a missing key or index throws, which fails the test.
	 */
	static JSONObject child(JSONObject node, int index) {
		return (JSONObject) ((JSONArray) node.get("childs")).get(index);
	}

	/**
	 * The answer setTree and updateTree give when an import succeeds.
	 */
	static final String OK_TREE = "{\"message\":\"import tree successfully\",\"status\":\"OK\"}";

	@Test
	void versionJobPrintsTheVersion() throws Exception {
		// Launcher prints to System.out, so its output is captured here and restored in finally
		// even if main throws. Only the end of the output is compared.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			Launcher.main(new String[] { "version" });
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().endsWith("1.1.11" + System.lineSeparator()));
	}

	/**
	 * A service host: starts the service, then calls main("stop") in the same JVM once the file
	 * "stop" appears in the working folder.
	 */
	public static class ServiceHost {
		/**
		 * start runs on its own thread so this thread can poll every 100 ms for a "stop" file in
		 * the process's working folder and then call stop in the same JVM. The test can then end
		 * the service from outside and still see exit code 0.
		 */
		public static void main(String[] args) throws Exception {
			new Thread(() -> {
				try {
					Launcher.main(new String[] { "start" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			while (!new File("stop").exists())
				Thread.sleep(100);
			Launcher.main(new String[] { "stop" });
		}
	}

	@Test
	void startAndStopJobs() throws Exception {
		Path settings = Files.createDirectories(work.resolve("settings"));
		// The settings folder goes first on the child's class path below, ahead of the test class
		// path. Port 18097 keeps the child clear of the two servers in this JVM.
		Files.write(settings.resolve("SDTDeviceController.properties"), ("httpport=18097\ndeviceipaddress=127.0.0.1\n"
				+ "serverport=" + COMMAND_PORT + "\nservertimeout=5000\n").getBytes(StandardCharsets.UTF_8));
		Path dir = Files.createDirectories(work.resolve("start"));
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String cp = settings + File.pathSeparator + System.getProperty("java.class.path");
		// inheritIO puts the child's output in the test log. The working folder "start" is where
		// the log folder and the "stop" file are expected.
		Process host = new ProcessBuilder(java, "-cp", cp, ServiceHost.class.getName()).directory(dir.toFile()).inheritIO().start();
		try {
			String running = "";
			// Polls up to 100 times at 200 ms, about 20 s, and ignores connection errors while the
			// child is still starting.
			for (int i = 0; i < 100 && !running.equals("OK"); i++) {
				Thread.sleep(200);
				try {
					running = get(18097, "/controllerRunning");
				} catch (Exception e) {
				}
			}
			assertEquals("{\"controllerVersion\":\"1.1.11\"}", get(18097, "/controllerVersion"));
			// The files that start is expected to create under log/ in the working folder.
			for (String f : new String[] { "sdtdevicecontroller.log.0", "sdtdevicecontroller.pid", "sdtdevicecontroller.version",
					"sdtdevicecontrollerconsole.txt" })
				assertTrue(new File(dir.toFile(), "log/" + f).exists(), f);
			// A second start with the same settings must fail because the first process holds port
			// 18097. Its combined output goes to second.txt so the message can be checked.
			Process second = new ProcessBuilder(java, "-cp", cp, Launcher.class.getName(), "start").directory(dir.toFile())
					.redirectErrorStream(true).redirectOutput(dir.resolve("second.txt").toFile()).start();
			assertTrue(second.waitFor(30, TimeUnit.SECONDS));
			assertTrue(new String(Files.readAllBytes(dir.resolve("second.txt"))).contains("Port is already in use"));
			Files.createFile(dir.resolve("stop"));
			// Creating "stop" makes ServiceHost call stop. Exit code 0 and the "Daemon stop" log
			// line show the process ended through that path, and the final request shows the port
			// is closed.
			assertTrue(host.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, host.exitValue());
			assertTrue(new String(Files.readAllBytes(dir.resolve("log/sdtdevicecontroller.log.0"))).contains("Daemon stop"));
			assertThrows(java.io.IOException.class, () -> get(18097, "/controllerRunning"));
		} finally {
			// destroy in finally kills the child if an assertion failed before it exited, so the
			// port does not stay taken.
			host.destroy();
		}
	}

	@Test
	void controllerRunningAndVersion() throws Exception {
		assertEquals("OK", get(DEVICE_PORT, "/controllerRunning"));
		assertEquals("{\"controllerVersion\":\"1.1.11\"}", get(DEVICE_PORT, "/controllerVersion"));
	}

	@Test
	void fixedAnswers() throws Exception {
		assertEquals("NOPINGRESPONSE", get(DEVICE_PORT, "/haveDevice"));
		assertEquals("DONE", get(DEVICE_PORT, "/getDownloadStatus"));
		assertEquals("DONE", get(DEVICE_PORT, "/getUpdateStatus"));
		assertEquals("OK", post(DEVICE_PORT, "/sendDownloadURL", "http://localhost/package"));
	}

	@Test
	void connectedDevicesComeFromTheDeviceFiles() throws Exception {
		// The answer is a JSON array of device configs. json-simple parses whole numbers as Long,
		// hence 15000L.
		JSONObject config = (JSONObject) ((JSONArray) json(get(DEVICE_PORT, "/getConnectedDevices"))).get(0);
		assertEquals(15000L, config.get("firmwareNo"));
		assertEquals("4.14.98", config.get("kernel"));
		assertEquals("1.0.0", config.get("updatepackage_version"));
		// An empty message means the firmware meets the minimum;
		// oldFirmwareIsWarnedAndRefusesTheTree covers the other case.
		assertEquals("", config.get("message"));
		// Rewriting the XML between two calls shows that each request reads the file again instead
		// of reusing an earlier parse.
		Files.write(Paths.get(APPINFO), appInfo.replace("4.14.98", "5.10.1").getBytes(StandardCharsets.UTF_8));
		config = (JSONObject) ((JSONArray) json(get(DEVICE_PORT, "/getConnectedDevices"))).get(0);
		assertEquals("5.10.1", config.get("kernel"));
	}

	@Test
	void configIsTheDeviceWithoutMessage() throws Exception {
		JSONObject config = (JSONObject) json(get(DEVICE_PORT, "/getConfig"));
		assertEquals("00000001", config.get("pcb_SerialID"));
		assertEquals(1L, config.get("updatePackageNo"));
		// Same fields as getConnectedDevices but without the message key.
		assertFalse(config.containsKey("message"));
	}

	@Test
	void oldFirmwareIsWarnedAndRefusesTheTree() throws Exception {
		// Replacing the text ">15000<" changes only the element holding that value, dropping
		// firmwareNo to 14000. The server then warns, and setTree answers NOK.
		Files.write(Paths.get(APPINFO), appInfo.replace(">15000<", ">14000<").getBytes(StandardCharsets.UTF_8));
		JSONObject config = (JSONObject) ((JSONArray) json(get(DEVICE_PORT, "/getConnectedDevices"))).get(0);
		assertTrue(((String) config.get("message")).contains("Please upgrade"));
		assertEquals("{\"message\":\"Firmware version to old\",\"status\":\"NOK\"}", post(DEVICE_PORT, "/setTree", TREE));
	}

	@Test
	void canConnectNeedsTheDevice() throws Exception {
		assertEquals("OK", get(DEVICE_PORT, "/canConnect"));
		// Stopping the DeviceStandIn closes the command port. finally starts a new one on the same
		// port, even if the assertion fails, so later tests still find a device.
		device.stop();
		try {
			assertEquals("NODEVICECONNECTION", get(DEVICE_PORT, "/canConnect"));
		} finally {
			device = new DeviceStandIn(COMMAND_PORT);
			device.start();
		}
		assertEquals("OK", get(DEVICE_PORT, "/canConnect"));
	}

	@Test
	void dateTimeGoesToTheCommandPort() throws Exception {
		// A numeric date is accepted; a non-numeric one gets ERRORASSETRECV.
		assertEquals("OK", get(DEVICE_PORT, "/set340DateTime?date=1700000000000"));
		assertEquals("ERRORASSETRECV", get(DEVICE_PORT, "/set340DateTime?date=abc"));
	}

	@Test
	void disconnectRestartsTheDevice() throws Exception {
		assertEquals("{\"message\":\"restarting device\",\"status\":\"OK\"}", get(DEVICE_PORT, "/disconnectFromDevice"));
	}

	@Test
	void writeSthWritesTheDeviceFile() throws Exception {
		Path file = work.resolve("written.txt");
		// toFile is an absolute path under the temporary folder, and the file receives the value
		// plus a trailing newline.
		assertEquals("{\"RESP\":\"OK\"}", get(DEVICE_PORT, "/writeSth?newValue=abc&toFile=" + file));
		assertEquals("abc\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	@Test
	void assetsAreAcknowledged() throws Exception {
		assertEquals("ASSETRECVOK", post(DEVICE_PORT, "/writeAsset", "{\"tagId\":\"A\"}"));
		// Malformed JSON gets an error string rather than an HTTP error, since request() requires
		// status 200 for every job.
		assertEquals("ERRORASSETRECV", post(DEVICE_PORT, "/writeAsset", "{bad"));
		assertEquals("OK", post(DEVICE_PORT, "/removeAsset", "{\"tagId\":\"A\"}"));
		assertEquals("NOK", post(DEVICE_PORT, "/removeAsset", "{bad"));
	}

	@Test
	void setTreeImportsAndGetTreeGivesItBack() throws Exception {
		assertEquals(OK_TREE, post(DEVICE_PORT, "/setTree", TREE));
		JSONObject plant = (JSONObject) ((JSONArray) json(get(DEVICE_PORT, "/getTree"))).get(0);
		// Plant, location, asset and point of measure, each as the first child. getTree answers
		// with lower-case keys such as "tagid" and "typedetection", while setTree takes "tagId"
		// and "typeDetection".
		JSONObject point = child(child(child(plant, 0), 0), 0);
		assertEquals("M1", point.get("tagid"));
		JSONObject dynamic = child(point, 0);
		assertEquals(2L, dynamic.get("assetSensorModelHardId"));
		assertEquals(2, ((JSONArray) dynamic.get("pointOfMeasureDynamicCalcConstantList")).size());
		JSONObject param = child(dynamic, 0);
		assertEquals(3L, param.get("typedetection"));
		// The static point is the point of measure's second child, after the dynamic one.
		JSONObject stat = child(point, 1);
		assertEquals(35L, stat.get("assetSensorModelHardId"));
		assertEquals(5L, stat.get("magnitude"));
		assertEquals(4L, stat.get("unit"));
		assertEquals(3L, stat.get("technique"));
	}

	@Test
	void treeMustStartWithAPlant() throws Exception {
		// A first node other than a Plant is refused with NOK and this message.
		JSONObject answer = (JSONObject) json(post(DEVICE_PORT, "/setTree", "[{\"typenode\":\"Location\",\"tagId\":\"L9\"}]"));
		assertEquals("NOK", answer.get("status"));
		assertEquals("The tree should start with a Plant", answer.get("message"));
	}

	@Test
	void updateTreeRenames() throws Exception {
		post(DEVICE_PORT, "/setTree", TREE);
		// updateTree takes the tree wrapped under an "item" key; only the asset's name differs
		// from the imported tree.
		assertEquals(OK_TREE, post(DEVICE_PORT, "/updateTree", "{\"item\":" + TREE.replace("\"Pump\"", "\"Fan\"") + "}"));
		assertTrue(get(DEVICE_PORT, "/getTree").contains("\"name\":\"Fan\""));
	}

	@Test
	void delTreeEmptiesTheTreeAndTheRecordings() throws Exception {
		post(DEVICE_PORT, "/setTree", TREE);
		Path wave = Paths.get("/mnt/media/card/records/recording9.wav");
		// One byte is enough. delTree must remove recordings in the records folder as well as the
		// tree.
		Files.write(wave, new byte[1]);
		assertEquals("{\"status\":\"OK\"}", get(DEVICE_PORT, "/delTree"));
		assertEquals("[]", get(DEVICE_PORT, "/getTree"));
		assertFalse(Files.exists(wave));
	}

	@Test
	void surveysAreSetGivenBackAndDeleted() throws Exception {
		// asset A2 under A1 gets id 2, as location L2 does
		String tree = TREE.replace("\"childs\":[{\"typenode\":\"PointOfMeasure\"",
				"\"childs\":[{\"typenode\":\"AssetReadable\",\"tagId\":\"A2\",\"name\":\"Motor\",\"sortOrder\":2},{\"typenode\":\"PointOfMeasure\"");
		// Cutting the final "]}]" reopens the plant's child list, so a second location L2 with
		// asset A3 can be appended before the list, the plant and the array are closed again.
		tree = tree.substring(0, tree.length() - 3) + ",{\"typenode\":\"Location\",\"tagId\":\"L2\",\"name\":\"Yard\",\"sortOrder\":2,"
				+ "\"childs\":[{\"typenode\":\"AssetReadable\",\"tagId\":\"A3\",\"name\":\"Fan\",\"sortOrder\":1}]}]}]";
		post(DEVICE_PORT, "/setTree", tree);
		String survey = "[{\"typenode\":\"Survey\",\"tagId\":\"SV1\",\"name\":\"Round\",\"sortOrder\":1,\"childs\":" + tree + "}]";
		assertEquals("{\"message\":\"Survey imported\",\"status\":\"OK\"}", post(DEVICE_PORT, "/setSurvey", survey));
		// A repeated import of the same survey is also accepted.
		assertEquals("{\"message\":\"Survey imported\",\"status\":\"OK\"}", post(DEVICE_PORT, "/setSurvey", survey));
		// getSurvey wraps all surveys in a single SurveysList node.
		JSONObject list = (JSONObject) ((JSONArray) json(get(DEVICE_PORT, "/getSurvey"))).get(0);
		assertEquals("SurveysList", list.get("typenode"));
		JSONObject round = child(list, 0);
		assertEquals("SV1", round.get("tagid"));
		JSONObject asset = child(child(child(round, 0), 0), 0);
		assertEquals("A1", asset.get("tagid"));
		assertEquals("A2", child(asset, 0).get("tagid"));
		assertEquals(3L, child(child(asset, 1), 1).get("technique"));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:/mnt/media/card/records/sdt280.db"); Statement st = c.createStatement()) {
			// A static reading with survey 0 is inserted straight into the database. After
			// delSurveys the survey list is empty, but getTree still counts this one reading.
			st.executeUpdate("INSERT INTO readingpointofmeasurestatic (readingasset, pointofmeasure, pointofmeasurestatic, survey) VALUES (1, 1, 1, 0)");
		}
		assertEquals("{\"status\":\"OK\"}", get(DEVICE_PORT, "/delSurveys"));
		assertEquals("[{\"typenode\":\"SurveysList\",\"childs\":[]}]", get(DEVICE_PORT, "/getSurvey"));
		assertTrue(get(DEVICE_PORT, "/getTree").contains("\"readings\":1"));
	}

	@Test
	void listenEndsWhenStoppedOrItsPortIsTaken() throws Exception {
		// A server on another port is started and stopped to show that stopListen closes its
		// socket. A second server on DEVICE_PORT, which deviceServer already holds, must then
		// return from listen within 10 s.
		SimpleHttpServer server = startServer(18098, false);
		server.stopListen();
		assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", 18098).close());
		SimpleHttpServer taken = new SimpleHttpServer(settings(DEVICE_PORT, false));
		Thread listen = new Thread(taken::listen);
		// If listen did not return, a daemon thread would not keep the JVM running after the
		// tests.
		listen.setDaemon(true);
		listen.start();
		listen.join(10000);
		assertFalse(listen.isAlive());
	}

	/**
	 * Seeds one asset reading, one dynamic point reading with parameter value 42.5, one waveform
	 * row naming recording1.wav at 128000 Hz, and two static readings, all pointing at row 1 of
	 * the imported TREE. It then writes the matching recording file.
	 */
	static void addReadings() throws Exception {
		post(DEVICE_PORT, "/setTree", TREE);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:/mnt/media/card/records/sdt280.db"); Statement st = c.createStatement()) {
			st.executeUpdate("INSERT INTO readingasset (id, assetreadable, readingdatetime) VALUES (1, 1, '2026-12-01 10:00:00')");
			st.executeUpdate("INSERT INTO readingpointofmeasuredynamic (id, readingasset, assetreadable, pointofmeasure, "
					+ "pointofmeasuredynamic, sensorserialnumber) VALUES (1, 1, 1, 1, 1, 1234)");
			st.executeUpdate("INSERT INTO readingpointofmeasuredynparam (readingasset, readingpointofmeasuredynamic, pointofmeasure, "
					+ "pointofmeasuredynamic, pointofmeasuredynparam, valuedouble) VALUES (1, 1, 1, 1, 1, 42.5)");
			st.executeUpdate("INSERT INTO readingwaveform (readingpointofmeasuredynamic, info, timelength, samplingrate, bitspersample) "
					+ "VALUES (1, 'recording1.wav', 1, 128000, 16)");
			for (int i = 0; i < 2; i++)
				st.executeUpdate("INSERT INTO readingpointofmeasurestatic (readingasset, pointofmeasure, pointofmeasurestatic, "
						+ "valuedouble, param1) VALUES (1, 1, 1, 20.5, 0.95)");
		}
		// 256000 bytes of 16-bit mono PCM is 128000 samples, one second at 128 kHz. The WAV header
		// adds 44 bytes, giving the 256044 checked below.
		RulesTest.wave(new File("/mnt/media/card/records/recording1.wav"), 128000, RulesTest.sine40kAt128k(8000, 256000));
	}

	static Map<String, byte[]> untar(byte[] tar) throws Exception {
		Map<String, byte[]> entries = new HashMap<>();
		try (TarArchiveInputStream in = new TarArchiveInputStream(new ByteArrayInputStream(tar))) {
			TarArchiveEntry entry;
			// IOUtils.toByteArray reads only the current entry, because the tar stream reports end
			// of data at each entry's end. A repeated name would overwrite the earlier entry in
			// the map.
			while ((entry = in.getNextEntry()) != null)
				entries.put(entry.getName(), IOUtils.toByteArray(in));
		}
		return entries;
	}

	@Test
	void readingOfADynamicPointCarriesItsRecordingAt32k() throws Exception {
		addReadings();
		// Three entries: the JSON, the original recording and its 32 kHz copy made while the tar
		// is built.
		Map<String, byte[]> tar = untar(request(DEVICE_PORT, "GET", "/getReading?tagId=D1&readingsNumber=1", ""));
		assertEquals(3, tar.size());
		JSONObject reading = (JSONObject) json(new String(tar.get("reading.json"), StandardCharsets.UTF_8));
		assertEquals("D1", reading.get("pointOfMeasureDynamicTagId"));
		JSONObject first = (JSONObject) ((JSONArray) reading.get("readings")).get(0);
		assertEquals("recording1.wav", first.get("wave"));
		assertEquals(42.5, ((JSONObject) ((JSONArray) first.get("reading")).get(0)).get("valueDouble"));
		assertEquals(256044, tar.get("recording1.wav").length);
		AudioInputStream k32 = AudioSystem.getAudioInputStream(new ByteArrayInputStream(tar.get("recording1_32k.wav")));
		assertEquals(32000f, k32.getFormat().getSampleRate());
		// One second at 32 kHz gives 32000 frames, the same duration as the 128000-sample
		// original.
		assertEquals(32000, k32.getFrameLength());
	}

	@Test
	void readingOfAStaticPointIsJsonAlone() throws Exception {
		addReadings();
		Map<String, byte[]> tar = untar(request(DEVICE_PORT, "GET", "/getReading?tagId=S1&readingsNumber=1", ""));
		// A static point has no recording, so the tar holds only reading.json, carrying both
		// seeded static readings.
		assertEquals(1, tar.size());
		JSONObject reading = (JSONObject) json(new String(tar.get("reading.json"), StandardCharsets.UTF_8));
		assertEquals(2, ((JSONArray) reading.get("readings")).size());
		// param1 of the static reading is reported under the key "emissivity".
		assertEquals(0.95, ((JSONObject) ((JSONArray) reading.get("readings")).get(0)).get("emissivity"));
		// Three readings in the tree: the one dynamic and the two static readings seeded by
		// addReadings.
		assertTrue(get(DEVICE_PORT, "/getTree").contains("\"readings\":3"));
	}

	@Test
	void getWaveDownloadsTheRecordings() throws Exception {
		Files.write(Paths.get("/mnt/media/card/records/recording2.wav"), new byte[] { 1, 2 });
		assertEquals("{\"status\":\"OK\"}", get(DEVICE_PORT, "/getWave"));
		// getWave writes its tar under data/ in the user folder set in start.
		assertTrue(untar(Files.readAllBytes(work.resolve("data/sdt340wav.tar"))).containsKey("recording2.wav"));
	}

	@Test
	void hardwareCodeAndLicence() throws Exception {
		JSONObject code = (JSONObject) json(get(DEVICE_PORT, "/getHardwareCode"));
		assertTrue((Long) code.get("hardwareCode") >= 0);
		assertEquals("{\"licence\":\"NOK\"}", post(DEVICE_PORT, "/checkLicence",
				"{\"serialNr\":\"1\",\"hardwareCode\":\"" + code.get("hardwareCode") + "\",\"licenceNr\":\"123\"}"));
		assertTrue(post(DEVICE_PORT, "/checkLicence", "{\"serialNr\":\"x\",\"hardwareCode\":\"1\",\"licenceNr\":\"1\"}")
				.startsWith("{\"ERR\":"));
	}

	@Test
	void deviceUpdateDownloadsANewerPackage() throws Exception {
		// updates is relative to the test JVM's working folder; finally removes it along with the
		// package.
		Path updates = Files.createDirectories(Paths.get("updates"));
		Path pack = updates.resolve("updatePackage_5.self");
		try {
			deviceServer.getDeviceManager().getConfig();
			// getConfig runs first so the device's updatePackageNo, 1 in the XML, is loaded. With
			// no package file present, checkDeviceUpdate answers false.
			assertFalse(deviceServer.getDeviceManager().checkDeviceUpdate());
			Path ran = work.resolve("ran");
			// The package is a shell script; running it writes 5 into the file ran, which proves
			// it was executed.
			Files.write(pack, ("#!/bin/sh\necho 5 > " + ran + "\n").getBytes(StandardCharsets.UTF_8));
			assertTrue(deviceServer.getDeviceManager().checkDeviceUpdate());
			DeviceConnection connection = new DeviceConnection("127.0.0.1", COMMAND_PORT, 5000, null, false, false);
			assertTrue(connection.canConnect());
			// The upload reads the package from the system temp folder, where checkDeviceUpdate is
			// expected to have placed it.
			assertTrue(connection.uploadAndRunUpdatePackage(System.getProperty("java.io.tmpdir") + "/updatePackage_5.self"));
			assertEquals("5\n", new String(Files.readAllBytes(ran), StandardCharsets.UTF_8));
		} finally {
			Files.delete(pack);
			Files.delete(updates);
		}
	}

	@Test
	void emptyDatabasesAreCreated() throws Exception {
		assertTrue(new EmptyDatabases().creatNewDatabases(work.toString()));
		assertTrue(Files.exists(work.resolve("sdt280_empty.db")));
		assertTrue(Files.exists(work.resolve("sdt280_sensors_empty.db")));
	}

	@Test
	void emulatorWorksOnTheLocalFiles() throws Exception {
		JSONObject config = (JSONObject) json(get(EMULATOR_PORT, "/getConfig"));
		// The emulator server's config comes from setEmulator, not from the XML, so firmware reads
		// "emulator" and the message stays empty.
		assertEquals("emulator", config.get("firmware"));
		assertEquals("", ((JSONObject) ((JSONArray) json(get(EMULATOR_PORT, "/getConnectedDevices"))).get(0)).get("message"));
		assertEquals(OK_TREE, post(EMULATOR_PORT, "/setTree", TREE));
		assertTrue(get(EMULATOR_PORT, "/getTree").contains("\"tagid\":\"DP1\""));
		assertEquals("{\"status\":\"OK\"}", get(EMULATOR_PORT, "/delTree"));
		// In emulator mode, writeSth answers with an error and getWave with NOK.
		assertTrue(get(EMULATOR_PORT, "/writeSth?newValue=a&toFile=/tmp/a").startsWith("{\"ERR\""));
		assertEquals("{\"status\":\"NOK\"}", get(EMULATOR_PORT, "/getWave"));
	}
}
