/*
 * Drives a command-line packaging tool: it parses the arguments into a set of command keys and
 * option values, then runs a fixed pipeline in doRun. The pipeline goes through template
 * generation, descriptor parsing and packaging, manifest validation, signing, manifest or file-map
 * listing, debug token work, install and launch. Each stage is skipped unless its key is in
 * pcommands. Subclasses supply the manifest value provider, help text, tool name and optional
 * hooks around the BAR packager. Output and error reporting are delegated to a replaceable
 * IPackagerOutput, and System.exit calls from the embedded tools are intercepted during a run.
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
import java.io.UnsupportedEncodingException;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rim.device.codesigning.barsigner.BarSigner;
import net.rim.device.codesigning.debugtoken.DebugTokenRequest;
import net.rim.tools.bar.BarPackager;

import org.xml.sax.SAXException;

/**
 * Entry point for the BlackBerry ToolChain utilities like BAR Packager, etc
 * 
 */
public abstract class AbstractPackager implements IPackagerOutput {

    /**
     * Marker put into the remaining-argument list by the files handler before a file and a target
     * path. parseSourceFiles reads it back and consumes the next two entries.
     */
    private static final String OPTION_E = "-e";

    /**
     * Marker put into the remaining-argument list before a directory. parseSourceFiles reads it
     * and makes that directory the root for the plain file arguments that follow.
     */
    private static final String OPTION_C = "-C";

    /**
     * Keys stored in pcommands; each one turns on a stage of doRun. PACKAGE is also added when no
     * command option was given at all.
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
     * Sink for every message and stream this class prints. The constructor sets a default, and
     * setOutput or the two-argument runPackager can replace it.
     */
    private IPackagerOutput output;

    /**
     * Set at most once, through setProvider from the subclass's initializeProvider. Later reads go
     * through getProvider, which rejects a null value.
     */
    private IBarManifestValueProvider provider;

    /**
     * Commands like signdev, signrim, package, install, or launch.
     * 
     * @see #PACKAGE
     * @see #SIGNDEV
     * @see #SIGNRIM
     * @see #INSTALL
     * @see #LAUNCH
     * @see #TOKEN
     * @see #GENXML
     * @see #PACKAGE_MANIFEST
     */
    protected HashSet<String> pcommands = new HashSet<String>();

    /**
     * Debug host from the command line. It is passed to deploy as -debugHost and to the BAR
     * packager.
     */
    protected String host;

    /**
     * Target format option. isDebug checks it for the substring "debug", and it becomes the BAR
     * stream's config type.
     */
    protected String target;

    /**
     * Static, so a value parsed by one instance is seen by getSdkFolder in every caller. While it
     * is null the SDK folder is derived from the jar location.
     */
    protected static String bbtsdk;

    /**
     * Static, and only read by getAirSdkFolder here. While it is null that method returns null.
     */
    protected static String airsdk;

    /**
     * Holds the security manager that was installed before runPackager began. runPackager puts it
     * back when it finishes or before exiting with status 2.
     */
    protected static SecurityManager securityManager;

    /**
     * Device password. It goes to deploy as -password, and maskSecrets hides it in trace output.
     */
    protected String password;

    protected String user;

    protected String keyStore;

    protected String barFile;

    /**
     * Remaining free arguments after the first one is taken as the BAR file. This includes the -C
     * and -e markers and their operands, and parseSourceFiles rewrites the entries in place.
     */
    protected ArrayList<String> sourceFiles;

    /**
     * Keystore password. addSigningOptions also reuses it as the CSK password when no separate CSK
     * password was given.
     */
    protected String storePass;

    protected String alias;

    protected String cskPass;

    protected String publisher;

    protected boolean devMode = false;

    protected String device;

    /**
     * Temporary manifest that the BAR stream writes during packaging. validateManifest checks it
     * afterwards, and it is marked for deletion on JVM exit.
     */
    protected File tempManifest;

    protected boolean airvalidation = true;

    protected boolean barvalidation = true;

    protected boolean list;

    /**
     * Variables from repeated -env style options, in the order they were given. addEnvVar fills it
     * and the BAR stream receives it.
     */
    protected LinkedHashMap<String, String> env = new LinkedHashMap<String, String>();

    /**
     * Variables used for ${} substitution in source paths. It starts from the process environment,
     * and build variables from the command line then overwrite entries with the same name.
     */
    protected LinkedHashMap<String, String> pathVars = new LinkedHashMap<String, String>();

    private String barVersion;

    protected String arch;
    protected String platformVersion;

    protected String runtimeWrapper;

    /**
     * Values of the ARG option, collected in order and exposed through getArguments.
     */
    private final ArrayList<String> arguments = new ArrayList<String>();

    /**
     * Debug token file path. If no path was given, callDebugTokenProcessor falls back to the BAR
     * file and then to the default file in the user's home.
     */
    private String debugToken;

    protected String configurationId;

    private boolean renewDebugToken;

    private boolean installDebugToken;

    /**
     * These three flags are set by the generate, renew and install debug token commands. Each of
     * them also adds TOKEN to pcommands.
     */
    private boolean createDebugToken;

    /**
     * Device ids used for a debug token request. They come either from the connected device or
     * from an existing token's manifest.
     */
    private List<String> devicePins;

    protected CommonOptions options;

    /**
     * Map from target path to source file, captured after descriptor parsing. callInfo reads it
     * for the target file map, so it stays null when no descriptor was parsed.
     */
    private Map<String, SourceFile> targetToSources;

    protected AbstractPackager() {
        output = new DefaultPackagerOutput();
    }

    protected IPackagerOutput getOutput() {
        return output;
    }

    public void setOutput(IPackagerOutput output) {
        this.output = output;
    }

    @Override
    public void setVerbose(boolean verbose) {
        output.setVerbose(verbose);
    }

    @Override
    public void setTrace(boolean trace) {
        output.setTrace(trace);
    }

    /**
     * The provider can be set only once, and null is rejected with a NullPointerException. A
     * second call fails even with the same instance.
     */
    protected void setProvider(IBarManifestValueProvider newProvider) {
        if (newProvider == null) {
            throw new NullPointerException();
        }
        if (provider != null) {
            throw new IllegalStateException("Cannot reset provider");
        }
        provider = newProvider;
    }

    /**
     * Check if the command explicitly states a specific packager type (by the app type option), and run the
     * requested packager if so. Return false if a specific packager was not called.
     * 
     * @param args
     * @return
     */
    protected static boolean explicitPackager(String args[]) {

        // Builds a throwaway options object only to read the app type. The chosen packager then
        // re-parses the full, unchanged argument array itself.
        CommonOptions options = new CommonOptions(new DefaultPackagerOutput());

        //parse the app type option from the command line
        ArrayList<String> cmdArgs = new ArrayList<String>();
        cmdArgs.addAll(Arrays.asList(args));
        options.parseOptions(cmdArgs);

        if (options.APPTYPE.isSet()) {
            String apptype = options.APPTYPE.getValue();

            // For example, "-apptype air" runs BarAirPackager and the method returns true. An
            // unknown value such as "flash" throws instead of falling back to the generic path.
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
                throw new IllegalArgumentException(Messages.getString("AbstractPackager.UnknownAppType", apptype));
            }
            return true;
        }
        return false;
    }

    /**
     * If called method return normally a client should call exit manually.
     */
    protected void runPackager(String[] args) {
        // Saves the current security manager so the finally block can restore it after System.exit
        // interception has been installed.
        securityManager = System.getSecurityManager();
        try {
            interceptSystemExit();
            doRun(args);
        } catch (SecurityException e) {
            // An intercepted exit arrives as a SecurityException. A message containing "fail"
            // restores the saved manager and exits for real with status 2. Any other intercepted
            // exit is swallowed, so the method returns normally.
            if (e.getMessage().contains("fail")) {
                System.setSecurityManager(securityManager);
                System.exit(2);
            }
        } catch (IllegalArgumentException e) {
            // Argument and I/O errors are reported without a stack trace. The Throwable branch
            // below prints one before reporting.
            printFatalError(e);
        } catch (IOException e) {
            printFatalError(e);
        } catch (Throwable e) {
            e.printStackTrace();
            printFatalError(e);
        } finally {
            System.setSecurityManager(securityManager);
        }
    }

    /**
     * Runs the same pipeline with a caller-supplied output sink. It neither intercepts exits nor
     * catches anything, so every failure propagates to the caller.
     */
    protected void runPackager(String[] args, IPackagerOutput output) throws IOException, GeneralSecurityException, SAXException, Exception {
        this.output = output;
        doRun(args);
    }

    public static File getDefaultKeyStore() {
        String userHome = System.getProperty("user.home");
        return new File(userHome, ".keystore");
    }

    public static File getDefaultDebugToken() {
        String userHome = System.getProperty("user.home");
        return new File(userHome, "debugToken.bar");
    }

    /**
     * Chooses a per-user data directory from os.name. The checks run in this order: Mac OS X,
     * Linux, names containing Vista or Windows 7, and then any other system with the older Windows
     * layout.
     */
    public static File getLocalStorageDir() {
        String osName = System.getProperty("os.name");
        String fileSep = System.getProperty("file.separator");
        String userHome = System.getProperty("user.home");
        String rimDir = "Research In Motion";
        String appDirName = "";
        if (osName.startsWith("Mac OS X")) {
            appDirName = userHome + fileSep + "Library" + fileSep + rimDir;
        } else if (osName.startsWith("Linux")) {
            appDirName = userHome + fileSep + ".rim";
        } else if(osName.contains("Vista") || osName.contains("Windows 7")){
            appDirName = userHome + fileSep + "AppData" + fileSep + "Local" + fileSep + rimDir;
        } else {
            appDirName = userHome + fileSep + "Local Settings" + fileSep + "Application Data" + fileSep + rimDir;
        }
        File appDir = new File(appDirName);
        // mkdir creates only the last path element. If a parent is missing the directory still
        // does not exist, and the code falls back to a folder directly under the user's home.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        if (!appDir.exists()) {
            appDir = new File(userHome + fileSep + rimDir);
            appDir.mkdir();
        }
        // If even the fallback could not be created, or a plain file sits at that path, the caller
        // gets an exception instead of an unusable path.
        if (!appDir.isDirectory()) {
            throw new IllegalStateException(Messages.getString("Pack.Cannot_Create_Application_Data_Directory") + appDir);
        }
        return appDir;
    }

    /**
     * The stage order matters. Parsing fills pcommands and the option fields, the provider must
     * exist before the descriptor is parsed, and the temp manifest must exist before packaging
     * writes it and validation reads it. Signing, install and launch all act on the BAR file
     * produced earlier.
     */
    public void doRun(String[] args) throws IOException, GeneralSecurityException, SAXException, Exception {
        parseCommandLineOptions(args);
        interceptSystemExit();
        initializeProvider();
        // The manifest is created fresh for each run. deleteOnExit removes it when the JVM ends,
        // even if a later stage fails.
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

    private void callTemplateGenerator() throws Exception {
        if (pcommands.contains(GENXML)) {
            // A value of "-" sends the template to the output sink. Any other value is treated as
            // a file path and written as UTF-8.
            String file = options.COMMAND_GENERATE_XML.getValue();
            PrintStream stream = null;
            boolean out = file.equals("-");
            try {
                if (out) {
                    stream = output.getOutputStream();
                } else {
                    try {
                        stream = new PrintStream(new FileOutputStream(file), true, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Never happens - UTF-8 must be OK
                        stream = new PrintStream(new FileOutputStream(file));
                    }
                }
                try {
                    generateXmlTemplate(stream);
                    printSuccess(Messages.getString("AbstractPackager.XmlGenerate", file));
                } catch (Exception e) {
                	// A failed write to a file removes that file so no truncated template is left
                	// behind. Output written to the sink is left as it is.
                	if(!out){
	                	//delete the partially written file in case of any error
	                    new File(file).delete();
                	}
                    throw e;
                }
            } finally {
                // Only a stream this method opened is closed. The shared output sink stays open
                // for later stages.
                if (!out && stream != null) {
                    stream.close();
                }
            }
        }
    }

    /**
     * getClass() resolves the resource next to the runtime subclass. So each concrete packager
     * supplies its own bar-descriptor.xml, and a packager without one gets an
     * IllegalArgumentException.
     */
    protected void generateXmlTemplate(PrintStream stream) throws IOException {
        //should override
        InputStream resourceAsStream = getClass().getResourceAsStream("bar-descriptor.xml");
        if (resourceAsStream == null) {
            throw new IllegalArgumentException("This packager does not support this functionality");
        }
        FileUtils.readWriteStream(resourceAsStream, stream);
    }

    /**
     * Creates the provider instance 
     * and assigns it with {@link #setProvider(IBarManifestValueProvider)}
     * The implementation's responsibility is to set the created provider 
     * so that used throughout | all the {@link #getProvider()} call are synchronized with the provider instance.
     */
    protected abstract void initializeProvider();

    /**
     * Prints the BAR file's manifest one line at a time. Removing carriage returns first means
     * CRLF manifests print the same way as LF ones.
     */
    protected void callInfo() throws IOException {
        if (pcommands.contains(LIST_MANIFEST)) {
            String manifest = readManifest(barFile);
            manifest = manifest.replaceAll("\r", ""); // Strip \r
            String[] lines = manifest.split("\n");
            for (String line : lines) {
                output.getOutputStream().println(line);
            }
        }
        if (pcommands.contains(TARGET_FILE_MAP)) {
            for (Map.Entry<String, SourceFile> entry : targetToSources.entrySet()) {
                // Each line has the form target_map:<assets folder><target>=<source file>. The
                // assets folder depends on whether the source is public.
                output.getOutputStream().println("target_map:" + (provider.getAssetsFolder(entry.getValue().isPublic()) + entry.getKey()) + '=' + entry.getValue().getFile()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Reads the manifest entry of any zip-format BAR, decoded as UTF-8. It is used for the BAR
     * file and for debug token files.
     */
    protected String readManifest(String file) throws IOException {
        String entryName = "META-INF/MANIFEST.MF";
        String charsetName = "UTF-8"; // Always use utf-8
        return FileUtils.readZipTextEntry(new File(file), entryName, charsetName);
    }

    @Override
    public void printSuccess(String msg) {
        output.printSuccess(msg);
    }

    @Override
    public void printTrace(String msg) {
        output.printTrace(msg);
    }

    /**
     * Intercept System.exit call from called tools and replace it with
     * SecurityException
     */
    private static void interceptSystemExit() {
        DefaultPackagerOutput.interceptSystemExit();
    }

    /**
     * Strips the directory prefix when present. For example, file "/a/b/c.txt" with dir "/a" gives
     * "b/c.txt" on a system whose separator is "/". A file outside the directory is returned
     * unchanged.
     */
    protected String makeRelative(String file, String dir) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        if (file.startsWith(dir)) {
            file = file.substring(dir.length());
        }
        return file;
    }

    protected void callLauncher() {
        if (pcommands.contains(LAUNCH)) {
            ArrayList<String> commands = new ArrayList<String>();
            commands.add("-launchApp");
            addDeploymentOptions(commands);
            doDeploy(commands);
        }

    }

    /**
     * The deploy tool is run in-process through its main method, and the trace line shows the
     * arguments with passwords masked.
     */
    protected void doDeploy(ArrayList<String> commands) {
        printTrace("blackberry-deploy " + maskSecrets(commands));
        Deploy.main(commands.toArray(new String[commands.size()]));
    }

    /**
     * Returns a printable form of the given command list with password values hidden.
     */
    private static String maskSecrets(List<String> commands) {
        // Masks a copy, so the list later passed to the tool keeps the real values. For example,
        // [-password, x, -device, d] prints as [-password, ****, -device, d]. A flag in the last
        // position has no value to mask.
        ArrayList<String> masked = new ArrayList<String>(commands);
        for (int i = 0; i + 1 < masked.size(); i++) {
            String arg = masked.get(i);
            if ("-password".equals(arg) || "-storepass".equals(arg) || "-cskpass".equals(arg)) {
                masked.set(i + 1, "****");
            }
        }
        return masked.toString();
    }

    protected void callInstaller() {
        if (pcommands.contains(INSTALL)) {
            ArrayList<String> commands = new ArrayList<String>();
            commands.add("-installApp");
            addDeploymentOptions(commands);
            doDeploy(commands);
        }
    }

    protected void callDebugTokenProcessor() throws Exception {
        if (!pcommands.contains(TOKEN)) {
            return;
        }
        // When no token path was given, the BAR file argument is taken as the token path.
        if (debugToken == null) {
            //reuse barFile
            debugToken = barFile;
        }
        if (createDebugToken) {
            if (debugToken == null) {
                debugToken = getDefaultDebugToken().getAbsolutePath();
                printWarning(MessageFormat.format(Messages.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken));
            }
            // Creating a token never overwrites an existing file. The error message names the
            // renew option as the way to replace it.
            if (new File(debugToken).exists()) {
                String option = "-renewDebugToken";
                throw new IllegalArgumentException(MessageFormat.format(Messages.getString("AbstractPackager.DebugTokenAlreadyExists"), option, debugToken));
            }
            // Clearing the renew flag stops a second token request in the same run when create and
            // renew were both requested.
            renewDebugToken = false;
            collectDevicePinFromDevice();
            generateDebugToken();
        }
        if (renewDebugToken) {
            // Renewal reads the device ids out of the existing token's manifest instead of asking
            // a device.
            collectDevicePinFromDebugToken();
            generateDebugToken();
        }
        if (installDebugToken) {
            installDebugTokenOnDevice();
        }
    }

    /**
     * Falls back to the default token file only if that file exists. Otherwise a missing token
     * path is an argument error.
     */
    protected void collectDevicePinFromDebugToken() throws IOException {
        if (debugToken == null) {
            File dt = getDefaultDebugToken();
            if (dt.exists()) {
                debugToken = dt.getAbsolutePath();
                printWarning(MessageFormat.format(Messages.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken));
            }
        }
        if (debugToken == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required"));
        }
        String manifest = readManifest(debugToken);
        BARManifestParser.BarManifestAttributes attrs = BARManifestParser.parseManifestText(manifest);
        // Debug-Token-Device-Id can hold several entries, so the renewed token covers all the
        // devices of the old one.
        devicePins = attrs.getAttributeMultiEntry("Debug-Token-Device-Id");
    }

    protected void installDebugTokenOnDevice() {
        if (debugToken == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required"));
        }
        if (device == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Device_Address_Is_Required"));
        }
        ArrayList<String> commands = new ArrayList<String>();
        commands.add("-installDebugToken");
        commands.add(debugToken);
        addConnectionOptions(commands);
        doDeploy(commands);
    }

    private void collectDevicePinFromDevice() {
        if (device == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Device_Address_Is_Required"));
        }
        ArrayList<String> commands = new ArrayList<String>();
        commands.add("-listDeviceInfo");
        addConnectionOptions(commands);
        // The device info output contains a line of the form devicepin::0x<hex>
        PrintStream restore = System.out;
        ByteArrayOutputStream deviceInfo = new ByteArrayOutputStream();
        String pin = null;
        try {
            System.setOut(new PrintStream(deviceInfo));
            doDeploy(commands);

            Pattern pattern = Pattern.compile("devicepin::0x([0-9A-Fa-f]+)");
            Matcher matcher = pattern.matcher(deviceInfo.toString());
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
        // The hex pin is stored in decimal. For example, devicepin::0x1A becomes "26".
        devicePins.add(String.valueOf(Long.parseLong(pin, 16)));
    }

    private void generateDebugToken() throws Exception {
        if (debugToken == null) {
            debugToken = getDefaultDebugToken().getAbsolutePath();
            printWarning(MessageFormat.format(Messages.getString("AbstractPackager.DefaultDebugTokenUsed"), debugToken));
        }
        ArrayList<String> commands = new ArrayList<String>();

        // Each device id becomes its own -deviceid pair, followed by the signing options. The
        // token path must come last because the request tool takes it as the output file.
        for (String devicePin : devicePins) {
            commands.add("-deviceid");
            commands.add(devicePin);
        }

        addSigningOptions(commands);
        commands.add(debugToken);
        doRequestDebugToken(commands);
    }

    protected void doRequestDebugToken(ArrayList<String> commands) throws Exception {
        printTrace("blackberry-debugtokenrequest " + maskSecrets(commands));
        DebugTokenRequest.main(commands.toArray(new String[commands.size()]));
    }

    /**
     * Both the BAR file and the device address are required. They are checked here so that install
     * and launch fail with a clear message before the deploy tool runs.
     */
    protected void addDeploymentOptions(ArrayList<String> commands) {
        if (barFile == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Bar_Package_Is_Required"));
        }

        if (device == null) {
            throw new IllegalArgumentException(Messages.getString("Pack.Device_Address_Is_Required"));
        }

        commands.add("-package");
        commands.add(barFile);

        if (devMode) {
            commands.add("-devMode");
        }

        addConnectionOptions(commands);
    }

    /**
     * device is added without a null check, so callers must validate it first, as
     * addDeploymentOptions and the debug token methods do. The user, password and debug host are
     * added only when they were given.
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
     * Sign bar file
     */
    protected void callSigner() throws Exception {
        // SIGNRIM passes the fixed alias "RDK" after the BAR file. The generic sign command sets
        // both SIGNRIM and SIGNDEV, so this signature is applied before the author signature
        // below.
        if (pcommands.contains(SIGNRIM)) {
            ArrayList<String> commands = new ArrayList<String>();
            addSigningOptions(commands);
            commands.add(barFile);
            commands.add("RDK");
            printTrace("blackberry-signer " + maskSecrets(commands));
            BarSigner.main(commands.toArray(new String[commands.size()]));
            printSuccess(Messages.getString("Pack.Signing_Successful_RDK"));
        }

        if (pcommands.contains(SIGNDEV)) {
            ArrayList<String> commands = new ArrayList<String>();
            addSigningOptions(commands);

            commands.add(barFile);
            // Without an alias option the author signature uses "author". The field itself is
            // updated, so the success message shows the alias that was used.
            if (alias == null) {
                alias = "author";
            }
            commands.add(alias);
            BarSigner.main(commands.toArray(new String[commands.size()]));
            printSuccess(Messages.getString("Pack.Signing_Successful_Author", alias));
        }
    }

    /**
     * Add the signing arguments to the given list
     * 
     * @param commands The list of commands to append the signing arguments to.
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
        // The CSK password falls back to the store password. For example, with only -storepass s
        // the list gets -storepass s -cskpass s.
        if (cskPass != null) {
            commands.add("-cskpass");
            commands.add(cskPass);
        } else if (storePass != null) {
            commands.add("-cskpass");
            commands.add(storePass);
        }
    }

    /**
     * Validate manifest Call blackberry-packager -verifymanifest
     */
    protected void callBarPackagerValidation() {
        // Validation runs only after a full package build, and can be turned off with either the
        // BAR validation or the general validation option.
        if (pcommands.contains(PACKAGE) && barvalidation) {
            validateManifest(tempManifest);
        }
    }

    /**
     * Validate manifest
     * 
     * @param manifest
     */
    private void validateManifest(File manifest) {
        PrintStream oldOut = java.lang.System.out;
        try {
            if (tempManifest.exists()) {
                ArrayList<String> commands = new ArrayList<String>();
                commands.add("-verifymanifest");
                commands.add(tempManifest.getPath());
                // The validator's console output is discarded by pointing System.out at a buffer
                // that is never read. The finally block restores the original stream.
                java.lang.System.setOut(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
                BarPackager.main(commands.toArray(new String[commands.size()]));
            }

        } catch (UnsupportedClassVersionError e) {
            // The validation can not be run on this JVM and is
            // skipped with a warning.
            printWarning(Messages.getString("Pack.Bar_Validation_Is_Skipped"));
        } catch (SecurityException e) {
            // An intercepted System.exit with the "success" message
            // finishes the main method with success.
            if (!e.getMessage().equals("success")) {
                throw e;
            }
        } catch (Exception e) {
            // On an internal error the validation is
            // skipped with a warning.
            printWarning(Messages.getString("Pack.BarValidationSkippedInternalErrror"));
        } finally {
            tempManifest.deleteOnExit();
            java.lang.System.setOut(oldOut);
        }
    }

    /**
     * Create source files and manifest file Call barPackager
     * 
     * @throws GeneralSecurityException 
     */
    private void parseDescriptorAndCreateBarManifest() throws IOException, GeneralSecurityException, SAXException {
        //should parse descriptor in the following cases
        if (!pcommands.contains(PACKAGE) && !pcommands.contains(PACKAGE_MANIFEST) && !pcommands.contains(TARGET_FILE_MAP)) {
            return;
        }
        provider.setConfigurationId(configurationId);
        provider.setDebug(isDebug());
        provider.setRuntimeWrapper(runtimeWrapper);
        // The provider is configured before the BAR packager is built from it, so the packager
        // sees the configuration id, debug flag and runtime wrapper from the start.
        BARPackager barPackager = new BARPackager(this, provider, barVersion);
        try {
            initializeBARPackager(barPackager);
            barPackager.setOutput(new File(barFile));
            // Command-line and environment path variables are added before the source files are
            // parsed, because parseSourceFiles substitutes ${} variables through the packager.
            barPackager.addPathVariables(pathVars);
            parseSourceFiles(sourceFiles, barPackager);
            barPackager.associateSourceAssets();
            // Provider path variables are added only after the explicit sources have been
            // associated with assets. After that the provider adds its own files if none were
            // given.
            barPackager.addPathVariables(provider.getPathVars());
            addProviderSourceFiles(barPackager);

            //Set all info to barPackager.. //
            barPackager.getBARStream().setManifestFile(tempManifest);
            barPackager.getBARStream().setDevMode(devMode);
            barPackager.getBARStream().setConfigType(target);
            barPackager.setDebugHost(host);
            barPackager.getBARStream().setPackageAuthor(publisher);
            // A build id from a file takes precedence, and the plain build id option is used only
            // when no file value is set.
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
            // PACKAGE wins when both package commands are present, so only one of the two outputs
            // is produced.
            if (pcommands.contains(PACKAGE)) {
                barPackager.createPackage();
                printSuccess(Messages.getString("Pack.Package_Created") + barFile);
            } else if (pcommands.contains(PACKAGE_MANIFEST)) {
                barPackager.createPackageManifest();
                printSuccess(Messages.getString("Pack.Package_Created") + barFile);
            }
            // The source map is captured before close, and callInfo reads it later for the target
            // file map.
            targetToSources = barPackager.getSources();
        } finally {
            barPackager.close();
        }
    }

    private boolean isDebug() {
        // For example, target "bar-debug" counts as debug. A null target counts as release.
        return target != null && target.contains("debug");
    }

    protected void initializeBARPackager(BARPackager barPackager) throws IOException {
        //override if special manipulation required
    }

    protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
        //override if special manipulation required
    }

    /**
     * Copies in 4096-byte chunks until read returns 0 or -1 and leaves both streams open.
     */
    protected static void readWriteStream(InputStream readStream, OutputStream writeStream) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead = readStream.read(buffer);
        while (bytesRead > 0) {
            writeStream.write(buffer, 0, bytesRead);
            bytesRead = readStream.read(buffer);
        }
    }

    /**
     * Returns a list of source files
     * 
     * @param argsOrig
     * @return
     */
    private List<String> parseCommandLineOptions(String[] argsOrig) {

        // Handlers must be installed before parseOptions runs, because parsing fires them. They
        // include the help and version exits and the file handler that fills remArgs.
        options = createOptions();
        final ArrayList<String> remArgs = new ArrayList<String>();

        createHelpHandlers();

        readEnvToPathVars();

        createFilesHandler(remArgs);

        //parse the known options
        ArrayList<String> cmdArgs = new ArrayList<String>();
        cmdArgs.addAll(Arrays.asList(argsOrig));
        options.parseOptions(cmdArgs);

        if (options.COMMAND_PACKAGE.isSet()) {
            pcommands.add(PACKAGE);
        }
        // The generic sign command implies both signatures. The specific sign commands each add
        // only one.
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

        //read values of commands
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

        // Either the BAR validation option or the general validation option turns BAR validation
        // off.
        barvalidation = !options.NO_BARVALIDATION.isSet();

        if (options.NO_VALIDATION.isSet()) {
            barvalidation = false;
        }

        configurationId = options.CONFIGURATION.getValue();

        Collection<String> envs = options.ENV.getArgs();
        if (envs != null) {
            for (String pair : envs) {
                addEnvVar(pair);
            }
        }

        Collection<String> aargs = options.ARG.getArgs();
        if (aargs != null) {
            arguments.addAll(aargs);
        }

        // A command line with only files and options means packaging. For example, "out.bar src"
        // gives pcommands {package}.
        if (pcommands.size() == 0) {
            //-- if no commands were specified, package by default
            pcommands.add(PACKAGE);
        }

        sourceFiles = remArgs;

        // The first free argument is always the output BAR file, and the rest are sources. Only
        // the debug token and XML template commands can run without it.
        if (sourceFiles.size() >= 1) {
            barFile = sourceFiles.get(0);
            sourceFiles.remove(0);
        } else if (!pcommands.contains(TOKEN) && !pcommands.contains(GENXML)) {
            throw new IllegalArgumentException(Messages.getString("Pack.Too_Few_Arguments"));
        }

        processSpecialOptions();

        return sourceFiles;
    }

    /**
     * The whole process environment becomes path variables. Build variables given later on the
     * command line overwrite entries with the same name.
     */
    protected void readEnvToPathVars() {
        //-- environment variables are available as path variables;
        //-- can be overridden where this is not needed
        pathVars.putAll(System.getenv());
    }

    /**
     * The help and version handlers print, then call System.exit(0) while the options are still
     * being parsed, so nothing after parsing runs for those options.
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
                options.printHelp(Option.OptionVisibity.ADVANCED);
                System.exit(0);
            }
        });

        options.HELP_H.setHandler(new Option.OptionHandler() {
            @Override
            public void run() {
                options.printHelp(Option.OptionVisibity.HIDDEN);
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
                // opt is the option whose handler fired. Trace and verbose follow its set state as
                // soon as it is parsed, so later parsing messages already use the new level.
                output.setTrace(opt.isSet());
            }
        });
        options.VERBOSE.setHandler(new Option.OptionHandler() {
            @Override
            public void run() {
                output.setVerbose(opt.isSet());
            }
        });

    }

    /**
     * One handler serves four options and tells them apart by comparing opt with each option. It
     * puts markers and values into remArgs in command-line order, so the -C and -e scopes survive
     * until parseSourceFiles.
     */
    public void createFilesHandler(final ArrayList<String> remArgs) {
        //common handler for all files related options
        Option.OptionHandler filesHandler = new Option.OptionHandler() {
            @Override
            public void run() {
                if (opt == options.FILES_C) {
                    //add for further processing
                    remArgs.add(OPTION_C);
                    remArgs.add(opt.getValue());
                } else if (opt == options.FILES_E) {
                    //add for further processing
                    String file = opt.getArg(0);
                    String path = opt.getArg(1);
                    remArgs.add(OPTION_E);
                    remArgs.add(file);
                    remArgs.add(path);

                    // The target path must be relative and use forward slashes. For example,
                    // "/assets" and "assets\\img" are both rejected.
                    if (path.startsWith("/")) {
                        throw new IllegalArgumentException(Messages.getString("Pack.Path_Cannot_Be_Absolut"));
                    }
                    if (path.indexOf('\\') >= 0) {
                        throw new IllegalArgumentException(Messages.getString("Pack.Path_Separator_Must_Be_Slash"));
                    }
                } else if (opt == options.BUILD_VAR) {
                    // Build variables go straight into pathVars instead of remArgs, so they take
                    // effect before any source path is substituted.
                    addPathVar(opt.getValue());
                } else if (opt == options.FREE_ARG) {
                    //add for further processing
                    remArgs.add(opt.getValue());
                }
            }
        };
        options.FILES_E.setHandler(filesHandler);
        options.FILES_C.setHandler(filesHandler);
        options.FREE_ARG.setHandler(filesHandler);
        options.BUILD_VAR.setHandler(filesHandler);
    }

    protected CommonOptions createOptions() {
        return new CommonOptions(this);
    }

    /**
     * Clients can override this to use complex option which must have validated or processed afterwards.
     */
    protected void processSpecialOptions() {
        // The extension check ignores case, so "App.BAR" is accepted and "app.zip" is rejected.
        if (barFile != null && !barFile.toLowerCase(Locale.ENGLISH).endsWith(".bar")) {
            throw new IllegalArgumentException(Messages.getString("Pack.BarFileMustHaveBarExtension") + barFile);
        }
    }

    /**
     * Print version and copyright
     */
    protected void printVersion() {
        output.getOutputStream().println(getToolName() + " " + Messages.getString("Pack.Version") + "1.11");
        output.getOutputStream().println("Copyright (C) 2010-2014 BlackBerry Limited");
    }

    protected abstract String getToolName();

    private void addEnvVar(String pair) {
        // The name must start with a letter or underscore and can contain word characters.
        // Everything after the first '=' is the value. For example, "FOO=a=b" gives FOO -> "a=b",
        // while "1X=y" is rejected.
        Pattern varpattern = Pattern.compile("^([a-zA-Z_]\\w*)=(.*)");
        Matcher matcher = varpattern.matcher(pair);
        if (matcher.find()) {
			String var = matcher.group(1);
			String value = matcher.group(2);
            if(value == null){
            	value = "";
            }
			env.put(var, value); //$NON-NLS-1$
        } else {
			throw new IllegalArgumentException(Messages.getString("Pack.UnrecognizedVariableAssigment") + pair); //$NON-NLS-1$
        }
    }

    private void addPathVar(String pair) {
        // Unlike env names, a path variable name can carry a ":suffix" with no whitespace. For
        // example, "SRC:arm=/tmp" stores the key "SRC:arm" with value "/tmp".
        Pattern varpattern = Pattern.compile("^([a-zA-Z_]\\w*(?::[^\\s]+)?)=(.*)");
        Matcher matcher = varpattern.matcher(pair);
        if (matcher.find()) {
			String var = matcher.group(1);
			String value = matcher.group(2);
            if(value == null){
            	value = "";
            }
			pathVars.put(var, value); //$NON-NLS-1$
        } else {
			throw new IllegalArgumentException(Messages.getString("Pack.UnrecognizedVariableAssigment") + pair); //$NON-NLS-1$
        }
    }

    protected void addProviderSourceFiles(BARPackager barPackager) throws IOException {
        // Provider files are added only when the command line gave no sources, so explicit files
        // replace the provider's default set instead of adding to it.
        if (barPackager.getSourcesSize() == 0) {
            barPackager.addProviderSourceFiles();
        }
    }

    /**
     * Adds the given source file arguments to the packager, resolving variables and paths in place.
     * 
     * @param sourceFiles
     * @param barPackager 
     */
    public void parseSourceFiles(ArrayList<String> sourceFiles, BARPackager barPackager) {
        // The root for plain file arguments starts as the canonical working directory. Each -C
        // marker replaces it for the arguments that follow.
        File cwdOrig = new File(System.getProperty("user.dir"));
        File cwd = canonicPath(cwdOrig.getPath());
        for (int j = 0; j < sourceFiles.size(); j++) {
            String arg = sourceFiles.get(j);

            if (arg.equals(OPTION_C)) {
                // -C consumes the next entry as the new root. That entry is rewritten with the
                // substituted canonical path so later readers of sourceFiles see real paths.
                j++;
                String dir = sourceFiles.get(j);
                dir = barPackager.substituteVariables(dir);
                cwd = canonicPath(dir);
                //Need to update the source files in case they are surrounded by ${} substituted variables! 
                sourceFiles.set(j, cwd.getPath());
            } else if (arg.equals(OPTION_E)) {
                // -e consumes two entries, the source file and its target path in the package.
                // Only the file entry is rewritten with its canonical form, and j skips past both.
                String file = sourceFiles.get(j + 1);
                String path = sourceFiles.get(j + 2);
                path = barPackager.substituteVariables(path);
                file = barPackager.substituteVariables(file);
                File apath = canonicPath(file);
                //Need to update the source files in case they are surrounded by ${} substituted variables! 
                sourceFiles.set(j + 1, apath.getPath());
                // A directory given with -e is added recursively under the target path. A single
                // file is placed at that exact target path.
                if (apath.isDirectory()) {
                    addSourceFromDirWithPathPrefix(apath, path, barPackager);
                } else {
                    barPackager.addSourceWithPath(apath, path, null);
                }
                j += 2;
            } else {
                String file = arg;
                file = barPackager.substituteVariables(file);
                File apath = canonicPath(file);			
                // A plain argument is stored relative to the current root. For example, with root
                // /w, the file /w/img/a.png becomes img/a.png, and directories are added
                // recursively.
                if (apath.isDirectory()) {
                    addSourceFromDir(apath, cwd, barPackager);
                } else {
                    barPackager.addSourceWithRoot(apath, cwd);
                }
                //Need to update the source files in case they are surrounded by ${} substituted variables!
                sourceFiles.set(j, apath.getPath());
            }
        }
    }

    protected void addSourceFromDirWithPathPrefix(File apath, String path, BARPackager barPackager) {
        // listFiles returns null when the path cannot be listed, and that directory is then
        // skipped silently.
        File[] listFiles = apath.listFiles();
        if(listFiles==null){
        	return;
        }
        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                // Target paths are always joined with '/'. For example, prefix "assets" and file
                // img/a.png inside the directory give "assets/img/a.png".
                addSourceFromDirWithPathPrefix(file.getAbsoluteFile(), path + '/' + file.getName(), barPackager);
            } else {
                barPackager.addSourceWithPath(file.getAbsoluteFile(), path + '/' + file.getName(), null);
            }
        }
    }

    protected void addSourceFromDir(File apath, File cwd, BARPackager barPackager) {
        File[] listFiles = apath.listFiles();
        if(listFiles==null){
        	return;
        }
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];
			if (file.isDirectory()) {
				addSourceFromDir(file.getAbsoluteFile(), cwd, barPackager);
			} else {
				barPackager.addSourceWithRoot(file.getAbsoluteFile(), cwd);
			}
		}
    }

    /**
     * The file must exist, or an IllegalArgumentException is thrown. If canonicalisation fails,
     * the absolute path is used instead.
     */
    protected File canonicPath(String dir) {
        File absoluteFile = new File(dir).getAbsoluteFile();
        if (!absoluteFile.exists()) {
            throw new IllegalArgumentException(Messages.getString("Pack.FileOrDirDoesNotExist") + absoluteFile); //$NON-NLS-1$
        }
        try {
            return absoluteFile.getCanonicalFile();
        } catch (IOException e) {
            return absoluteFile;
        }
    }

    /**
     * Like getArgNoChecks, but trims the value and rejects it when it is empty or only whitespace.
     */
    private String getArg(String[] args, int i) {
        String arg = getArgNoChecks(args, i);
        String value = arg.trim();
        if (value.length() == 0) {
            throw new IllegalArgumentException(Messages.getString("Pack.InvalidArgumentFor", args[i])); //$NON-NLS-1$
        }
        return value;
    }

    /**
     * Gets the next argument; i is the index of the option.
     * 
     * @param args
     * @param i
     * @return String next argument
     */
    protected String getArgNoChecks(String[] args, int i) {
        // i is the index of the option, so its value is at i+1. An option in the last position has
        // no value and is reported by name.
        int j = i + 1;
        if (j < args.length) {
            return args[j];
        } else {
            throw new IllegalArgumentException(Messages.getString("Pack.MissingArgumentFor", args[i])); //$NON-NLS-1$
        }
    }

    @Override
    public void printFatalError(Throwable e) {
        output.printFatalError(e);
    }

    @Override
    public void printWarning(String message) {
        output.printWarning(message);
    }

    @Override
    public void printInfo(String message) {
        output.printInfo(message);
    }

    protected abstract void printHelp();

    public static File getAirSdkFolder() {
        if (airsdk != null) {
            return new File(airsdk);
        }
        return null;
    }

    /**
     * The SDK folder, from the platform SDK option or derived from the location of this class.
     * 
     * @return
     */
    public static File getSdkFolder() {
        // An explicit platform SDK option takes precedence. Otherwise the SDK root is taken to be
        // two levels above the code location, so "/opt/sdk/lib/tool.jar" gives "/opt/sdk".
        if (bbtsdk != null) {
            return new File(bbtsdk);
        }
        //try retrieve automatically
        try {
            CodeSource codeSource = AbstractPackager.class.getProtectionDomain().getCodeSource();
            if (codeSource == null) {
                return null;
            }
            // The code location is a URL path, so it is decoded (for example %20 becomes a space)
            // before it is used as a file path.
            String path = URLDecoder.decode(codeSource.getLocation().getPath(), "UTF-8");
            File jarFile = new File(path);
            if (jarFile.getParentFile() == null) {
                return null;
            }
            return jarFile.getParentFile().getParentFile();
        } catch (Exception e) {
            return null;
        }
    }

    public static String generatePackageId(String packageName, boolean devMode) {
        String mode = devMode ? "Dev" : "Rel";
        // The id is built from "test", Dev or Rel, an underscore, 11 name characters and 8 hash
        // characters. For example, "com.example.app" in dev mode gives "testDev_example_app" plus
        // 8 hex characters of its hash code, 27 characters in all.
        String hash = Integer.toHexString(packageName.hashCode());
        String name = packageName.replaceAll("[^\\w]", "_");
        String res = "test" + mode + "_" + lastNchars(name, 11) + lastNchars(hash, 8);
        // Both parts are forced to a fixed width, so the length check holds for any non-null name.
        if (res.length() != 27) {
            throw new IllegalArgumentException("Invalid package id " + res);
        }
        return res;
    }

    /**
     * Keeps the last length characters, or pads on the right with underscores. For example, "ab"
     * with length 4 gives "ab__", and "abcdef" with length 4 gives "cdef".
     */
    private static String lastNchars(String text, int length) {
        String res = text;
        int len = text.length();
        if (len == length) {
            res = text;
        } else if (len < length) {
            // pad with _
            while (res.length() < length) {
                res += "_";
            }
        } else { // len > length
            res = text.substring(len - length);
        }
        return res;
    }

    public void cleanUp() {
        //override if there is something to do
    }

    /**
     * Returns the live list, so changes made by the caller show up in later calls.
     */
    public ArrayList<String> getArguments() {
        return arguments;
    }

    public IBarManifestValueProvider getProvider() {
        // Calling this before initializeProvider has run is a state error, not a silent null.
        if (provider == null) {
            throw new IllegalStateException("Provider is not initialized");
        }
        return provider;
    }

    @Override
    public PrintStream getErrorStream() {
        return output.getErrorStream();
    }
    @Override
    public PrintStream getOutputStream() {
        return output.getOutputStream();
    }

}
