/*
 * Runs the agent as a library inside the test JVM, then checks the handoff to a separate install
 * run. Setup gives each of two applications a folder whose data.txt holds "old". It puts each
 * package, which rewrites that file, straight at the installer's path, so no download is needed.
 * Test a registers listeners, starts the service and sends both schedules, expecting notices but
 * no install. Test ab restarts the service. Test b stops it, closes the H2 database and launches
 * -installandexit in a child JVM, which must install both ready updates. The name-ascending order
 * matters because each test builds on the state the previous one left.
 */
package com.belrelia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrelia.updater.api.Application;
import com.belrelia.updater.api.ApplicationUpdaterListener;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.RollbackEvent;
import com.belrelia.updater.api.UpdateEvent;
import com.belrelia.updater.communication.messages.NodeInfo;
import com.belrelia.updater.communication.messages.Tree;
import com.belrelia.updater.communication.messages.UpdateSchedulerMessage;
import com.belrelia.updater.database.UpdateStatus;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.belrelia.updater.install.Installer;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The agent as a library of a host program (this JVM, in the agent's working folder): the host is
 * told when its update is ready and installs nothing; then it leaves the install to the agent run
 * with -installandexit in a JVM of its own, as a host does when it restarts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryModeTest {

	private static final long TIMEOUT_MILLIS = 60000;

	private static int communicationPort;
	private static int parentCommunicationPort;
	/**
	 * Two applications from the same vendor, so the catch-all listener can be told apart from the
	 * host's own listener.
	 */
	private static final ApplicationVersion HOST_UPDATE = AgentTestSupport.applicationVersion("acme", "host", "1.0.0");
	private static final ApplicationVersion OTHER_UPDATE = AgentTestSupport.applicationVersion("acme", "other", "1.0.0");

	/** Records the versions it is told about. */
	static class RecordingListener implements ApplicationUpdaterListener {
		/**
		 * The agent fills this from its notifying thread while the test reads it, so adding and
		 * counting both lock the listener.
		 */
		final List<ApplicationVersion> updates = new ArrayList<ApplicationVersion>();

		public synchronized void updateReady(UpdateEvent updateEvent) {
			updates.add(updateEvent.getUpdateVersion());
		}

		public void rollbackReady(RollbackEvent rollbackEvent) {
		}

		synchronized int count(ApplicationVersion version) {
			int count = 0;
			// Matches by id only, so two versions of one application would both count.
			for (ApplicationVersion update : updates) {
				count += update.getId().equals(version.getId()) ? 1 : 0;
			}
			return count;
		}
	}

	@BeforeClass
	public static void prepareWorkingFolder() throws Exception {
		AgentTestSupport.cleanWorkingFolder();
		communicationPort = AgentTestSupport.freeLoopbackPort();
		parentCommunicationPort = AgentTestSupport.freeLoopbackPort();
		AgentTestSupport.setProperty(new File("config/MessagingConstants.properties"), "identServicoLocal", "" + communicationPort);
		// This FTP port only has to be free; nothing in this class connects to it.
		AgentTestSupport.setProperty(new File("config/application-updater.properties"), "updater.network.ftp.port", "" + AgentTestSupport.freeLoopbackPort());
		for (ApplicationVersion version : new ApplicationVersion[] { HOST_UPDATE, OTHER_UPDATE }) {
			// Folder named from the id, e.g. host-app for HOST_UPDATE.
			File app = new File(version.getId() + "-app");
			app.mkdirs();
			Files.write(new File(app, "data.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
			// The package rewrites data.txt to "<id> <version>", e.g. "host 1.0.0", which test b
			// checks after the install.
			AgentTestSupport.writePackage(Installer.getPackagePath(version.getVendor(), version.getId(), version.getVersion()), version,
					app, "data.txt", version.getId() + " " + version.getVersion());
		}
	}

	@Test
	public void a_hostIsToldWhenItsUpdateIsReadyAndInstallsNothing() throws Exception {
		RecordingListener forEveryApplication = new RecordingListener();
		RecordingListener forTheHost = new RecordingListener();
		Application host = new Application("acme", "host");
		ApplicationUpdaterService service = ApplicationUpdaterService.getInstance();
		// Configuration from the edited config files, the host application and the listeners are
		// all set before start().
		service.setUpdaterConfiguration(service.getFromFile());
		service.setApplication(host);
		// A null application registers for every application; the host listener is added twice to
		// check that a duplicate is not called again.
		service.addApplicationUpdaterListener(null, forEveryApplication);
		service.addApplicationUpdaterListener(host, forTheHost);
		service.addApplicationUpdaterListener(host, forTheHost);
		service.start();

		sendSchedule(HOST_UPDATE);
		sendSchedule(OTHER_UPDATE);

		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		// Waits until the catch-all listener has two notices or the minute ends; the per-version
		// counts below tell a missing notice from a doubled one.
		while (forEveryApplication.updates.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals("listeners under null hear every application", 1, forEveryApplication.count(HOST_UPDATE));
		assertEquals("listeners under null hear every application", 1, forEveryApplication.count(OTHER_UPDATE));
		assertEquals("a listener added twice is called once", 1, forTheHost.count(HOST_UPDATE));
		// The host's update stops at READY and its file keeps "old": in this mode the agent only
		// notifies.
		assertEquals(UpdateStatus.READY, UpdateManager.getInstance().getUpdate(HOST_UPDATE).getStatus());
		assertEquals("old", read(new File("host-app/data.txt")));
	}

	@Test
	public void ab_theHostCanStopAndStartTheAgentAgain() throws Exception {
		ApplicationUpdaterService service = ApplicationUpdaterService.getInstance();
		service.stop();
		service.start();

		assertTrue(service.isStarted());
		boolean downloaderRuns = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Any DownloaderWorker thread still unfinished shows that start() created a working
			// one after the stop.
			downloaderRuns |= thread.getName().startsWith("DownloaderWorker-") && !((DefaultWorker<?>) thread).isFinish();
		}
		assertTrue("downloader", downloaderRuns);
	}

	@Test
	public void b_installAndExitInstallsTheReadyUpdates() throws Exception {
		// The host stops the agent and leaves its database before the agent runs on its own.
		ApplicationUpdaterService.getInstance().stop();
		// Waits up to 10 s for each notifier thread, so none still uses the database when it is
		// shut down.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("UpdateReadyWorker-")) {
				thread.join(10000);
			}
		}
		// With DB_CLOSE_DELAY=-1 the in-process database stays open after connections close;
		// SHUTDOWN closes it so the child JVM can open the same files.
		Connection connection = DriverManager.getConnection("jdbc:h2:./database/updater;DB_CLOSE_DELAY=-1", "sa", "");
		connection.createStatement().execute("SHUTDOWN");
		connection.close();

		// The child runs in this working folder and must exit on its own with code 0.
		Process process = AgentTestSupport.startJvm(new File("."), "-installandexit");

		assertTrue("agent exits", process.waitFor(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
		assertEquals(0, process.exitValue());
		assertEquals("host 1.0.0", read(new File("host-app/data.txt")));
		// Both updates end INSTALLED, not only the host's, so the install run takes each ready
		// update.
		assertEquals(UpdateStatus.INSTALLED, UpdateManager.getInstance().getUpdate(HOST_UPDATE).getStatus());
		assertEquals(UpdateStatus.INSTALLED, UpdateManager.getInstance().getUpdate(OTHER_UPDATE).getStatus());
	}

	/** The scheduling the web admin sends to this agent, due now. */
	private static void sendSchedule(ApplicationVersion version) throws Exception {
		// Both parent ports reuse parentCommunicationPort; the packages already sit at the
		// installer's path before sending.
		UpdaterIdentifier parent = new UpdaterIdentifier(1, "admin", "127.0.0.1", parentCommunicationPort, "ftp", parentCommunicationPort);
		NodeInfo parentNode = new NodeInfo(parent, NodeInfo.Action.IGNORE);
		NodeInfo agentNode = new NodeInfo(new UpdaterIdentifier(2, "host", "127.0.0.1", communicationPort, null, -1), NodeInfo.Action.EXECUTE);
		Tree<NodeInfo> tree = new Tree<NodeInfo>(parentNode);
		tree.addLeaf(parentNode, agentNode);
		UpdateSchedulerMessage message = new UpdateSchedulerMessage();
		// The descriptor comes from the same package that setup placed at the installer's path.
		message.setUpdateDescriptor(UpdateDescriptorHandler.validatePackage(Installer.getPackagePath(version.getVendor(), version.getId(), version.getVersion())));
		message.setScheduleDate(Calendar.getInstance());
		message.setTree(tree);
		message.setCurrentNodeInfo(agentNode);
		ControladorDeMensagens.getInstanciaControladorDeMensagens().enviaMensagem(message, new Servico("127.0.0.1:" + communicationPort));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
