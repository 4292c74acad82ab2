// Stand-in for the AIR SDK's ADT (lib/adt.jar): only "-prepare <out.airi> <app.xml> [-C dir] files... [-e file path]".
package com.adobe.air;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks the application descriptor and the files, then writes them into an intermediate .airi
 * package. Relative paths are read from the folder in the user.dir property. A bad descriptor or a
 * missing file ends the process with a non-zero status.
 */
public class ADT {
	private static final String NAMESPACE = "http://ns.adobe.com/air/application/";

	public static void main(String[] args) {
		try {
			if (args.length < 3 || !args[0].equals("-prepare")) {
				throw new IllegalArgumentException("usage: -prepare <out.airi> <app.xml> <files...>");
			}
			File base = new File(System.getProperty("user.dir"));
			File desc = resolve(base, args[2]);
			Element app = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(desc).getDocumentElement();
			if (!app.getTagName().equals("application") || !app.getAttribute("xmlns").startsWith(NAMESPACE)) {
				throw new IllegalArgumentException(desc + ": root element must be <application xmlns=\"" + NAMESPACE + "<version>\">");
			}
			String content = text(app, "content");
			for (String tag : new String[] { "id", "filename", "versionNumber" }) {
				text(app, tag);
			}
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[1]));
			try {
				put(zip, "mimetype", "application/vnd.adobe.air-application-installer-package+zip".getBytes("UTF-8"));
				put(zip, "META-INF/AIR/application.xml", read(desc));
				boolean found = false;
				File root = base;
				for (int i = 3; i < args.length; i++) {
					if (args[i].equals("-C")) {
						root = resolve(base, args[++i]);
						continue;
					}
					File file;
					String name;
					if (args[i].equals("-e")) {
						file = resolve(base, args[++i]);
						name = args[++i];
					} else {
						file = resolve(root, args[i]);
						name = entryName(root, file);
					}
					found |= name.equals(content);
					add(zip, file, name);
				}
				if (!found) {
					throw new IllegalArgumentException(desc + ": initial content " + content + " is not among the files");
				}
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			System.err.println("error: " + e.getMessage());
			new File(args.length > 1 ? args[1] : "").delete();
			System.exit(e instanceof IllegalArgumentException ? 7 : 1);
		}
	}

	private static String text(Element app, String tag) {
		NodeList list = app.getElementsByTagName(tag);
		String value = list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
		if (value.length() == 0) {
			throw new IllegalArgumentException("application descriptor: missing <" + tag + ">");
		}
		return value;
	}

	private static File resolve(File base, String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(base, path);
	}

	private static String entryName(File root, File file) throws IOException {
		String r = root.getCanonicalPath() + File.separator;
		String f = file.getCanonicalPath();
		return (f.startsWith(r) ? f.substring(r.length()) : file.getName()).replace(File.separatorChar, '/');
	}

	private static void add(ZipOutputStream zip, File file, String name) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				add(zip, child, name + "/" + child.getName());
			}
		} else if (file.isFile()) {
			put(zip, name, read(file));
		} else {
			throw new IllegalArgumentException("file does not exist: " + file);
		}
	}

	private static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}
}
