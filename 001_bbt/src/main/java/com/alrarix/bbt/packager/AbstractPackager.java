/*
 * Builds, signs, inspects, installs and launches packaged application archives from one command
 * line, and manages the debug tokens needed to run them on a device. parseCommandLineOptions turns
 * the arguments into fields and a set of command names in pcommands, and doRun then runs a fixed
 * chain of steps, each of which does nothing unless its command is in that set. Subclasses supply
 * the manifest value provider, tool name, help text and packaging hooks. External tools (deploy,
 * signer, token request, archive validator) run in-process through their main methods with
 * argument lists built here. System.exit calls are intercepted during a run, and runPackager
 * restores the saved security manager before really exiting.
 */
package com.alrarix.bbt.packager;

import com.alrarix.bbt.airpackager.BarAirPackager;
import com.alrarix.bbt.bar.BARManifestParser;
import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.bar.FileUtils;
import com.alrarix.bbt.custompackager.BarCustomPackager;
import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.nativepackager.BarNativePackager;
import com.alrarix.bbt.pythonpackager.BarPythonPackager;
import com.alrarix.bbt.uripackager.BarUriPackager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rim.device.codesigning.barsigner.BarSigner;
import net.rim.device.codesigning.debugtoken.DebugTokenRequest;
import net.rim.tools.bar.BarPackager;

import org.xml.sax.SAXException;

/**
 * Shared base for every application type. Subclasses must set the provider from
 * initializeProvider, because the packaging step and the target file map dereference it.
 */
public abstract class AbstractPackager {
	/**
	 * Markers put into the remaining-argument list by the files handler so parseSourceFiles can
	 * tell a root-directory switch and an explicit-path entry apart from plain file arguments.
	 */
	private static final String OPTION_E = "-e";
	private static final String OPTION_C = "-C";
	/**
	 * Command names collected into pcommands; each doRun step checks for its own name.
	 */
	protected static final String PACKAGE = "package";
	protected static final String PACKAGE_MANIFEST = "packageManifest";
	protected static final String SIGNDEV = "signdev";
	protected static final String SIGNRIM = "signrim";
	protected static final String INSTALL = "install";
	protected static final String LAUNCH = "launch";
	protected static final String LIST_MANIFEST = "listManifest";
	protected static final String TARGET_FILE_MAP = "targetFileMap";
	protected static final String TOKEN = "token";
	protected static final String GENXML = "genxml";

	/**
	 * Set exactly once through setProvider; getProvider throws while it is still null.
	 */
	private IBarManifestValueProvider provider;

	// Options
	protected HashSet<String> pcommands = new HashSet<String>();
	protected String host, target;
	/**
	 * Static so the static getSdkFolder can read it; the last parsed command line sets it for
	 * every instance.
	 */
	protected static String bbtsdk;
	protected static String airsdk;
	/**
	 * Captured when a run starts so it can be put back before a real exit or when the run ends.
	 */
	protected static SecurityManager securityManager;
	protected String password, user, keyStore, barFile;
	protected ArrayList<String> sourceFiles;
	protected String storePass, alias, cskPass, publisher;
	protected boolean devMode = false;
	protected String device;
	/**
	 * Holds the manifest the archive stream writes while packaging; callBarPackagerValidation
	 * later checks this same file.
	 */
	protected File tempManifest;
	protected boolean airvalidation = true;
	protected boolean barvalidation = true;
	protected boolean list;
	protected LinkedHashMap<String, String> env = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, String> pathVars = new LinkedHashMap<String, String>();
	private String barVersion;
	protected String arch;
	protected String platformVersion;
	/**
	 * Static because the static printInfo reads it; set by the VERBOSE option handler.
	 */
	static boolean verbose;
	private ArrayList<String> arguments = new ArrayList<String>();
	private String debugToken;
	protected String configurationId;
	private boolean renewDebugToken;
	private boolean installDebugToken;
	private boolean createDebugToken;
	private List<String> devicePins;
	protected boolean trace;
	protected CommonOptions options;
	/**
	 * Stays null unless the packaging step ran, which happens for PACKAGE, PACKAGE_MANIFEST or
	 * TARGET_FILE_MAP; callInfo reads it only for TARGET_FILE_MAP.
	 */
	private Map<String, SourceFile> targetToSources;

	protected AbstractPackager() {
	}

	/**
	 * A null provider or a second call throws, so the provider cannot be swapped after the
	 * manifest code has seen it.
	 */
	protected void setProvider(IBarManifestValueProvider p) {
		if (p == null) {
			throw new NullPointerException();
		}
		if (provider != null) {
			throw new IllegalStateException("Cannot reset provider");
		}
		provider = p;
	}

	/**
	 * Parses the arguments with a fresh option set only to read APPTYPE, then hands the same raw
	 * arguments to the matching packager. Returns false when APPTYPE is absent so the caller can
	 * choose a packager itself; an unknown value such as "java" throws instead.
	 */
	protected static boolean explicitPackager(String[] args) {
		CommonOptions options = new CommonOptions();
		ArrayList<String> cmdArgs = new ArrayList<String>();
		cmdArgs.addAll(Arrays.asList(args));
		options.parseOptions(cmdArgs);
		if (options.APPTYPE.isSet()) {
			String apptype = options.APPTYPE.getValue();
			if (apptype.equals("native")) {
				new BarNativePackager().runPackager(args);
			} else if (apptype.equals("air")) {
				new BarAirPackager().runPackager(args);
			} else if (apptype.equals("uri")) {
				new BarUriPackager().runPackager(args);
			} else if (apptype.equals("custom")) {
				new BarCustomPackager().runPackager(args);
			} else if (apptype.equals("python")) {
				new BarPythonPackager().runPackager(args);
			} else {
				throw new IllegalArgumentException(
						Messages.getString("AbstractPackager.UnknownAppType", apptype));
			}
			return true;
		}
		return false;
	}

	/**
	 * Main implementation for all types of packagers.
	 */
	protected void runPackager(String[] args) {
		// Saved before interception starts so the original manager can be restored.
		securityManager = System.getSecurityManager();

		try {
			interceptSystemExit();
			doRun(args);
		} catch (SecurityException e) {
			// Only a message containing "fail" becomes exit status 2; the manager is restored
			// first so that exit is not intercepted again.
			if (e.getMessage().contains("fail")) {
				System.setSecurityManager(securityManager);
				System.exit(2);
			}
			// intercepted exits without "fail" in the message are not treated as fatal
		} catch (IllegalArgumentException e) {
			// printFatalError prints the message and exits with status 1.
			printFatalError(e);
		} catch (IOException e) {
			printFatalError(e);
		} catch (Throwable e) {
			// Unexpected errors also get a stack trace before the fatal message.
			e.printStackTrace();
			printFatalError(e);
		} finally {
			System.setSecurityManager(securityManager);
		}
	}

	/**
	 * Both defaults sit directly in the user's home directory.
	 */
	public static File getDefaultKeyStore() {
		String userHome = System.getProperty("user.home");
		return new File(userHome, ".keystore");
	}

	public static File getDefaultDebugToken() {
		String userHome = System.getProperty("user.home");
		return new File(userHome, "debugToken.bar");
	}

	/**
	 * Picks a per-OS folder under the user's home: Library plus the vendor folder on Mac OS X,
	 * ".rim" on Linux, AppData/Local on Vista and Windows 7, and the older Local Settings path
	 * otherwise. For user.home /home/u on Linux the result is /home/u/.rim.
	 */
	public static File getLocalStorageDir() {
        String osName = System.getProperty("os.name");
        String fileSep = System.getProperty("file.separator");
        String userHome = System.getProperty("user.home");
        String rimDir = "Research In Motion";

        String appDirName = ""; //$NON-NLS-1$
        if (osName.startsWith("Mac OS X")) { //$NON-NLS-1$
            appDirName = userHome + fileSep + "Library" + fileSep + rimDir; //$NON-NLS-1$
        }
        else if (osName.startsWith("Linux")) { //$NON-NLS-1$
            appDirName = userHome + fileSep + ".rim"; //$NON-NLS-1$
        }
        else if (osName.contains("Vista") || osName.contains("Windows 7")) { //$NON-NLS-1$ //$NON-NLS-2$
            appDirName = userHome + fileSep + "AppData" + fileSep + "Local" + fileSep + rimDir; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            appDirName = userHome + fileSep + "Local Settings" + fileSep + "Application Data" + fileSep + rimDir; //$NON-NLS-1$ //$NON-NLS-2$
        }
        File appDir = new File(appDirName);
        if (!appDir.exists()) {
            // mkdir creates only the last level, so this fails when a parent such as Library or
            // AppData is missing.
            appDir.mkdir();
        }
        // Fallback is the vendor folder directly under the user's home.
        if (!appDir.exists()) {
            appDir = new File(userHome + fileSep + rimDir);
            appDir.mkdir();
        }
        // Also catches a plain file sitting at the chosen path, which exists but is not a
        // directory.
        if (!appDir.isDirectory()) {
            throw new IllegalStateException(
				Messages.getString("Pack.Cannot_Create_Application_Data_Directory") + appDir);
        }
        return appDir;
    }

	/**
	 * Steps run in a fixed order: packaging writes the archive and temp manifest that validation,
	 * signing, manifest listing, install and launch then read.
	 */
	public void doRun(String[] args) throws IOException, GeneralSecurityException, SAXException,
			Exception {
		parseCommandLineOptions(args);
		// runPackager has already installed the intercept; a direct caller of doRun gets it only
		// after parsing, so help and version exits during parsing are not intercepted then.
		interceptSystemExit();
		initializeProvider();
		
		// Created on every run even when no packaging is requested, and removed when the JVM
		// exits.
		tempManifest = File.createTempFile("bar", ".MF");
		tempManifest.deleteOnExit();
				
		callTemplateGenerator();

		parseDescriptorAndCreateBarManifest();
		callBarPackagerValidation();

		callSigner();
		callInfo();
		callDebugTokenProcessor();
		callInstaller();
		callLauncher();

		cleanUp();
	}

	/**
	 * A file name of "-" writes to standard output, which is never closed. For a real file, a
	 * failure closes the stream and deletes the partial file before rethrowing.
	 */
	private void callTemplateGenerator() throws Exception {
		if (pcommands.contains(GENXML)) {
			String file = options.COMMAND_GENERATE_XML.getValue();
			boolean out = file.equals("-");
			PrintStream stream;
			if (out) {
				stream = System.out;
			} else {
				stream = new PrintStream(new FileOutputStream(file));
			}
			try {
				generateXmlTemplate(stream);
				printSuccess(Messages.getString("AbstractPackager.XmlGenerate", file)); //$NON-NLS-1$
				if (!out) {
					stream.close();
				}
			} catch (Exception e) {
				if (!out) {
					stream.close();
					new File(file).delete();
				}
				throw e;
			}
		}
		
	}

	/**
	 * getClass() resolves the resource relative to the concrete subclass's package, so each
	 * packager type can ship its own template; a subclass without one gets an
	 * IllegalArgumentException.
	 */
	protected void generateXmlTemplate(PrintStream stream) throws IOException {
		InputStream resourceAsStream = getClass().getResourceAsStream("bar-descriptor.xml");
		if (resourceAsStream == null) {
			throw new IllegalArgumentException("This packager does not support this functionality");
		} else {
			FileUtils.readWriteStream(resourceAsStream, stream);
		}
	}

	protected abstract void initializeProvider();

	/**
	 * LIST_MANIFEST prints the archive manifest with carriage returns removed so line endings
	 * match the platform. TARGET_FILE_MAP prints one line per packaged file as "target_map:" plus
	 * the provider's assets folder for that file's public flag, the target path, "=" and the
	 * source file.
	 */
	protected void callInfo() throws IOException {
		if (pcommands.contains(LIST_MANIFEST)) {
			String manifest = readManifest(barFile);
			manifest = manifest.replaceAll("\r", "");
			String[] strings = manifest.split("\n");
			for (String line : strings) {
				System.out.println(line);
			}
		}
		if (pcommands.contains(TARGET_FILE_MAP)) {
			for (Entry<String, SourceFile> entry : targetToSources.entrySet()) {
				System.out.println("target_map:"
						+ (provider.getAssetsFolder(entry.getValue().isPublic()) + entry.getKey())
						+ '=' + entry.getValue().getFile());
			}
		}
	}

	/**
	 * Reads the standard JAR manifest entry as UTF-8 text from the zip archive; used for both the
	 * package and the debug token.
	 */
	protected String readManifest(String file) throws IOException {
		String entryName = JarFile.MANIFEST_NAME;
		String manifest = FileUtils.readZipTextEntry(new File(file), entryName, "UTF-8"); //$NON-NLS-1$
		return manifest;
	}

	protected void printSuccess(String msg) {
		System.out.println(Messages.getString("Pack.Info") + msg); //$NON-NLS-1$
	}

	/**
	 * Goes to standard error and only when the trace option is set, so normal output stays clean.
	 */
	protected void printTrace(String msg) {
		if (trace) {
			System.err.println(Messages.getString("Pack.Info") + msg); //$NON-NLS-1$
		}
	}

	private static void interceptSystemExit() {
		FileUtils.interceptSystemExit();
	}

	/**
	 * Strips dir from the front of file when it is a prefix. Appending the separator first stops
	 * "/a/bc" being cut by "/a/b"; on Unix "/a/b/c.txt" with "/a/b" gives "c.txt", and files
	 * outside dir are returned unchanged.
	 */
	protected String makeRelative(String file, String dir) {
		if (!dir.endsWith(File.separator)) {
			dir += File.separator;
		}
		if (file.startsWith(dir)) {
			file = file.substring(dir.length());
		}
		return file;
	}

	/**
	 * This method is very generic so do not print any info messages
	 */
	protected void callLauncher() {
		// Builds "-launchApp -package <bar> [-devMode] -device <device> ..." for the deploy tool.
		if (pcommands.contains(LAUNCH)) {
			ArrayList<String> commands = new ArrayList<String>();

			commands.add("-launchApp");
			addDeploymentOptions(commands);

			doDeploy(commands);
		}
	}

	/**
	 * Runs the deploy tool in this JVM, so its exit calls are subject to the intercept.
	 */
	protected void doDeploy(ArrayList<String> commands) {
		printTrace("blackberry-deploy " + commands);
		Deploy.main(commands.toArray(new String[commands.size()]));
	}

	/**
	 * This method is very generic so do not print any info messages.
	 */
	protected void callInstaller() {
		// Same argument list as launching, with "-installApp" as the action.
		if (pcommands.contains(INSTALL)) {
			ArrayList<String> commands = new ArrayList<String>();

			commands.add("-installApp");
			addDeploymentOptions(commands);

			doDeploy(commands);
		}
	}

	/**
	 * Runs create, then renew, then install, so a token created or renewed in this run is the one
	 * installed.
	 */
	protected void callDebugTokenProcessor() throws Exception {
		if (!pcommands.contains(TOKEN)) {
			// NOT ASKED
			return;
		}
		// With no explicit token, the archive file argument serves as the token path.
		if (debugToken == null) {
			debugToken = barFile;
			// bar file can be used as src bar for token generation
		}

		if (createDebugToken) {
			if (debugToken == null) {
				debugToken = getDefaultDebugToken().getAbsolutePath();
				printWarning(MessageFormat.format(Messages
						.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken));
			}
			// Creation refuses to overwrite an existing file; the message points to the renew
			// option instead.
			if (new File(debugToken).exists()) {
				String option = "-renewDebugToken";
				throw new IllegalArgumentException(MessageFormat.format(
						Messages.getString("AbstractPackager.DebugTokenAlreadyExists"), option,
						debugToken));
			}
			// Cleared so the renew block below does not request the same token a second time.
			renewDebugToken = false;
			collectDevicePinFromDevice();
			generateDebugToken();
		}

		if (renewDebugToken) {
			collectDevicePinFromDebugToken();
			generateDebugToken();
		}

		if (installDebugToken) {
			installDebugTokenOnDevice();
		}
	}

	/**
	 * Renewal reuses the device ids already stored in the token, read from its
	 * "Debug-Token-Device-Id" manifest entries. The default token in the home directory is used
	 * only if that file exists; otherwise a null path throws.
	 */
	protected void collectDevicePinFromDebugToken() throws IOException {
		if (debugToken == null) {
			File dt = getDefaultDebugToken();
			if (dt.exists()) {
				debugToken = dt.getAbsolutePath();
				printWarning(MessageFormat.format(Messages
						.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken));
			}
		}
		if (debugToken == null) {
			throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required"));
		}
		String manifest = readManifest(debugToken);
		BARManifestParser.BarManifestAttributes attrs = BARManifestParser.parseManifestText(manifest);
		devicePins = attrs.getAttributeMultiEntry("Debug-Token-Device-Id");
	}

	/**
	 * Builds "-installDebugToken <token> -device <device> ..."; both the token path and the device
	 * address must be set.
	 */
	protected void installDebugTokenOnDevice() {
		if (debugToken == null) {
			throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required"));
		}
		if (device == null) {
			throw new IllegalArgumentException(
					Messages.getString("Pack.Device_Address_Is_Required"));
		}
		ArrayList<String> commands = new ArrayList<String>();
		commands.add("-installDebugToken");
		commands.add(debugToken);
		addConnectionOptions(commands);

		doDeploy(commands);
	}

	/**
	 * Runs the deploy tool's device info listing with standard output captured in memory, then
	 * restores the real output in finally even if the tool throws.
	 */
	private void collectDevicePinFromDevice() {
		if (device == null) {
			throw new IllegalArgumentException(
					Messages.getString("Pack.Device_Address_Is_Required"));
		}
		ArrayList<String> commands = new ArrayList<String>();
		commands.add("-listDeviceInfo");
		addConnectionOptions(commands);

		PrintStream restore = System.out;
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		String pin = null;
		try {
			System.setOut(new PrintStream(ba));
			doDeploy(commands);
			// Only the first match counts. A captured "devicepin::0x2A" yields "2A", which becomes
			// "42" below; more than 16 hex digits, or a value above Long.MAX_VALUE, makes
			// parseLong throw NumberFormatException.
			Pattern p = Pattern.compile("devicepin::0x([0-9A-Fa-f]+)");
			Matcher matcher = p.matcher(ba.toString());
			if (matcher.find()) {
				pin = matcher.group(1);
			}
		} finally {
			System.setOut(restore);
		}
		if (pin == null) {
			throw new IllegalArgumentException(Messages.getString("AbstractPackager.CannotGetPin"));
		}
		devicePins = new ArrayList<String>();
		devicePins.add(String.valueOf(Long.parseLong(pin, 16))); // convert to decimal
	}

	/**
	 * Expects devicePins to be filled by one of the two collect methods first. Arguments are a
	 * "-deviceid" pair per pin, then the signing options, then the output token path as the last
	 * argument.
	 */
	private void generateDebugToken() throws Exception {
		if (debugToken == null) {
			debugToken = getDefaultDebugToken().getAbsolutePath();
			printWarning(MessageFormat.format(Messages
					.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken));
		}
		ArrayList<String> commands = new ArrayList<String>();
		for (String devicePin : devicePins) {
			commands.add("-deviceid");
			commands.add(String.valueOf(devicePin));
		}
		addSigningOptions(commands);
		commands.add(debugToken);
		doRequestDebugToken(commands);
	}

	/**
	 * Runs the token request tool in-process, with a trace line first.
	 */
	protected void doRequestDebugToken(ArrayList<String> commands) throws Exception {
		printTrace("blackberry-debugtokenrequest " + commands);
		DebugTokenRequest.main(commands.toArray(new String[commands.size()]));
	}

	/**
	 * Both the archive and the device address are required; connection options come last.
	 */
	protected void addDeploymentOptions(ArrayList<String> commands) {
		if (barFile == null) {
			throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required"));
		}
		if (device == null) {
			throw new IllegalArgumentException(
					Messages.getString("Pack.Device_Address_Is_Required"));
		}

		commands.add("-package");
		commands.add(barFile);

		if (devMode) {
			commands.add("-devMode");
		}

		addConnectionOptions(commands);
	}

	/**
	 * device is added without a null check, so callers must validate it first, as the two deploy
	 * builders do. User, password and debug host are added only when given.
	 */
	protected void addConnectionOptions(ArrayList<String> commands) {
		commands.add("-device");
		commands.add(device);

		if (user != null) {
			commands.add("-user");
			commands.add(user);
		}

		if (password != null) {
			commands.add("-password");
			commands.add(password);
		}

		if (host != null) {
			commands.add("-debugHost");
			commands.add(host);
		}
	}

	/**
	 * The RDK signing pass runs before author signing, and the sign command enables both. Author
	 * signing uses the alias option, or "author" when none is given.
	 */
	protected void callSigner() throws Exception {
		if (pcommands.contains(SIGNRIM)) {
			ArrayList<String> commands = new ArrayList<String>();

			addSigningOptions(commands);
			commands.add(barFile);

			commands.add("RDK");
			printTrace("blackberry-signer " + commands);
			BarSigner.main(commands.toArray(new String[commands.size()]));
			printSuccess(Messages.getString("Pack.Signing_Successful_RDK")); //$NON-NLS-1$
		}

		if (pcommands.contains(SIGNDEV)) {
			ArrayList<String> commands = new ArrayList<String>();

			addSigningOptions(commands);

			commands.add(barFile);
			if (alias == null) {
				commands.add("author");
			} else {
				commands.add(alias);
			}
			BarSigner.main(commands.toArray(new String[commands.size()]));
			printSuccess(Messages.getString("Pack.Signing_Successful_Author")); //$NON-NLS-1$
		}
	}

	/**
	 * When no CSK password is given the store password is reused, so "-storepass P" alone yields
	 * "-storepass P -cskpass P".
	 */
	protected void addSigningOptions(ArrayList<String> commands) {
		if (keyStore != null) {
			commands.add("-keystore");
			commands.add(keyStore);
		}
		if (storePass != null) {
			commands.add("-storepass");
			commands.add(storePass);
		}

		if (cskPass != null) {
			commands.add("-cskpass");
			commands.add(cskPass);
		} else {
			if (storePass != null) {
				commands.add("-cskpass");
				commands.add(storePass);
			}
		}
	}

	// ----------------------- Bar packaging
	// --------------------------------------------//

	protected void callBarPackagerValidation() {
		// Runs only after a package build, and is disabled by either the bar-validation or the
		// general validation switch.
		if (pcommands.contains(PACKAGE)) {
			if (barvalidation) {
				validateManifest(tempManifest);
			}
		}
	}

	/**
	 * Discards the validator's standard output and restores it in finally. A SecurityException
	 * whose message is "success" counts as the validator's normal finish; any other message is
	 * rethrown. A JVM too old for the validator, or any other exception, only prints a warning, so
	 * packaging still succeeds.
	 */
	private void validateManifest(File manifest) {
		PrintStream oldOut = System.out;
		try {
			if (tempManifest.exists()) {
				ArrayList<String> commands = new ArrayList<String>();
				commands.add("-verifymanifest");
				commands.add(tempManifest.getPath());
				System.setOut(new PrintStream(new ByteArrayOutputStream()));
				BarPackager.main(commands.toArray(new String[commands.size()]));
			}
		} catch (UnsupportedClassVersionError e) {
			printWarning(Messages.getString("Pack.Bar_Validation_Is_Skipped"));
		} catch (java.lang.SecurityException e) {
			if (!e.getMessage().equals("success")) {
				throw e;
			}
		} catch (Exception e) {
			printWarning(Messages.getString("Pack.BarValidationSkippedInternalErrror"));
		} finally {
			tempManifest.deleteOnExit();
			System.setOut(oldOut);
		}
	}

	// ---------- Parsing / Conversion operations
	// -------------------------------------------//

	private void parseDescriptorAndCreateBarManifest() throws IOException, GeneralSecurityException,
			SAXException {

		// TARGET_FILE_MAP alone still builds the packager and collects sources, but neither branch
		// below writes an archive.
		if (pcommands.contains(PACKAGE) || pcommands.contains(PACKAGE_MANIFEST) || pcommands.contains(TARGET_FILE_MAP)) {

			// Configuration id and debug flag are set on the provider before the packager is built
			// from it.
			provider.setConfigurationId(configurationId);
			provider.setDebug(isDebug());

			BARPackager barPackager = new BARPackager(provider, barVersion);
			try {
				initializeBARPackager(barPackager);
				barPackager.setOutput(new File(barFile));
				// Environment and build variables must be registered before parseSourceFiles,
				// which substitutes them into every source argument.
				barPackager.addPathVariables(pathVars);


				parseSourceFiles(sourceFiles, barPackager);
				// Runs after every source is added, since it works on the full source set.
				barPackager.associateSourceAssets();

				// Provider variables are added only after parsing, so source arguments on the
				// command line are substituted without them.
				barPackager.addPathVariables(provider.getPathVars());

				// Provider-supplied files are used only when the command line named none.
				addProviderSourceFiles(barPackager);

				barPackager.getBARStream().setManifestFile(tempManifest);
				barPackager.getBARStream().setDevMode(devMode);
				barPackager.getBARStream().setConfigType(target);
				barPackager.setDebugHost(host);
				barPackager.getBARStream().setPackageAuthor(publisher);
				// A build id file, when given, wins over the literal build id option.
				String buildId = options.BUILD_ID_FILE.getValue();
				if (buildId == null) {
					buildId = options.BUILD_ID.getValue();
				}
				barPackager.getBARStream().setBuildId(buildId);
				barPackager.getBARStream().setAppVersion(options.APP_VERSION.getValue());
				barPackager.getBARStream().setDigestGen(true);
				barPackager.getBARStream().setListFiles(list);
				barPackager.getBARStream().setEnv(env);
				barPackager.getBARStream().setArchitecture(arch);
				barPackager.getBARStream().setPlatformVersion(platformVersion);
				barPackager.getBARStream().setDebugToken(debugToken);
				barPackager.getBARStream().setPackageId(options.PACKAGE_ID.getValue());
				
				finalizeBARPackager(barPackager);

				// PACKAGE takes precedence; with both set only the full package is created.
				if (pcommands.contains(PACKAGE)) {
					barPackager.createPackage();
					printSuccess(Messages.getString("Pack.Package_Created") + barFile);
				} else if (pcommands.contains(PACKAGE_MANIFEST)) {
					barPackager.createPackageManifest();
					printSuccess(Messages.getString("Pack.Package_Created") + barFile);
				}

				// Captured for callInfo; close in finally runs even when creation throws.
				targetToSources = barPackager.getSources();

			} finally {
				barPackager.close();
			}
		}
	}

	/**
	 * Any target containing "debug", such as "bar-debug", counts; a null target does not.
	 */
	private boolean isDebug() {
		return target != null && target.contains("debug");
	}

	/**
	 * Hook run before output, variables and sources are set on the packager.
	 */
	protected void initializeBARPackager(BARPackager barPackager) throws IOException {
	}

	/**
	 * Hook run after all stream settings and just before the package or manifest is written.
	 */
	protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
	}

	/**
	 * Copies in 4096-byte chunks until read returns 0 or -1; neither stream is closed here.
	 */
	protected static void readWriteStream(InputStream readStream, OutputStream writeStream)
			throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead = readStream.read(buffer);
		while (bytesRead > 0) {
			writeStream.write(buffer, 0, bytesRead);
			bytesRead = readStream.read(buffer);
		}
	}

	// -------------------------------------------------------------------------------//
	// OPTION PARSER
	// -------------------------------------------------------------------------------//

	private List<String> parseCommandLineOptions(String[] argsOrig) {
		// Option handlers must be registered before parseOptions because they run while parsing
		// and fill remArgs. Environment variables go into pathVars first, so a build variable with
		// the same name replaces them.
		options = createOptions();

		ArrayList<String> remArgs = new ArrayList<String>();

		createHelpHandlers();
		readEnvToPathVars();
		createFilesHandler(remArgs);

		ArrayList<String> cmdArgs = new ArrayList<String>();
		cmdArgs.addAll(Arrays.asList(argsOrig));
		options.parseOptions(cmdArgs);

		if (options.COMMAND_PACKAGE.isSet()) {
			pcommands.add(PACKAGE);
		}
		// The combined sign command requests both signing passes.
		if (options.COMMAND_SIGN.isSet()) {
			pcommands.add(SIGNRIM);
			pcommands.add(SIGNDEV);
		}
		if (options.COMMAND_SIGNRIM.isSet()) {
			pcommands.add(SIGNRIM);
		}
		if (options.COMMAND_SIGNDEV.isSet()) {
			pcommands.add(SIGNDEV);
		}
		if (options.COMMAND_INSTALL.isSet()) {
			pcommands.add(INSTALL);
		}
		if (options.COMMAND_LAUNCH.isSet()) {
			pcommands.add(LAUNCH);
		}
		// All three token commands share the TOKEN step; separate flags choose create, renew and
		// install inside it.
		if (options.COMMAND_GENERATE_DT.isSet()) {
			pcommands.add(TOKEN);
			createDebugToken = true;
		}
		if (options.COMMAND_RENEW_DT.isSet()) {
			pcommands.add(TOKEN);
			renewDebugToken = true;
		}
		if (options.COMMAND_INSTALL_DT.isSet()) {
			pcommands.add(TOKEN);
			installDebugToken = true;
		}
		if (options.COMMAND_LIST_ASSETS.isSet()) {
			list = true;
		}
		if (options.COMMAND_GENERATE_XML.isSet()) {
			pcommands.add(GENXML); 
		}
		if (options.COMMAND_LIST_MANIFEST.isSet()) {
			pcommands.add(LIST_MANIFEST);
		}
		if (options.COMMAND_TARGET_FILE_MAP.isSet()) {
			pcommands.add(TARGET_FILE_MAP);
		}
		if (options.COMMAND_PACKAGE_MANIFEST.isSet()) {
			pcommands.add(PACKAGE_MANIFEST);
		}

		target = options.TARGET_FORMAT.getValue();
		host = options.DEBUG_HOST.getValue();
		device = options.DEVICE.getValue();
		keyStore = options.KEYSTORE.getValue();
		storePass = options.STOREPASS.getValue();
		cskPass = options.CSKPASS.getValue();
		alias = options.ALIAS.getValue();
		bbtsdk = options.PLATFORM_SDK.getValue();
		publisher = options.AUTHOR.getValue();
		devMode = options.DEV_MODE.isSet();
		debugToken = options.DEBUG_TOKEN.getValue();
		user = options.USER.getValue();
		password = options.PASSWORD.getValue();
		barVersion = options.BAR_VERSION.getValue();
		// Either switch turns archive validation off.
		barvalidation = !options.NO_BARVALIDATION.isSet();
		if (options.NO_VALIDATION.isSet()) {
			barvalidation = false;
		}
		configurationId = options.CONFIGURATION.getValue();
		Collection<String> envs = options.ENV.getArgs();
		if (envs != null) {
			for (String string : envs) {
				addEnvVar(string);
			}
		}
		Collection<String> aargs = options.ARG.getArgs();
		if (aargs != null) {
			arguments.addAll(aargs);
		}

		// With no command given, packaging is the default.
		if (pcommands.size() == 0) {
			pcommands.add(PACKAGE);
		}

		sourceFiles = remArgs;

		// The first remaining argument is the bar file
		if (sourceFiles.size() >= 1) {
			// An extension check ignoring case accepts "App.BAR". With no remaining arguments only
			// the token and template commands may continue, leaving barFile null.
			barFile = sourceFiles.get(0);
			sourceFiles.remove(0);
			if (!barFile.toLowerCase(Locale.ENGLISH).endsWith(".bar")) {
				throw new IllegalArgumentException(Messages
						.getString("Pack.BarFileMustHaveBarExtension")
						+ barFile);
			}
		} else if (!pcommands.contains(TOKEN) && !pcommands.contains(GENXML)) {
			throw new IllegalArgumentException(Messages
					.getString("Pack.Too_Few_Arguments"));
		}

		processSpecialOptions();

		return sourceFiles;
	}

	/**
	 * Seeds path variables from the process environment; overridable.
	 */
	protected void readEnvToPathVars() {
		pathVars.putAll(System.getenv());
	}

	/**
	 * Help and version handlers print and exit with status 0. The trace and verbose handlers copy
	 * the handler's opt set state into the flags instead.
	 */
	public void createHelpHandlers() {
		options.NO_ARGS.setHandler(new Option.OptionHandler() {
			@Override
			public void run() {
				printHelp();
				System.exit(0);
			}
		});
		options.HELP.setHandler(new Option.OptionHandler() {
			@Override
			public void run() {
				printHelp();
				System.exit(0);
			}
		});
		options.HELP_A.setHandler(new Option.OptionHandler() {
			@Override
			public void run() {
				AbstractPackager.this.options.printHelp(Option.OptionVisibity.ADVANCED);
				System.exit(0);
			}
		});
		options.HELP_H.setHandler(new Option.OptionHandler() {
			@Override
			public void run() {
				AbstractPackager.this.options.printHelp(Option.OptionVisibity.HIDDEN);
				System.exit(0);
			}
		});
		options.VERSION.setHandler(new Option.OptionHandler() {
			@Override
			public void run() {
				printVersion();
				System.exit(0);
			}
		});
		options.TRACE.setHandler(new Option.OptionHandler() {
			@Override
			public void run() {
				trace = opt.isSet();
			}
		});
		options.VERBOSE.setHandler(new Option.OptionHandler() {
			@Override
			public void run() {
				verbose = opt.isSet();
			}
		});
	}

	/**
	 * One handler serves four options, told apart by identity of the handler's opt. It appends to
	 * remArgs in command-line order, so a root-directory switch applies to the files after it; the
	 * path checks for explicit-path entries run right after the entries are added, and a failure
	 * aborts parsing.
	 */
	public void createFilesHandler(final ArrayList<String> remArgs) {
		final Option.OptionHandler filesHandler = new Option.OptionHandler() {
			@Override
			public void run() {
				if (opt == options.FILES_C) {
					remArgs.add(OPTION_C);
					remArgs.add(opt.getValue());
				} else if (opt == options.FILES_E) {
					String file = opt.getArg(0);
					String path = opt.getArg(1);
					remArgs.add(OPTION_E);
					remArgs.add(file);
					remArgs.add(path);
					if (path.startsWith("/")) {
						throw new IllegalArgumentException(
								Messages.getString("Pack.Path_Cannot_Be_Absolut"));
					} else if (path.indexOf('\\') >= 0) { // forbid in source file
						throw new IllegalArgumentException(
								Messages.getString("Pack.Path_Separator_Must_Be_Slash"));
					}
				} else if (opt == options.BUILD_VAR) {
					addPathVar(opt.getValue());
				} else if (opt == options.FREE_ARG) {
					remArgs.add(opt.getValue());
				}
			}
		};
		options.FILES_E.setHandler(filesHandler);
		options.FILES_C.setHandler(filesHandler);
		options.FREE_ARG.setHandler(filesHandler);
		options.BUILD_VAR.setHandler(filesHandler);
	}

	/**
	 * Subclasses override this to supply an extended option set.
	 */
	protected CommonOptions createOptions() {
		return new CommonOptions();
	}

	/**
	 * Hook run after the archive file is taken from the remaining arguments.
	 */
	protected void processSpecialOptions() {
		return;
	}

	protected void printVersion() {
		System.out.println(getToolName() + " " + Messages.getString("Pack.Version") + "1.9");
		System.out.println("Copyright (C) 2010-2013 Research in Motion Limited");
	}

	abstract protected String getToolName();

	/**
	 * The name must start with a letter or underscore followed by word characters; everything
	 * after the first "=" is the value. "A_1=x=y" stores A_1 as "x=y", and "1A=x" throws.
	 */
	private void addEnvVar(String pair) {
		Pattern varpattern = Pattern.compile("^([a-zA-Z_]\\w*)=(.*)");
		Matcher matcher = varpattern.matcher(pair);
		if (matcher.find()) {
			String var = matcher.group(1);
			String value = matcher.group(2);
			if (value == null) {
				value = "";
			}

			env.put(var, value);
		} else {
			throw new IllegalArgumentException(
					Messages.getString("Pack.UnrecognizedVariableAssigment") + pair);
		}

	}

	/**
	 * Like addEnvVar but the name may carry a ":suffix" without whitespace. The suffix is greedy,
	 * so "v:x=1=2" stores key "v:x=1" with value "2", while "v=1=2" stores "v" with "1=2".
	 */
	private void addPathVar(String pair) {
		Pattern varpattern = Pattern.compile("^([a-zA-Z_]\\w*(?::[^\\s]+)?)=(.*)");
		Matcher matcher = varpattern.matcher(pair);
		if (matcher.find()) {
			String var = matcher.group(1);
			String value = matcher.group(2);
			if (value == null) {
				value = "";
			}
			pathVars.put(var, value);
		} else {
			throw new IllegalArgumentException(
					Messages.getString("Pack.UnrecognizedVariableAssigment") + pair);
		}
	}

	/**
	 * Falls back to the provider's own file list only when the command line added no sources.
	 */
	protected void addProviderSourceFiles(BARPackager barPackager) {
		if (barPackager.getSourcesSize() == 0) {
			barPackager.addProviderSourceFiles();

		}
	}

	/**
	 * Walks the marker-laden list from the files handler, substituting variables in each entry
	 * before resolving it and writing the canonical path back into the list. Relative arguments
	 * always resolve against the process working directory; a root-directory switch only changes
	 * the root passed to addSourceWithRoot for the plain arguments after it. The handler always
	 * adds three entries for an explicit path, so the j + 1 and j + 2 reads stay in range.
	 */
	public void parseSourceFiles(ArrayList<String> sourceFiles, BARPackager barPackager) {
		File cwdOrig = new File(System.getProperty("user.dir"));
		File cwd = canonicPath(cwdOrig.getPath());

		// -C sets the root directory for the files that follow it
		for (int j = 0; j < sourceFiles.size(); j++) {
			String arg = sourceFiles.get(j);
			if (arg.equals(OPTION_C)) {
				j = j + 1;
				String dir = sourceFiles.get(j);
				dir = barPackager.substituteVariables(dir);
				cwd = canonicPath(dir);
				sourceFiles.set(j, cwd.getPath());
			} else if (arg.equals(OPTION_E)) {
				String file = sourceFiles.get(j + 1);
				String path = sourceFiles.get(j + 2);
				path = barPackager.substituteVariables(path);
				file = barPackager.substituteVariables(file);
				File apath = canonicPath(file);
				sourceFiles.set(j + 1, apath.getPath());
				if (apath.isDirectory()) {
					addSourceFromDirWithPathPrefix(apath, path, barPackager);
				} else {
					barPackager.addSourceWithPath(apath, path, null);
				}
				j = j + 2;
			} else {
				arg = barPackager.substituteVariables(arg);

				File apath = canonicPath(arg);
				if (apath.isDirectory()) {
					// collect directory structure recursively
					addSourceFromDir(apath, cwd, barPackager);
				} else {
					barPackager.addSourceWithRoot(apath, cwd);
				}
				sourceFiles.set(j, apath.getPath());
			}
		}
	}

	/**
	 * Keeps the target path while recursing, so a directory holding img/a.png with path "assets"
	 * yields "assets/img/a.png". An unreadable directory, where listFiles gives null, is skipped
	 * silently.
	 */
	protected void addSourceFromDirWithPathPrefix(File apath, String path, BARPackager barPackager) {
		File[] listFiles = apath.listFiles();
		if (listFiles == null) {
			return;
		}
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];
			if (file.isDirectory()) {
				// collect directory structure recursively
				addSourceFromDirWithPathPrefix(file.getAbsoluteFile(), path + '/' + file.getName(),
						barPackager);
			} else {
				barPackager.addSourceWithPath(file.getAbsoluteFile(), path + '/' + file.getName(),
						null);
			}
		}
	}

	/**
	 * Every file under apath is added with the same root, so its target path follows its location
	 * relative to that root.
	 */
	private void addSourceFromDir(File apath, File cwd, BARPackager barPackager) {
		File[] listFiles = apath.listFiles();
		if (listFiles == null) {
			return;
		}
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];
			if (file.isDirectory()) {
				// collect directory structure recursively
				addSourceFromDir(file.getAbsoluteFile(), cwd, barPackager);
			} else {
				barPackager.addSourceWithRoot(file.getAbsoluteFile(), cwd);
			}
		}
	}

	/**
	 * A missing path throws; canonical form resolves ".." and links, and the absolute path is kept
	 * if canonicalization fails.
	 */
	private File canonicPath(String dir) {
		// add cwd
		File absoluteFile = new File(dir).getAbsoluteFile();
		if (!absoluteFile.exists()) {
			throw new IllegalArgumentException(
					Messages.getString("Pack.FileOrDirDoesNotExist") + absoluteFile);
		}
		try {
			return absoluteFile.getCanonicalFile();
		} catch (IOException e) {
			return absoluteFile;
		}
	}

	/**
	 * Returns the trimmed value after args[i]; a missing or blank value throws, naming the option.
	 */
	private String getArg(String[] args, int i) {
		String arg = getArgNoChecks(args, i);
		String value = arg.trim();
		if (value.length() == 0) {
			throw new IllegalArgumentException(Messages.getString("Pack.InvalidArgumentFor",
					args[i]));
		}
		return value;
	}

	/**
	 * For args {"-x"} and i 0, j is 1, past the end, so this throws.
	 */
	protected String getArgNoChecks(String[] args, int i) {
		int j = i + 1;
		if (j >= args.length) {
			throw new IllegalArgumentException(Messages.getString("Pack.MissingArgumentFor",
					args[i]));
		}
		String arg = args[j];
		return arg;
	}

	/**
	 * Restoring the saved manager first makes exit status 1 a real JVM exit.
	 */
	protected void printFatalError(Throwable e) {
		System.err.println(Messages.getString("Pack.Error") + e.getLocalizedMessage()); //$NON-NLS-1$

		// restore the original security manager so the exit is not intercepted
		System.setSecurityManager(securityManager);
		System.exit(1);
	}

	public static void printWarning(String message) {
		System.err.println(Messages.getString("Pack.Warning") + message); //$NON-NLS-1$
	}

	/**
	 * Unlike printWarning, prints only when verbose is set.
	 */
	public static void printInfo(String message) {
		if (verbose) {
			System.err.println(Messages.getString("Pack.Info") + message);
		}
	}

	protected abstract void printHelp();

	/**
	 * Returns null when no air SDK path has been set.
	 */
	public static File getAirSdkFolder() {
		if (airsdk != null) {
			return new File(airsdk);
		}
		return null;
	}

	/**
	 * An explicit SDK option wins. Otherwise the URL-decoded location of the code holding this
	 * class is taken and its grandparent returned, so /sdk/lib/tool.jar gives /sdk; any failure
	 * yields null.
	 */
	public static File getSdkFolder() {
		if (bbtsdk != null) {
			return new File(bbtsdk);
		}
		try {
			CodeSource codeSource = AbstractPackager.class.getProtectionDomain().getCodeSource();
			if (codeSource == null) {
				return null;
			}
			String path = URLDecoder.decode(codeSource.getLocation().getPath(), "UTF-8");
			File barAirPackagerJarFile = new File(path);
			if (barAirPackagerJarFile.getParentFile() == null) {
				return null;
			}
			return barAirPackagerJarFile.getParentFile().getParentFile();
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	/**
	 * Called at the end of a packager run.
	 */
	public void cleanUp() {
		// does nothing by default
	}

	/**
	 * Returns the live list of ARG values, so changes by callers affect this packager.
	 */
	public ArrayList<String> getArguments() {
		return arguments;
	}

	/**
	 * Throws until a subclass has set the provider in initializeProvider.
	 */
	public IBarManifestValueProvider getProvider() {
		if (provider == null) {
			throw new IllegalStateException("Provider is not initialized");
		} else {
			return provider;
		}
	}

}
