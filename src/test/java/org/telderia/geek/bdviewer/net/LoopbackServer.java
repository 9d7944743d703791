package org.telderia.geek.bdviewer.net;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * A server on this machine's loopback (127.0.0.1) that serves one folder to one account, LOGIN
 * with PASSWORD, on a free port: Samba (Debian's smbd, SMB1 allowed for jcifs), WebDAV (Debian's
 * rclone), SFTP (Debian's rclone) or FTP (Apache FtpServer). The files of the Debian servers go
 * under target/net-servers.
 */
public abstract class LoopbackServer implements Closeable {

	public static final String HOST = "127.0.0.1";

	public static final String LOGIN = "reader";

	public static final String PASSWORD = "secret";

	/** The name of the Samba share. */
	public static final String SAMBA_SHARE = "comics";

	private static final long START_MILLIS = 20000;

	protected int port;

	public int port() {
		return this.port;
	}

	/** A port on the loopback that nothing listens on, as it was a moment ago. */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
			return socket.getLocalPort();
		}
	}

	private static File workFolder(String name) throws IOException {
		File folder = new File("target/net-servers/" + name).getAbsoluteFile();
		if (folder.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		folder.mkdirs();
		return folder;
	}

	/**
	 * Debian's smbd with one read-only share, SAMBA_SHARE, over the folder. The account is a
	 * Samba one, mapped to root (the tests run as root), so the machine gets no new user.
	 */
	public static LoopbackServer samba(File folder) throws IOException, InterruptedException {
		File work = workFolder("samba");
		for (String sub : new String[] { "private", "lock", "state", "cache", "pid", "ncalrpc" }) {
			new File(work, sub).mkdirs();
		}
		int port = freePort();
		File conf = new File(work, "smb.conf");
		write(new File(work, "users.map"), "root = " + LOGIN + "\n");
		write(conf, "[global]\n"
				+ "server role = standalone server\n"
				+ "server min protocol = NT1\n"
				+ "ntlm auth = yes\n"
				+ "interfaces = " + HOST + "\n"
				+ "bind interfaces only = yes\n"
				+ "smb ports = " + port + "\n"
				+ "disable netbios = yes\n"
				+ "private dir = " + work + "/private\n"
				+ "lock directory = " + work + "/lock\n"
				+ "state directory = " + work + "/state\n"
				+ "cache directory = " + work + "/cache\n"
				+ "pid directory = " + work + "/pid\n"
				+ "ncalrpc dir = " + work + "/ncalrpc\n"
				+ "passdb backend = tdbsam:" + work + "/private/passdb.tdb\n"
				+ "username map = " + work + "/users.map\n"
				+ "log file = " + work + "/log.%m\n"
				+ "load printers = no\n"
				+ "printcap name = /dev/null\n"
				+ "disable spoolss = yes\n"
				+ "[" + SAMBA_SHARE + "]\n"
				+ "path = " + folder.getAbsolutePath() + "\n"
				+ "read only = yes\n");
		Process passwd = new ProcessBuilder("/usr/bin/smbpasswd", "-c", conf.getPath(), "-a", "-s", "root")
				.redirectErrorStream(true).redirectOutput(new File(work, "smbpasswd.log")).start();
		try (OutputStream in = passwd.getOutputStream()) {
			in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if (!passwd.waitFor(20, TimeUnit.SECONDS) || passwd.exitValue() != 0) {
			throw new IOException("smbpasswd failed, see " + work + "/smbpasswd.log");
		}
		return new ProcessServer(port, new ProcessBuilder("/usr/sbin/smbd", "--foreground",
				"--debug-stdout", "-s", conf.getPath()), new File(work, "smbd.log"));
	}

	/** Debian's rclone serving the folder over WebDAV; it lists the folder anew on each request. */
	public static LoopbackServer webDav(File folder) throws IOException, InterruptedException {
		File work = workFolder("webdav");
		int port = freePort();
		return new ProcessServer(port, new ProcessBuilder("/usr/bin/rclone", "serve", "webdav", "--config",
				new File(work, "rclone.conf").getPath(), "--dir-cache-time", "0s", "--addr", HOST + ":" + port, "--user", LOGIN, "--pass", PASSWORD,
				folder.getAbsolutePath()), new File(work, "rclone.log"));
	}

	/**
	 * Debian's rclone serving the folder over SFTP. Its host keys are made at its first start; JSch
	 * picks the ECDSA one (it knows no ed25519).
	 */
	public static LoopbackServer sftp(File folder) throws IOException, InterruptedException {
		File work = workFolder("sftp");
		int port = freePort();
		return new ProcessServer(port, new ProcessBuilder("/usr/bin/rclone", "serve", "sftp", "--config",
				new File(work, "rclone.conf").getPath(), "--cache-dir", new File(work, "cache").getPath(),
				"--dir-cache-time", "0s", "--addr", HOST + ":" + port, "--user", LOGIN, "--pass", PASSWORD,
				folder.getAbsolutePath()), new File(work, "rclone.log"));
	}

	/** Apache FtpServer over the folder, passive transfers on the loopback. */
	public static LoopbackServer ftp(File folder) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(HOST);
		int port = freePort();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		File userFile = new File(workFolder("ftp"), "users.properties");
		userFile.createNewFile();
		users.setFile(userFile);
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		factory.setUserManager(users.createUserManager());
		BaseUser user = new BaseUser();
		user.setName(LOGIN);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(folder.getAbsolutePath());
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		LoopbackServer server = new LoopbackServer() {
			@Override
			public void close() {
				ftp.stop();
			}
		};
		server.port = port;
		return server;
	}

	private static void write(File file, String text) throws IOException {
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			out.write(text);
		}
	}

	/** A server that runs as a process, ended with its children on close. */
	private static final class ProcessServer extends LoopbackServer {

		private final Process process;

		ProcessServer(int port, ProcessBuilder command, File log) throws IOException, InterruptedException {
			this.port = port;
			this.process = command.redirectErrorStream(true).redirectOutput(log).start();
			long end = System.currentTimeMillis() + START_MILLIS;
			while (true) {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(HOST, port), 500);
					return;
				} catch (IOException e) {
					if (!process.isAlive() || System.currentTimeMillis() > end) {
						close();
						throw new IOException(command.command().get(0) + " did not start, see " + log, e);
					}
					Thread.sleep(50);
				}
			}
		}

		@Override
		public void close() {
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
			try {
				if (!process.waitFor(10, TimeUnit.SECONDS)) {
					process.descendants().forEach(ProcessHandle::destroyForcibly);
					process.destroyForcibly();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
