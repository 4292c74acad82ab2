package net.rim.tools.bar;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.IResultMessage;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.IRuleSet;
import com.garrobex.tools.bar.IVersion;
import com.garrobex.tools.bar.Os;
import com.garrobex.tools.bar.PackageType;
import com.garrobex.tools.bar.ParseException;
import com.garrobex.tools.bar.SigningType;
import com.garrobex.tools.bar.Version;
import com.garrobex.tools.bar.internal.manifest.LocalizedManifest;
import com.garrobex.tools.bar.internal.manifest.Section;
import com.garrobex.tools.bar.internal.util.Log;
import com.garrobex.tools.bar.internal.util.SpecificationDependent;
import com.garrobex.tools.bar.internal.validation.ResultSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Command-line and library entry point that builds BAR files, verifies manifests and writes
 * manifest templates. Option state such as useCompression and isSigned lives in the instance, so
 * each run creates a new one.
 */
public class BarPackager
{
	/** File name pattern of localized manifest files, e.g. MANIFEST_de.bbr or MANIFEST_en_US.bbr. */
	private static final String MANIFEST_PROPERTY_FILE_REGEX = "(MANIFEST\\_)([a-z]{2}(\\_[A-Z]{2})?)(\\.bbr)";

	public static void main(String[] args)
	{
		// The exit code is mainNoExit's result: 0 on success, -1 on any error or when no arguments
		// are given.
		System.exit(mainNoExit(args));
	}

	public static String getName()
	{
		// Appears in the help text, in version errors and in the Archive-Created-By value.
		return "BAR Packager";
	}

	public static String getVersion()
	{
		// Load version from the bundled properties file
		InputStream stream = null;
		Properties prop = new Properties();
		try
		{
			// The resource is resolved relative to this class's package. When it is missing the
			// stream is null, load throws, and the catch below logs it.
			stream = BarPackager.class.getResourceAsStream("application.properties");
			prop.load(stream);
		}
		catch (Exception e)
		{
			Log.error("Failed to read from application.properties file.");
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}
		String property = prop.getProperty("packager.application.version");
		// Treats an unreplaced "${...}" build placeholder as no real version. If the properties
		// file could not be loaded, getProperty returns null and this line throws
		// NullPointerException.
		if (property.startsWith("$"))
		{
			property = "DUMMY";
		}
		return property;
	}

	/**
	 * Creates a BAR file.
	 *
	 * @param metaInfoFolder
	 *            The folder containing MANIFEST.MF and localization files (*.BBR) that will be added to the BAR
	 *            file under folder "META-INF."
	 * @param folders
	 *            A list of folders, stored as key value pairs. Files from these folders will be added to the
	 *            BAR file under subfolder "\'key\'."
	 * @param useCompression
	 *            Use compression (deflation) for the archive's content.
	 * @param barFile
	 *            The destination path for the BAR file.
	 * @param inputFiles
	 *            List of paths to files or folders that will be added to the BAR file under the root folder
	 *            ("/").
	 * @throws ManifestException
	 *             if for any reason the BAR file cannot be created.
	 * @throws Exception
	 * 			   on other errors while creating the BAR file
	 */
	public static void createBAR(
			String metaInfoFolder,
			Hashtable<String, String> folders,
			boolean useCompression,
			String barFile,
			String... inputFiles) throws ManifestException, Exception
	{
		// Public entry points pass false so that the manifest's Archive-Created-By is kept. Only
		// the command line overwrites it.
		new BarPackager().createBarImpl(metaInfoFolder, folders, null, null, null, null, useCompression, barFile, false, inputFiles);
	}

	/**
	 * Creates a BAR file.
	 *
	 * @param metaInfoFolder
	 *            The folder containing MANIFEST.MF and localization files (*.BBR) that will be added to the BAR
	 *            file under folder "META-INF."
	 * @param folders
	 *            A list of folders, stored as key value pairs. Files from these folders will be added to the
	 *            BAR file under subfolder "\'key\'."
	 * @param javaFolder
	 *            The folder whose files will be added to the BAR file under folder "java."
	 * @param dataFolder
	 *            The folder containing the data files that will be added to the BAR file under folder "data."
	 * @param nativefolder
	 *            The folder containing the native files that will be added to the BAR file under
	 *            folder "native."
	 * @param airFolder
	 *            The folder containing the AIR files that will be added to the BAR file under folder "air."
	 * @param useCompression
	 *            Use compression (deflation) for the archive's content.
	 * @param barFileName
	 *            The destination path for the BAR file.
	 * @param inputFiles
	 *            List of paths to files or folders that will be added to the BAR file under the root folder
	 *            ("/").
	 * @throws ManifestException
	 *             if for any reason the BAR file cannot be created.
	 * @throws Exception
	 * 			   on other errors while creating the BAR file
	 */
	@Deprecated
	public static void createBAR(String metaInfoFolder, Hashtable<String, String> folders, String javaFolder,
								 String dataFolder, String nativefolder, String airFolder, boolean useCompression,
								 String barFileName, String... inputFiles)
							throws ManifestException, Exception
	{
		new BarPackager().createBarImpl(metaInfoFolder, folders, javaFolder, dataFolder, nativefolder, airFolder, useCompression, barFileName, false, inputFiles);
	}

	/** Defines whether BAR file content will be compressed, default: true. */
	private boolean useCompression = true;
	/**
	 * Set only by -signed in handleVerifyManifest. It selects SIGNED rule sets for verification
	 * and never for packaging.
	 */
	private boolean isSigned = false;

	/** File type. */
	enum FileType
	{
		FILE, DIRECTORY, WILDCARD_PATH;
	}

	/**
	 * Platform default charset; if it is latin1, file names are reinterpreted as UTF-8 bytes.
	 */
	private static final Charset charset = Charset.defaultCharset();
	/**
	 * Computed once when the class loads and applies to every getFileName call.
	 */
	private static final boolean defaultCharsetIsLatin1 = charset.aliases().contains("latin1");

	public static String getFileName(File file)
	{
		// Reinterpret the name's bytes as UTF-8 when the default charset is latin1
		String name = file.getName();
		if (defaultCharsetIsLatin1)
		{
			try
			{
				// Recovers the latin1 bytes and decodes them as UTF-8, e.g. "Ã©" (0xC3 0xA9)
				// becomes "é". Bytes that are not valid UTF-8 become U+FFFD.
				byte[] bytes = name.getBytes(charset);
				return new String(bytes, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// Java always supports UTF-8, so this branch is not expected to run.
				throw new RuntimeException(e);
			}
		}
		else
		{
			return name;
		}
	}

	public static int mainNoExit(String[]args)
	{
		int ret = 0;

		// Remove any quotes surrounding arguments:
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			int arglen = arg.length();
			// A quoted argument must have more than two characters to be unquoted. Two quotes
			// alone ("") are left as they are, because stripping them would give an empty
			// argument.
			if (arglen > 2 && ((arg.charAt(0) == '\'' && arg.charAt(arglen - 1) == '\'') || (arg.charAt(0) == '\"' && arg.charAt(arglen - 1) == '\"')))
			{
				// Writes back into the caller's array, e.g. 'a b' becomes a b.
				args[i] = arg.substring(1, arglen - 1);
			}
		}

		try
		{
			BarPackager packager = new BarPackager();

			// With no arguments the help is printed and the result is -1.
			if (args.length < 1)
			{
				packager.printHelp();
				ret = -1;
			}
			else
			{
				packager.executeArguments(args);
			}
		}
		catch (Exception e)
		{
			// Every exception, argument errors included, ends as -1 with only its message logged.
			ret = -1;
			Log.error(e.getMessage());
		}

		return ret;
	}

	private void printHelp()
	{
		// Dump the help string to standard output
		String usageMessage = MessageFormat.format(COMMAND_LINE_USAGE, getVersion());
		System.out.println(usageMessage);
	}

	private void executeArguments(String[] args) throws ManifestException, Exception
	{
		// "-metafolder" is accepted as a synonym for "-package". In both forms args[1] is the
		// META-INF folder.
		if ("-package".equals(args[0]) || "-metafolder".equals(args[0]))
		{
			// Commands are matched exactly and case-sensitively. Anything else throws, and
			// mainNoExit turns that into -1.
			handlePackage(args);
		}
		else if ("-verifymanifest".equals(args[0]))
		{
			handleVerifyManifest(args);
		}
		else if ("-generatemanifest".equals(args[0]))
		{
			handleGenerateManifest(args);
		}

		else
		{
			throw new IllegalArgumentException("[ERROR] Invalid argument '" + args[0] + "'.");
		}
	}

	private void handlePackage(String[] args) throws ManifestException, Exception
	{
		if (args.length < 2)
		{
			throw new IllegalArgumentException("[ERROR] Missing manifest file or directory.");
		}
		String barFileName = null;
		String manifestDir = args[1];
		String dataFolder = null;
		String nativeFolder = null;
		String javaFolder = null;
		String airFolder = null;
		boolean compressOptionFound = false;
		Hashtable<String, String> folders = new Hashtable<String, String>();
		List<String> inputFiles = new ArrayList<String>();

		// Options are read from args[2] on. The first argument that is neither an option nor an
		// option's value is the BAR file name. Everything after it is an input file, even if it
		// starts with "-".
		int index = 2;
		while (index < args.length)
		{
			if (args[index].startsWith("-folder="))
			{
				// Matched by prefix. The name is everything after "=", untrimmed, e.g.
				// "-folder=assets" names it "assets".
				int endpoint = "-folder=".length();
				if (args[index].length() > endpoint)
				{
					String folderName = args[index].substring(endpoint);
					// Names are compared exactly, so "Assets" and "assets" are both accepted,
					// while META-INF is later rejected ignoring case.
					if (folders.containsKey(folderName))
					{
						throw new IllegalArgumentException("[ERROR] Duplicate -folder argument '" + args[index] + "'.");
					}
					// Reads the value from the next argument without checking that one exists, so
					// a trailing "-folder=x" ends in an index exception. It is caught by
					// mainNoExit and yields -1.
					folders.put(folderName, args[index + 1]);
				}
				// Steps over the name and its folder even when the name part is empty, so
				// "-folder= dir" silently skips "dir".
				index += 2;
			}
			else if (args[index].equals("-javafolder"))
			{
				if (javaFolder != null)
				{
					throw new IllegalArgumentException("[ERROR] Duplicate argument '" + args[index] + "'.");
				}
				// As with -folder, a missing value ends in an index exception that mainNoExit
				// turns into -1.
				index += 1;
				javaFolder = args[index];
				index += 1;
			}
			else if (args[index].equals("-nativefolder"))
			{
				if (nativeFolder != null)
				{
					throw new IllegalArgumentException("[ERROR] Duplicate argument '" + args[index] + "'.");
				}
				index += 1;
				nativeFolder = args[index];
				index += 1;
			}
			else if (args[index].equals("-datafolder"))
			{
				if (dataFolder != null)
				{
					throw new IllegalArgumentException("[ERROR] Duplicate argument '" + args[index] + "'.");
				}
				index += 1;
				dataFolder = args[index];
				index += 1;
			}
			else if (args[index].equals("-airfolder"))
			{
				if (airFolder != null)
				{
					throw new IllegalArgumentException("[ERROR] Duplicate argument '" + args[index] + "'.");
				}
				index += 1;
				airFolder = args[index];
				index += 1;
			}
			else if (args[index].equals("-nocompression"))
			{
				if (compressOptionFound)
				{
					throw new IllegalArgumentException("[ERROR] Duplicate argument '" + args[index] + "'.");
				}
				// compressOptionFound only serves to reject a repeated -nocompression.
				index += 1;
				// This sets the instance field. The field is passed to createBarImpl as its
				// parameter, so the field's default of true applies only when the option is
				// absent.
				useCompression = false;
				compressOptionFound = true;
			}
			else // expecting (bar)filename
			{
				if (args[index].startsWith("-"))
				{
					throw new IllegalArgumentException("[ERROR] Illegal argument '" + args[index] + "'.");
				}
				barFileName = args[index]; // validate filename existence later
				index += 1;
				// This loop uses up the rest of args, which also ends the outer while loop.
				for (; index < args.length; index++) //make the remaining arguments the inputfiles
				{
					String inputFileName = args[index];
					// Compared as exact strings, so "a" and "./a" are both accepted.
					if (inputFiles.contains(inputFileName))
					{
						throw new IllegalArgumentException("[ERROR] Duplicate inputfile argument '" + args[index] + "'.");
					}
					inputFiles.add(inputFileName);
				}
			}
		}
		// Only this path passes true for overwriteCreatedByAttribute.
		createBarImpl(manifestDir, folders, javaFolder, dataFolder, nativeFolder, airFolder, useCompression, barFileName, true, (inputFiles.toArray(new String[0])));
	}

	private void createBarImpl(String metaInfoFolder,
							   Hashtable<String, String> folders,
							   String javaFolder,
							   String dataFolder,
							   String nativefolder,
							   String airFolder,
							   boolean useCompression,
							   String barFileName,
							   boolean overwriteCreatedByAttribute,
							   String... inputFiles)
									   throws IllegalArgumentException, IOException, ManifestException, ParseException
	{
		// Validate meta folder argument
		if (metaInfoFolder == null || metaInfoFolder.isEmpty())
		{
			throw new IllegalArgumentException("[ERROR] Invalid or missing meta data folder name");
		}

		// Validate barfile argument
		if (barFileName == null || barFileName.isEmpty())
		{
			throw new IllegalArgumentException("[ERROR] Invalid or missing BAR file name");
		}

		// Start creating the archive
		// Obtain a File representing the manifest directory
		File manifestDirFile = new File(metaInfoFolder);
		IBar bar = BarLibrary.createEmptyBar();
		// META-INF content is added first so that bar.getManifest() below finds MANIFEST.MF from
		// this folder.
		BarLibrary.addMetaDirectoryContentsToBar(manifestDirFile, bar);

		if (folders != null)
		{
			// Hashtable key order is unspecified, so folders are added in no fixed order.
			Enumeration<String> folderNameKeys = folders.keys();
			while (folderNameKeys.hasMoreElements())
			{
				String folderName = folderNameKeys.nextElement();
				if (folderName == null)
				{
					throw new IllegalArgumentException("[ERROR] Invalid folder name");
				}
				// META-INF is reserved for the folder given as metaInfoFolder. Accepting it here
				// would place a second tree under the same name, and the comparison ignores case.
				if (folderName.equalsIgnoreCase("META-INF"))
				{
					throw new IllegalArgumentException("[ERROR] \"META-INF\" may not be used as a -folder argument. Use -metafolder to specify the META-INF folder.");
				}
				File sourceFolder = new File(folders.get(folderName));
				// check folder
				checkFileExistence(sourceFolder, FileType.WILDCARD_PATH);
				BarLibrary.addDirectoryContentsToBar(sourceFolder, bar);
				// use key as alternative folder name
				bar.getAssetFolderRoot().getChild(getFileName(sourceFolder)).setName(folderName);
			}
		}

		// Add the Java folder's contents to the bar object under /java/...
		if (javaFolder != null)
		{
			File sourceFolder = new File(javaFolder); // check folder
			checkFileExistence(sourceFolder, FileType.WILDCARD_PATH);
			BarLibrary.addDirectoryContentsToBar(sourceFolder, bar);
			// Same rename step as for -folder: the entry is found by the source folder's own name
			// and renamed to the fixed name "java".
			bar.getAssetFolderRoot().getChild(getFileName(sourceFolder)).setName("java");
		}
		if (dataFolder != null)
		{
			File sourceFolder = new File(dataFolder); // check folder
			checkFileExistence(sourceFolder, FileType.WILDCARD_PATH);
			BarLibrary.addDirectoryContentsToBar(sourceFolder, bar);
			bar.getAssetFolderRoot().getChild(getFileName(sourceFolder)).setName("data");
		}
		if (nativefolder != null)
		{
			File sourceFolder = new File(nativefolder); // check folder
			checkFileExistence(sourceFolder, FileType.WILDCARD_PATH);
			BarLibrary.addDirectoryContentsToBar(sourceFolder, bar);
			bar.getAssetFolderRoot().getChild(getFileName(sourceFolder)).setName("native");
		}
		if (airFolder != null)
		{
			File sourceFolder = new File(airFolder); // check folder
			checkFileExistence(sourceFolder, FileType.WILDCARD_PATH);
			BarLibrary.addDirectoryContentsToBar(sourceFolder, bar);
			bar.getAssetFolderRoot().getChild(getFileName(sourceFolder)).setName("air");
		}

		if (inputFiles != null)
		{
			// Input files are checked as FILE, so each must exist, unlike the folder options,
			// whose last segment may be missing.
			for (String inputFile : inputFiles)
			{
				// A path ending in META-INF is skipped with a warning; the other inputs are still
				// packaged.
				if (inputFile.toUpperCase().endsWith("META-INF"))
				{
					Log.warning("[WARN ] '" + inputFile + "' cannot be added as input file(s). Processing will continue.");
					continue;
				}
				// check folder/file
				File file = new File(inputFile);
				checkFileExistence(file, FileType.FILE);
				// An existing path that is neither a regular file nor a directory passes the check
				// and is silently skipped.
				if (file.isDirectory())
				{
					BarLibrary.addDirectoryContentsToBar(file, bar);
				}
				else if (file.isFile())
				{
					BarLibrary.addFileToBar(file, bar);
				}
			}
		}

		IManifest manifest = bar.getManifest();
		if (manifest == null)
		{
			// Reached only after every input has been gathered into the in-memory bar.
			throw new ManifestException("[ERROR] MANIFEST.MF not found.");
		}

		// Pre-validation: check if attributes like Package-Type and Archive-Manifest-Version are valid to continue
		IResultSet resultSet = new ResultSet();
		// Package-Type is parsed here only to report the raw bad value in the error.
		// getPackageType below still decides what is used, and it is null when the attribute is
		// missing.
		String packageTypeString = manifest.getAttributeValue("Package-Type");
		if (packageTypeString != null)
		{
			try
			{
				// The parsed value is discarded; only the exception matters here.
				PackageType.parsePackageType(packageTypeString);
			}
			catch (IllegalArgumentException e)
			{
				throw new ManifestException("[ERROR] MANIFEST.MF: Invalid Package-Type '" + packageTypeString + "'. Packaging cannot continue.");
			}
		}
		PackageType packageType = manifest.getPackageType();
		if (packageType == null)
		{
			throw new ManifestException("[ERROR] MANIFEST.MF: Invalid Package-Type value. Packaging cannot continue.");
		}
		IVersion version = manifest.getVersion();
		if (version == null)
		{
			throw new ManifestException("[ERROR] MANIFEST.MF: Invalid or unsupported Archive-Manifest-Version. Packaging cannot continue.");
		}

		// This must be checked before getRuleSet, because rule sets exist only for supported
		// specification versions.
		if (!BarLibrary.isSpecVersionSupported(version))
		{
			throw new ManifestException("[ERROR] MANIFEST.MF: Specification version " + version + " is not supported by version " + BarPackager.getVersion() + " of " + BarPackager.getName() + ".");
		}
		// End of pre-validation

		// Get the appropriate rule set from the version and package type given; packaging always uses unsigned
		IRuleSet ruleSet = BarLibrary.getRuleSet(version, packageType, SigningType.UNSIGNED);
		// overwrite 'Archive-Created-By' attribute in manifest
		if (overwriteCreatedByAttribute)
		{
			// Written with a "v" before the version, while -generatemanifest writes name and
			// version separated by a space only.
			manifest.setAttributeValue("Archive-Created-By", "BlackBerry " + getName() + " v" + getVersion());
		}

		File barfile = new File(barFileName); // don't check barfile existence
		bar.setName(getFileName(barfile));
		// Writing and rule validation happen together. The file is written before the result is
		// checked, so a failed validation can still leave output on disk.
		resultSet.addMessages(bar.writeBarFile(barfile, true, useCompression, ruleSet));
		// Finally, test whether validation completed successfully. If not, throw an exception with all messages.
		if (!resultSet.isValid())
		{
			// Every message, warnings included, goes into the exception here. Verification, by
			// contrast, keeps only errors.
			List<IResultMessage> resultMessages = resultSet.getMessages();
			List<String> messageStrings = new ArrayList<String>(resultMessages.size());
			for (IResultMessage message : resultMessages)
			{
				messageStrings.add(message.toString());
			}
			throw new ManifestException(messageStrings);
		}
	}

	private void handleGenerateManifest(String[] args) throws IllegalArgumentException, IOException
	{
		// Default output is MANIFEST.MF in the working directory, replaced if it already exists.
		String filename = "MANIFEST.MF";
		IVersion version = null;
		PackageType packageType = null;

		if (args.length > 1)
		{
			// An argument starting with "-" is always taken as an option, so a file name beginning
			// with "-" cannot be given.
			if (!args[1].startsWith("-"))
			{
				filename = args[1];
			}
			// Options start after the file name, or at args[1] when no file name is given.
			for (int index = args[1].startsWith("-") ? 1 : 2; args.length > index; index++)
			{
				if (args[index].startsWith("-version"))
				{
					if (version != null)
					{
						throw new IllegalArgumentException("[ERROR] Duplicate argument '-version'.");
					}
					// Splitting on "=" keeps only parts[1], so "-version=1=2" reads as "1".
					// "-versionX=1" also matches because only the prefix is tested.
					String[] parts = args[index].split("=");
					// "-version" or "-version=" splits into fewer than two parts and is rejected.
					if (parts.length < 2)
					{
						throw new IllegalArgumentException("[ERROR] Illegal argument '" + args[index] + "'.");
					}
					else
					{
						try
						{
							// The constructor's own exception is replaced, so only the argument
							// text is reported.
							version = new Version(parts[1].trim());
						}
						catch (Exception e)
						{
							throw new IllegalArgumentException("[ERROR] Illegal argument '" + args[index] + "'.");
						}
					}
				}
				else if (args[index].startsWith("-packagetype"))
				{
					if (packageType != null)
					{
						throw new IllegalArgumentException("[ERROR] Duplicate argument '-packagetype'.");
					}
					String[] parts = args[index].split("=");
					if (parts.length < 2)
					{
						throw new IllegalArgumentException("[ERROR] Illegal argument '" + args[index] + "'.");
					}
					else
					{
						try
						{
							packageType = PackageType.parsePackageType(parts[1].trim());
						}
						catch (Exception e)
						{
							throw new IllegalArgumentException("[ERROR] Illegal argument '" + args[index] + "'.");
						}
					}
				}
				else
				{
					// Any other argument, including a second file name, throws.
					throw new IllegalArgumentException("[ERROR] Illegal argument '" + args[index] + "'.");
				}
			}
		}

		// Defaults: the highest supported specification version and the APPLICATION type, as the
		// help text states.
		if (version == null)
		{
			version = BarLibrary.getMaximumSpecVersionSupported();
		}

		if (packageType == null)
		{
			packageType = PackageType.APPLICATION;
		}

		IRuleSet ruleSet = BarLibrary.getRuleSet(version, packageType, SigningType.UNSIGNED);
		IManifest manifest = BarLibrary.generateManifestTemplate(ruleSet, true);

		// overwrite 'Archive-Created-By' attribute in manifest
		manifest.setAttributeValue("Archive-Created-By", getName() + " " + getVersion());

		// create the MANIFEST.MF file and write it to disk
		FileWriter writer = null;
		try
		{
			// Opening with append set to false overwrites an existing file. FileNotFoundException
			// also covers directories and paths that cannot be written.
			writer = new FileWriter(filename, false);
		}
		catch (FileNotFoundException e)
		{
			throw new IllegalArgumentException("[ERROR] Illegal file name: '" + filename + "'.");
		}
		// The writer is not closed if write throws.
		writer.write(manifest.toCompliantString());
		writer.close();
	}

	private void handleVerifyManifest(String[] args) throws Exception
	{
		boolean signedOptionFound = false;

		if (args.length > 1)
		{
			// args[1] is taken as the path whatever it starts with, so "-verifymanifest -signed"
			// verifies a file named "-signed".
			File toVerify = new File(args[1]);

			// -signed is recognised only at args[2] or args[3], and any other extra argument is
			// ignored. signedOptionFound is local, so the duplicate check applies only when both
			// positions say -signed.
			if (args.length > 2)
			{
				if (args[2].equalsIgnoreCase("-signed"))
				{
					if (signedOptionFound)
					{
						throw new IllegalArgumentException("[ERROR] Duplicate argument '" + args[2] + "'.");
					}

					isSigned = true;
					signedOptionFound = true;
				}
			}
			if (args.length > 3)
			{
				if (args[3].equalsIgnoreCase("-signed"))
				{
					if (signedOptionFound)
					{
						throw new IllegalArgumentException("[ERROR] Duplicate argument '" + args[3] + "'.");
					}

					isSigned = true;
					signedOptionFound = true;
				}
			}

			// A directory is read as a META-INF folder. Anything else, including a missing path,
			// goes to the single-file branch.
			if (toVerify.isDirectory())
			{
				verifyAllManifestsInDirectory(toVerify.toString());
			}
			else
			{
				verifySingleManifestFile(toVerify.toString());
			}
		}
		else
		{
			printHelp();
		}
	}

	private void verifySingleManifestFile(String manifestFilePath) throws Exception
	{
		File mainManifestFile = new File(manifestFilePath);
		IManifest manifest = null;

		try
		{
			// Only an encoding failure is reworded. Other exceptions from createManifest propagate
			// unchanged.
			manifest = BarLibrary.createManifest(mainManifestFile);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ManifestException("[ERROR] Encoding of MANIFEST.MF not supported. Validation cannot continue.");
		}

		// Same pre-validation as createBarImpl, except that the messages say "Validation" instead
		// of "Packaging".
		String packageTypeString = manifest.getAttributeValue("Package-Type");
		if (packageTypeString != null)
		{
			try
			{
				PackageType.parsePackageType(packageTypeString);
			}
			catch (IllegalArgumentException e)
			{
				throw new ManifestException("[ERROR] MANIFEST.MF: Invalid Package-Type '" + packageTypeString + "'. Validation cannot continue.");
			}
		}
		PackageType packageType = manifest.getPackageType();
		if (packageType == null)
		{
			throw new ManifestException("[ERROR] MANIFEST.MF: Invalid Package-Type value. Validation cannot continue.");
		}
		IVersion manifestVersion = manifest.getVersion();
		if (manifestVersion == null)
		{
			throw new ManifestException("[ERROR] MANIFEST.MF: Invalid or unsupported Archive-Manifest-Version. Validation cannot continue.");
		}
		if (!BarLibrary.isSpecVersionSupported(manifestVersion))
		{
			throw new ManifestException("[ERROR] MANIFEST.MF: Specification version " + manifestVersion + " is not supported by version " + BarPackager.getVersion() + " of " + BarPackager.getName() + ".");
		}

		SigningType signingType = SigningType.UNSIGNED;
		if (isSigned)
		{
			signingType = SigningType.SIGNED;
		}

		IRuleSet ruleSet = BarLibrary.getRuleSet(manifestVersion, packageType, signingType);
		IResultSet resultSet = new ResultSet();
		// Continuation lines are checked on the raw file because a parsed manifest has already
		// joined them. Its errors go into the same result set as validate's.
		scanForIllegalContinuationLines(mainManifestFile, ruleSet, resultSet);
		resultSet.addMessages(manifest.validate(ruleSet));

		// Only errors fail verification; warnings are dropped from the exception.
		if (resultSet.hasErrors())
		{
			List<String> errors = new ArrayList<String>();
			List<IResultMessage> messages = resultSet.getMessages();
			for (IResultMessage resultMessage : messages)
			{
				if (resultMessage.isError())
				{
					errors.add(resultMessage.toString());
				}
			}

			ManifestException e = new ManifestException(errors);
			e.setFileName(getFileName(mainManifestFile));
			throw e;
		}
	}

	private void verifyAllManifestsInDirectory(String metaInfDirPath) throws Exception
	{
		IResultSet resultSet = new ResultSet();
		// Only the exact name MANIFEST.MF is looked up.
		File mainManifestFile = new File(metaInfDirPath, "MANIFEST.MF");
		if (mainManifestFile.exists() && mainManifestFile.isFile())
		{
			IManifest manifest;

			try
			{
				manifest = BarLibrary.createManifest(mainManifestFile);
			}
			catch (UnsupportedEncodingException e)
			{
				throw new ManifestException("[ERROR] Encoding of MANIFEST.MF not supported. Validation cannot continue.");
			}

			// Same pre-validation as verifySingleManifestFile.
			String packageTypeString = manifest.getAttributeValue("Package-Type");
			if (packageTypeString != null)
			{
				try
				{
					PackageType.parsePackageType(packageTypeString);
				}
				catch (IllegalArgumentException e)
				{
					throw new ManifestException("[ERROR] MANIFEST.MF: Invalid Package-Type '" + packageTypeString + "'. Validation cannot continue.");
				}
			}
			PackageType packageType = manifest.getPackageType();
			if (packageType == null)
			{
				throw new ManifestException("[ERROR] MANIFEST.MF: Invalid Package-Type value. Validation cannot continue.");
			}
			IVersion manifestVersion = manifest.getVersion();
			if (manifestVersion == null)
			{
				throw new ManifestException("[ERROR] MANIFEST.MF: Invalid or unsupported Archive-Manifest-Version. Validation cannot continue.");
			}
			if (!BarLibrary.isSpecVersionSupported(manifestVersion))
			{
				throw new ManifestException("[ERROR] MANIFEST.MF: Specification version " + manifestVersion + " is not supported by version " + BarPackager.getVersion() + " of " + BarPackager.getName() + ".");
			}

			SigningType signingType = SigningType.UNSIGNED;
			if (isSigned)
			{
				signingType = SigningType.SIGNED;
			}

			IRuleSet ruleSet = BarLibrary.getRuleSet(manifestVersion, packageType, signingType);
			// Matches e.g. MANIFEST_de.bbr and MANIFEST_en_US.bbr, but not MANIFEST_EN.bbr or
			// MANIFEST_de.BBR.
			final Pattern pattern = Pattern.compile(MANIFEST_PROPERTY_FILE_REGEX);
			FilenameFilter filter = new FilenameFilter()
			{

				@Override
				public boolean accept(File dir, String name)
				{
					return pattern.matcher(name).matches();
				}
			};
			File metaInfDir = new File(metaInfDirPath);
			// listFiles returns null on an I/O error, so the loop below would then throw
			// NullPointerException.
			File[] localizedManifestFiles = metaInfDir.listFiles(filter);

			// Each localized file is attached to the main manifest, so that validate checks it
			// against the same rule set.
			for (File localizedManifestFile : localizedManifestFiles)
			{
				LocalizedManifest localizedManifest = BarLibrary.createLocalizedManifest(localizedManifestFile);
				localizedManifest.setName(getFileName(localizedManifestFile));
				// Localized files are scanned before the main file, so their continuation errors
				// come first in the result.
				scanForIllegalContinuationLines(localizedManifestFile, ruleSet, resultSet);
				manifest.addLocalizedManifest(localizedManifest);
			}

			scanForIllegalContinuationLines(mainManifestFile, ruleSet, resultSet);
			resultSet.addMessages(manifest.validate(ruleSet));

			if (resultSet.hasErrors())
			{
				List<String> errors = new ArrayList<String>();
				List<IResultMessage> messages = resultSet.getMessages();
				for (IResultMessage resultMessage : messages)
				{
					if (resultMessage.isError())
					{
						errors.add(resultMessage.toString());
					}
				}

				ManifestException e = new ManifestException(errors);
				// The exception names MANIFEST.MF even when errors come from localized files.
				// Continuation-line errors carry their own file name.
				e.setFileName(getFileName(mainManifestFile));
				throw e;
			}
		}
		else
		{
			throw new ManifestException("[ERROR] MANIFEST.MF not found. Validation cannot continue.");
		}
	}

	/**
	 * Checks that the given path is usable for the given file type. For a non-existent wildcard path, the file
	 * name and the parent directory (if any) are validated.
	 *
	 * @param file
	 *            The file or directory to verify.
	 * @param filetype
	 *            The kind of path expected.
	 */
	private synchronized void checkFileExistence(File file, FileType filetype)
	{
		switch (filetype)
		{
		case DIRECTORY:
			if (!file.exists())
			{
				throw new IllegalArgumentException("[ERROR] Directory '" + file + "' does not exist.");
			}
			if (!file.isDirectory())
			{
				throw new IllegalArgumentException("[ERROR] File '" + file + "' is not a directory.");
			}
			break;
		case FILE:
			// Existence is all FILE requires. A directory passes too, and createBarImpl then adds
			// it recursively.
			if (!file.exists())
			{
				throw new IllegalArgumentException("[ERROR] File '" + file + "' does not exist.");
			}
			break;
		case WILDCARD_PATH:
			// An existing path is accepted whether it is a file or a directory.
			if (!file.exists())
			{
				// if file name problem
				if (Os.isWindows())
				{
					// On Windows, a path that does not exist must still form a legal name. An
					// optional drive prefix is allowed, followed by no ':', '"', '<', '>' or '|'.
					if (!getFileName(file).matches("([A-Za-z]:)?[^:\\\"<>|]+"))
					{
						throw new IllegalArgumentException("[ERROR] Invalid filename '" + file + "'.");
					}
				}
				else if (Os.isMac())
				{
					if (getFileName(file).contains(":"))
					{
						throw new IllegalArgumentException("[ERROR] Filename '" + file + "' may not contain ':'.");
					}
				}

				String parent = file.getParent();
				// A relative single name has no parent and passes. Otherwise the parent must be an
				// existing directory, so only the last segment may be missing or a wildcard.
				if (parent != null) // could be wildcard path
				{
					// check parent
					file = new File(parent);
					if (!file.exists())
					{
						throw new IllegalArgumentException("[ERROR] Directory '" + file + "' does not exist.");
					}
					if (!file.isDirectory())
					{
						throw new IllegalArgumentException("[ERROR] File '" + file + "' is not a directory.");
					}
				}
			}
			break;
		}
	}

	private boolean scanForIllegalContinuationLines(File manifestSourceFile, IRuleSet ruleSet, IResultSet resultSet)
			throws IOException, ParseException
	{
		// FileReader uses the platform default charset, so a UTF-8 byte order mark is read as
		// U+FEFF only when that charset is UTF-8.
		BufferedReader reader = new BufferedReader(new FileReader(manifestSourceFile));
		// Skip a leading byte order mark
		reader.mark(1);
		// On an empty file read returns -1, and reset puts the reader back at the start.
		int ch = reader.read();
		if (ch != 0xfeff)
		{
			reader.reset();
		}
		String line = null;
		String lastAttributeName = null;

		// readLine strips "\n", "\r\n" and "\r", so line endings do not affect the checks.
		while ((line = reader.readLine()) != null)
		{
			if (line.isEmpty())
			{
				// A blank line ends a section, so a space-led line right after it is not checked.
				lastAttributeName = null;
			}
			else
			{
				// A line starting with a space continues the previous attribute line, as in JAR
				// manifests.
				boolean isContinuationLine = line.startsWith(" ");
				if (!isContinuationLine)
				{
					lastAttributeName = null;
					// A line with no colon clears lastAttributeName, so a continuation after it is
					// not reported.
					int colonPos = line.indexOf(':');
					if (colonPos != -1)
					{
						// The name is everything before the first colon, untrimmed, e.g.
						// "Package-Type: x" gives "Package-Type".
						lastAttributeName = line.substring(0, colonPos);
					}
				}
				else if (lastAttributeName != null)
				{
					boolean canContinue = ruleSet.isAttributeContinuationAllowed(Section.getSectionNameForAttribute(lastAttributeName), lastAttributeName);
					if (!canContinue)
					{
						// Added as errors, so they fail verification.
						resultSet.addError(getFileName(manifestSourceFile) + ": " + "Illegal continuation line for attribute '" + lastAttributeName + "'.");
					}
					// Only the first continuation after an attribute is checked. Later ones for
					// the same attribute are not reported again.
					lastAttributeName = null;
				}
			}
		}

		reader.close();

		// Always true; findings are reported only through resultSet.
		return true;
	}

	/** Command line help text. */
	@SpecificationDependent
	static final String COMMAND_LINE_USAGE = getName() + " is a tool to create a BlackBerry Archive (BAR) file.\n" +
											"Version: {0}\n" +
											"\n" +
											"Note:\n" +
											"    The version created is specified by 'Archive-Manifest-Version' in 'MANIFEST.MF'.\n" +
											"\n" +
											"Usage:\n" +
											"    BarPackager -generatemanifest [<manifest-file>] [-version=<version>] [-packagetype=<package-type>]\n" +
											"    BarPackager -verifymanifest <manifest-file>|<META-INF folder> [-signed]\n" +
											"    BarPackager -package <META-INF folder> (-folder=<name> <folder>)* [-nocompression] <barfile.bar> (<inputfile>)*\n" +
											"\n" +
											"Where:\n" +
											"    -generatemanifest [<manifest-file>] - generates empty BAR manifest file. If <manifest-file> is omitted, 'MANIFEST.MF' is created under the current directory.\n" +
											"    -version=<version>                  - version of the manifest to be created. If omitted, the latest supported version is used.\n" +
											"    -packagetype=<package-type>         - package type of the manifest to be created. If omitted, the package type will be 'application'.\n" +
											"    -verifymanifest <manifest-file>     - verifies a BAR manifest file.\n" +
											"    -verifymanifest <folder>            - verifies a BAR manifest file and all manifest localization files contained in <folder>.\n" +
											"    -signed                             - treat BAR package as signed during verification.\n\n" +
											"    -package                            - creates a BAR file using the following arguments.\n" +
											"    <META-INF folder>                   - specifies the folder containing MANIFEST.MF and 'localization files (*.BBR). Files under <folder> are added to the BAR file under '/META-INF'.\n" +
											"    -folder=<name> <folder>             - adds all files from <folder> to the BAR file under subentry '/<name>'. Can appear more than once but name cannot be 'META-INF'\n" +
											"    -nocompression                      - specifies all entries to be added to the BAR file uncompressed.\n" +
											"    <barfile.bar>                       - specifies the output file name for the BAR.\n" +
											"    <inputfile>                         - adds <inputfile> to the BAR file under \"/\" entry. If <inputfile> is a directory, it is processed recursively.\n";
}
