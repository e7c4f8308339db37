/*
 * Integration tests that reach the deployed WAR over real sockets. One test uploads a package
 * through the WebAdmin helpers and downloads it again with the FTP client. Another creates a
 * scheduling, sends an agent status message through the messaging controller, and polls the
 * scheduling list until the status changes. A third deletes and recreates marker files in the
 * deployments directory and checks that both ports close and then reopen. Before any test, the
 * local messaging directory is emptied; after all of them, the controller the status test used is
 * shut down.
 */
package com.belrelia.updater.web;

import static com.belrelia.updater.web.WebAdmin.JSON;
import static com.belrelia.updater.web.WebAdmin.get;
import static com.belrelia.updater.web.WebAdmin.node;
import static com.belrelia.updater.web.WebAdmin.ok;
import static com.belrelia.updater.web.WebAdmin.post;
import static com.belrelia.updater.web.WebAdmin.uploaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.belrelia.updater.UpdaterIdentifier;
import com.belrelia.updater.api.Version;
import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.communication.messages.UpdateStatusMessage;
import com.belrelia.updater.network.client.EmbeddedFtpClient;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What ApplicationListener starts with the WAR: the FTP repository server (port 5556, web.xml) and
 * the messaging server with the status handler (port 7801, MessagingConstants.properties), both
 * stopped when the WAR is undeployed.
 */
public class ListenerIT {

	private static final int FTP_PORT = 5556;
	private static final int MESSAGING_PORT = 7801;
	/**
	 * The deployments directory comes from the updater.deployments system property and defaults to
	 * the working directory; the undeploy test creates and deletes its marker files there.
	 */
	private static final File DEPLOYMENTS = new File(System.getProperty("updater.deployments", "."));

	/** Messages a previous run left queued would reach the new nodes that reuse their uuids. */
	@BeforeClass
	public static void emptyQueues() throws IOException {
		// Relative to the working directory. The walk is sorted in reverse order so that files are
		// deleted before the directories that hold them, since File.delete cannot remove a
		// non-empty directory and its result is ignored here.
		Path queues = Paths.get("messaging");
		if (Files.exists(queues)) {
			try (Stream<Path> files = Files.walk(queues)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@AfterClass
	public static void stopMessaging() throws Exception {
		// Runs once after every test and finalizes the controller singleton that the status test
		// sent through.
		ControladorDeMensagens.getInstanciaControladorDeMensagens().finalizar();
	}

	@Test
	public void ftpServerServesUploadedPackages() throws Exception {
		uploaded("ftpit", "estoque", "4.0.0");
		// Connects as the default user on FTP_PORT; the package has to be uploaded first so the
		// server has something to serve.
		EmbeddedFtpClient client = new EmbeddedFtpClient("127.0.0.1", FTP_PORT, "updater-default-user",
				"<FTP_PASSWORD>".getBytes());
		try {
			File file = client.downloadPackage("ftpit", "estoque", new Version("4.0.0"));
			// The stored path lowercases vendor and product and turns major and minor into
			// three-digit folders, so 4.0.0 sits under 004/000; the downloaded bytes must equal
			// that file exactly.
			assertArrayEquals(WebAdmin.stored("ftpit/estoque/004/000/4.0.0.pkg"), Files.readAllBytes(file.toPath()));
		} finally {
			client.close();
		}
	}

	@Test
	public void agentStatusMessageUpdatesItsScheduling() throws Exception {
		JsonNode version = uploaded("msgit", "frente", "5.0.0");
		JsonNode pdv = node("listener-pdv", "127.0.0.51", 4351, 1, version.get("applicationId"));
		ObjectNode s = JSON.createObjectNode();
		s.put("@class", "com.belrelia.updater.domain.Update");
		s.set("application", pdv);
		s.set("uploadedVersion", version);
		// The scheduling has to exist before the message is sent, since the message only changes
		// the status of a scheduling that is already there.
		ok(post("/sch", s));

		// As an agent reports its progress (001 UpdateManager): its uid is the node's uuid.
		UpdateStatusMessage message = new UpdateStatusMessage();
		message.setNodeUpdatedIdentifier(new UpdaterIdentifier(pdv.get("uuid").asLong(), "listener-pdv", "127.0.0.51",
				4351, "ftp", 2121));
		message.setStatus(ScheduleStatus.PROCESSING);
		// Goes to the messaging server on localhost at MESSAGING_PORT; delivery does not wait for
		// the server, which is why the outcome is polled below.
		ControladorDeMensagens.getInstanciaControladorDeMensagens().enviaMensagem(message,
				new Servico("127.0.0.1:" + MESSAGING_PORT));

		String status = null;
		// Polls every 500 ms for at most 60 tries, about 30 seconds, and leaves as soon as the
		// node's scheduling reads PROCESSING.
		for (int i = 0; i < 60 && !"PROCESSING".equals(status); i++) {
			Thread.sleep(500);
			JsonNode filtered = ok(post("/sch/filter", Collections.singletonMap("comFiltro", false)));
			status = WebAdmin.find(filtered.path("result"),
					r -> r.path("application").path("uuid").equals(pdv.get("uuid"))).path("status").asText();
		}
		assertEquals("PROCESSING", status);
	}

	@Test
	public void undeployStopsBothServers() throws Exception {
		// Both servers must be listening before the undeploy, or the closed-port checks below
		// would prove nothing.
		assertTrue(listening(FTP_PORT));
		assertTrue(listening(MESSAGING_PORT));

		File deployed = new File(DEPLOYMENTS, "updater-web.war.deployed");
		// Deleting the .deployed marker undeploys the WAR; the ports are checked only after the
		// .undeployed marker appears.
		assertTrue(deployed.delete());
		waitFor(new File(DEPLOYMENTS, "updater-web.war.undeployed"));
		assertFalse(listening(FTP_PORT));
		assertFalse(listening(MESSAGING_PORT));

		// A .dodeploy marker redeploys the WAR. The test waits for .deployed to come back, and the
		// final GET shows the root node still reads WEB GUI after the restart.
		assertTrue(new File(DEPLOYMENTS, "updater-web.war.dodeploy").createNewFile());
		waitFor(deployed);
		assertTrue(listening(FTP_PORT));
		assertTrue(listening(MESSAGING_PORT));
		assertEquals("WEB GUI", ok(get("/app/1")).path("description").asText());
	}

	/**
	 * True when a TCP connect to localhost succeeds within 2 seconds; any IOException, refused or
	 * timed out alike, counts as not listening.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Waits at most 120 times 500 ms, about a minute, then fails with the marker's path as the
	 * message if it still does not exist.
	 */
	private static void waitFor(File marker) throws InterruptedException {
		for (int i = 0; i < 120 && !marker.exists(); i++) {
			Thread.sleep(500);
		}
		assertTrue(marker.getPath(), marker.exists());
	}
}
