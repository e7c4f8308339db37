package com.belrelia.updater;

import com.belrelia.updater.api.ApplicationVersion;
import com.belrelia.updater.api.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helpers: the tests run in the agent's working folder (surefire's target/test-work, with a
 * copy of config/ on the classpath); each test class runs in its own JVM.
 */
public final class AgentTestSupport {

	private AgentTestSupport() {
	}

	/** Empties the working folder (local database, downloads, backups...) except config/. */
	public static void cleanWorkingFolder() throws IOException {
		File[] files = new File(".").getCanonicalFile().listFiles();
		for (File file : files) {
			if (!file.getName().equals("config")) {
				delete(file);
			}
		}
	}

	private static void delete(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (file.exists() && !file.delete()) {
			throw new IOException("Cannot delete " + file);
		}
	}

	public static int freeLoopbackPort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/** Rewrites one key of a properties file. */
	public static void setProperty(File file, String key, String value) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		properties.setProperty(key, value);
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
	}

	public static ApplicationVersion applicationVersion(String vendor, String id, String version) {
		ApplicationVersion applicationVersion = new ApplicationVersion();
		applicationVersion.setVendor(vendor);
		applicationVersion.setId(id);
		applicationVersion.setVersion(new Version(version));
		return applicationVersion;
	}

	/**
	 * Writes a full package: update.xml for rootPath, plus filetypes/other/overwrite/fileName with
	 * the given content.
	 */
	public static File writePackage(File packageFile, ApplicationVersion version, File rootPath, String fileName, String content) throws IOException {
		packageFile.getAbsoluteFile().getParentFile().mkdirs();
		String xml = "<application><vendor>" + version.getVendor() + "</vendor><id>" + version.getId() + "</id><version>" + version.getVersion()
				+ "</version><description>test package</description><rootPath>" + rootPath.getCanonicalPath()
				+ "</rootPath><package><type>full</type></package></application>";
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packageFile));
		try {
			zip.putNextEntry(new ZipEntry("update.xml"));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("filetypes/other/overwrite/" + fileName));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} finally {
			zip.close();
		}
		return packageFile;
	}

	/**
	 * Writes a full package: update.xml with the given elements after vendor, id and version, plus
	 * the entries given as name, content pairs.
	 */
	public static File writePackage(File packageFile, ApplicationVersion version, String descriptorElements, String... entries) throws IOException {
		packageFile.getAbsoluteFile().getParentFile().mkdirs();
		String xml = "<application><vendor>" + version.getVendor() + "</vendor><id>" + version.getId() + "</id><version>" + version.getVersion()
				+ "</version>" + descriptorElements + "<package><type>full</type></package></application>";
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packageFile));
		try {
			zip.putNextEntry(new ZipEntry("update.xml"));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			zip.close();
		}
		return packageFile;
	}

	/**
	 * Runs ApplicationUpdaterService.main in its own JVM and working folder, with this JVM's
	 * classpath behind the folder's config/ (so its own settings win), output in agent.out.
	 */
	public static Process startJvm(File workingFolder, String... args) throws IOException {
		return jvm(workingFolder, ApplicationUpdaterService.class, args).start();
	}

	/** As startJvm, for the main of mainClass. */
	public static ProcessBuilder jvm(File workingFolder, Class<?> mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(new File(workingFolder, "config").getCanonicalPath() + File.pathSeparator + System.getProperty("java.class.path"));
		command.add(mainClass.getName());
		for (String arg : args) {
			command.add(arg);
		}
		ProcessBuilder builder = new ProcessBuilder(command).directory(workingFolder).redirectErrorStream(true);
		builder.redirectOutput(new File(workingFolder, "agent.out"));
		return builder;
	}

	/** A connection to the Oracle stand-in of the agent working in folder, with its config/ settings. */
	public static Connection oracleStandIn(File folder) throws IOException, SQLException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(new File(folder, "config/application-updater.properties"));
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return DriverManager.getConnection(properties.getProperty("updater.oracleforms.url").replace(":./", ":" + folder.getCanonicalPath() + "/"),
				properties.getProperty("updater.oracleforms.user"), properties.getProperty("updater.oracleforms.password"));
	}

	/** First column of the first row of a query of the stand-in in folder, or null. */
	public static String select(File folder, String sql, String... values) throws IOException, SQLException {
		Connection connection = oracleStandIn(folder);
		try {
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			ResultSet rs = statement.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			connection.close();
		}
	}

	/**
	 * Prepares a working folder for an agent of its own: a copy of config/ listening on the given
	 * communication and FTP ports.
	 */
	public static File agentFolder(String name, int communicationPort, int ftpPort) throws IOException {
		File config = new File(name, "config");
		config.mkdirs();
		for (File file : new File("config").listFiles()) {
			Files.copy(file.toPath(), new File(config, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		setProperty(new File(config, "MessagingConstants.properties"), "identServicoLocal", "" + communicationPort);
		setProperty(new File(config, "application-updater.properties"), "updater.network.ftp.port", "" + ftpPort);
		return new File(name);
	}
}
