/*
 * Plain stand-in for the SDT340 device, which cannot be had here. It uses this machine's
 * filesystem as the device's: SSH on 127.0.0.1:22 (user root, any password) with SFTP and exec
 * through /bin/sh -c, and the command port on 127.0.0.1 at the setting "serverport".
 * Start: java -cp target/SDTDeviceController.jar standin.device.DeviceStandIn
 */
package standin.device;

import com.lordalio.device.EmptyDatabases;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.ResourceBundle;

import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DeviceStandIn {
	private int commandPort;
	private SshServer sshd;
	private ServerSocket commandServer;

	public DeviceStandIn(int commandPort) {
		this.commandPort = commandPort;
	}

	public static void main(String[] args) throws Exception {
		new DeviceStandIn(Integer.parseInt(ResourceBundle.getBundle("SDTDeviceController").getString("serverport")))
				.start();
		System.out.println("Device stand-in running");
	}

	public void start() throws Exception {
		prepareFiles();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(22);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "root".equals(user));
		sshd.setFileSystemFactory(new NativeFileSystemFactory());
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setCommandFactory((channel, command) -> new Exec(command));
		sshd.start();
		commandServer = new ServerSocket(commandPort, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::serveCommands).start();
	}

	public void stop() throws Exception {
		sshd.stop(true);
		commandServer.close();
	}

	/**
	 * Makes the folders, databases and identity files of the device where they are missing.
	 */
	static void prepareFiles() throws Exception {
		for (String dir : new String[] { "/mnt/media/card/records", "/var/sdt280info/Log", "/var/sdt280info/records" })
			new File(dir).mkdirs();
		Path empty = null;
		for (String db : new String[] { "/mnt/media/card/records/sdt280.db", "/var/sdt280info/sdt280.db" }) {
			if (new File(db).exists())
				continue;
			if (empty == null) {
				empty = Files.createTempDirectory("sdt280");
				if (!new EmptyDatabases().creatNewDatabases(empty.toString()))
					throw new Exception("Failed to create the device databases");
			}
			Files.copy(empty.resolve("sdt280_sensors_empty.db"), Paths.get(db));
		}
		writeIfMissing("/var/sdt280info/sdtappInfo.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sdtappInfo>\n"
				+ "\t<firmware>SDT340 15000</firmware>\n\t<firmwareNo>15000</firmwareNo>\n\t<kernel>4.14.98</kernel>\n"
				+ "\t<fpga>2.1</fpga>\n\t<uboot>2018.03</uboot>\n\t<pcb_issue>C</pcb_issue>\n"
				+ "\t<pcb_SerialID>00000001</pcb_SerialID>\n\t<eq_num>340-0001</eq_num>\n\t<pcb_num>1</pcb_num>\n"
				+ "\t<pcbId>1</pcbId>\n\t<updatePackageNo>1</updatePackageNo>\n</sdtappInfo>\n");
		writeIfMissing("/var/sdt280info/Log/updatePackageVersion.log", "SDT340#1.0.0\n");
	}

	private static void writeIfMissing(String file, String content) throws Exception {
		if (!new File(file).exists())
			Files.write(Paths.get(file), content.getBytes(StandardCharsets.UTF_8));
	}

	private void serveCommands() {
		while (!commandServer.isClosed()) {
			try (Socket socket = commandServer.accept()) {
				String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
						.readLine();
				JSONObject cmd = (JSONObject) new JSONParser().parse(line);
				JSONObject answer = new JSONObject();
				answer.put("setdate", parses("ddMMyy", cmd.get("setdate")));
				answer.put("settime", parses("HHmmss", cmd.get("settime")));
				PrintWriter out = new PrintWriter(socket.getOutputStream());
				out.print(answer.toJSONString());
				out.flush();
			} catch (Exception e) {
				System.out.println("Command port: " + e.getMessage());
			}
		}
	}

	private static int parses(String pattern, Object value) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			String text = (String) value;
			return text.length() == pattern.length() && format.parse(text) != null ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Runs a command with /bin/sh -c; the device's own start and stop commands only succeed.
	 */
	private static class Exec implements Command {
		private String command;
		private OutputStream out;
		private ExitCallback exit;

		Exec(String command) {
			this.command = command;
		}

		public void start(ChannelSession channel, Environment env) {
			new Thread(() -> {
				int status = 0;
				try {
					if (!command.equals("/sbin/sdt280stop") && !command.equals("/sbin/sdt280start")) {
						Process p = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
						p.getOutputStream().close();
						InputStream in = p.getInputStream();
						byte[] buffer = new byte[4096];
						int n;
						while ((n = in.read(buffer)) > 0)
							out.write(buffer, 0, n);
						status = p.waitFor();
					}
					out.flush();
				} catch (Exception e) {
					status = 1;
				}
				exit.onExit(status);
			}).start();
		}

		public void destroy(ChannelSession channel) {
		}

		public void setExitCallback(ExitCallback callback) {
			exit = callback;
		}

		public void setInputStream(InputStream in) {
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
		}
	}
}
