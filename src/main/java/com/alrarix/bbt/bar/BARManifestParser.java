package com.alrarix.bbt.bar;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the attributes of a BAR manifest text ("Name: value" lines, a leading space continues the
 * line before).
 */
public class BARManifestParser {

	public static BarManifestAttributes parseManifestText(String text) {
		BarManifestAttributes attrs = new BarManifestAttributes();
		// Carriage returns are dropped first so CRLF text splits like LF text. Removing "\n " then
		// joins a continuation onto the line before, with no space: "A: ab\n cd" becomes "A:
		// abcd".
		String[] lines = text.replaceAll("\r", "").replaceAll("\n ", "").split("\n");
		for (String line : lines) {
			int i = line.indexOf(BARManifest.ATT_SEP);
			// A line with no separator, or one that starts with it, has no name and is skipped.
			if (i > 0) {
				attrs.names.add(line.substring(0, i));
				attrs.values.add(line.substring(i + 1).trim());
			}
		}
		return attrs;
	}

	public static class BarManifestAttributes {
		private final List<String> names = new ArrayList<String>();
		private final List<String> values = new ArrayList<String>();

		/**
		 * @return every value of the attribute, comma separated lists split into their items
		 */
		public List<String> getAttributeMultiEntry(String name) {
			List<String> res = new ArrayList<String>();
			// Names match case-sensitively, and the values of a repeated attribute are combined in
			// the order they appear.
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equals(name)) {
					// Items are trimmed and blank items are dropped, so "a, ,b," gives [a, b].
					for (String item : values.get(i).split(",")) {
						if (item.trim().length() > 0) {
							res.add(item.trim());
						}
					}
				}
			}
			return res;
		}
	}
}
