package com.belrelia.updater.oracle;

import static com.belrelia.updater.AgentTestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belrelia.updater.AgentTestSupport;
import com.belrelia.updater.install.ZipManager;
import com.belrelia.updater.install.executors.ShellBDRunner;
import com.belrelia.updater.install.executors.ShellScriptRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The helper programs, each in a JVM of its own in one working folder (a copy of config/, so the
 * Oracle stand-in is ./database/oracle there), on the files that the Windows paths in their
 * sources name: on Linux, file names in the working folder.
 */
public class HelperProgramsTest {

	private static final File FOLDER = new File("helpers");
	private static final String SOURCES = "../../../%s/src/main/java/com/belrelia/updater/";
	private static final String STATUS = "SELECT STATUS FROM USER_OBJECTS WHERE OBJECT_NAME = 'JSON_AC' AND OBJECT_TYPE = ?";

	@Test
	public void helperProgramsRunTheFilesTheyNameAgainstTheStandIn() throws Exception {
		AgentTestSupport.cleanWorkingFolder();
		AgentTestSupport.agentFolder(FOLDER.getName(), AgentTestSupport.freeLoopbackPort(), AgentTestSupport.freeLoopbackPort());

		String runner = String.format(SOURCES, "001_updater") + "install/executors/ShellBDRunner.java";
		write(windowsPath(runner, "JSON_AC.pkc"), "CREATE OR REPLACE PACKAGE JSON_AC AS\n  PROCEDURE p;\nEND JSON_AC;\n/\n");
		write(windowsPath(runner, "JSON_AC.pkb"), "CREATE OR REPLACE PACKAGE BODY JSON_AC AS\n  PROCEDURE p IS BEGIN NULL; END;\nEND JSON_AC;\n/\n");
		run(ShellBDRunner.class);
		assertEquals("VALID", select(FOLDER, STATUS, "PACKAGE BODY"));

		String backup = windowsPath(String.format(SOURCES, "001_updater") + "oracle/ObjectBackup.java", "backup");
		run(ObjectBackup.class);
		assertEquals("CREATE OR REPLACE PACKAGE BODY JSON_AC AS\n  PROCEDURE p IS BEGIN NULL; END;\nEND JSON_AC;\n/\n", read(backup + "/json_ac.pkb"));
		assertFalse("the sequence does not exist", new File(FOLDER, backup + "/sq_controle.sql").exists());

		// oracle.Main runs the commit folder: a new specification leaves the body INVALID.
		String commit = windowsPath(String.format(SOURCES, "003_updater") + "oracle/ConnectionDatabaseOracle.java", "commit");
		new File(FOLDER, commit).mkdirs();
		write(commit + "/010_json_ac.pkc", "CREATE OR REPLACE PACKAGE JSON_AC AS\n  PROCEDURE p;\n  PROCEDURE q;\nEND JSON_AC;\n/\n"
				+ "CREATE TABLE LOJA(ID NUMBER(10));\n/\n");
		run(Main.class);
		assertEquals("INVALID", select(FOLDER, STATUS, "PACKAGE BODY"));
		run(DatabaseObjectValidator.class);
		assertEquals("VALID", select(FOLDER, STATUS, "PACKAGE BODY"));

		String sample = windowsPath(String.format(SOURCES, "004_install") + "install/ZipManager.java", "2.2.0.1");
		new File(FOLDER, sample + "/filetypes/bd").mkdirs();
		write(sample + "/filetypes/bd/010_loja.sql", "INSERT INTO LOJA VALUES (7);\n/\n");
		run(ZipManager.class);
		assertEquals("7", select(FOLDER, "SELECT ID FROM LOJA"));

		// The script is a program name without a folder: it is looked up in PATH.
		String script = windowsPath(String.format(SOURCES, "001_updater") + "install/executors/ShellScriptRunner.java", "copia_pdv.bat");
		write(script, "#!/bin/sh\necho copied > copied.txt\n");
		new File(FOLDER, script).setExecutable(true);
		run(ShellScriptRunner.class);
		assertEquals("copied\n", read("copied.txt"));
	}

	/** Runs mainClass's main with "." first in PATH. */
	private static void run(Class<?> mainClass) throws Exception {
		ProcessBuilder builder = AgentTestSupport.jvm(FOLDER, mainClass);
		builder.environment().put("PATH", "." + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		process.waitFor(60, TimeUnit.SECONDS);
		assertEquals(mainClass.getName(), 0, process.exitValue());
	}

	/** The string in source that starts with a drive and ends with suffix, unescaped. */
	private static String windowsPath(String source, String suffix) throws Exception {
		Matcher matcher = Pattern.compile("\"([CD]:[^\"]*" + Pattern.quote(suffix) + ")\"").matcher(new String(Files.readAllBytes(new File(source).toPath()),
				StandardCharsets.UTF_8));
		matcher.find();
		return matcher.group(1).replace("\\\\", "\\");
	}

	private static void write(String name, String content) throws Exception {
		Files.write(new File(FOLDER, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(FOLDER, name).toPath()), StandardCharsets.UTF_8);
	}
}
