package com.alrarix.bbt.bar;

import com.alrarix.bbt.packager.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Manages the details of adding files to a zip package for a <code>BAR</code> operation.
 *
 */
public class BARZipOutputStream {
	private ZipOutputStream zipStream;
	/**
	 * The limit applies to each "/"-separated segment, not to the whole path.
	 */
	private final int MAX_ASSET_FILE_NAME = 1024;

	/**
	 * Adds a file to the <code>bar</code> zipfile from a file.
	 *
	 * @param path The path of the entry to contain the file in the BAR file.
	 * @param in The stream to add to the entry in the output stream
	 * @throws IOException If an IO error occurs
	 */
	protected void addFile(String path, InputStream in) throws IOException{
		validateAssetsFileName(path);
		ZipEntry entry = new ZipEntry(path);
		zipStream.putNextEntry(entry);
		int read = 0;
		byte[] buffer = new byte[4096];
		try {
			// This loops until read returns -1; a read of 0 bytes writes nothing and does not end
			// the loop.
			while((read = in.read(buffer)) >= 0){
				zipStream.write(buffer, 0, read);
			}
			zipStream.closeEntry();
		} finally {
			// The input stream is always closed here, so callers must not reuse it after this
			// call.
			in.close();
		}
	}
	
	private void validateAssetsFileName(String path) throws IllegalArgumentException {
		String[] parts = path.split("/");
		int len = 0;
		for(int i=0;i<parts.length;i++)
		{
			len = parts[i].length();
			if(len > MAX_ASSET_FILE_NAME)
				throw new IllegalArgumentException(Messages.getString("BARZipOutputStream.AssetTooLong", parts[i], MAX_ASSET_FILE_NAME));
			for(int j=0;j<len;j++)
			{
				char ch = parts[i].charAt(j);
				// Only printable ASCII (0x20–0x7E) is allowed in entry names; the 0x80 test is
				// already covered by ch >= 0x7f.
				if((ch & 0x80) != 0 || ch < 0x20 || ch >= 0x7f)
					throw new IllegalArgumentException(Messages.getString("BARZipOutputStream.AssetCharsetIsIllegal", parts[i]));
			}
		}
	}

	/**
	 * Set the output data for this package
	 * @param file the output file
	 * @throws FileNotFoundException if the file cannot be created
	 */
	public void setOutput(File file) throws FileNotFoundException {
		// This must be called before any addFile call, or zipStream is still null.
		zipStream = new ZipOutputStream(new FileOutputStream(file));
	}

	/**
	 * Closes the underlying output stream
	 * @throws IOException if the file cannot be closed
	 */
	public void close() throws IOException{
		if (zipStream != null) zipStream.close();
	}
}
