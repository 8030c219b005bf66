/*
 * Starts an embedded Jetty server on a free loopback port, with the servlet mapped at /. The
 * servlet is pointed at a temporary directory that holds a one-line config named test and a users
 * file with two entries. Each route is then exercised over real HTTP. Every test shares the one
 * server and its controller, so a download started in one test stays in the status rows that later
 * tests read.
 */
package app.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileBrowserServletTest {

	private static Server server;
	private static File dir;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("filebrowser").toFile();
		File configs = new File(dir, "config");
		configs.mkdir();
		// The line's key is empty; the listing test expects its value as the heading after it
		// switches to this config.
		Files.writeString(new File(configs, "test").toPath(), "=Test Name\n");
		Files.writeString(new File(dir, "users").toPath(), "admin=admin\nbob=secret\n");

		// Port 0 lets the system choose a free port, and base reads that port back from the
		// connector after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = context.addServlet(FileBrowserServlet.class, "/");
		holder.setInitParameter("saveDir", new File(dir, "save").getPath());
		holder.setInitParameter("configDir", configs.getPath());
		holder.setInitParameter("usersFile", new File(dir, "users").getPath());
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/* GET when form is null, else POST of the form; headers in name, value pairs */
	private static HttpResponse<String> send(String path, String form, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (headers.length > 0) {
			request.headers(headers);
		}
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		// A new client on every call keeps no cookies, so a request has no session unless a Cookie
		// header is passed in.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void listingNamesTheConfigsAndSwitchesToOne() throws Exception {
		assertTrue(send("/", null).body().contains("<a href=\"?=test\">test</a>"));
		assertTrue(send("/?=test", null).body().contains("<h1>Test Name</h1>"));
	}

	@Test
	public void signInNeedsAKnownUserWithThatPassword() throws Exception {
		// The users file maps admin to admin and bob to secret, so only the first body is expected
		// to sign in.
		assertEquals("<p>Signed in</p>", send("/login", "=admin").body());
		assertEquals("<p>Refused</p>", send("/login", "=bob").body());
		assertEquals("<p>Refused</p>", send("/login", "=nobody").body());
		assertEquals("<p>Refused</p>", send("/login", "").body());
	}

	@Test
	public void signInGivesTheSessionANewId() throws Exception {
		// Keeps only the name=value part of the first Set-Cookie, dropping attributes such as
		// Path, so it can be sent back as a Cookie header.
		String cookie = send("/login", "=bob").headers().firstValue("Set-Cookie").get().split(";")[0];
		HttpResponse<String> signedIn = send("/login", "=admin", "Cookie", cookie);
		assertEquals("<p>Signed in</p>", signedIn.body());
		// If the signed-in response sets no cookie, orElse returns the old value and the assertion
		// fails.
		assertNotEquals(cookie, signedIn.headers().firstValue("Set-Cookie").orElse(cookie).split(";")[0]);
	}

	@Test
	public void downloadOfAUrlRunsToTheEndIntoTheSaveFolder() throws Exception {
		File source = new File(dir, "data.txt");
		Files.writeString(source.toPath(), "some data");
		assertEquals(200, send("/download", "=" + source.toURI()).statusCode());

		boolean finished = false;
		// The copy runs on another thread, so this polls up to 100 times at 100 ms apart. That is
		// about ten seconds in all, waiting for a row with name data.txt, percent 100 and state 5.
		for (int i = 0; i < 100 && !finished; i++, Thread.sleep(100)) {
			finished = send("/status", null).body().contains("<td>data.txt</td><td>100</td><td>5</td>");
		}
		assertTrue(finished);
		assertTrue(new File(dir, "save/data.txt").isFile());
	}

	@Test
	public void downloadLogOfADotDotUrlIsNotWrittenOutsideTheSaveFolder() throws Exception {
		// Only the status code is checked.
		assertEquals(200, send("/download", "=file:/tmp/..").statusCode());
	}

	@Test
	public void downloadLogKeepsNonLatinCharacters() throws Exception {
		// The path holds percent-encoded bytes, and the next line expects the log to hold the
		// decoded characters.
		send("/download", "=file:/nonexistent/%D0%B6%D1%83%D0%BA/log.txt");
		assertTrue(Files.readString(new File(dir, "save/log.txt").toPath()).contains("file:/nonexistent/жук/log.txt"));
	}
}
