package com.alrarix.bbt.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the file a packager's -targetFileMap output was saved to: each
 * <code>target_map:&lt;entry&gt;=&lt;host file&gt;</code> line maps an archive
 * entry to the host file it is made from; other lines are skipped.
 */
public class AssetMapParser {
	private static final String PREFIX = "target_map:"; //$NON-NLS-1$

	public Map<String, File> parse(File mappingFile) throws IOException {
		Map<String, File> map = new LinkedHashMap<String, File>();
		BufferedReader reader = new BufferedReader(new FileReader(mappingFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				// eq past the prefix means the entry name is not empty. The first '=' splits, so
				// entry names cannot hold '=' but host paths can.
				if (line.startsWith(PREFIX) && eq > PREFIX.length()) {
					// Example: "target_map:native/a.so=/build/a.so" maps "native/a.so" to
					// /build/a.so. A repeated name keeps its first position and the last file.
					map.put(line.substring(PREFIX.length(), eq), new File(line.substring(eq + 1)));
				}
			}
		} finally {
			reader.close();
		}
		return map;
	}
}
