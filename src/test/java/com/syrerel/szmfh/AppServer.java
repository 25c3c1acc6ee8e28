/*
 * Starts a Python stub server as a child process, each instance on its own temporary copy of
 * stubs/server/data, so writes from one test are never seen by another. The constructor blocks
 * until the first output line and takes the address from it. A daemon thread then appends every
 * later line to log. Tests read log and files under data, change settings with set, and end the
 * process with close().
 */
package com.syrerel.szmfh;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Runs stubs/server/app_server.py on a free port of this machine, on a copy of its data folder. */
public final class AppServer implements Closeable {
	public final File data;
	public final String address;
	/** What the server printed: a line a request ("POST /path?query HTTP/1.1"), as a server's log keeps it. */
	public final StringBuffer log = new StringBuffer();
	private final Process process;

	public AppServer() throws IOException {
		data = Files.createTempDirectory("app_server").toFile();
		Path from = new File("stubs/server/data").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// walk lists a folder before its contents, so copying the folder creates it before the
			// files inside it are copied.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Port 0 lets the system pick a free port; stderr is merged so the drain thread reads it
		// too.
		process = new ProcessBuilder("python3", "stubs/server/app_server.py", "--port", "0", "--data", data.getPath())
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null) throw new IOException("app_server did not start");
		// Everything after the last space of the first line is taken as the address.
		address = line.substring(line.lastIndexOf(' ') + 1);
		// An IOException, such as the stream closing when the process ends, stops the drain
		// quietly.
		Thread drain = new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) log.append(l).append('\n'); } catch (IOException e) { } });
		drain.setDaemon(true);
		drain.start();
	}

	/** Replaces "key": "value" in the server's server.json. */
	public void set(String key, String value) throws IOException {
		File f = new File(data, "server.json");
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Only the first "key": "text" pair with a string value is replaced.
		s = s.replaceFirst("\"" + key + "\":\\s*\"[^\"]*\"", "\"" + key + "\": \"" + value + "\"");
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		process.destroy();
	}
}
