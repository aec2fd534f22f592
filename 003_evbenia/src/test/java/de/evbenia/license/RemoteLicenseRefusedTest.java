/*
 * Verifies that a refused remote license request fails without replacing the license already in
 * force. The order of steps matters: a free port is found, the server process is started and its
 * ready line awaited, and the settings are written. Only then is the LicenseManager created and
 * started. The express license that is current after start is the baseline that the refused
 * request must leave untouched.
 */
package de.evbenia.license;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.startup.SystemConfigManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A license request goes to the license server stand-in (stubs/license-server, started as a
 * process on a free port), which refuses it; the express license stays in force.
 */
class RemoteLicenseRefusedTest {

	@Test
	void refusedRequestEndsInLicenseExceptionAndKeepsTheExpressLicense(@TempDir Path dir) throws Exception {
		int port;
		// Port 0 asks the operating system for a free port; the socket closes at once so the
		// server process can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the server source file with the java launcher of the running JVM; the path is
		// relative to the working directory, and merging stderr into stdout lets the ready line be
		// read from one stream.
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"../stubs/license-server/LicenseServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		try {
			// the stand-in prints one line once it listens
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// Both properties are set before the LicenseManager is created, pointing it at the
			// temporary folder and the local server.
			SystemConfigManager.getDefault().addProperty("evbenia.instance.area", dir.resolve("instance").toString());
			SystemConfigManager.getDefault().addProperty("evbenia.licenseService", "http://localhost:" + port + "/Licenses.lic");

			LicenseManager lm = new LicenseManager();
			lm.start();
			ILicenseInfo express = AccessControlObservables.license.get();
			assertTrue(express.isExpressEdition());

			LicenseException e = assertThrows(LicenseException.class, () -> lm.requestRemoteLicense("ORDER-4711"));
			assertTrue(e.isError(LicenseErrors.WRONG_KEY), e.toString());
			// assertSame, not equals: the very object published before the request must still be
			// current.
			assertSame(express, AccessControlObservables.license.get());
		} finally {
			// Ends the server process even when an assertion fails.
			server.destroy();
		}
	}
}
