package org.telderia.geek.bdviewer.provider.dlna;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A DLNA media server on this machine for the tests: Debian's rclone serving a folder
 * ({@code rclone serve dlna}). UPnP finds servers by multicast, which the loopback interface does
 * not carry for UPnP stacks, so the server runs in a network namespace of its own, joined to this
 * one by a veth pair: both ends are on this machine, and multicast goes nowhere else. The UPnP
 * stack of the app is told to use that interface only (jUPnP's org.jupnp.network.useInterfaces),
 * as a phone has only its Wi-Fi. Needs root (CI and the developers' machines run as root).
 */
public final class DlnaServer implements AutoCloseable {

	/** Names and addresses of this test process, so that two test runs do not meet. */
	private static final long ID = ProcessHandle.current().pid() % 32768;
	private static final String NAMESPACE = "bdv-dlna-" + ID;
	private static final String HOST_SIDE = "bdv" + ID + "h";
	private static final String SERVER_SIDE = "bdv" + ID + "s";
	/** A /30 of the range set aside for network tests, 198.18.0.0/15 (RFC 2544). */
	private static final String HOST_ADDRESS = address(1);
	private static final String SERVER_ADDRESS = address(2);
	private static final int PORT = 7879;
	private static final String INTERFACES_PROPERTY = "org.jupnp.network.useInterfaces";

	private final Process rclone;
	private final File log;

	public DlnaServer(final File folder, final String name) throws IOException, InterruptedException {
		clean();
		run("ip", "netns", "add", NAMESPACE);
		run("ip", "link", "add", HOST_SIDE, "type", "veth", "peer", "name", SERVER_SIDE, "netns", NAMESPACE);
		run("ip", "addr", "add", HOST_ADDRESS + "/30", "dev", HOST_SIDE);
		run("ip", "link", "set", HOST_SIDE, "up");
		run("ip", "-n", NAMESPACE, "addr", "add", SERVER_ADDRESS + "/30", "dev", SERVER_SIDE);
		run("ip", "-n", NAMESPACE, "link", "set", SERVER_SIDE, "up");
		run("ip", "-n", NAMESPACE, "link", "set", "lo", "up");
		log = File.createTempFile("rclone-dlna", ".log");
		rclone = new ProcessBuilder("ip", "netns", "exec", NAMESPACE, "rclone", "serve", "dlna", folder.getAbsolutePath(),
				"--addr", SERVER_ADDRESS + ":" + PORT, "--name", name, "--interface", SERVER_SIDE, "--dir-cache-time", "0s").redirectErrorStream(true).redirectOutput(log).start();
		waitForPort();
		System.setProperty(INTERFACES_PROPERTY, HOST_SIDE);
	}

	private static String address(final int host) {
		final long value = (198L << 24) + (18L << 16) + ID * 4 + host;
		return (value >> 24) + "." + ((value >> 16) & 255) + "." + ((value >> 8) & 255) + "." + (value & 255);
	}

	/** Waits until the server answers on its HTTP port. */
	private void waitForPort() throws IOException, InterruptedException {
		final long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (!rclone.isAlive()) {
				break;
			}
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(SERVER_ADDRESS, PORT), 500);
				return;
			} catch (final IOException e) {
				Thread.sleep(100);
			}
		}
		close();
		throw new IOException("rclone serve dlna did not start: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}

	@Override
	public void close() throws InterruptedException {
		System.clearProperty(INTERFACES_PROPERTY);
		rclone.destroy();
		rclone.waitFor();
		clean();
		log.delete();
	}

	/** Removes the namespace and the veth pair that a run left. */
	private static void clean() throws InterruptedException {
		try {
			exec("ip", "netns", "del", NAMESPACE);
			exec("ip", "link", "del", HOST_SIDE);
		} catch (final IOException e) {
			throw new IllegalStateException("ip (iproute2) is needed", e);
		}
	}

	private static void run(final String... command) throws IOException, InterruptedException {
		final List<String> output = new ArrayList<String>();
		if (exec(command, output) != 0) {
			throw new IOException(Arrays.asList(command) + " failed: " + output);
		}
	}

	private static int exec(final String... command) throws IOException, InterruptedException {
		return exec(command, new ArrayList<String>());
	}

	private static int exec(final String[] command, final List<String> output) throws IOException, InterruptedException {
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		output.add(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		return process.waitFor();
	}
}
