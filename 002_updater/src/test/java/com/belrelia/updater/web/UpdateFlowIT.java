package com.belrelia.updater.web;

import static com.belrelia.updater.web.WebAdmin.JSON;
import static com.belrelia.updater.web.WebAdmin.find;
import static com.belrelia.updater.web.WebAdmin.get;
import static com.belrelia.updater.web.WebAdmin.node;
import static com.belrelia.updater.web.WebAdmin.ok;
import static com.belrelia.updater.web.WebAdmin.post;
import static com.belrelia.updater.web.WebAdmin.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * End to end on loopback: the WAR in WildFly and two agents in JVMs of their own (the agent
 * jar and target/lib of 001_updater, each agent in its own working folder with its own copy of
 * 001_updater/config and its own ports). Agent A is a child of the root "WEB GUI", agent B a child
 * of A. A schedule made in the web admin reaches A and is relayed to B; A downloads the package from
 * the admin's FTP repository, B from A; each installs it at its date and reports up to the admin.
 * An Oracle-Forms agent (-oracleforms) pulls its due schedules over HTTP instead; the SQL scripts
 * of its packages run against the Oracle stand-in in its working folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateFlowIT {

	private static final long TIMEOUT_MILLIS = 90000;
	private static final File AGENT = new File(System.getProperty("updater.agent", "../../../001_updater/target"));
	private static final File AGENT_CONFIG = new File(System.getProperty("updater.agent.config", "../../../001_updater/config"));
	private static final File WORK = new File("flow");
	private static final String PROCEDURE_SOURCE = "SELECT FNCT_RET_FONTE(CURRENT_USER, 'PRC_LOJA', 'PROCEDURE') FROM DUAL";
	private static final String SCHEDULED = "[\"Agendamento para flow-A salvo com sucesso.\",\"Agendamento para flow-B salvo com sucesso.\"]";

	private static Process processA;
	private static Process processB;
	private static JsonNode nodeA;
	private static JsonNode nodeB;

	@BeforeClass
	public static void startAgents() throws Exception {
		delete(WORK);
		// Packages an earlier run left in the admin's repository would hide an upload not stored.
		delete(new File(WebAdmin.REPOSITORY, "flowit"));
		int portA = freePort();
		int portB = freePort();
		processA = startAgent("agentA", "127.0.0.1", portA);
		processB = startAgent("agentB", "127.0.0.1", portB);

		JsonNode v100 = uploaded("1.0.0", "new 1.0.0");
		JsonNode product = v100.get("applicationId");
		nodeA = node("flow-A", "127.0.0.1", portA, 1, product);
		nodeB = node("flow-B", "127.0.0.1", portB, nodeA.get("uuid").asLong(), product);
		awaitListening(portA);
		awaitListening(portB);
	}

	@AfterClass
	public static void stopAgents() {
		for (Process process : new Process[] { processA, processB }) {
			if (process != null) {
				process.destroy();
			}
		}
	}

	@Test
	public void a_updateIsInstalledOnBothAgentsAndReportedToTheAdmin() throws Exception {
		JsonNode v100 = version("1.0.0");
		assertEquals(SCHEDULED, schedule(v100, System.currentTimeMillis() + 4000, nodeA, nodeB));
		awaitStatus(nodeA, "SUCCESS");
		awaitStatus(nodeB, "SUCCESS");

		for (String agent : new String[] { "agentA", "agentB" }) {
			File app = new File(WORK, agent + "/app");
			assertEquals(agent, "new 1.0.0", read(new File(app, "data.txt")));
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(new File(app, "app.properties"))) {
				properties.load(in);
			}
			assertEquals(agent, "2", properties.getProperty("keep"));
			assertEquals(agent, "yes", properties.getProperty("added"));
			assertFalse(agent, properties.containsKey("drop"));
			assertEquals(agent, "bat\nexecutable\n", read(new File(app, "ran.txt")));
			assertTrue(agent + ": backup", new File(WORK, agent + "/backup/flowit/loja/loja.1.0.0.bkp").exists());
		}
		// The filter lists both as SUCCESS.
		ObjectNode filter = JSON.createObjectNode().put("comFiltro", true).put("pagina", 1).put("tamanhoPagina", 10);
		filter.putObject("filtro").put("atualizador", "flow-").put("status", "SUCCESS");
		assertEquals(2, ok(post("/sch/filter", filter)).path("totalFilter").asInt());

		// A version older than the one installed is refused.
		JsonNode v090 = uploaded("0.9.0", "old");
		String refused = schedule(v090, 0, nodeA);
		assertTrue(refused, refused.contains("deve ser maior ou igual a atual"));
	}

	@Test
	public void b_cancelledSchedulesInstallNothing() throws Exception {
		JsonNode v110 = uploaded("1.1.0", "new 1.1.0");
		// B may ask A for the package before A has it; its next try comes 30 s later.
		long date = System.currentTimeMillis() + 45000;
		assertEquals(SCHEDULED, schedule(v110, date, nodeA, nodeB));
		awaitStatus(nodeA, "READY");
		awaitStatus(nodeB, "READY");

		// A's schedule is cancelled; removing the version cancels B's.
		ok(post("/sch/cancel/" + latest(nodeA).get("uuid").asLong(), Collections.emptyMap()));
		ok(post("/srv/delete/" + v110.get("uuid").asLong(), Collections.emptyMap()));
		assertEquals("CANCELLED", latest(nodeA).path("status").asText());
		assertEquals("CANCELLED", latest(nodeB).path("status").asText());

		Thread.sleep(Math.max(0, date + 5000 - System.currentTimeMillis()));
		assertEquals("new 1.0.0", read(new File(WORK, "agentA/app/data.txt")));
		assertEquals("new 1.0.0", read(new File(WORK, "agentB/app/data.txt")));
	}

	@Test
	public void c_oracleFormsAgentInstallsItsDueSchedulesAndReportsThem() throws Exception {
		// The admin serves the first node whose address contains the one asked (A and B are on
		// 127.0.0.1, other tests' nodes on 127.0.0.11 ...). Nothing listens on the node's port: the
		// agent asks the admin for its schedules, by address.
		JsonNode forms = node("forms-agent", "127.0.0.99", 4199, 1, version("1.0.0").get("applicationId"));
		// The agent's Oracle database (the stand-in in its working folder) holds the procedure
		// that 1.2.0 replaces.
		try (Connection oracle = oracle("agentForms")) {
			oracle.createStatement().execute(procedure("1.0.0"));
		}
		JsonNode v120 = uploaded("1.2.0", "new 1.2.0", "filetypes/bd/010_LOJA.sql", "CREATE TABLE LOJA(VERSAO VARCHAR2(10));\nINSERT INTO LOJA VALUES ('1.2.0');\n/\n",
				"filetypes/bd/020_PRC_LOJA.prc", procedure("1.2.0") + "/\n");
		schedule(v120, System.currentTimeMillis() - 60000, forms);
		JsonNode installed = latest(forms);
		// A package gone from the repository cannot be downloaded: that schedule ends in ERROR.
		JsonNode v130 = uploaded("1.3.0", "new 1.3.0");
		Files.delete(new File(WebAdmin.REPOSITORY, "flowit/loja/001/003/1.3.0.pkg").toPath());
		schedule(v130, System.currentTimeMillis() - 60000, forms);
		JsonNode failed = latest(forms);

		Process agent = startAgent("agentForms", "127.0.0.99", 4199, "-oracleforms");
		assertTrue("agent still running", agent.waitFor(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
		File app = new File(WORK, "agentForms/app");
		assertEquals("new 1.2.0", read(new File(app, "data.txt")));
		assertEquals("bat\nexecutable\n", read(new File(app, "ran.txt")));
		assertEquals("SUCCESS", ok(get("/sch/" + installed.get("uuid").asLong())).path("status").asText());
		assertEquals("ERROR", ok(get("/sch/" + failed.get("uuid").asLong())).path("status").asText());
		assertEquals("1.2.0", oracle("agentForms", "SELECT LISTAGG(VERSAO, ',') FROM LOJA"));
		assertEquals(procedure("1.2.0").trim(), oracle("agentForms", PROCEDURE_SOURCE));

		// A package whose script fails, installed by the helper program OracleFormsProcessing: the
		// rollback scripts run (its .rbk, then the backup of the procedure), no file changes.
		JsonNode v140 = uploaded("1.4.0", "new 1.4.0", "filetypes/bd/010_PRC_LOJA.prc", procedure("1.4.0") + "/\n",
				"filetypes/bd/020_LOJA.sql", "INSERT INTO LOJA VALUES ('1.4.0');\nINSERT INTO MISSING VALUES (1);\n/\n",
				"filetypes/bd/020_LOJA.rbk", "DELETE FROM LOJA WHERE VERSAO = '1.4.0';\n/\n");
		schedule(v140, System.currentTimeMillis() - 60000, forms);
		JsonNode rolledBack = latest(forms);
		Process helper = java(new File(WORK, "agentForms"), "com.belrelia.updater.oracle.OracleFormsProcessing");
		assertTrue("helper still running", helper.waitFor(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
		assertEquals("ERROR", ok(get("/sch/" + rolledBack.get("uuid").asLong())).path("status").asText());
		assertEquals("new 1.2.0", read(new File(app, "data.txt")));
		assertEquals("1.2.0", oracle("agentForms", "SELECT LISTAGG(VERSAO, ',') FROM LOJA"));
		assertEquals(procedure("1.2.0").trim(), oracle("agentForms", PROCEDURE_SOURCE));
	}

	/** The procedure PRC_LOJA of a version, as its script creates it. */
	private static String procedure(String version) {
		return "CREATE OR REPLACE PROCEDURE PRC_LOJA AS\nBEGIN\n  DBMS_OUTPUT.PUT_LINE('" + version + "');\nEND;\n";
	}

	/** The Oracle stand-in of the agent in WORK/name, with 001_updater/config's settings. */
	private static Connection oracle(String name) throws IOException, SQLException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(new File(AGENT_CONFIG, "application-updater.properties"))) {
			settings.load(in);
		}
		String url = settings.getProperty("updater.oracleforms.url").replace(":./", ":" + new File(WORK, name).getCanonicalPath() + "/");
		return DriverManager.getConnection(url, settings.getProperty("updater.oracleforms.user"), settings.getProperty("updater.oracleforms.password"));
	}

	/** First column of a query of that stand-in. */
	private static String oracle(String name, String query) throws IOException, SQLException {
		try (Connection oracle = oracle(name); ResultSet rs = oracle.createStatement().executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** POST /sch/create of version for the nodes at date; returns its messages. */
	private static String schedule(JsonNode version, long date, JsonNode... nodes) throws Exception {
		ObjectNode batch = JSON.createObjectNode().put("uploadedVersion", version.get("uuid").asLong()).put("scheduleDate", date);
		for (JsonNode n : nodes) {
			batch.withArray("applicationID").add(n.get("uuid").asLong());
		}
		return ok(post("/sch/create", batch)).path("messages").toString();
	}

	/** Newest scheduling of node, as the filter lists it (uuid descending). */
	private static JsonNode latest(JsonNode node) throws Exception {
		JsonNode all = ok(post("/sch/filter", Collections.singletonMap("comFiltro", false))).path("result");
		return ok(get("/sch/" + find(all, s -> s.path("application").path("uuid").equals(node.get("uuid"))).get("uuid").asLong()));
	}

	private static void awaitStatus(JsonNode node, String status) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		String last;
		while (!(last = latest(node).path("status").asText()).equals(status)) {
			if (System.currentTimeMillis() > end) {
				fail(node.path("description").asText() + " is " + last + ", not " + status);
			}
			Thread.sleep(500);
		}
	}

	/**
	 * Uploads version of the package "FlowIT"/"Loja" (mixed case, stored lower-case): rootPath app
	 * (each agent's own app folder, its working folder being the agent's), data.txt overwritten,
	 * property keys added and deleted, a filetypes/bat script and an executables command run.
	 */
	private static JsonNode uploaded(String version, String data, String... more) throws Exception {
		String xml = "<application><vendor>FlowIT</vendor><id>Loja</id><version>" + version + "</version><description>Loja "
				+ version + "</description><rootPath>app</rootPath>"
				+ "<executables><executable><param>run.sh</param></executable></executables>"
				+ "<package><type>full</type><allowRollback>false</allowRollback></package></application>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String[] entries = { "update.xml", xml, "filetypes/other/overwrite/data.txt", data,
					"filetypes/other/overwrite/run.sh", "#!/bin/sh\necho executable >> app/ran.txt\n",
					"filetypes/properties/update-key/app.properties", "keep=2\nadded=yes\n",
					"filetypes/properties/delete-key/app.properties", "drop\n",
					"filetypes/bat/mark.sh", "#!/bin/sh\necho bat >> app/ran.txt\n" };
			for (String[] pairs : new String[][] { entries, more }) {
				for (int i = 0; i < pairs.length; i += 2) {
					zip.putNextEntry(new ZipEntry(pairs[i]));
					zip.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		ok(upload("loja.pkg", bytes.toByteArray()));
		return version(version);
	}

	private static JsonNode version(String version) throws Exception {
		return find(ok(get("/srv")), v -> v.path("applicationId").path("id").asText().equals("Loja")
				&& v.path("version").asText().equals(version) && !v.path("deleted").asBoolean());
	}

	/**
	 * An agent in WORK/name (its app folder holding data.txt and app.properties) on loopback ports,
	 * address the one it gives itself.
	 */
	private static Process startAgent(String name, String address, int communicationPort, String... args) throws IOException {
		File folder = new File(WORK, name);
		File config = new File(folder, "config");
		config.mkdirs();
		for (File file : AGENT_CONFIG.listFiles()) {
			Files.copy(file.toPath(), new File(config, file.getName()).toPath());
		}
		setProperty(new File(config, "MessagingConstants.properties"), "identServicoLocal", "" + communicationPort);
		setProperty(new File(config, "MessagingConstants.properties"), "endHostLocal", address);
		setProperty(new File(config, "application-updater.properties"), "updater.network.ftp.port", "" + freePort());
		File app = new File(folder, "app");
		app.mkdirs();
		Files.write(new File(app, "data.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(app, "app.properties").toPath(), "keep=1\ndrop=1\n".getBytes(StandardCharsets.UTF_8));

		return java(folder, "com.belrelia.updater.ApplicationUpdaterService", args);
	}

	/** Runs mainClass of the agent jar in folder, with the folder's config/ first on the classpath. */
	private static Process java(File folder, String mainClass, String... args) throws IOException {
		String classpath = new File(folder, "config").getCanonicalPath() + File.pathSeparator + new File(AGENT, "updater-agent-1.0-SNAPSHOT.jar").getCanonicalPath()
				+ File.pathSeparator + new File(AGENT, "lib").getCanonicalPath() + File.separator + "*";
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
				mainClass).directory(folder).redirectErrorStream(true);
		builder.command().addAll(Arrays.asList(args));
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(folder, "agent.out")));
		return builder.start();
	}

	private static void setProperty(File file, String key, String value) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		properties.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static void awaitListening(int port) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		fail("agent not listening on " + port);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void delete(File folder) throws IOException {
		if (folder.exists()) {
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
