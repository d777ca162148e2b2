package com.fenvolia.intents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the check-in service's API stand-in (stubs/api/ApiStub.java) as its own process on
 * port 443 of the api.stub.host address (127.0.0.1 unless set), once per JVM, and reads or
 * resets its request log. Relies on the build's target/api-stub.jks and on the JVM settings
 * surefire passes (hosts file mapping api.foursquare.com to that address, trust store holding
 * the stand-in's certificate).
 */
public class ApiStubServer {
	/** Signed-in account Alex Doe (user 1001). */
	public static final String TOKEN_A = "TOKENA1";
	/** Another account, Sam Roe (user 1002). */
	public static final String TOKEN_B = "TOKENB2";
	private static final String ADMIN_URL = "https://api.foursquare.com/stub/";
	/** A system property, because each Robolectric sandbox loads this class anew. */
	private static final String STARTED = "apistub.started";
	/** The loopback address that the build's hosts file gives the service's host names. */
	private static final String HOST = System.getProperty("api.stub.host", "127.0.0.1");

	/**
	 * Starts the stand-in unless this JVM already did or something already listens on port 443,
	 * and waits (up to a minute) until it accepts connections.
	 */
	public static void start() {
		synchronized (System.getProperties()) {
			if (System.getProperty(STARTED) != null)
				return;
			if (!accepts()) {
				ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
						"-Djavax.net.ssl.keyStore=target/api-stub.jks", "-Djavax.net.ssl.keyStorePassword=changeit",
						"stubs/api/ApiStub.java", "stubs/api/venues.tsv", "443", HOST);
				builder.redirectErrorStream(true).redirectOutput(new File("target/api-stub.log"));
				final Process process;
				try {
					process = builder.start();
				} catch (IOException e) {
					throw new IllegalStateException("Cannot start the API stand-in", e);
				}
				Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
				// Counted waits rather than clock time, which a sandbox may fake.
				for (int i = 0; !accepts(); i++) {
					if (!process.isAlive() || i > 300)
						throw new IllegalStateException("The API stand-in did not start; see target/api-stub.log");
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			System.setProperty(STARTED, "true");
		}
	}

	/**
	 * The stand-in's log of requests since its start or the last reset:
	 * {"requests":[{"method":"POST","path":"/v2/checkins/add","params":{"venueId":"…",…}},…]}.
	 */
	public static String requests() {
		return call("GET", "requests");
	}

	/** How many logged requests have this method and path, e.g. ("POST", "/v2/checkins/add"). */
	public static int countRequests(String method, String path) {
		String log = requests();
		String entry = "{\"method\":\"" + method + "\",\"path\":\"" + path + "\"";
		int count = 0;
		for (int i = log.indexOf(entry); i >= 0; i = log.indexOf(entry, i + 1))
			count++;
		return count;
	}

	/** Empties the request log and brings the stand-in's store back to its seed. */
	public static void reset() {
		call("POST", "reset");
	}

	private static String call(String method, String name) {
		start();
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(ADMIN_URL + name).openConnection();
			connection.setRequestMethod(method);
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException("API stand-in: " + method + " " + name, e);
		}
	}

	private static boolean accepts() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(HOST, 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
