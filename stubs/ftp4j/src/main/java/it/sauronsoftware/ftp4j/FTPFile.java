/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPFile (ftp4j is not served by Maven Central).
 * Only what com.belrelia.updater.network.client.EmbeddedFtpClient uses: the entry name and type
 * of a LIST reply, built from a commons-net FTPFile.
 */
package it.sauronsoftware.ftp4j;

public class FTPFile {

	/** Same values as ftp4j (and commons-net). */
	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;

	private final String name;
	private final int type;
	private final long size;

	FTPFile(org.apache.commons.net.ftp.FTPFile file) {
		this.name = file.getName();
		this.size = file.getSize();
		if (file.isDirectory()) {
			this.type = TYPE_DIRECTORY;
		} else if (file.isSymbolicLink()) {
			this.type = TYPE_LINK;
		} else {
			this.type = TYPE_FILE;
		}
	}

	public String getName() {
		return name;
	}

	/** {@link #TYPE_FILE}, {@link #TYPE_DIRECTORY} or {@link #TYPE_LINK}. */
	public int getType() {
		return type;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "FTPFile [name=" + name + ", type=" + type + ", size=" + size + "]";
	}
}
