/*
 * Runs a three-level agent tree over loopback. This JVM is the root: it sends schedule, cancel and
 * rollback messages to agent A and records the UpdateStatusMessage reports that come back up. A
 * and B run as separate processes started once in startTree. The tests run in name order and
 * depend on each other: a installs 1.0.0 on both agents, b cancels 1.1.0, c rolls back to the
 * files from before 1.0.0, and d and e drive an update class on A alone. The handler thread and
 * the test thread share statuses, and awaitStatus blocks on it until a matching report arrives or
 * the timeout fails the test.
 */
package com.belrelia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrelia.updater.api.ApplicationUpdater;
import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.api.UpdaterTask;
import com.belrelia.updater.communication.client.CommunicationClient;
import com.belrelia.updater.communication.messages.CancelScheduleMessage;
import com.belrelia.updater.communication.messages.NodeInfo;
import com.belrelia.updater.communication.messages.RollbackSchedulerMessage;
import com.belrelia.updater.communication.messages.ScheduleStatus;
import com.belrelia.updater.communication.messages.ScheduleType;
import com.belrelia.updater.communication.messages.SchedulerMessage;
import com.belrelia.updater.communication.messages.Tree;
import com.belrelia.updater.communication.messages.UpdateSchedulerMessage;
import com.belrelia.updater.communication.messages.UpdateStatusMessage;
import com.belrelia.updater.communication.messages.UpdaterRequestMessage;
import com.belrelia.updater.database.Node;
import com.belrelia.updater.descriptor.UpdateDescriptorHandler;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeMensagens;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The agent tree on loopback: this JVM is the root ("WEB GUI") that sends the schedules and
 * receives the statuses; agent A (its child) and agent B (A's child) run in JVMs of their own,
 * each in its own working folder with its own ports. The packages go to A's downloads (A fetching
 * from the root's repository is ApplicationUpdaterServiceTest's case); B gets them from A by FTP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTreeTest {

	/**
	 * Bound for each wait on a report or on an agent's port; every awaitStatus and awaitListening
	 * call starts its own 60 s window.
	 */
	private static final long TIMEOUT_MILLIS = 60000;

	/**
	 * Every report received so far, in arrival order, guarded by its own monitor, which also
	 * carries the notifications. The list is never cleared, so a later test can match an earlier
	 * report with the same id, version, type and status.
	 */
	private static final List<UpdateStatusMessage> statuses = new ArrayList<UpdateStatusMessage>();

	private static UpdaterIdentifier root;
	private static UpdaterIdentifier agentA;
	private static UpdaterIdentifier agentB;
	private static Process processA;
	private static Process processB;

	/** The root's handler of the statuses its child sends up. */
	public static class StatusRecorder extends TratadorDeMensagensNaoImediatas {
		public StatusRecorder() throws Exception {
			// Subscribes this handler to UpdateStatusMessage; the cast in trataMensagem assumes
			// only that type is delivered here.
			incluiTipoDeMensagem(UpdateStatusMessage.class);
		}

		@Override
		public void trataMensagem(Mensagem mensagem, Servico origem) {
			// Adds and notifies under the same lock awaitStatus waits on, so a waiting test wakes
			// as soon as a report lands.
			synchronized (statuses) {
				statuses.add((UpdateStatusMessage) mensagem);
				statuses.notifyAll();
			}
		}
	}

	@BeforeClass
	public static void startTree() throws Exception {
		// Starts from an empty working folder, so no local database, download or backup from an
		// earlier run affects the tests.
		AgentTestSupport.cleanWorkingFolder();
		int rootPort = AgentTestSupport.freeLoopbackPort();
		// The root's port is written to config before the messaging controller is obtained at the
		// end of this method.
		AgentTestSupport.setProperty(new File("config/MessagingConstants.properties"), "identServicoLocal", "" + rootPort);
		// Only the root gets a protocol and FTP port here; A and B get null and -1, and their FTP
		// ports come from their own config folders.
		root = new UpdaterIdentifier(1, "WEB GUI", "127.0.0.1", rootPort, "ftp", AgentTestSupport.freeLoopbackPort());
		agentA = new UpdaterIdentifier(2, "A", "127.0.0.1", AgentTestSupport.freeLoopbackPort(), null, -1);
		agentB = new UpdaterIdentifier(3, "B", "127.0.0.1", AgentTestSupport.freeLoopbackPort(), null, -1);

		// Both agents start with the same files: data.txt "old" and app.properties with keep=1 and
		// drop=1. Test a changes them and test c expects them back. tasks-app/data.txt "old" is
		// what doBefore reads first in test d.
		for (String name : new String[] { "agentA", "agentB" }) {
			File app = new File(name, "app");
			new File(app, "lib").mkdirs();
			write(new File(app, "data.txt"), "old");
			write(new File(app, "app.properties"), "keep=1\ndrop=1\n");
			write(new File(name, "tasks-app/data.txt"), "old");
		}
		// Each agent runs in its own folder with a copied config rewritten to its communication
		// port and a fresh FTP port, so the two JVMs share no working files or ports.
		processA = AgentTestSupport.startJvm(AgentTestSupport.agentFolder("agentA", agentA.getCommunicationPort(), AgentTestSupport.freeLoopbackPort()));
		processB = AgentTestSupport.startJvm(AgentTestSupport.agentFolder("agentB", agentB.getCommunicationPort(), AgentTestSupport.freeLoopbackPort()));

		// The root: its own identity (CommunicationClient signs the route with it) and its status handler.
		UpdateManager.getInstance().setNodeIdentifier(root, Node.NodeType.MYSELF);
		ControladorDeMensagens.incluirTratadorDeMensagens(new TratadorDeMensagens[] { new StatusRecorder() });
		ControladorDeMensagens.getInstanciaControladorDeMensagens();
		// Tests begin only once both agent processes accept connections on their communication
		// ports.
		awaitListening(agentA.getCommunicationPort());
		awaitListening(agentB.getCommunicationPort());
	}

	@AfterClass
	public static void stopAgents() {
		// Null means startTree failed before launching that process.
		for (Process process : new Process[] { processA, processB }) {
			if (process != null) {
				process.destroy();
			}
		}
	}

	@Test
	public void a_updateIsRelayedDownloadedAndInstalledOnBothAgents() throws Exception {
		ApplicationVersion version = AgentTestSupport.applicationVersion("Acme", "Shop", "1.0.0");
		// Written directly into A's downloads, so A finds a valid package and fetches nothing,
		// while B has to get it from A. The entries exercise overwrite, property update-key and
		// delete-key, a bat script, an executable and a class entry.
		File packageFile = AgentTestSupport.writePackage(new File("agentA/downloads/acme/shop/001/000/1.0.0.pkg"), version,
				"<rootPath>app</rootPath><classes todir=\"lib\"/><executables><executable><param>run.sh</param></executable></executables>",
				"filetypes/other/overwrite/data.txt", "new 1.0.0",
				"filetypes/other/overwrite/run.sh", "#!/bin/sh\necho executed > \"$(dirname \"$0\")/executed.txt\"\n",
				"filetypes/properties/update-key/app.properties", "keep=2\nadded=yes\n",
				"filetypes/properties/delete-key/app.properties", "drop\n",
				"filetypes/bat/010_mark.sh", "#!/bin/sh\necho ran > \"$(dirname \"$0\")/../../../bat.txt\"\n",
				"filetypes/class/descriptor-defined/com/acme/Shop.class", "class bytes");

		// Five seconds ahead, with the tree root -> A -> B, so the schedule can reach B and B can
		// download before the date.
		send(agentA, schedule(packageFile, 5000), tree(true));

		// B's report is matched by B's uid inside the report, since the root hears only from its
		// child A.
		awaitStatus(agentA, "shop 1.0.0", ScheduleType.UPDATE, ScheduleStatus.SUCCESS);
		awaitStatus(agentB, "shop 1.0.0", ScheduleType.UPDATE, ScheduleStatus.SUCCESS);
		for (String name : new String[] { "agentA", "agentB" }) {
			File app = new File(name, "app");
			assertEquals(name, "new 1.0.0", read(new File(app, "data.txt")));
			Properties properties = load(new File(app, "app.properties"));
			assertEquals(name, "2", properties.getProperty("keep"));
			assertEquals(name, "yes", properties.getProperty("added"));
			assertFalse(name, properties.containsKey("drop"));
			assertTrue(name + ": filetypes/bat script", new File(app, "bat.txt").exists());
			assertTrue(name + ": <executables> command", new File(app, "executed.txt").exists());
			assertTrue(name + ": class entry", new File(app, "lib/com/acme/Shop.class").exists());
			// Each agent must keep a backup of the files it replaced, named after the installed
			// version; test c restores from it.
			assertTrue(name + ": backup", new File(name, "backup/acme/shop/shop.1.0.0.bkp").exists());
		}
		// B had the package only from A's FTP server; installed packages are kept beside the backup.
		assertTrue(new File("agentB/backup/acme/shop/1.0.0.pkg").exists());
	}

	@Test
	public void b_updateCancelledBeforeItsDateIsNotInstalled() throws Exception {
		ApplicationVersion version = AgentTestSupport.applicationVersion("acme", "shop", "1.1.0");
		File packageFile = AgentTestSupport.writePackage(new File("agentA/downloads/acme/shop/001/001/1.1.0.pkg"), version,
				"<rootPath>app</rootPath>", "filetypes/other/overwrite/data.txt", "new 1.1.0");
		// Eight seconds ahead leaves room to see READY on both agents and deliver the cancel
		// before the install date.
		UpdateSchedulerMessage message = schedule(packageFile, 8000);
		send(agentA, message, tree(true));
		awaitStatus(agentA, "shop 1.1.0", ScheduleType.UPDATE, ScheduleStatus.READY);
		awaitStatus(agentB, "shop 1.1.0", ScheduleType.UPDATE, ScheduleStatus.READY);

		CancelScheduleMessage cancel = new CancelScheduleMessage();
		cancel.setApplicationVersion(version);
		cancel.setSchedulerType(ScheduleType.UPDATE);
		send(agentA, cancel, tree(true));

		awaitStatus(agentA, "shop 1.1.0", ScheduleType.UPDATE, ScheduleStatus.CANCELLED);
		awaitStatus(agentB, "shop 1.1.0", ScheduleType.UPDATE, ScheduleStatus.CANCELLED);
		// Sleeps until 2 s past the original date (not at all if that has passed), so a schedule
		// that survived the cancel would already have installed.
		Thread.sleep(Math.max(0, message.getScheduleDate().getTimeInMillis() + 2000 - System.currentTimeMillis()));
		assertEquals("new 1.0.0", read(new File("agentA/app/data.txt")));
		assertEquals("new 1.0.0", read(new File("agentB/app/data.txt")));
		// Also checks that A never reported success for the cancelled version, even briefly.
		assertFalse(received(agentA, "shop 1.1.0", ScheduleType.UPDATE, ScheduleStatus.SUCCESS));
	}

	@Test
	public void c_rollbackIsRelayedAndRestoresTheBackup() throws Exception {
		RollbackSchedulerMessage rollback = new RollbackSchedulerMessage();
		// The rollback of 1.0.0 should restore what was backed up before 1.0.0 installed: the
		// "old" data and keep=1, drop=1 written by startTree.
		rollback.setRollbackVersion(AgentTestSupport.applicationVersion("acme", "shop", "1.0.0"));
		send(agentA, rollback, tree(true));

		awaitStatus(agentA, "shop 1.0.0", ScheduleType.ROLLBACK, ScheduleStatus.SUCCESS);
		awaitStatus(agentB, "shop 1.0.0", ScheduleType.ROLLBACK, ScheduleStatus.SUCCESS);
		for (String name : new String[] { "agentA", "agentB" }) {
			assertEquals(name, "old", read(new File(name, "app/data.txt")));
			Properties properties = load(new File(name, "app/app.properties"));
			assertEquals(name, "1", properties.getProperty("keep"));
			assertEquals(name, "1", properties.getProperty("drop"));
		}
	}

	@Test
	public void d_updateClassTasksRunAroundTheExtraction() throws Exception {
		// Tree without B and a date of now, so only A installs the tasks package, right away.
		send(agentA, schedule(tasksPackage("1.0.0", false), 0), tree(false));

		awaitStatus(agentA, "tasks 1.0.0", ScheduleType.UPDATE, ScheduleStatus.SUCCESS);
		// The order shows doBefore reading the old data, every task validating before any update,
		// and the package's files already extracted when task one updates ("tasks 1.0.0"), then
		// doAfter last.
		assertEquals(Arrays.asList("doBefore old", "validate one", "validate two", "update one tasks 1.0.0", "update two", "doAfter"), calls());
		assertTrue("<executables> command, found in the update class's root", new File("agentA/tasks-app/executed.txt").exists());
	}

	@Test
	public void e_failingPackageLeavesTheFilesAsTheyWereAndReportsError() throws Exception {
		// Removes test d's record, so calls() starts with this test's first attempt.
		Files.delete(new File("agentA/tasks-app/calls.txt").toPath());
		send(agentA, schedule(tasksPackage("1.1.0", true), 0), tree(false));

		awaitStatus(agentA, "tasks 1.1.0", ScheduleType.UPDATE, ScheduleStatus.ERROR);
		assertEquals("tasks 1.0.0", read(new File("agentA/tasks-app/data.txt")));
		// First of the worker's attempts: the failing task and the ones before it restore, last first.
		assertEquals(Arrays.asList("doBefore tasks 1.0.0", "validate one", "validate two", "update one tasks 1.1.0", "update two", "restore two", "restore one"),
				calls().subList(0, 7));
		// A failing task means doAfter is not reached in any attempt.
		assertFalse(calls().contains("doAfter"));
	}

	/**
	 * The package's <updateClass>: its root is the agent's tasks-app folder, and each step is
	 * written to tasks-app/calls.txt. Task two fails when the package holds resources/fail.
	 */
	public static class RecordingUpdater extends ApplicationUpdater {
		@Override
		public File getRootPath() {
			// Relative path, resolved against the agent's working folder, which is
			// agentA/tasks-app for A.
			return new File("tasks-app");
		}

		@Override
		public String getVersion() {
			return getContext().getUpdateDescriptor().getVersion().toString();
		}

		@Override
		public List<UpdaterTask> getUpdaterTasks() {
			// The tasks run in this order, so restores in test e are expected as two then one.
			return Arrays.<UpdaterTask> asList(new RecordingTask("one"), new RecordingTask("two"));
		}

		@Override
		public void doBefore() throws UpdaterException {
			record("doBefore " + readData());
		}

		@Override
		public void doAfter() throws UpdaterException {
			record("doAfter");
		}

		class RecordingTask implements UpdaterTask {
			private final String name;

			RecordingTask(String name) {
				this.name = name;
			}

			public String getDescription() {
				return name;
			}

			public void validate() throws UpdaterException {
				record("validate " + name);
			}

			public void update() throws UpdaterException {
				record("update " + name + (name.equals("one") ? " " + readData() : ""));
				// getResource("fail") is non-null only when the package contains resources/fail,
				// which tasksPackage adds for the failing variant.
				if (name.equals("two") && getResource("fail") != null) {
					throw new UpdaterException("task two fails");
				}
			}

			public void restore() throws UpdaterException {
				record("restore " + name);
			}
		}

		private String readData() throws UpdaterException {
			try {
				return read(new File(getRootPath(), "data.txt"));
			} catch (IOException e) {
				throw new UpdaterException(e.getMessage(), e);
			}
		}

		private void record(String call) throws UpdaterException {
			try {
				// CREATE with APPEND: the first call creates calls.txt and every later call,
				// across retries, adds one line.
				Files.write(new File(getRootPath(), "calls.txt").toPath(), (call + "\n").getBytes(StandardCharsets.UTF_8),
						java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			} catch (IOException e) {
				throw new UpdaterException(e.getMessage(), e);
			}
		}
	}

	private static File tasksPackage(String version, boolean failing) throws IOException {
		ApplicationVersion applicationVersion = AgentTestSupport.applicationVersion("acme", "tasks", version);
		// charAt(2) is the minor digit, so "1.1.0" maps to .../001/001/1.1.0.pkg and "1.0.0" to
		// .../001/000/1.0.0.pkg; this holds for single-digit minors only.
		File packageFile = new File("agentA/downloads/acme/tasks/001/00" + version.charAt(2) + "/" + version + ".pkg");
		String[] entries = { "filetypes/other/overwrite/data.txt", "tasks " + version,
				"filetypes/other/overwrite/run.sh", "#!/bin/sh\necho executed > \"$(dirname \"$0\")/executed.txt\"\n" };
		if (failing) {
			// The same four entries plus an empty resources/fail entry, which makes task two
			// throw.
			entries = new String[] { entries[0], entries[1], entries[2], entries[3], "resources/fail", "" };
		}
		return AgentTestSupport.writePackage(packageFile, applicationVersion, "<updateClass>" + RecordingUpdater.class.getName()
				+ "</updateClass><executables><executable><param>run.sh</param></executable></executables>", entries);
	}

	private static UpdateSchedulerMessage schedule(File packageFile, long fromNowMillis) throws Exception {
		UpdateSchedulerMessage message = new UpdateSchedulerMessage();
		// The descriptor is read from the package file itself, so the message carries the same
		// descriptor the agents will validate.
		message.setUpdateDescriptor(UpdateDescriptorHandler.validatePackage(packageFile));
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(System.currentTimeMillis() + fromNowMillis);
		message.setScheduleDate(date);
		return message;
	}

	/** The tree the web admin builds: root "WEB GUI" -> A (-> B), every agent executing. */
	private static Tree<NodeInfo> tree(boolean withB) {
		// The root node is IGNORE, so the root does not act on its own schedule; A and B are
		// EXECUTE.
		NodeInfo rootNode = new NodeInfo(root, NodeInfo.Action.IGNORE);
		NodeInfo nodeA = new NodeInfo(agentA, NodeInfo.Action.EXECUTE);
		Tree<NodeInfo> tree = new Tree<NodeInfo>(rootNode);
		tree.addLeaf(rootNode, nodeA);
		if (withB) {
			tree.addLeaf(nodeA, new NodeInfo(agentB, NodeInfo.Action.EXECUTE));
		}
		return tree;
	}

	private static void send(UpdaterIdentifier to, UpdaterRequestMessage message, Tree<NodeInfo> tree) throws Exception {
		message.setTree(tree);
		// The current node is the head's first successor, which is A in every tree built here and
		// matches the "to" each test passes.
		message.setCurrentNodeInfo(tree.getSuccessors(tree.getHead()).iterator().next());
		// Messages without a date, such as the rollback and the cancel, are stamped with the
		// current time.
		if (message instanceof SchedulerMessage && ((SchedulerMessage) message).getScheduleDate() == null) {
			((SchedulerMessage) message).setScheduleDate(Calendar.getInstance());
		}
		CommunicationClient.sendMessage(to, message);
	}

	/** Whether the root received that status of "id version" from that agent. */
	private static boolean received(UpdaterIdentifier from, String idVersion, ScheduleType type, ScheduleStatus status) {
		synchronized (statuses) {
			for (UpdateStatusMessage message : statuses) {
				ApplicationVersion version = message.getApplicationVersion();
				// Matches by uid and by "id version" text; for example, id shop and version 1.0.0
				// give "shop 1.0.0".
				if (message.getNodeUpdatedIdentifier().getUid() == from.getUid() && (version.getId() + " " + version.getVersion()).equals(idVersion)
						&& message.getType() == type && message.getStatus() == status) {
					return true;
				}
			}
			return false;
		}
	}

	private static void awaitStatus(UpdaterIdentifier from, String idVersion, ScheduleType type, ScheduleStatus status) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		synchronized (statuses) {
			// received takes the same reentrant lock again; wait releases it so the handler thread
			// can add reports meanwhile.
			while (!received(from, idVersion, type, status)) {
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					// fail throws, so the loop never waits with a non-positive time.
					fail(from.getDescription() + " did not report " + type + " " + status + " of " + idVersion + "; received: " + statuses);
				}
				// Waits at most the remaining time; a notify for an unrelated report just loops
				// back to recheck.
				statuses.wait(wait);
			}
		}
	}

	private static void awaitListening(int port) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			try {
				// A successful connect means the agent's listener is up; the probe socket is
				// closed at once.
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("agent not listening on " + port);
	}

	private static List<String> calls() throws IOException {
		return Files.readAllLines(new File("agentA/tasks-app/calls.txt").toPath(), StandardCharsets.UTF_8);
	}

	private static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		// Reads the whole file into a String first, so no stream is left open while parsing.
		properties.load(new java.io.StringReader(read(file)));
		return properties;
	}
}
