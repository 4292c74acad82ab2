package com.alrarix.bbt.bar;

import com.garrobex.tools.bar.PackageType;
import com.alrarix.bbt.packager.Asset;
import com.alrarix.bbt.packager.IBarManifestValueProvider;
import com.alrarix.bbt.packager.IPackagerOutput;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.SourceFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Manages the various steps to create and package a <code>BAR</code> format output file.
 * 
 */
public final class BARPackager {

	/**
	 * This matches ${name} or ${name:remainder}; the name cannot contain ':' or '}', and the lazy
	 * remainder stops at the first '}' and never crosses a nested "${".
	 */
	private static final Pattern VARIABLE_SUB_PATTERN;
	
  static {   
	  String terminator = "}";   
	  // For "${sdk:lib/a}" group 1 is "sdk" and group 2 is "lib/a"; for "${sdk}" group 2 is null,
	  // which substituteVariables reads as "no remainder".
	  VARIABLE_SUB_PATTERN = Pattern.compile("\\$\\{([^:"+terminator+"]+)(?::((?:(?!\\$\\{).)*?))?"+terminator);
  }
  
	/** Package stream into which to write the Package */
	private BAROutputStream stream;

	/** Map of files to be added to the package */
	private LinkedHashMap<String, SourceFile> m_sources = new LinkedHashMap<String, SourceFile>();

	/** Map of meta data files which are written to META-INF */
	private LinkedHashMap<String, SourceFile> m_metafiles = new LinkedHashMap<String, SourceFile>();
	
	/**
	 * Final destination of the package. It must be set through setOutput before doCreatePackage,
	 * which throws while it is null.
	 */
	private File m_output;
	/**
	 * The archive being written. Once complete it is renamed onto m_output, and addSourceWithPath
	 * refuses to add it as a source.
	 */
	private File m_tempFile;
	private ArrayList<File> m_filesForCleanup;
	
	//The provider for the application generating the bar file
	private final IBarManifestValueProvider provider;

	/**
	 * Values for substituteVariables. Keys are plain variable names or "name:part" forms probed by
	 * longestVariableMatch, and a later addPathVariables call overwrites an existing key.
	 */
	private LinkedHashMap<String, String> pathVars = new LinkedHashMap<String, String>();
	private Collection<Asset> assets;
	


	public IBarManifestValueProvider getProvider() {
		return provider;
	}

	/**
	 * Creates a new BAR packaging tool.
	 * @param output where warnings and info go
	 * @param provider the bar manifest provider
	 * @param barVersion the version of the given provider
	 */
	public BARPackager(IPackagerOutput output, IBarManifestValueProvider provider, String barVersion) {
		super();
		// The stream has no target yet; setOutput later points it at the temp file.
		stream = new BAROutputStream(output, provider,barVersion);
		this.provider = provider;
	}

	/**
	 * @return the underlying output stream
	 */
	public BAROutputStream getStream()
	{
		return stream;
	}

	/**
	 * Fetched from the provider on first use and cached, so later changes on the provider side are
	 * not seen here.
	 */
	private Collection<Asset> getAssets() {
		if(assets == null){
			assets = provider.getAssets();
		}
		return assets;
	}
	
	/**
	 * Sets the Output file, inits the temp file
	 * @param output the output file
	 * @throws FileNotFoundException if the file cannot be created
	 * @throws IOException if the file cannot be created
	 */
	public void setOutput(File output) throws FileNotFoundException, IOException {
		// m_output has to be assigned before initTempFile, which takes its directory from it.
		m_output = output;
		// The temp file has to sit next to the output so that renameOutput can move it into place.
		initTempFile("BAR"); //$NON-NLS-1$
	}
	
	/**
	 * Adds the manifest and meta files to the Package.
	 * @throws IOException if the files cannot be added
	 * @throws SAXException if the manifest files cannot be added
	 */
	protected void addSpecialFiles() throws IOException, SAXException  {
		getBARStream().setSources(m_sources);
		getBARStream().setMetaFiles(m_metafiles);
		// The manifest is generated after sources and meta files are handed over, so that it can
		// list them.
		getBARStream().generateManifest();
		// Meta files are added only after the manifest has been generated.
		addMetaFiles();
	}

	/**
	 * Adds files to the meta-inf folder
	 * @throws IOException if the files cannot be added
	 */
	protected void addMetaFiles() throws IOException {
		if(!m_metafiles.isEmpty()){
			// m_metafiles is a LinkedHashMap, so meta files are written in the order they were
			// added.
			for (String path : m_metafiles.keySet()) {
				SourceFile file = m_metafiles.get(path);
				getStream().addFile(file, path, false, 0L);
			}			
		}
	}

	/**
	 * Creates the temporary output file
	 * @param prefix to use for the file name
	 * @throws IOException if the file cannot be created
	 */
	protected void initTempFile(String prefix) throws IOException {
		// Using the output's directory keeps the final renameTo on the same file system.
		m_tempFile = File.createTempFile(prefix, null, m_output.getAbsoluteFile().getParentFile());
		// deleteOnExit is a backstop in case close or doCreatePackage never run.
		m_tempFile.deleteOnExit();
		// Everything the stream writes lands in the temp file until renameOutput moves it to
		// m_output.
		getStream().setOutput(m_tempFile);
	}


	/**
	 * Returns the source files which have been added to the package
	 * @return the source files which have been added to the package
	 */
	public Map<String, SourceFile> getSources() {
		// This is a read-only view, so sources added later still show up in it.
		return Collections.unmodifiableMap(m_sources); 
	}

	/**
	 * @param config package configuration type. Values are: bar or bar-debug
	 */
	public void setPackageConfiguration(String config) {
		getBARStream().setConfigType(config);
	}
		
	/**
	 * Sets the debug host for this package
	 * @param host the host name or IP address, if any.
	 */
	public void setDebugHost(String host) {
		// A null host leaves the configuration alone. A non-null host forces "bar-debug", and a
		// later setPackageConfiguration call can still replace that.
		if (host != null) {
			this.getBARStream().setConfigType("bar-debug");
			this.getBARStream().setDebugHost(host);
		}
	}




	public BAROutputStream getBARStream() {
		// Same stream as getStream.
		return this.getStream();
	}



	/**
	 * Convenience method for adding source files to the zip file and preserving
	 * relative paths.
	 * 
	 * @param source The file to add to the BAR file (zip format).
	 * @param root The root of the directory file tree in which the source file resides
	 */
	public void addSourceWithRoot(File source, File root) {
		// A null prefix means the path relative to root is used as is.
		addSourceWithRootAndBasePath(source, root, null);		
	}
	
	/**
	 * Convenience method for adding source files to the zip file and preserving
	 * relative paths. This method makes it possible to specify an additional
	 * relative path prefix to add to the source file relative path.
	 * 
	 * @param source
	 *          The file to add to the BAR file (zip format).
	 *          
	 * @param root
	 *          The root of the directory file tree in which the source file resides,
	 *          relative to which the path will be identified.
	 * @param prefixPath
	 *          The additional relative path prefix to add to the source file.
	 */
	public void addSourceWithRootAndBasePath(File source, File root, String prefixPath) {
		// If source is not under root, relativize returns the source URI unchanged, so its
		// absolute path is used and normalizeTargetPath strips the leading "/".
		String basePath = "";
		// An empty prefix is treated like null, so no stray leading "/" is added.
		if (prefixPath != null && prefixPath.length() > 0) {
			basePath = prefixPath + "/";
		}

		// The relativized URI path always uses "/", so "root/a/b.png" becomes "a/b.png", or
		// "prefix/a/b.png" when a prefix is given.
		addSourceWithPath(source, basePath + root.toURI().relativize(source.toURI()).getPath(), null);
	}
	
	/**
	 * Add a file and all of its descendants, with a given base path.
	 * @param file the file to add
	 * @param targetPath the base path to use when adding files
	 * @param assetGroup the asset that decides which children are accepted
	 */
	public void addSourceRecursivelyWithBasePath(File file, String targetPath, Asset assetGroup) {
		// A directory contributes no entry of its own, only its children. With targetPath "res",
		// "dir/img/a.png" becomes "res/img/a.png" when "img" and "a.png" are both accepted.
		if(file.isDirectory()) {
			File[] listFiles = file.listFiles();
			// listFiles can return null for an unreadable directory, and that is not checked here.
			for(int i=0;i<listFiles.length; i++) {
				File child = listFiles[i];
				// Only the children are filtered by the asset; the top-level file is always added.
				if(assetGroup.isAccepted(child)) {
					addSourceRecursivelyWithBasePath(child, targetPath + "/" + child.getName(), assetGroup);
				}
			}
		} else {
			// A plain file is stored at targetPath itself, carrying the asset passed down from the
			// top-level call.
			addSourceWithPath(file, targetPath, assetGroup);
		}
	}

	/**
	 * Removes leading separator characters and processes "./" and "../" "directories".
	 * Ensures consistent path separator. Returns equivalent path.
	 * @param targetPath target path to be normalized
	 * @return normalized leading-separator-less target path
	 */
	private static String normalizeTargetPath(String targetPath) {
		// On a "/" platform, "/a/./b/../c" normalizes to "a/c": the leading separator is dropped,
		// "." is skipped, and ".." removes "b".
		File file = new File(targetPath);
		String filePath = file.getPath();
		// -1 stands in for an empty path so that the separator comparison fails.
		int first = filePath.length() > 0 ? filePath.charAt(0) : -1;
		// Only one leading separator is removed here. File already collapses repeated separators
		// when it is constructed.
		if(first == File.separator.charAt(0)) {
			file = new File(filePath.substring(1));
		}
		File result = file;
		// The separator is quoted because on Windows it is "\", which split would otherwise read
		// as a regex escape.
		String[] path = file.getPath().split(Pattern.quote(File.separator));
		List<String> segments = null;
		for(int i = 0; i < path.length; i++) {
			if(!".".equals(path[i]) && !"..".equals(path[i])) {
				if(segments != null) {
					segments.add(path[i]);
				}
			} else {
				if(segments == null) {
					// The segment list is built only when "." or ".." first appears; until then
					// the path is kept unchanged.
					segments = new ArrayList<String>(path.length -1);
					for(int j = 0; j < i; j++) {
						segments.add(path[j]);
					}
				}
				if(path[i].equals("..")) {
					// A ".." with nothing left to pop is dropped, so "../a" normalizes to "a" and
					// cannot climb above the package root.
					if(!segments.isEmpty()) {
						segments.remove(segments.size()-1);
					}
				}
			}
		}
		if(segments != null) {
			// Segments are rejoined with the platform separator, and the replaceAll below turns
			// them into "/".
			StringBuilder buf = new StringBuilder(file.getPath().length());
			for(Iterator<String> i = segments.iterator(); i.hasNext();) {
				String next = i.next();
				if(buf.length() > 0) {
					buf.append(File.separator);
				}
				buf.append(next);
			}
			result = new File(buf.toString());
		}
		// Backslash runs become a single "/", so on Windows "a\\b" is returned as "a/b".
		return result.getPath().replaceAll("[\\\\]+", "/");
	}

	/**
	 * Unlike sources, meta file paths are stored without normalization. Re-adding the same file
	 * under the same path is a no-op, and a different file throws.
	 */
	public void addMetaFileWithPath(File source, String targetPath) {
		if(m_metafiles.containsKey(targetPath)) {
			SourceFile other = m_metafiles.get(targetPath);
			if(!other.getFile().equals(source)) {
				throw new IllegalArgumentException(Messages.getString("BARPackager.Conflicting", other.getFile().getPath(), source.getPath())); //$NON-NLS-1$
			}
		} else {
			m_metafiles.put(targetPath, new SourceFile(source, true));
		}
	}

	/**
	 * The target path is normalized before it is used as a key. The asset may be null and can be
	 * filled in later by associateSourceAssets.
	 */
	public void addSourceWithPath(File source, String targetPath, Asset asset) {
		// The temp archive is skipped so the package never includes itself when its folder is
		// added.
		if(source.equals(m_tempFile)) {
			return;
		}
		String nTargetPath = normalizeTargetPath(targetPath);
		// Adding the same file twice under one path is allowed, but a different file under the
		// same path throws.
		if(m_sources.containsKey(nTargetPath)) {
			SourceFile other = m_sources.get(nTargetPath);
			if(!other.getFile().equals(source)) {
				throw new IllegalArgumentException(Messages.getString("BARPackager.Conflicting", other.getFile().getPath(), source.getPath())); //$NON-NLS-1$
			}
			// The first non-null asset wins; later adds do not replace it.
			if (other.getAsset() == null) {
				other.setAsset(asset);
			}
		} else {
			m_sources.put(nTargetPath, new SourceFile(source, asset));
		}
	}

	/**
	 * Only sources still without an asset are matched, so assets set when the source was added are
	 * kept.
	 */
	public void associateSourceAssets() {
		for (Map.Entry<String, SourceFile> entry : m_sources.entrySet()) {
			if (entry.getValue().getAsset() == null) {
				entry.getValue().setAsset(findAsset(entry.getKey()));
			}
		}
	}

	/**
	 * The key is compared with each asset's target path exactly as the provider returns it. The
	 * first equal one wins, and null means no match.
	 */
	private Asset findAsset(String targetPath) {
		for (Asset asset : getAssets()) {
			if (targetPath.equals(asset.getTargetPath())) {
				return asset;
			}
		}
		return null;
	}
	
	public Map.Entry<String, SourceFile> getFirstElement() {
		// Throws NoSuchElementException when there are no sources.
		return m_sources.entrySet().iterator().next();		
	}
	
	public int getSourcesSize() {
		return m_sources.size();
	}

	/**
	 * With a path, that entry is removed directly. With a null path, the first entry whose
	 * SourceFile equals source is looked up.
	 */
	public void removeElement(File source, String path) {
		if (path == null) {
			Iterator<String> keys = m_sources.keySet().iterator();
			while(keys.hasNext()) {
				String p = keys.next();
				// The stored SourceFile is compared with a File, so a lookup by source alone finds
				// a match only if SourceFile equality accepts a File.
				if(m_sources.get(p).equals(source)) {
					path = p;
					break;
				}
			}
		}

		// A path that is absent, or not found by the search, leaves m_sources unchanged.
		if(path != null && m_sources.containsKey(path)) {
			m_sources.remove(path);
		}		
	}

	/**
	 * Closes the package creation, cleans up temporary files and the output stream.
	 */
	public void close() {
		try {
			cleanup();
			if(stream != null){
				stream.close();
			}
			// Any failure, including a null m_tempFile when no output was set, is swallowed by the
			// empty catch below.
			m_tempFile.delete();
		} catch (Exception e) {
		}
	}

	protected void cleanup() {
		// Nothing is registered for cleanup unless m_filesForCleanup has been filled.
		if( m_filesForCleanup != null ) {
			for( File file : m_filesForCleanup ) {
				deleteAll( file );
			}
		}
	}
	/**
	 * Depth-first: children are deleted before their directory, and the first failed delete stops
	 * the walk and returns false.
	 */
	private static boolean deleteAll( File file ) {
		if( file.isDirectory() ) {
			for( File child : file.listFiles() ) {
				if( !deleteAll( child )) {
					return false;
				}
			}
		}
		if( !file.delete() ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Create a BAR package from all previously added inputs and settings.
	 * Performs the final writing to the file.
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws SAXException
	 */
	public void createPackage() throws IOException, GeneralSecurityException, SAXException {
		doCreatePackage(true);
	}

	/**
	 * Create the manifest for a package from all previously added inputs and settings.
	 * Performs the final writing to the file.
	 * @throws IOException
	 * @throws SAXException
	 */
	public void createPackageManifest() throws IOException, SAXException {
		// Builds the manifest and meta files but writes no source entries.
		doCreatePackage(false);
	}

	
	private void doCreatePackage(boolean addFiles) throws IOException, SAXException  {
		if(m_output==null) {
			throw new IllegalStateException("output not set"); //$NON-NLS-1$
		}
		// Only application packages must have inputs; other package types may be empty.
		if(m_sources.isEmpty() && getProvider().getPackageType() == PackageType.APPLICATION) {
			throw new IllegalStateException("inputs not set"); //$NON-NLS-1$
		}
		try{
			addSpecialFiles();
			// Sources are written in insertion order, after the manifest and meta files.
			if(addFiles && !m_sources.isEmpty()) {
				for (String path : m_sources.keySet()) {
					SourceFile file = m_sources.get(path);
					getStream().addFile(file, path, false, 0L); 
				}
			}
			// The zip stream has to be closed before the rename, so that the archive on disk is
			// complete.
			getStream().close();
			renameOutput();
		}finally{
			if(m_tempFile!=null && m_tempFile.exists()){
				// After a successful rename the temp file no longer exists, so only a failed
				// build's temp file is deleted here.
				m_tempFile.delete();
			}
		}
	}

	protected void renameOutput() throws IOException {
		// renameTo does not overwrite on every platform, so an existing output is deleted first.
		if(m_output.exists()) {
			boolean deleteSucceeded = m_output.delete();
			if(!deleteSucceeded) {
				throw new IOException(Messages.getString("BARPackager.UnableToCreateOutputFile")+m_output.getPath()); //$NON-NLS-1$
			}
		}
		// Because the temp file was created in m_output's directory, this rename stays within one
		// directory.
		boolean renameSucceeded = m_tempFile.renameTo(m_output);
		if(!renameSucceeded) {
			throw new IOException(Messages.getString("BARPackager.UnableToCreateOutputFile")+m_output.getPath()); //$NON-NLS-1$
		}
	}
	
	public void addPathVariables(Map<String,String> vars) {
		this.pathVars.putAll(vars);
	}
	
	/**
	 * Both paths of each asset are expanded first. A source path that does not exist throws, while
	 * the target path is used as produced.
	 */
	public void addProviderSourceFiles() {
		for( Asset asset : getAssets() ) {
			String targetPath = substituteVariables(asset.getTargetPath());
			String localPath = substituteVariables(asset.getSourcePath());
			File file = canonicPath( localPath );
			if(file == null) {
				throw new IllegalArgumentException( Messages.getString("BARPackager.invalidAssetPath", localPath)); //$NON-NLS-1$
			}
			addSourceRecursivelyWithBasePath(file, targetPath, asset);
		}
	}
	
	/**
	 * Substitutes ${foo:/bar} with e.g. /baz/qux/bar if (String) pathVars.get("foo") == "/baz/qux"
	 * 
	 * If nothing is found, throws IAE. 
	 * 
	 * @param path the path to substitute in
	 * @return updated path after substitutions
	 */
	public String substituteVariables(String path) {
		// Backslashes become "/" before matching, so both the pattern and the remainder handling
		// see only "/".
		String result = path.replaceAll("\\\\", "/");
		Matcher m = VARIABLE_SUB_PATTERN.matcher(result);
		// Only the first variable is replaced on each pass; the recursive call handles the rest,
		// and values that themselves contain "${" are expanded as well.
		if(m.find()) {
			String var = m.group(1);
			String remainder = m.group(2);
			String sub;
			if(remainder == null) {
				sub = pathVars.get(var);
				if(sub == null) {
					throw new IllegalArgumentException(Messages.getString("BARPackager.unresolvedPathVar", var)); //$NON-NLS-1$
				}
				// Backslashes in variable values are converted so the result uses only "/".
				sub = sub.replaceAll("\\\\", "/");
			} else {
				// One leading and one trailing "/" are dropped, so "${v:/a/b/}" is looked up with
				// the remainder "a/b".
				if(remainder.startsWith("/")) {
					remainder = remainder.substring(1);
				}
				if(remainder.endsWith("/")) {
					remainder = remainder.substring(0, remainder.length()-1);
				}
				// The one-element array lets longestVariableMatch hand back the part of the
				// remainder its matched key did not cover.
				String[] inoutRemainder = new String[]{remainder};
				sub = longestVariableMatch(var, inoutRemainder);
				remainder = inoutRemainder[0];
				if(sub == null) {
					throw new IllegalArgumentException(Messages.getString("BARPackager.unresolvedPathVar", var)); //$NON-NLS-1$
				}
				// With pathVars {"sdk": "C:\x"}, "${sdk:lib/a}" tries "sdk:lib/a" and "sdk:lib",
				// falls back to "sdk", and yields "C:/x/lib/a". An empty remainder leaves a
				// trailing "/".
				sub = sub.replaceAll("\\\\", "/");
				if(!sub.endsWith("/")) {
					sub += '/';
				}
				sub += remainder;
			}
			// '$' in the replacement is escaped so replaceFirst treats it literally instead of as
			// a group reference.
			result = substituteVariables(m.replaceFirst(sub.replaceAll("\\$", "\\\\\\$")));
		}
		return result;
	}


	/**
	 * Returns null when the resolved path does not exist, and a canonical file otherwise.
	 */
	private File canonicPath(String path) {
		File file = new File(path);
		if(!file.isAbsolute()) {
			// Relative paths are resolved by the provider, not by the working directory.
			file = new File(provider.resolveRelativePath(path));
		}
		file = file.getAbsoluteFile();
		if(!file.exists()) {
			return null;
		}
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			// If canonicalization fails, the absolute, non-canonical file is used instead.
			return file;
		}
	}

	/**
	 * Looks up the value of the variable with the longest matching leading part of the path
	 * extension, falling back to the plain variable name; null if no match exists
	 * @param name variable name
	 * @param inoutPathExtension [[ in/out: path extension ]]
	 * @return variable value, as a path, or null
	 */
	private String longestVariableMatch(String name, String[] inoutPathExtension) {
		String pathExtension = inoutPathExtension[0];
		String result = null;
		// Keys are tried as "name:part", with an optional leading and/or trailing "/" on the part.
		String[] patterns = new String[]{"%s:%s", "%s:/%s", "%s:%s/", "%s:/%s/"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String candidate = pathExtension;
		// For name "v" and extension "a/b/c", the keys "v:a/b/c", then "v:a/b", then "v:a" are
		// tried; a hit on "v:a/b" leaves "c" as the remainder.
		while(candidate.length() > 0) {
			for(String next: patterns) {
				result = pathVars.get(String.format(next, name, candidate));
				if(result != null) {
					// candidate is always a prefix of pathExtension, since it is only ever cut at
					// a "/", so this substring is what follows the matched part.
					pathExtension = pathExtension.substring(candidate.length());
					if(pathExtension.startsWith("/")) {
						pathExtension = pathExtension.substring(1);
					}
					inoutPathExtension[0] = pathExtension;
					break;
				}
			}
			if(result != null) {
				break;
			}
			
			// Gradually decimate candidate
			int sep = Math.max(0, candidate.lastIndexOf('/')); // 0 instead of -1 for the degenerate
			candidate = candidate.substring(0, sep);
		}
		if(result == null) {
			result = pathVars.get(name); // Only override the whole thing if no decimation yielded a result.
		}
		return result;
	}

}
