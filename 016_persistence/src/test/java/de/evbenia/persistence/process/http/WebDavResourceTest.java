/*
 * Runs a write, list, rename and read cycle against a real WebDAV server, which is started as a
 * child process once for the whole class. It also checks credentials that are answered through a
 * listener, and folders created below a host path the server does not have yet. The server runs
 * from a shell script on a port that was free just before, and the setup waits until the server
 * accepts connections.
 */
package de.evbenia.persistence.process.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A repository resource on the local WebDAV server (stubs/webdav/start.sh: Apache httpd with
 * mod_dav and basic authentication, on a free port) is written, listed, moved and read back
 * through Resource.
 */
class WebDavResourceTest {

	private static Process server;
	private static int port;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port. The socket closes before the script starts, so
		// the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("bash", "../stubs/webdav/start.sh", String.valueOf(port)).inheritIO().start();
		// Polls up to 100 times, 100 ms apart, so about ten seconds. A process that already died
		// fails at once instead of waiting out the loop.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				if (!server.isAlive())
					fail("the WebDAV server did not start (needs the Debian packages apache2 and apache2-utils)");
				Thread.sleep(100);
			}
		}
		fail("the WebDAV server does not answer on port " + port);
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		server.destroy();
		// Waiting for the server to end means it is gone before the next run starts one.
		server.waitFor();
	}

	@Test
	void resourceIsWrittenListedMovedAndReadBack() throws IOException {
		Host host = ResourceManager.createHost("http://localhost:" + port + "/dav/");
		Auth auth = new Auth();
		// The authority is the host and port of the server URL.
		auth.setAuthority("localhost:" + port);
		auth.setUserName("evbenia");
		auth.setPassword("evbenia");
		host.addAuth(auth);
		Resource file = host.getRootResource().createResource("repo/main.jcmr");

		file.write("first");
		// Right after the write, the directory holds only this file.
		assertEquals(List.of(file), file.getDirectory().members());

		file.rename("main.jcmr.old");
		assertEquals("repo/main.jcmr.old", file.path);
		assertEquals("first", file.read());
		assertEquals(List.of(file), file.getDirectory().members());
		assertTrue(file.exists(true));
		// After the move, the old path must no longer exist on the server.
		assertFalse(host.getRootResource().createResource("repo/main.jcmr").exists(true));
	}

	/**
	 * As in the credentials dialog: a wrong password first, then the right one, typed slower than
	 * the server keeps an idle connection open.
	 */
	@Test
	void wrongThenRightPasswordGetsIn() throws IOException {
		Host host = ResourceManager.createHost("http://localhost:" + port + "/dav/");
		List<String> passwords = new ArrayList<>(List.of("wrong", "evbenia"));
		// Each request for credentials takes the next password, first the wrong one and then the
		// right one. The six-second pause before the right answer outlasts the server's idle
		// timeout, so the retry has to work on a fresh connection.
		HttpResourceManager.requireCredentials.addListener(c -> {
			Auth auth = c.getData();
			auth.setUserName("evbenia");
			auth.setPassword(passwords.remove(0));
			if (passwords.isEmpty()) {
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e) {
				}
			}
		});
		assertTrue(host.getRootResource().exists(true));
		// An empty list proves that the wrong password was refused and the credentials were asked
		// for a second time.
		assertTrue(passwords.isEmpty());
	}

	/** As for a repository at .../dav/repos/team/, whose folders the server does not have yet. */
	@Test
	void missingFoldersAboveTheHostAreCreated() throws IOException {
		Host host = ResourceManager.createHost("http://localhost:" + port + "/dav/repos/team/");
		Auth auth = new Auth();
		auth.setAuthority("localhost:" + port);
		auth.setUserName("evbenia");
		auth.setPassword("evbenia");
		host.addAuth(auth);
		// Writing here needs repos/team/ and logs/x/ to be created on the server first, and the
		// read back shows that they were.
		Resource file = host.getRootResource().createResource("logs/x/error.log");
		file.write("log");
		assertEquals("log", file.read());
	}
}
