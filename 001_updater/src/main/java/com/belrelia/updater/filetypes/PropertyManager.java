/*
 * Both methods rewrite a properties file on disk using keys from a source stream. mergeProperties
 * overlays the source entries onto the file, and deleteKeys removes the keys the source lists.
 * Each method loads the destination fully and closes it before reopening the same file for
 * writing.
 */
package com.belrelia.updater.filetypes;

import com.belrelia.updater.api.UpdaterException;
import com.belrelia.updater.util.UpdaterUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertyManager {

	public PropertyManager() {
	}

	public static void mergeProperties(InputStream sourceInputStream, File destFile) throws FileNotFoundException, IOException {
		
		FileOutputStream mergeOutputStream = null;
		FileInputStream destInputStream = null;
		try {

			Properties sourceProperties = new Properties();
			sourceProperties.load(sourceInputStream);

			Properties destProperties = new Properties();
			destInputStream = new FileInputStream(destFile.getAbsoluteFile());
			destProperties.load(destInputStream);
			// The read stream is closed before the same file is opened for output, and the finally
			// block still closes it if load throws.
			UpdaterUtil.close(destInputStream);
			
			Properties merged = new Properties();
			merged.putAll(destProperties);
			// The source is added last, so its values win on shared keys: dest a=1,b=2 plus source
			// b=3,c=4 gives a=1,b=3,c=4.
			merged.putAll(sourceProperties);

			mergeOutputStream = new FileOutputStream(destFile);
			// The file is rewritten from the Properties table, so its original comments and entry
			// order are not kept.
			merged.store(mergeOutputStream, null);
		} finally {
			UpdaterUtil.close(sourceInputStream, mergeOutputStream, destInputStream);
		}
	}

	/**
	 * The source is read as plain lines rather than loaded as properties, so a line may be a bare
	 * key or a key=value pair.
	 */
	public static void deleteKeys(InputStream sourceInputStream, File destFile) throws IOException, UpdaterException {
		
		FileOutputStream mergeOutputStream = null;
		BufferedReader reader = null;
		FileInputStream destInputStream = null;
		try {
			
			reader = new BufferedReader(new InputStreamReader(sourceInputStream));
			String line = null;
			
			Properties destProperties = new Properties();
			destInputStream = new FileInputStream(destFile.getAbsoluteFile());
			destProperties.load(destInputStream);
			UpdaterUtil.close(destInputStream);
			
			boolean fileChanged = false;
			while ((line = reader.readLine()) != null) {

				if (!line.isEmpty()) {
					int index = line.indexOf('=');
					String key = line;
					// Everything before the first '=' is the key, so "foo = bar" and "foo" both
					// remove "foo". Blank lines are skipped.
					if (index > -1) {
						key = line.substring(0, index);
					}
	
					key = key.trim();
					Object value = destProperties.remove(key);
					fileChanged |= value != null;
				}
			}

			// The file is rewritten only if at least one listed key was actually present.
			if (fileChanged) {
				mergeOutputStream = new FileOutputStream(destFile);
				destProperties.store(mergeOutputStream, null);
			}
		} finally {
			UpdaterUtil.close(reader, mergeOutputStream, destInputStream);
		}
	}
}
