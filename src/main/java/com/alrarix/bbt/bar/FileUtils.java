package com.alrarix.bbt.bar;

import com.alrarix.bbt.packager.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.Permission;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** 
 * A utility class to provide string handling functions missing,
 * for example, from java.io classes (reading a text file).
 * 
 */
public class FileUtils {
	/**
	 * Charset name shared by the string save/load helpers, so text written here is read back with
	 * the same encoding.
	 */
	public static final String UTF_8 = "UTF-8";
	
	/**
	 * Reads the given text entry into a string with the given charset.
	 * If the enrty isn't found, return null.
	 * If an exception occurs, or the given file is not zip, the method
	 * will propagate the java.io exception.
	 */
	public static String readZipTextEntry( File zip, String entry,
								    String charSet ) throws IOException {
		// Scans entries in order and stops at the first non-directory entry whose name equals the
		// requested one exactly; later duplicates are never read.
		ZipInputStream zin = new ZipInputStream( new FileInputStream( zip ) );
		try {
			for( ;; ) {
				ZipEntry zentry = zin.getNextEntry();
				if( zentry == null ) {
					break;
				}
				if( zentry.isDirectory() ) {
					continue;
				}
				
				String name = zentry.getName();
				if( !name.equals( entry ) ) {
					zin.closeEntry();
					continue;
				}
				
				byte[] bytes = readEntryToBytes( zin );
				// The whole entry is held in memory and decoded with the caller's charset.
				return new String( bytes, charSet );
			}
		}
		finally {
			try {
				zin.close();
			}
			catch( IOException x ) {
			}
		}
		
		// Reached only when the stream ends without a match, including for an empty archive.
		return null;
	}
	
	/**
	 * Copies ZipStream to a byte array
	 */
	public static byte[] readEntryToBytes(ZipInputStream zin)
			throws IOException {

		// Reads from the current entry until read returns -1, which the zip stream does at the end
		// of that entry, not at the end of the archive.
		ByteArrayOutputStream bout = new ByteArrayOutputStream( );
		final int bufLen = 1024 * 4;
		byte[] buf = new byte[bufLen];
		for(;;){
			int n = zin.read(buf, 0, buf.length);
			if( n < 0 ) {
				break;
			}
			bout.write(buf, 0, n);
		}
		
		return bout.toByteArray();
	}

	/**
	 * Copies ZipStream to the given file
	 */
	public static void readEntryToFile(ZipInputStream zin, File toFile)
			throws IOException {
		
		// A file with no parent path is opened as given, with no directory created.
		File dir = toFile.getParentFile();
		if( dir != null ) {
			// An existing directory is reused; mkdirs failing on a missing parent is reported as
			// FileNotFoundException before the output file is opened.
			if( !dir.isDirectory() ) {
				if( !dir.mkdirs() ) {
					throw new FileNotFoundException( "Cannot create dir:"+dir );
				}
			}
		}
		
		// Only the file stream is closed here. zin stays open, positioned at the end of the
		// current entry, for the caller.
		FileOutputStream fout = new FileOutputStream( toFile );
		final int bufLen = 1024 * 4;
		byte[] buf = new byte[bufLen];
		try {
			for(;;){
				int n = zin.read(buf, 0, buf.length);
				if( n < 0 ) {
					break;
				}
				fout.write(buf, 0, n);
			}
		}
		finally {
			fout.close();
		}
	}

	/**
	 * Creates direcory for temporary files. Caller of this function
	 * is responsible for deleting all child objects as well as directory
	 * itself.
	 * 
	 * @param prefix - prefix of the temporary directory name
	 * @return the created directory
	 * @throws IOException
	 */
	public static File createTempDir(String prefix) throws IOException {
		// createTempFile reserves a unique name as a plain file; it is then deleted and recreated
		// as a directory with the same name.
		File tempdir = File.createTempFile(
				prefix, "dir");  //$NON-NLS-1$
		tempdir.delete();
		tempdir.mkdir();
		
		// delete and mkdir results are ignored; this check is the single test of whether the
		// directory now exists.
		if(!tempdir.isDirectory() ) {
			throw new IOException( 
					Messages.getString("FileUtils.CannotCreateTempDir") + tempdir );
		}
		// deleteOnExit removes only an empty directory, so the caller still has to clear its
		// contents.
		tempdir.deleteOnExit();
		return tempdir;
	}
	
	/**
	 * Reads given stream to the write stream
	 * @param readStream - a read stream
	 * @param writeStream - an output stream
	 */
	public static void readWriteStream(InputStream readStream,
			OutputStream writeStream) throws IOException {
		byte[] buffer = new byte[1024 * 4];
		// Stops on any read result not above zero, so a read of 0 bytes ends the copy as well as
		// end of stream (-1). Neither stream is closed here.
		for (int len = readStream.read(buffer); len > 0; len = readStream.read(buffer)) {
			writeStream.write(buffer, 0, len);
		}
	}
	
	/**
	 * Set a OS independent user.dir for current process
	 * @param path the new working directory
	 */
	public static void setCWD(String path) {
		// Only the property changes; file paths already resolved, and the process working
		// directory, stay as they were.
		System.setProperty("user.dir", path);
	}
	
	/**
	 * Saves bytes to a file
	 * 
	 * @param bytes - bytes to save
	 * @param saveTo - output file
	 * @return the given saveTo
	 * @throws IOException
	 */
	public static File saveBytesToFile( byte[] bytes, File saveTo ) throws IOException {
		InputStream fromStream = new ByteArrayInputStream( bytes );
		
		File dir = saveTo.getParentFile();
		// The mkdirs result is not checked; a missing parent surfaces as the exception from
		// FileOutputStream.
		if( dir != null )
			dir.mkdirs();
		
		// FileOutputStream truncates an existing file, so saveTo is replaced, not appended to.
		FileOutputStream outStream = new FileOutputStream( saveTo );
		try {
			readWriteStream( fromStream, outStream );
		}
		finally {
			outStream.close();
		}
		fromStream.close();
		return saveTo;
	}
	
	/**
	 * Saves a string to a file with UTF-8 encoding
	 * 
	 * @param string - a string to save
	 * @param saveTo - output file
	 * @return the given saveTo
	 * @throws IOException
	 */
	public static File saveStringToFile(String string, File saveTo)
			throws IOException {
		// The whole string is encoded in memory before writing, so the file always holds UTF-8
		// bytes.
		InputStream fromStream = new ByteArrayInputStream(string.getBytes( UTF_8 ) );
		
		File dir = saveTo.getParentFile();
		if( dir != null )
			dir.mkdirs();
		
		// An existing file is truncated, and parent directories are created as in saveBytesToFile.
		FileOutputStream outStream = new FileOutputStream( saveTo );
		try {
			readWriteStream( fromStream, outStream );
		}
		finally {
			outStream.close();
		}
		fromStream.close();
		return saveTo;
	}
	
	/**
	 * Loads a string from a file with UTF-8 encoding
	 * 
	 * @param from - input file
	 * @return a string
	 * @throws IOException
	 */
	public static String loadStringFromFile(File from) throws IOException {
		InputStream fromStream = new FileInputStream(from);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			readWriteStream(fromStream, outStream);
		}
		finally {
			fromStream.close();
		}
		// The full file is buffered in memory, then decoded as UTF-8 to match saveStringToFile.
		return outStream.toString(UTF_8);
	}
	
	/**
	 * Expands the given zip file into a directory
	 * 
	 * @param zip - zip file
	 * @param outDir - output dir for zipped files 
	 * @throws IOException
	 */
	public static void unzip( File zip, File outDir ) throws IOException {
		// Directory entries are skipped; their directories appear only when a file inside them is
		// written, so empty directories are not recreated.
		ZipInputStream zin = new ZipInputStream( new FileInputStream( zip ) );

		try {
			for( ;; ) {
				ZipEntry zentry = zin.getNextEntry();
				if( zentry == null ) {
					break;
				}
				if( zentry.isDirectory() ) {
					continue;
				}
				String name = zentry.getName();
				// Entry names come from the archive, so a name with ".." or an absolute path could
				// resolve outside outDir.
				File outFile = new File(outDir, name);
				// reject entries that would be written outside of the output dir
				if( !outFile.getCanonicalFile().toPath().startsWith( outDir.getCanonicalFile().toPath() ) ) {
					// Path.startsWith compares whole name elements, so an outDir of "out" does not
					// count as containing "out2/x".
					throw new IOException( "Invalid zip entry: " + name );
				}
				// Each entry is fully buffered in memory before it is written; saveBytesToFile
				// creates any missing parent directories.
				byte[] bytes = readEntryToBytes(zin);
				saveBytesToFile(bytes, outFile);
				// Called after the entry has been read to its end, before the loop moves on to the
				// next entry.
				zin.closeEntry();
			}
		}
		finally {
			try {
				zin.close();
			}
			catch(IOException x ) {
			}
		}
	}
	
	/**
	 * Intercept System.exit by installing security manager
	 * 
	 */
	public static void interceptSystemExit() {

		// Every exit is turned into a SecurityException, so the caller can tell the exit status
		// from the message: "success" for 0, otherwise "fail: " followed by the status.
		SecurityManager s = new SecurityManager() {

			@Override
			public void checkExit(int status) {
				// SecurityManager.checkExit defers to checkPermission, which is a no-op below, so
				// this call does not throw and the status check decides the message.
				super.checkExit(status);
				if (status != 0) {
					throw new SecurityException("fail: " + status);
				}
				throw new SecurityException("success");
			}

			// All other permission checks are allowed, so installing this manager changes exit
			// handling only.
			@Override
			public void checkPermission(Permission perm) {
				// No-Op
			}
		};
		// The manager is JVM-wide, so exit calls from any thread are turned into exceptions from
		// now on.
		System.setSecurityManager(s);
	}

	
	/**
	 * Deletes the given file or directory. 
	 * Returns true when it's succussful. If the file was a 
	 * directory, it will recurse deleting all files below.
	 * 
	 * @param dir - file or directory to delete
	 * @return true when successful.
	 */
	public static boolean removeFileTree( File dir ) {
		// A null argument is reported as failure rather than throwing.
		if( dir == null )
			return false;
		
		// A path that is already absent counts as removed.
		if( !dir.exists() )
			return true;
		
		if( !dir.isDirectory()) {
			return dir.delete();
		}
		
		// list returns null when the directory cannot be read; then the final delete is attempted
		// directly.
		String[] list = dir.list();
		if( list != null ) {
			for( int i = 0; i < list.length; i++ ) {
				File f = new File( dir, list[i] );
				if( f.isDirectory() ) {
					if( !removeFileTree( f ) ) {
						// Stops at the first failure, leaving the remaining children and the
						// directory in place.
						return false;
					}
					continue;
				}
				if( !f.delete() ) {
					return false;
				}
			}
		}
		
		return dir.delete();
	}

	/**
	 * Adds all files recursively
	 * 
	 * @param dir - dir to start from
	 * @param res - result array to put file path to
	 */
	public static Collection<String> listFilesRec( File dir, Collection<String> res ) {
		// Only file paths are added, as absolute paths; directories themselves are not. Entries
		// are added to res in place, and the same collection is returned.
		String[] list = dir.list();
		// An unreadable directory is skipped with nothing added.
		if( list != null ) {
			for( int i = 0; i < list.length; i++ ) {
				File f = new File( dir, list[i] );
				if( f.isDirectory() ) {
					listFilesRec( f, res );
					continue;
				}
				res.add( f.getAbsolutePath() );
			}
		}
		
		return res;
	}

	/**
	 * Reads {@param nbytes} from the {@param file} 
	 * 
	 * @param file
	 * @param nbytes
	 * @return a byte array with the first {@param nbytes} 
	 * @throws IOException
	 */
	public static byte[] readFileHeader( File file, int nbytes ) throws IOException {
		RandomAccessFile inf = new RandomAccessFile( file, "r" );
		try {
			// An nbytes of 0 returns an empty array, while a negative nbytes fails when the array
			// is allocated.
			byte[] buf = new byte[nbytes];
			// A single read call may return fewer bytes than asked; any short read, including a
			// file shorter than nbytes, is reported as an error.
			int n = inf.read( buf );
			if( n < buf.length )
				throw new IOException( "Cannot read " + nbytes + " bytes" );
			return buf;
		}
		finally {
			inf.close();
		}
	}
	
	/**
	 * First four bytes of an ELF file.
	 */
	public final static byte[] ELF_MAGIC_NUMBER = {
		(byte) 0x7f,
		(byte) 'E',   
		(byte) 'L',   
		(byte) 'F',   
	};
	
	/**
	 * Returns true when the byte array starts with the <b>x7f</b><b>E</b><b>L</b><b>F</b> bytes
	 * 
	 * @param bytes - bytes to check
	 * @return true when the bytes start with the ELF magic number
	 */
	public static boolean isElfBytes( byte[] bytes ) {
		// An array shorter than the magic number yields false instead of an index error; extra
		// bytes after it are ignored.
		for( int i = 0; i < ELF_MAGIC_NUMBER.length; i++ ) {
			if( i >= bytes.length )
				return false;
			if( bytes[i] != ELF_MAGIC_NUMBER[i] )
				return false;
		}
		
		return true;
	}
	
	public static void addFileToZip(String pathInZip, ZipOutputStream zos, InputStream in)
			throws IOException {
		// The entry name is used as given, with no separator conversion or timestamp set.
		ZipEntry ze = new ZipEntry(pathInZip);
		zos.putNextEntry(ze);
		
		int len = 0;
		byte[] buffer = new byte[4096];
		try {
			// Copies until end of stream. The input stream is closed even on failure; the zip
			// stream stays open for further entries.
			while ((len = in.read(buffer)) >= 0) {
				zos.write(buffer, 0, len);
			}
			zos.closeEntry();
		} finally {
			in.close();
		}
	}
	

	///////////////////// TESTS ///////////////////////
	
	public static void main( String[] argv ) throws IOException {
		// Expects a file path in argv[0]; a file shorter than four bytes throws from
		// readFileHeader.
		byte[] bytes = readFileHeader( new File( argv[0] ), 4 );
		boolean elf = isElfBytes( bytes );
		// A zero-filled 2-byte array, always printed as false, checks the short-input path.
		System.out.println( "Elf " + isElfBytes( new byte[2] ) );
		System.out.println( "Elf " + argv[0] + ": " + elf );
	}
}
