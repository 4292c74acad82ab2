// Stand-in for the outside BAR archive and manifest library: a BAR archive, its manifest and its files.
package com.garrobex.tools.bar;

import com.garrobex.tools.bar.internal.manifest.Manifest;
import com.garrobex.tools.bar.internal.manifest.Section;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

class Bar implements IBar
{
	static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

	final Node metaFolder = new Node("META-INF", null, null);
	final Node root = new Node("", null, null);
	Manifest manifest;
	private String name;

	public IManifest getManifest()
	{
		return manifest;
	}

	public IAsset getAssetFolderRoot()
	{
		return root;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** Adds a file at a path inside the BAR, taken from a host file or from an entry of a zip file. */
	void addPath(String path, File file, String zipEntry)
	{
		Node folder = root;
		if (path.startsWith("META-INF/"))
		{
			folder = metaFolder;
			path = path.substring("META-INF/".length());
		}
		String[] names = path.split("/");
		for (int i = 0; i < names.length - 1; i++)
		{
			folder = folder.folder(names[i]);
		}
		folder.children.add(new Node(names[names.length - 1], file, zipEntry));
	}

	public IResultSet writeBarFile(File file, boolean updateAssets, boolean useCompression, IRuleSet ruleSet) throws IOException
	{
		Map<String, Node> files = new LinkedHashMap<String, Node>();
		metaFolder.collect(metaFolder.name, files);
		root.collect("", files);
		files.remove(MANIFEST_PATH);
		if (updateAssets)
		{
			for (Map.Entry<String, Node> entry : files.entrySet())
			{
				findAssetSection(entry.getKey()).setAttributeValue("Archive-Asset-SHA-512-Digest", digest(entry.getValue().read()));
			}
		}
		IResultSet results = manifest.validate(ruleSet);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		try
		{
			put(out, MANIFEST_PATH, manifest.toCompliantString().getBytes(StandardCharsets.UTF_8), useCompression);
			for (Map.Entry<String, Node> entry : files.entrySet())
			{
				put(out, entry.getKey(), entry.getValue().read(), useCompression);
			}
		}
		finally
		{
			out.close();
		}
		return results;
	}

	private Section findAssetSection(String path)
	{
		for (Section section : manifest.getSectionList())
		{
			if (section.getAttribute("Archive-Asset-Name") != null && path.equals(section.getAttribute("Archive-Asset-Name").getValue()))
			{
				return section;
			}
		}
		Section section = new Section();
		section.add("Archive-Asset-Name", path);
		manifest.getSectionList().add(section);
		return section;
	}

	private static String digest(byte[] bytes)
	{
		try
		{
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(bytes));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void put(ZipOutputStream out, String path, byte[] bytes, boolean useCompression) throws IOException
	{
		ZipEntry entry = new ZipEntry(path);
		if (!useCompression)
		{
			CRC32 crc = new CRC32();
			crc.update(bytes);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(bytes.length);
			entry.setCompressedSize(bytes.length);
			entry.setCrc(crc.getValue());
		}
		out.putNextEntry(entry);
		out.write(bytes);
		out.closeEntry();
	}

	/** A folder (no content) or a file whose content is a host file or a zip file's entry. */
	static class Node implements IAsset
	{
		String name;
		final File file;
		final String zipEntry;
		final List<Node> children = new ArrayList<Node>();

		Node(String name, File file, String zipEntry)
		{
			this.name = name;
			this.file = file;
			this.zipEntry = zipEntry;
		}

		/** Adds a host file or folder (with all its content) as a child. */
		void addTree(File source)
		{
			Node node = new Node(source.getName(), source, null);
			children.add(node);
			File[] sources = source.listFiles();
			if (sources != null)
			{
				Arrays.sort(sources);
				for (File child : sources)
				{
					node.addTree(child);
				}
			}
		}

		Node folder(String childName)
		{
			Node child = (Node) getChild(childName);
			if (child == null || !child.isFolder())
			{
				child = new Node(childName, null, null);
				children.add(child);
			}
			return child;
		}

		boolean isFolder()
		{
			return zipEntry == null && (file == null || file.isDirectory());
		}

		void collect(String path, Map<String, Node> files)
		{
			if (!isFolder())
			{
				files.put(path, this);
				return;
			}
			for (Node child : children)
			{
				child.collect(path.isEmpty() ? child.name : path + "/" + child.name, files);
			}
		}

		byte[] read() throws IOException
		{
			if (zipEntry == null)
			{
				return Files.readAllBytes(file.toPath());
			}
			ZipFile zip = new ZipFile(file);
			try
			{
				return zip.getInputStream(zip.getEntry(zipEntry)).readAllBytes();
			}
			finally
			{
				zip.close();
			}
		}

		public IAsset getChild(String childName)
		{
			for (Node child : children)
			{
				if (child.name.equals(childName))
				{
					return child;
				}
			}
			return null;
		}

		public void setName(String name)
		{
			this.name = name;
		}
	}
}
