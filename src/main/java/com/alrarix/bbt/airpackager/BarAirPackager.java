/*
 * Builds a BAR package from an AIR application descriptor and files, or from an existing .air or
 * .airi package, and can validate the application by calling ADT from the AIR SDK.
 * processSpecialOptions reads the AIR options, chooses a captive runtime folder and unpacks each
 * ANE file into a temporary directory, appending "-e" arguments to the source list.
 * initializeProvider reads captiveRuntimeDir, so it picks the captive provider only when option
 * processing ran first. parseSourceFiles takes the first source as the descriptor or unpacks an
 * AIR package, then configures the provider. finalizeBARPackager validates, rewrites the
 * descriptor through temporary copies and adds it; cleanUp deletes the temporary directories.
 */
package com.alrarix.bbt.airpackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.bar.FileUtils;
import com.alrarix.bbt.captiveairpackager.CaptiveAirBarValueProvider;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.BbtBarValueProvider;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.Option;
import com.alrarix.bbt.packager.SourceFile;
import com.alrarix.bbt.xml.AppDescriptorXml;
import com.alrarix.bbt.xml.BaseXml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class BarAirPackager extends AbstractPackager {

    private static final String BLACKBERRY_TABLET_XML = "blackberry-tablet.xml";
    private static final String BAR_XML = "bar-descriptor.xml";

    public static void main(String[] args) {
        new BarAirPackager().runPackager(args);
    }

    /**
     * Temporary directories for unpacked AIR packages and ANE files; cleanUp deletes each of them.
     */
    private ArrayList<File> tmpFiles = new ArrayList<File>();
    /**
     * Path of the AIR descriptor to package; rewriteAppDesc replaces it with temporary copies as
     * it rewrites it.
     */
    private String descriptor;
    /**
     * Set only when the input is an .air or .airi package.
     */
    private String airFile;
    /**
     * When non-null, the captive runtime in this folder is packaged under "native".
     */
    private File captiveRuntimeDir;
    /**
     * Value of -forceAirVersion; it is written into the descriptor and passed to the provider.
     */
    protected String airVersion;

    @Override
    protected void initializeProvider() {
        if (captiveRuntimeDir == null) {
            setProvider(new AirBarValueProvider());
        } else {
            setProvider(new CaptiveAirBarValueProvider());
        }
    }

    @Override
    public void cleanUp() {
        for (File tmpFile : tmpFiles) {
            // A failed deletion only warns, and the remaining entries are still processed.
            if (!FileUtils.removeFileTree(tmpFile)) {
                printWarning(Messages.getString("AirPack.CannotDelete") + tmpFile);
            }
        }
    }

    @Override
    protected void initializeBARPackager(BARPackager barPackager) {
    }

    @Override
    protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
        // Validation and adding the descriptor happen only when the package command was requested.
        if (pcommands.contains(PACKAGE)) {
            if (airvalidation) {
                validateAir();
            }
            //keep the original descriptor name inside the package
            String name = new File(descriptor).getName();
            rewriteAppDesc(barPackager);
            //at this point descriptor may have been temporary
            File file = new File(descriptor);
            barPackager.addSourceWithPath(file, name, null);
        }
    }

    protected void validateAir() throws IOException {
        // user.dir is changed below to the first .swf's folder, and the finally block restores
        // this saved value.
        File cwdOrig = new File(System.getProperty("user.dir"));
        ArrayList<String> commands = new ArrayList<String>();
        commands.add("-prepare");
        // The temporary .airi file is the output target of "adt -prepare" and is deleted in the
        // finally block.
        File temp = File.createTempFile("bar", ".airi");
        temp.deleteOnExit();
        File tempDesc = File.createTempFile("bar-app", ".xml");
        tempDesc.deleteOnExit();
        commands.add(temp.getPath());

        //process and remove extension elements before validation
        try {
            // Validation runs on a copy of the descriptor with native extension elements removed;
            // the descriptor itself is left unchanged.
            rewriteDescriptor(tempDesc.getPath(), descriptor);
        } catch (SAXException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        }
        commands.add(tempDesc.getPath());

        //file paths are made relative to the folder of the first .swf file
        String dir = ".";
        ArrayList<String> airValidationFiles = new ArrayList<String>();
        airValidationFiles.addAll(sourceFiles);
        // Only the first .swf counts: with sources "bin/my.swf" and "lib/other.swf", dir becomes
        // "bin". An .swf with no parent folder leaves it as ".".
        for (String sourceFile : airValidationFiles) {
            if (sourceFile.toLowerCase(Locale.ENGLISH).endsWith(".swf")) {
                String parent = new File(sourceFile).getParent();
                if (parent != null) {
                    dir = parent;
                    System.setProperty("user.dir", dir);
                }
                break;
            }
        }
        // Option groups are kept together. The "-e" groups added by addNativeExtensions point at
        // directories that were created, so they are left out of validation.
        for (Iterator<String> it = airValidationFiles.iterator(); it.hasNext();) {
            String arg = it.next();
            if (arg.equals("-C")) {
                commands.add(arg); //-C
                // The path is consumed here and added by the commands.add(arg) after the branch.
                arg = it.next(); //<path>
            } else if (arg.equals("-e")) {
                String extDir = it.next();
                String extName = it.next();
                if (!new File(extDir).isDirectory()) {
                    commands.add(arg); //-e
                    commands.add(extDir); //path to parent directory of "META-INF"
                    commands.add(extName); //Package name
                }
                continue;
            } else {
                String relPath = makeRelative(arg, dir);
                // Substring matches drop any path containing META-INF, a platform descriptor name
                // or "mimetype", for example "assets/bar-descriptor.xml.bak".
                if (relPath.contains("META-INF")) {
                    continue;
                }
                if (relPath.contains(BLACKBERRY_TABLET_XML) || //skip platform specific files
                        relPath.contains(BAR_XML) ||
                        relPath.contains("mimetype")) {
                    continue;
                }
            }
            commands.add(arg);
        }
        try {
            callAdt(commands.toArray(new String[commands.size()]));
        } catch (SecurityException e) {
            // A SecurityException whose message starts with "fail" becomes a validation failure,
            // and any other message lets validation pass.
            if (e.getMessage().startsWith("fail")) {
                throw new IllegalArgumentException(Messages.getString("AirPack.AirValidationFailed"));
            }
        } finally {
            //restore cwd
            System.setProperty("user.dir", cwdOrig.getPath());
            temp.delete();
            tempDesc.delete();
        }
    }

    private void rewriteAppDesc(BARPackager barPackager) {
        // The provider set by initializeProvider must be a BbtBarValueProvider.
        BbtBarValueProvider provider = (BbtBarValueProvider) getProvider();
        File qnxDescFile = provider.getQnxXmlDescriptorFile();
        // The platform descriptor's content is inserted into a copy of the AIR descriptor, and the
        // AIR-version step below works on that copy, so the two rewrites chain.
        if (qnxDescFile != null) {
            try {
                File newDescFile = File.createTempFile("appdesc", "-app.xml");
                AppDescriptorXml.insertQnxNode(qnxDescFile.getPath(), descriptor, newDescFile.getPath());
                descriptor = newDescFile.getAbsolutePath();
                newDescFile.deleteOnExit();

            } catch (IOException e) {
                throw new IllegalArgumentException(e.getLocalizedMessage());
            } catch (SAXException e) {
                // On a parse error the descriptor path is left unchanged and packaging continues.
                e.printStackTrace();
            }
        }
        // reset AIRVersion
        try {
            // The forced AIR version is written into a further copy, which becomes the descriptor.
            if (airVersion != null) {
                File newDescFile = File.createTempFile("appdesc", "-app.xml");
                AppDescriptorXml.resetAirRuntime(descriptor, airVersion, newDescFile.getPath());
                descriptor = newDescFile.getAbsolutePath();
                newDescFile.deleteOnExit();
            }
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (SAXException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        }
    }

    /**
     * The parameters are output then input, the reverse of the order removeNativeExtension takes.
     */
    private void rewriteDescriptor(String tempDesc, String descriptorPath) throws IOException, SAXException {
        AppDescriptorXml.removeNativeExtension(descriptorPath, tempDesc);
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 at end of stream; neither stream is closed
     * here.
     */
    protected static void readWriteStream(InputStream readStream, OutputStream writeStream) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead = readStream.read(buffer);

        while (bytesRead > 0) {
            writeStream.write(buffer, 0, bytesRead);
            bytesRead = readStream.read(buffer);
        }
    }

    private void callAdt(String[] args) {
        printInfo(Arrays.toString(args));
        // The AIR SDK folder is preferred, with getSdkFolder as the fallback.
        File sdkFolder = AbstractPackager.getAirSdkFolder();
        if (sdkFolder == null) {
            sdkFolder = getSdkFolder();
        }
        // call static method ADT.main(String[])
        try {
            if (sdkFolder != null) {
                try {
                    ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
                    File file = new File(sdkFolder, "lib/adt.jar");
                    // A loader for adt.jar, chained to the current context loader, is installed on
                    // this thread so the ADT lookup below can find the class; with no SDK folder,
                    // the existing context loader is used.
                    URLClassLoader urlClassLoader = new URLClassLoader(new URL[]{file.toURL()}, currentClassLoader);
                    Thread.currentThread().setContextClassLoader(urlClassLoader);
                } catch (MalformedURLException e) {
                    printWarning(Messages.getString("AirPack.CannotFindAdt", sdkFolder));
                }
            }
            Class[] argTypes = new Class[]{args.getClass()};
            Class adtClass = Thread.currentThread().getContextClassLoader().loadClass("com.adobe.air.ADT");
            Method method = adtClass.getMethod("main", argTypes);
            // The array is wrapped so it is passed as the single String[] argument of the static
            // main, with a null receiver.
            Object[] passedArgv = new Object[]{args};
            method.invoke(null, passedArgv);

        } catch (ClassNotFoundException e) {
            // A missing ADT class only warns, so validation is skipped rather than failed.
            printWarning(Messages.getString("AirPack.CannotFindAdt", sdkFolder));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // A SecurityException from inside ADT is rethrown, so validateAir can treat it as a
            // validation result; any other failure of ADT fails the validation.
            if (e.getCause() instanceof SecurityException) {
                throw (SecurityException) e.getCause();
            } else {
                e.printStackTrace();
                throw new IllegalArgumentException(Messages.getString("AirPack.AirValidationFailed"));
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void parseSourceFiles(ArrayList<String> sourceFileNames, BARPackager barPackager) {
        // The superclass fills the BAR packager first; its first element is then taken as the
        // descriptor.
        super.parseSourceFiles(sourceFileNames, barPackager);
        if (sourceFileNames.size() == 0) {
            throw new IllegalArgumentException(Messages.getString("AbstractPackager.AppDescMissing"));
        }
        Map.Entry<String, SourceFile> descEntry = barPackager.getFirstElement();
        File descFile = descEntry.getValue().getFile();
        this.descriptor = descFile.getPath();
        if (descriptor != null) {
            // The descriptor is removed from the source list because finalizeBARPackager adds it
            // itself, under its original name.
            sourceFileNames.remove(descriptor);
            // For an AIR package, the descriptor becomes the extracted app.xml and the package's
            // files become sources.
            if (descriptor != null && (descriptor.endsWith(".airi") || descriptor.endsWith(".air"))) {
                this.airFile = descriptor;
                descriptor = null;
                try {
                    repackageAir(sourceFileNames, barPackager);
                } catch (IOException e) {
                    throw new IllegalArgumentException(Messages.getString("AirPack.CannotProcessAirPackage") + e.getLocalizedMessage());
                }
            }
        }
        if (descriptor != null) {
            // Removes the first entry (the descriptor file or the AIR package) from the packager,
            // since the descriptor is added again later.
            barPackager.removeElement(descFile, descEntry.getKey());
        }
        // The check is case-insensitive; after unpacking an AIR package the descriptor is
        // ".../app.xml".
        if (!descriptor.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
            throw new IllegalArgumentException(Messages.getString("BarNativePackager.ApplicationDescriptorIsExpected", descFile.getName()));
        }

        // Platform descriptor names are rejected as the AIR descriptor. For an AIR package, the
        // name checked is the package's file name.
        if (descFile.getName().equals(BLACKBERRY_TABLET_XML)
                || descFile.getName().equals(BAR_XML)) {
            throw new IllegalArgumentException(Messages.getString("BarNativePackager.ApplicationDescriptorIsExpected", descFile.getName()));
        }
        AirBarValueProvider provider = (AirBarValueProvider) barPackager.getProvider();
        try {
            provider.setAirDescriptorFile(new File(descriptor));
            provider.setAirVersion(airVersion);
            // bar-descriptor.xml is preferred over blackberry-tablet.xml, and with neither the
            // provider's descriptor is set to null.
            String found = findBarDescriptor(sourceFileNames);
            if (found != null) {
                provider.setDescriptor(new File(found));
            } else {
                provider.setDescriptor(null);
            }
        } catch (SAXException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        }

        if (captiveRuntimeDir != null) {
            // include captive runtime
            addSourceFromDirWithPathPrefix(captiveRuntimeDir, "native", barPackager);
        }
    }

    /**
     * Matching is by case-insensitive suffix, so "my-bar-descriptor.xml" also matches. The first
     * match in list order is returned, or null when nothing matches.
     */
    public String findBarDescriptor(ArrayList<String> sourceFileNames) {
        String found = null;
        for (String entry : sourceFileNames) {
            if (entry.toLowerCase(Locale.ENGLISH).endsWith(BAR_XML)) {
                found = entry;
                break;
            }
        }
        if (found == null) {
            for (String entry : sourceFileNames) {
                if (entry.toLowerCase(Locale.ENGLISH).endsWith(BLACKBERRY_TABLET_XML)) {
                    found = entry;
                    break;
                }
            }
        }
        return found;
    }

    private void repackageAir(ArrayList<String> sourceFileNames, BARPackager barPackager) throws IOException {
        File tempdir = FileUtils.createTempDir("barair");
        tmpFiles.add(tempdir);
        FileUtils.unzip(new File(airFile), tempdir);
        File desc = new File(tempdir, "META-INF/AIR/application.xml");
        if (!desc.exists()) {
            throw new IllegalArgumentException(Messages.getString("AirPack.CannotLocateAppDescriptor"));
        }
        File renamedDesc = new File(tempdir, "app.xml");
        desc.renameTo(renamedDesc);
        descriptor = renamedDesc.getPath();
        // "-C tempdir" followed by the extracted files lets validation see them relative to
        // tempdir; the descriptor is removed from that list so it is added only once.
        sourceFileNames.add("-C");
        sourceFileNames.add(tempdir.getPath());
        Collection<String> listFiles = FileUtils.listFilesRec(tempdir, new ArrayList<String>());
        listFiles.remove(descriptor);
        sourceFileNames.addAll(listFiles);
        for (String entry : listFiles) {
            // Each extracted file is also added to the packager with tempdir as its root.
            barPackager.addSourceWithRoot(new File(entry), tempdir);
        }
    }

    protected void addNativeExtensions(File ext, List<String> sourceFileNames) throws IOException, SAXException {
        // The id element of the extension's extension.xml names the folder
        // META-INF/AIR/extensions/<id> into which the whole .ane is unzipped.
        String text = FileUtils.readZipTextEntry(ext, "META-INF/ANE/extension.xml", "UTF-8");
        BaseXml xml = new BaseXml();
        Node root = xml.parseXmlFromString(text);
        String extId = xml.getChildText(root, "id");
        File tempdir = FileUtils.createTempDir("bar");
        tmpFiles.add(tempdir);
        File metaInf = new File(tempdir, "META-INF");
        File extdir = new File(metaInf, "AIR/extensions/" + extId);
        if (!extdir.mkdirs()) {
            throw new IOException(Messages.getString("AirPack.CannotCreateTempDir"));
        }
        FileUtils.unzip(ext, extdir);
        // Appends "-e", the META-INF path and "META-INF"; validateAir skips this group because the
        // path is an existing directory.
        sourceFileNames.add("-e");
        sourceFileNames.add(metaInf.getPath());
        sourceFileNames.add(metaInf.getName());
    }

    @Override
    protected String getToolName() {
        return"blackberry-airpackager";
    }

    @Override
    protected void printHelp() {
        printVersion();
        System.out.println("This application creates a BAR (BlackBerry archive) package from asset files and may also deploy the package to a target platform.");
        System.out.println("Usage:");
        System.out.println("  " + getToolName() + " [<options>] <bar-package> [<app-desc> <files>|<air-package>]");
        System.out.println("Where:");
        System.out.println("  <bar-package>           - output BAR file");
        System.out.println("  <app-desc>              - air application descriptor file");
        System.out.println("  <air-package>           - air package (.air or .airi)");
        System.out.println("  <files>                 - paths to files or directories to include in a package.\n" +
                "  These paths can be absolute or relative to a current directory.\n" +
                "  The resulting location in the package would be a tail path of the file, unless overridden by -C or -e options:");
        options.printHelp(Option.OptionVisibity.PUBLIC);
        System.out.println("Examples:");
        System.out.println("Create a BAR file in development mode in the current directory that contains my-app.xml, my.swf," +
                "and a 'locale' folder with all the files in it:");
        System.out.println("   " + getToolName() + " -package out.bar -devMode my-app.xml my.swf -C /tmp /tmp/locale/");
        System.out.println("");
        System.out.println("Create a BAR file in the current directory that contains my-app.xml, bar-descriptor.xml and my.swf, sign it for publishing,\n" +
                " and use the fourth segment of package version (build ID) from buildId.txt file and increment it afterward:");
        System.out.println("   " + getToolName() + " -package out.bar my-app.xml bar-descriptor.xml my.swf" + " -buildId buildId.txt -sign -storepass 123456");
    }

    @Override
    protected AirOptions createOptions() {
        return new AirOptions(this);
    }

    protected AirOptions getOptions() {
        // The options object comes from createOptions, so it is always an AirOptions.
        return (AirOptions) options;
    }

    @Override
    protected void processSpecialOptions() {
        super.processSpecialOptions();
        airsdk = getOptions().FLEX_SDK.getValue();
        airVersion = getOptions().FORCE_AIR_VERSION.getValue();
        // Validation stays on unless -noAirValidation or the general no-validation option is set.
        airvalidation = !getOptions().NO_AIR_VALIDATION.isSet();
        if (getOptions().NO_VALIDATION.isSet()) {
            airvalidation = false;
        }
        Collection<String> anefiles = getOptions().ANE.getArgs();
        String captivePath = getOptions().CAPTIVE_PATH.getValue();
        if (captivePath != null) {
            captiveRuntimeDir = new File(captivePath);
        }
        // A captive-runtime target format replaces any -captiveRuntime path; for example
        // "bar-emulator-captive-runtime-debug" selects runtimes/air/qnx/emulator under the SDK.
        if (target != null && target.contains("captive-runtime")) {
            if (target.contains("emulator")) {
                captiveRuntimeDir = new File(getSdkFolder(), "runtimes/air/qnx/emulator");
            } else {
                captiveRuntimeDir = new File(getSdkFolder(), "runtimes/air/qnx/device");
            }
        }
        // A missing runtime folder fails here, before packaging starts.
        if (captiveRuntimeDir != null && !captiveRuntimeDir.exists()) {
            throw new IllegalArgumentException(Messages.getString("Pack.FileOrDirDoesNotExist") + captiveRuntimeDir);
        }
        // The first ANE that cannot be read stops processing with an error naming that file.
        for (String arg : anefiles) {
            try {
                addNativeExtensions(new File(arg), sourceFiles);
            } catch (Exception e) {
                throw new IllegalArgumentException(Messages.getString("AirPack.ProblemReadingFile", arg, e.getLocalizedMessage()));
            }
        }
    }
}
