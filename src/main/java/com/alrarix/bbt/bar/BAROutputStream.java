package com.alrarix.bbt.bar;

import com.alrarix.bbt.packager.IBarManifestValueProvider;
import com.alrarix.bbt.packager.IPackagerOutput;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.SourceFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Takes sources and metaData for a <code>BAR</code> package and adds them into an output stream.
 * 
 */
public class BAROutputStream extends BARZipOutputStream {

	/**
	 *  Name of the asset file containing the generated bar manifest.
	 */
	public static final String BAR_MANIFEST_BIN = "MANIFEST.MF";

	/** 
	 * Name of folder (directory) in which the manifest asset files will be placed.
	 */
	public static final String BAR_MANIFEST_DIR = "META-INF/";
	/**
	 * Used only by getLocalAssetFileName to build the names of the localized manifest entries.
	 */
	protected static final String BAR_MANIFEST_LOCALE_PREFIX = "MANIFEST";
	protected static final String BAR_MANIFEST_LOCALE_SUFFIX = ".bbr";

	/** application descriptor xml filename*/
	protected static final String APPLICATION_XML_FILE = "application.xml";
	
	/** Name of the 'bar launcher' (Build-App) manifest file */
	protected static final String LAUNCHER_MANIFEST= "MANIFEST";
	
	/** Folder name of the package root ("")*/
	protected static final String ROOT = "";
	
	
	
	/**
	 * Passed to every addFileFromStream call here, but the overload that writes the entry ignores
	 * permissions.
	 */
	private static final long DEFAULT_FILE_PERMISSONS = 0;

	/**
	 * One manifest per stream, and every setter below forwards to it. Those setters must be called
	 * before addBarManifest generates it.
	 */
	private BARManifest barManifest; 
	
	/**
	 * The type of this stream only; each new stream starts as "bar".
	 */
	private String configType = "bar";
  
	//The provider for the application generating the bar file
	private IBarManifestValueProvider provider;
 
	// A file within which to store the generated BAR manifest
	private File generateManifestFile;

	/**
	 * Creates a new Output Stream for a <code>BAR</code> archive file
	 * @param output where warnings and info go
	 * @param provider 
	 * @param barVersion The version of the archive schema used
	 * 
	 */
	public BAROutputStream(IPackagerOutput output, IBarManifestValueProvider provider, String barVersion) {
		// The zip stream is set up by the superclass; the manifest and provider are only
		// configuration until addBarManifest runs.
		super();
		this.barManifest = new BARManifest(output, barVersion);
		this.provider = provider;
	}

	/**
	 * Sets the package configuration type. Supported values are: bar and bar-debug
	 * This method must be called before the manifest document has been generated
	 * @param config package configuration type. Values are: bar or bar-debug
	 */
	public void setConfigType(String config) {
		if (config != null) {
			// A null argument leaves the previous type in place rather than resetting it to "bar".
			this.configType = config;
		}
	}

  
	/**
	 * Adds the debug host to the <code>manifest</code> for debug packages
	 * 
	 * @param debugHost The host name or IP address used in creating a debug package. 
	 */
	protected void setDebugHost(String debugHost) {
		this.barManifest.setDebugHost(debugHost);
	}
	
	/**
	 * Add the manifest documents to this package
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	public void generateManifest() throws IOException, SAXException{  
		// Same as addBarManifest, and has the same ordering requirements for configuration calls.
		addBarManifest();
	}
   
  
	/**
	 * Sets the source files to be added to the manifest generated for the application bar 
	 * @param sources
	 */
	public void setSources(Map<String, SourceFile> sources){
		barManifest.setUserFiles(sources);
	}
	
	/**
	 * Sets the meta files to be added to the manifest generated for the application bar 
	 * @param sources
	 */
	public void setMetaFiles(Map<String, SourceFile> sources){
		barManifest.setMetaFiles(sources);
	}
  
	/**
	 * Copy data from one stream to another.
	 * 
	 * @param readStream The input stream
	 * @param writeStream The output stream
	 * @throws IOException If an IO error occurs
	 */
	private void readWriteStream(InputStream readStream, OutputStream writeStream) throws IOException{
		byte buf[] = new byte[4096];
		// Copies until read reports end of stream (-1). A 10000-byte stream is written in chunks
		// of 4096, 4096 and 1808.
		for (int len = readStream.read(buf); len > 0; len = readStream.read(buf)) {
			writeStream.write(buf, 0, len);
		}
	}

  
	/**
	 * Adds the manifest to the <code>BAR</code> file.
	 * @throws IOException If an IO error occurs
	 * @throws  SAXException 
	 */
	public void addBarManifest() throws IOException, SAXException {
		// Set up the manifest and generate the default MANIFEST.MF file
		barManifest.setProvider(provider);
		barManifest.setConfigType(configType);
		// The provider and config type must be set on the manifest before generating, so
		// setConfigType must be called before this method runs.
		barManifest.generate();
		
		// Now create the stream and write it down in the .bar entry.
		addFileFromStream(BAR_MANIFEST_BIN, barManifest.getInputStream(), DEFAULT_FILE_PERMISSONS, true, BAR_MANIFEST_DIR);

		// Write the manifest file out to disk (if designated)
		if (generateManifestFile != null) {
			// An existing file at this path is overwritten, not appended to.
			FileOutputStream writeStream = new FileOutputStream(generateManifestFile);
			// The manifest stream is read a second time here after the zip copy consumed the first
			// one, so getInputStream is expected to return a fresh stream on each call.
			readWriteStream(barManifest.getInputStream(), writeStream);
			writeStream.close();
		}
		
		//Handle any (potential) localized manifest files
		Map<Locale, String> localManifests = barManifest.getLocalManifests();
		// Entries are written in the map's iteration order. An empty map adds no localized
		// entries.
		if (localManifests.size() > 0) {
			for (Iterator<Locale> iterator = localManifests.keySet().iterator(); iterator.hasNext(); ) {
				Locale locale = iterator.next();
				String manifest = localManifests.get(locale);
				String name = getLocalAssetFileName(locale);
				// Each localized manifest lands in META-INF as MANIFEST_<locale>.bbr and is
				// encoded as UTF-8.
				addFileFromStream(name,  new ByteArrayInputStream(manifest.getBytes("UTF-8")), DEFAULT_FILE_PERMISSONS, true, BAR_MANIFEST_DIR);
			}
		}
		
		
		//Lastly, handle any application launcher (build-app) manifest file
		String launcherManifest = barManifest.getLauncherManifest();
		// A null launcher manifest means none is written to the package root.
		if (launcherManifest != null) {
			// The launcher manifest goes to the package root, not META-INF, under the name
			// MANIFEST.
			addFileFromStream(LAUNCHER_MANIFEST,  new ByteArrayInputStream(launcherManifest.getBytes("UTF-8")), DEFAULT_FILE_PERMISSONS, true, ROOT);
		}
			
		//dispose of any temporary files associated with BAR manifest gen.
		barManifest.dispose();
	}
	
	static String getLocalAssetFileName(Locale locale) {
		// A null locale yields "MANIFEST.bbr"; otherwise the corrected locale is joined with an
		// underscore, for example "MANIFEST_fr.bbr".
		return BAR_MANIFEST_LOCALE_PREFIX + (locale == null ? "" : ("_" + BARManifest.correctLocale(locale))) + BAR_MANIFEST_LOCALE_SUFFIX;
	}


  /**
   * Adds a file to the <code>bar</code> zipfile from an input stream.
   * Useful for dynamically created files.
   * 
   * @param name The pathname of the entry to contain the file.
   * @param in The stream to add to the entry in the output stream
   * @param permissions The POSIX permissions value (if any) to be associated with the file (unused)
   * @param addToSignature Whether the file is part of the signed content (unused)
   * @param folderInPackage The path to the folder which will contain it, relative to the root of the package itself.
   * @throws IOException if an I/O error has occurred
   */
  protected void addFileFromStream(String name, InputStream in, long permissions, boolean addToSignature, String folderInPackage) throws IOException
  {
    // The stream's available() count and the current time are passed along, but the overload below
    // ignores both.
    addFileFromStream(name, in, in.available(), permissions, new Date().getTime(), addToSignature, folderInPackage );
  }

  /**
   * Adds a file to the <code>bar</code> zipfile from an input stream.
   * Useful for dynamically created files.
   * 
   * @param name The pathname of the entry to contain the file.
   * @param in The stream to add to the entry in the output stream
   * @param compressedSize The number of bytes available in the stream (unused)
   * @param permissions The POSIX permissions value (if any) to be associated with the file (unused)
   * @param time The time stamp of the file (unused)
   * @param addToSignature Whether the file is part of the signed content (unused)
   * @param folderInPackage The path to the folder which will contain it, relative to the root of the package itself.
   * 
   * In detail, performs the following:
   *  - Creates a new entry in the output stream and opens the file for writing
   *  - When writing to the file, compresses it and dumps it to the zip output stream under the name 'name'.
   * @throws IOException if an I/O error has occurred
   */
  protected void addFileFromStream(String name, InputStream in, long compressedSize, long permissions, long time, boolean addToSignature, String folderInPackage) throws IOException {
    // The folder must already end with "/" (or be empty for the root), since the two parts are
    // joined with no separator.
    String nameInPackage = folderInPackage + name;
    // Add the file to the zip file
    super.addFile(nameInPackage, in);
  }

  /**
   * Adds a file to the <code>BAR</code> zipfile.
   * 
   * @param file to add to the zip file
   * @param targetPath the path of the file inside its package folder
   * @param addToSignature
   * @param permissions
   * @throws IOException  if an I/O error has occurred
   */
  public void addFile(SourceFile file, String targetPath, boolean addToSignature, long permissions) throws IOException {    
    // Meta assets go under META-INF/; every other file goes under the provider's assets folder
    // chosen by whether the file is public.
    String entryPath = file.isMetaAsset() ? BAR_MANIFEST_DIR + targetPath : provider.getAssetsFolder(file.isPublic()) + targetPath;
    // Meta assets ignore the provider, so addFile works for them even without provider folders.
    super.addFile(entryPath, new FileInputStream(file.getFile())); 
  }

  
  public static void recursiveFileOrFolderDelete(File fileOrDir) {
    // listFiles returns null for a plain file or an unreadable directory; then only fileOrDir
    // itself is deleted.
    File[] children = fileOrDir.listFiles();
    // Children are handled depth-first, so a subdirectory is emptied before its own delete is
    // tried.
    for (File innerFileOrFolder : children == null ? new File[0] : children) {
	    if (innerFileOrFolder.isDirectory()) {
	    	recursiveFileOrFolderDelete(innerFileOrFolder); 
	    }
	    // Failed deletes are ignored, so a directory that still has children stays in place.
	    innerFileOrFolder.delete(); 
    }
    
    // The directory itself is deleted last, because File.delete removes a directory only when it
    // is empty.
    fileOrDir.delete(); 
  }

  /**
   * Set the Build ID to be added to the MANIFEST.MF.
   * 
   * @param buildId to be added to MANIFEST.MF
   * 
   */
  public void setBuildId(String buildId) {
    this.barManifest.setBuildId(buildId); 
  }

  public void setPackageId(String id) {
    this.barManifest.setPackageId(id);
  }

  /**
   * Sets the application version for the manifest
   * @param version The application version.
   */
  public void setAppVersion(String version) {
    this.barManifest.setAppVersion(version);
  }

  public void setPackageAuthor(String author){
	  this.barManifest.setAuthor(author);
  }

  public void setDevMode(boolean devMode){
	  this.barManifest.setDevMode(devMode);
  }
  
  public void setDigestGen(boolean generateDigest){
	  this.barManifest.setDigestGen(generateDigest);
  }

  /**
   * @param manifestFile A temporary file within which to store the generated manifest
   */
  public void setManifestFile(File manifestFile) {
	 // Null, the initial value, means the manifest is written only into the package and not to
	 // disk.
	 this.generateManifestFile = manifestFile;
  }
  
  /**
   * If set to true, the packaging tool will (very) verbosely list the files added to the package.
   * @param listFiles If true, the packaging tool will verbosely list the files added to the package.
   */
  public void setListFiles(boolean listFiles) {
	  this.barManifest.setListFiles(listFiles);
  }

	public void setEnv(Map env) {
		this.barManifest.setEnv(env);
	}
	
	public void setArguments(List<String> arguments) {
		barManifest.setArguments(arguments);
	}

	public void setArchitecture(String arch) {
		barManifest.setArchitecture(arch);

	}
	public void setPlatformVersion(String version) {
		barManifest.setPlatformVersion(version);

	}

	/**
	 * Sets the debug token to be used to authorize debug packages for quick
	 * deployment.
	 * 
	 * @param debugTok
	 *            the location of the token
	 */
	public void setDebugToken(String debugTok) {
		if(debugTok==null){
			return;
		}
		// A relative path is resolved against the process working directory.
		File debugToken = new File(debugTok);
		// A missing path or a directory is rejected, while a null path is ignored and leaves any
		// earlier token in place.
		if (!debugToken.exists() || debugToken.isDirectory()) {
			throw new IllegalArgumentException(Messages.getString("BAROutputStream.DebugTokenNotAFile")); //$NON-NLS-1$
		}
		// The token is checked when it is set, not when the manifest is generated.
		barManifest.setDebugToken(debugToken);
	}	
}
