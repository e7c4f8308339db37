/*
 * Drives one agent through its service lifecycle inside the test JVM. Startup writes free loopback
 * ports into the config files and calls main(). The ordered tests then send scheduling messages to
 * the agent's messaging port and poll UpdateManager until the stored status changes. The last test
 * stops the agent. All tests share the static agent, ports and repository server, so the
 * name-ascending order matters: a_ through e_ need the agent running, and z_ must run last because
 * it stops it. Where a package is placed decides the path taken: at the installer's path it is a
 * local install, in the repository layout it is an FTP download.
 */
package com.belrelia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.communication.messages.NodeInfo;
import com.belrelia.updater.communication.messages.Tree;
import com.belrelia.updater.communication.messages.UpdateSchedulerMessage;
import com.belrelia.updater.database.ApplicationUpdateDownload;
import com.belrelia.updater.database.ApplicationUpdateDownload.DownloadStatus;
import com.belrelia.updater.database.UpdateSchedule;
import com.belrelia.updater.database.UpdateStatus;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.belrelia.updater.install.Installer;
import com.belrelia.updater.network.client.EmbeddedFtpClient;
import com.belrelia.updater.network.server.EmbeddedFtpServer;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The agent in service mode, started by its main() from a working folder with its config, on free
 * loopback ports. A test FTP server stands in for the parent's package repository, and the test
 * sends the scheduling messages the web admin would send.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationUpdaterServiceTest {

	/**
	 * Upper bound for each polling loop; 60,000 ms is one minute.
	 */
	private static final long TIMEOUT_MILLIS = 60000;

	private static int communicationPort;
	private static int ftpPort;
	private static int repositoryFtpPort;
	private static int parentCommunicationPort;
	private static EmbeddedFtpServer repository;
	private static File applicationRoot;

	@BeforeClass
	public static void startAgent() throws Exception {
		AgentTestSupport.cleanWorkingFolder();
		// Four distinct ports: the agent's messaging and FTP ports, the test repository's FTP
		// port, and a parent messaging port that is only named in the schedule's tree.
		communicationPort = AgentTestSupport.freeLoopbackPort();
		ftpPort = AgentTestSupport.freeLoopbackPort();
		repositoryFtpPort = AgentTestSupport.freeLoopbackPort();
		parentCommunicationPort = AgentTestSupport.freeLoopbackPort();
		// The ports go into the config before main() runs, and test a checks the agent listens on
		// exactly these, so this order must be kept.
		AgentTestSupport.setProperty(new File("config/MessagingConstants.properties"), "identServicoLocal", "" + communicationPort);
		AgentTestSupport.setProperty(new File("config/application-updater.properties"), "updater.network.ftp.port", "" + ftpPort);

		applicationRoot = new File("app");
		applicationRoot.mkdirs();
		// The repository folder is served over FTP on its own port; tests c and e put packages
		// under it.
		repository = new EmbeddedFtpServer(repositoryFtpPort, new File("repository"));
		repository.start();

		// main() with no arguments starts the service mode; the getInstance() calls in the tests
		// reach the agent it started.
		ApplicationUpdaterService.main(new String[0]);
	}

	/**
	 * Only the repository is stopped here; the agent is stopped by z_stopEndsTheComponents.
	 */
	@AfterClass
	public static void stopRepository() {
		if (repository != null) {
			repository.stop();
		}
	}

	@Test
	public void a_serviceStartsItsComponents() throws Exception {
		assertTrue(ApplicationUpdaterService.getInstance().isStarted());
		assertTrue("communication server", isListening(communicationPort));
		assertTrue("FTP server", isListening(ftpPort));
		// Workers are found among the JVM's live threads by name prefix, see worker().
		assertNotNull("downloader", worker("DownloaderWorker-"));
		assertNotNull("installer", worker("InstallerWorker-"));
	}

	@Test
	public void b_packageInDownloadsIsInstalled() throws Exception {
		ApplicationVersion version = AgentTestSupport.applicationVersion("acme", "local", "1.0.1");
		// The package goes straight to the installer's path, which test e shows is under
		// downloads, so no FTP transfer happens before the install.
		AgentTestSupport.writePackage(Installer.getPackagePath("acme", "local", version.getVersion()), version, applicationRoot, "local.txt", "local 1.0.1");

		sendSchedule(version);

		awaitStatus(version, UpdateStatus.INSTALLED);
		assertEquals("local 1.0.1", read(new File(applicationRoot, "local.txt")));
		// A successful install must also remove the package from that path.
		assertFalse("installed package is removed", Installer.getPackagePath("acme", "local", version.getVersion()).exists());
	}

	@Test
	public void c_packageIsDownloadedFromTheParentAndInstalled() throws Exception {
		ApplicationVersion version = AgentTestSupport.applicationVersion("acme", "remote", "2.3.0.4");
		AgentTestSupport.writePackage(new File("repository/acme/remote/002/003/2.3.0.4.pkg"), version, applicationRoot, "remote.txt", "remote 2.3.0.4");

		sendSchedule(version);

		awaitStatus(version, UpdateStatus.INSTALLED);
		assertEquals("remote 2.3.0.4", read(new File(applicationRoot, "remote.txt")));
		// The download has its own record beside the schedule and must end VALIDATED with a
		// download date.
		ApplicationUpdateDownload download = UpdateManager.getInstance().getDownload(version);
		assertEquals(DownloadStatus.VALIDATED, download.getStatus());
		assertNotNull(download.getDownloadDate());
	}

	@Test
	public void d_failedDownloadIsCountedAndRescheduled() throws Exception {
		// No package for this version exists locally or in the repository, so its download fails.
		ApplicationVersion version = AgentTestSupport.applicationVersion("acme", "missing", "1.0.0");
		// Taken before sending, so the retry-date bound below is measured from no later than the
		// agent's receipt.
		long sent = System.currentTimeMillis();

		sendSchedule(version);

		ApplicationUpdateDownload download = null;
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while ((download == null || download.getStatus() != DownloadStatus.ERROR) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			download = UpdateManager.getInstance().getDownload(version);
		}
		assertEquals(DownloadStatus.ERROR, download.getStatus());
		assertEquals(1, download.getRetries());
		// One failure counts one retry, with the next attempt at least 30 s after sending, while
		// the schedule itself stays NEW.
		assertTrue("next retry is later", download.getNextRetryDate().getTimeInMillis() >= sent + 30000);
		assertEquals(UpdateStatus.NEW, UpdateManager.getInstance().getUpdate(version).getStatus());
	}

	@Test
	public void e_readersUseTheLowerCaseThreeDigitLayout() throws Exception {
		// Mixed-case names check the lower-casing: Acme/Mixed 3.12.0 maps to acme/mixed/003/012.
		ApplicationVersion version = AgentTestSupport.applicationVersion("Acme", "Mixed", "3.12.0");
		AgentTestSupport.writePackage(new File("repository/acme/mixed/003/012/3.12.0.pkg"), version, applicationRoot, "mixed.txt", "");
		// A client of its own talks straight to the repository, outside the agent's schedule
		// handling.
		EmbeddedFtpClient client = new EmbeddedFtpClient("127.0.0.1", repositoryFtpPort, "updater-default-user", "<FTP_PASSWORD>".getBytes());
		try {
			File downloaded = client.downloadPackage("Acme", "Mixed", version.getVersion());

			// The download lands at the path the installer reads; canonical files are compared so
			// relative and absolute forms match.
			assertEquals(new File("downloads/acme/mixed/003/012/3.12.0.pkg").getCanonicalFile(), downloaded.getCanonicalFile());
			assertEquals(downloaded.getCanonicalFile(), Installer.getPackagePath("Acme", "Mixed", version.getVersion()).getCanonicalFile());
		} finally {
			client.close();
		}
	}

	@Test
	public void z_stopEndsTheComponents() throws Exception {
		// Runs last by name; no test after it may use the agent.
		ApplicationUpdaterService.getInstance().stop();

		assertFalse(ApplicationUpdaterService.getInstance().isStarted());
		assertFalse("FTP server", isListening(ftpPort));
		assertFalse("communication server", isListening(communicationPort));
		assertTrue("downloader", worker("DownloaderWorker-").isFinish());
		assertTrue("installer", worker("InstallerWorker-").isFinish());
	}

	/**
	 * The scheduling the web admin sends: a tree whose root (the parent, serving the repository by
	 * FTP) holds this agent, which executes the update now.
	 */
	private static void sendSchedule(ApplicationVersion version) throws Exception {
		// A separate package file for the same version only supplies the validated descriptor; its
		// content file is never checked.
		File packageFile = new File("schedule.pkg");
		AgentTestSupport.writePackage(packageFile, version, applicationRoot, "ignored.txt", "");
		// The parent carries the repository's FTP port, which is where test c downloads from; the
		// agent has no FTP entry here (null, -1).
		UpdaterIdentifier parent = new UpdaterIdentifier(1, "admin", "127.0.0.1", parentCommunicationPort, "ftp", repositoryFtpPort);
		UpdaterIdentifier agent = new UpdaterIdentifier(2, "agent", "127.0.0.1", communicationPort, null, -1);
		// The parent is the tree root marked IGNORE, the agent its only leaf marked EXECUTE, and
		// the message names the agent as the current node.
		NodeInfo parentNode = new NodeInfo(parent, NodeInfo.Action.IGNORE);
		NodeInfo agentNode = new NodeInfo(agent, NodeInfo.Action.EXECUTE);
		Tree<NodeInfo> tree = new Tree<NodeInfo>(parentNode);
		tree.addLeaf(parentNode, agentNode);

		UpdateSchedulerMessage message = new UpdateSchedulerMessage();
		message.setUpdateDescriptor(UpdateDescriptorHandler.validatePackage(packageFile));
		// Dated now, so the agent acts at once instead of waiting.
		message.setScheduleDate(Calendar.getInstance());
		message.setTree(tree);
		message.setCurrentNodeInfo(agentNode);
		// Delivered to the agent's own messaging port as a loopback service address.
		ControladorDeMensagens.getInstanciaControladorDeMensagens().enviaMensagem(message, new Servico("127.0.0.1:" + communicationPort));
	}

	private static void awaitStatus(ApplicationVersion version, UpdateStatus status) throws Exception {
		UpdateSchedule update = null;
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		// Polls every 200 ms; fails if no schedule was ever stored, otherwise asserts the last
		// status seen.
		while ((update == null || update.getStatus() != status) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			update = UpdateManager.getInstance().getUpdate(version);
		}
		if (update == null) {
			fail("schedule not stored: " + version);
		}
		assertEquals(status, update.getStatus());
	}

	private static boolean isListening(int port) {
		try {
			// A completed connection means listening; any IOException, refused or otherwise, means
			// not.
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static DefaultWorker<?> worker(String namePrefix) {
		// Returns the first thread whose name has the prefix and which is a DefaultWorker, or null
		// if none.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith(namePrefix) && thread instanceof DefaultWorker) {
				return (DefaultWorker<?>) thread;
			}
		}
		return null;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
