package com.bririnix.newpack;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renrenia.querybuilders.URLBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Test helper: runs stubs/server on a free port of this machine over a copy of its data (so a
 * test may edit it), points the app's server setting at it, and installs the guide through the
 * app's own InsertAllData as the splash does.
 */
public class StubServer implements AutoCloseable {

	/** The year the copied agenda's events lie in, so that none has ended whatever the day the tests run. */
	public static final int NEXT_YEAR = java.time.Year.now().getValue() + 1;

	/**
	 * A temporary copy, so tests may edit or rewrite its files.
	 */
	public final Path data;
	private final Process process;

	public StubServer() throws Exception {
		data = Files.createTempDirectory("guide-data");
		Path source = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists each directory before its files, so directories exist before their
			// files are copied. The root maps onto data itself, which REPLACE_EXISTING allows
			// while data is still empty.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, data.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path agenda = data.resolve("agenda.json");
		// Moves the events dated "2027-" into NEXT_YEAR.
		Files.write(agenda, new String(Files.readAllBytes(agenda), "UTF-8").replace("\"2027-", "\"" + NEXT_YEAR + "-").getBytes("UTF-8"));
		// With port 0 the server takes a free port and prints the address it got.
		process = new ProcessBuilder("python3", "stubs/server/guide_server.py", "--port", "0", "--data", data.toString(),
				"--mail-log", data.resolve("sent_mail.log").toString()).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = output.readLine();
		// Skips all output up to the listening line. If the server exits first, readLine returns
		// null and this throws NullPointerException.
		while (!line.startsWith("listening on")) {
			line = output.readLine();
		}
		// Everything from "http" on is the server's base URL.
		System.setProperty(URLBuilder.SERVER_PROPERTY, line.substring(line.indexOf("http")));
	}

	/** Runs the first install for a language to its end and returns the task's status. */
	public static String install(Context context, String lang) {
		// An array so the anonymous listener can set the status.
		final String[] status = new String[1];
		new InsertAllData(context, new InsertAllData.InsertAllDataListener() {
			public void onStartInsertingData() {}
			public void onProgressStatusUpdate(double percentage) {}
			public void onFinishInsertingData(String s) { status[0] = s; }
		}, lang).execute();
		// If the install never ends within 30 s, this returns null.
		waitFor(() -> status[0] != null);
		return status[0];
	}

	/** Keeps the main looper turning while background tasks run, until the condition holds (30 s at most). */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Runs the main-thread work posted so far, such as the background tasks' results.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Gives the background threads time between two turns of the looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more turn even when the condition already held, so waitFor(() -> true) drains the
		// main looper once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A server on this machine that gives every query the same answer: for answers the stub server never gives. */
	public static HttpServer answering(String body) throws IOException {
		// Port 0 takes a free port; backlog 0 leaves the queue length to the system.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Sends the exact body length, so the client knows where the answer ends.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The setting stays on this port after the caller stops the server, until close() of the
		// StubServer clears it.
		System.setProperty(URLBuilder.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	@Override
	public void close() {
		process.destroy();
		// Clears the setting so a later test can't reach a stopped server.
		System.clearProperty(URLBuilder.SERVER_PROPERTY);
	}
}
