/*
 * Builds the text of a BAR package manifest as "Name: value" attribute lines grouped into
 * blank-line-separated sections. For application packages it also builds a separate manifest for
 * each locale. Callers set a value provider, the user and META-INF file maps and any overrides,
 * then call generate once before getInputStream or getLocalManifests. Most values come from the
 * setters first, then the IBarManifestValueProvider, then fixed defaults. Every line goes through
 * generateAttribute, which drops attributes newer than the chosen spec version, folds long lines
 * and writes to the shared PrintStream st. generate points st first at the main buffer and then at
 * each per-locale buffer.
 */
package com.alrarix.bbt.bar;

import com.garrobex.tools.bar.PackageType;
import com.alrarix.bbt.bar.AttributeValidator.Alphabet;
import com.alrarix.bbt.bar.validation.AssetAttributeValidator;
import com.alrarix.bbt.bar.validation.ChainValidator;
import com.alrarix.bbt.bar.validation.IAttributeValidator;
import com.alrarix.bbt.bar.validation.LexicalAttributeValidator;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.DeviceConfiguration;
import com.alrarix.bbt.packager.IBarManifestValueProvider;
import com.alrarix.bbt.packager.IPackagerOutput;
import com.alrarix.bbt.packager.InvokeTarget;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.SourceFile;
import com.alrarix.bbt.packager.SystemData;
import com.alrarix.bbt.packager.SystemType;
import com.alrarix.bbt.xml.BaseXml;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * Class for generating BAR Manifest fundamental attributes file.
 */
public class BARManifest {

    /**
     * Icons whose width and height are both at most this many pixels count as fitting when
     * getIconPaths has to pick a single icon; larger ones are kept only until a fitting one turns
     * up.
     */
    private static final int ICON_DEFAULT_SIZE = 86;
    private static final String QNX_ICON_FILE = "blackberry-tablet-icon.png";
    public static final String QNX_DEFAULT_ICON_FILE = "blackberry-tablet-default-icon.png";
    
    /**
     * Passing null as the entry-point id asks the provider for the default entry point;
     * generateEntryPoint writes ENTRY_POINT_DEFAULT_KEY ("e1") as its key.
     */
    public static final String DEFAULT_ENTRY_POINT_ID = null;

    private static final String FB_DEBUG_POSTFIX = ".debug";
    private static final String SHA_512 = "SHA-512";
    public static final String ARCHIVE_MANIFEST_VERSION = "Archive-Manifest-Version";
    public static final String ARCHIVE_MANIFEST_CREATED_BY = "Archive-Created-By";

    public static final String PACKAGE_TYPE = "Package-Type";
    public static final String PACKAGE_AUTHOR = "Package-Author";
    public static final String PACKAGE_AUTHOR_ID = "Package-Author-Id";
    public static final String PACKAGE_NAME = "Package-Name";
    public static final String PACKAGE_NAME_ID = "Package-Id";
    public static final String PACKAGE_VERSION = "Package-Version";
    public static final String PACKAGE_VERSION_ID = "Package-Version-Id";
    public static final String PACKAGE_ARCHITECTURE = "Package-Architecture";
    public static final String PACKAGE_LOCALIZATION = "Package-Locale";

    public static final String APPLICATION_ID = "Application-Id";
    public static final String APPLICATION_NAME = "Application-Name";
    public static final String APPLICATION_DESCRIPTION = "Application-Description";
    public static final String APPLICATION_CATEGORY = "Application-Category";
    public static final String APPLICATION_VERSION = "Application-Version";
    public static final String APPLICATION_VERSION_ID = "Application-Version-Id";
    public static final String APPLICATION_REQUIRES_SYSTEM = "Application-Requires-System";
    public static final String APPLICATION_DEVELOPMENT_MODE = "Application-Development-Mode";

    public static final String DEVICE_CONFIGURATION_TYPE = "Device-Configuration-Type";

    public static final String SYSTEM_DATA_TYPE = "System-Data-Type";
    public static final String SYSTEM_DATA_PERSISTENCE = "System-Data-Persistence";
    public static final String SYSTEM_DATA_REQUIRES_SYSTEM = "System-Data-Requires-System";

    public static final String SYSTEM_TYPE = "System-Type";
    public static final String SYSTEM_REQUIRES_VERSION = "System-Requires-Version";

    public static final String ENTRY_POINT = "Entry-Point";
    public static final String ENTRY_POINT_NAME = "Entry-Point-Name";
    public static final String ENTRY_POINT_KEY = "Entry-Point-Key";
    /** Default key for the default entry-point id. */
    public static final String ENTRY_POINT_DEFAULT_KEY = "e" + 1;
    public static final String ENTRY_POINT_LOCALIZATION = "Entry-Point-Localization";
    public static final String ENTRY_POINT_ORIENTATION = "Entry-Point-Orientation";
    public static final String ENTRY_POINT_SPLASH_SCREEN = "Entry-Point-Splash-Screen";
    public static final String ENTRY_POINT_ICON = "Entry-Point-Icon";
    public static final String ENTRY_POINT_ICON_FOCUS = "Entry-Point-Icon-Focus";
    public static final String ENTRY_POINT_TYPE = "Entry-Point-Type";
    public static final String ENTRY_POINT_USER_ACTIONS = "Entry-Point-User-Actions";
    public static final String ENTRY_POINT_SYSTEM_ACTIONS = "Entry-Point-System-Actions";
    public static final String ARCHIVE_ASSET_NAME = "Archive-Asset-Name";
    public static final String ARCHIVE_ASSET_DIGEST = "Archive-Asset-SHA-512-Digest";
    public static final String ARCHIVE_ASSET_TYPE = "Archive-Asset-Type";
    public static final String BAR_SPEC_VERSION_1_0 = "1.0";
    public static final String BAR_SPEC_VERSION_1_1 = "1.1";
    public static final String BAR_SPEC_VERSION_1_5 = "1.5";
    /**
     * Version used by generate when the constructor received null; it also decides which
     * attributes generateAttribute writes.
     */
    public static final String BAR_SPEC_VERSION = BAR_SPEC_VERSION_1_5;

    public static final String TOOL_VERSION = "1.9";

    public static final String OS_NAME_OLD = "Tablet OS";
    public static final String OS_NAME = "BlackBerry 10";
    public static final String OS_DEFAULT_VERSION = "10.0.9.0";
    public static final String BUILD_ID_DEFAULT = "1";
    
    public static final String INVOKE_TARGET_KEY = "Invoke-Target-Key";
    public static final String INVOKE_TARGET_ENTRY_POINT_REF = "Invoke-Target-Entry-Point-Ref";
    public static final String INVOKE_TARGET_REQUIRE = "Invoke-Target-Require-Capabilities";
    public static final String INVOKE_TARGET_TYPE = "Invoke-Target-Type";
    public static final String INVOKE_TARGET_FILTER = "Invoke-Target-Filter";
    public static final String INVOKE_TARGET_ICON = "Invoke-Target-Icon";
    public static final String INVOKE_TARGET_SPLASH_SCREEN = "Invoke-Target-Splash-Screen";
    public static final String INVOKE_TARGET_LABEL = "Invoke-Target-Label";
    public static final String INVOKE_TARGET_PATTERN = "Invoke-Target-Pattern";

    /**
     * Separator between image paths in icon and splash-screen values; generateAssetPathAttribute
     * splits on the same ':' character.
     */
    public static final String PATH_SEP = ":";

    static final String ATT_SEP = ":";

    /**
     * Longest physical line generateAttribute writes; longer attributes are folded onto
     * continuation lines that start with a space.
     */
    private static final int MAX_LINE = 288;

    private IBarManifestValueProvider provider;
    private final IPackagerOutput output;
    /**
     * Holds the whole manifest text once generate has run; getInputStream reads it, so generate
     * must come first.
     */
    private String result;
    /**
     * Current target of every generateAttribute and generateNewSection call. generate and
     * generateLocalManifestAttributes each point it at their own buffer, so whichever stream was
     * set last receives the writes.
     */
    private PrintStream st;
    /**
     * Keyed by project-relative asset path and used for asset entries, image lookups and
     * validation; getDefaultIcon may add the fallback icon to it.
     */
    private Map<String, SourceFile> userFiles;
    /**
     * Extra files written under META-INF/; each is loaded as text and digested, and a directory
     * here raises IllegalArgumentException.
     */
    private Map<String, SourceFile> metaFiles;

    /**  
     * The default icon path. This is only set if the package contains <QNX_ICON_FILE> 
     * or the SDK provided default icon is found.  
     */  
    private String defaultIconPath;

    // properties set through setters
    private String buildId;
    /**
     * Overrides the provider's version when set; getPaddedVersion pads it and appends the build
     * id.
     */
    private String appVersion;
    /**
     * Only ever switched on, by setConfigType; getDebugOpt reads it.
     */
    private boolean isDebug = false;
    private String debugHost;

    private String author;
    private boolean devMode;
    private String category;
    /**
     * When false, asset entries get no digest line and files are not read for type detection.
     */
    private boolean generateDigest = true;
    private String description;
    private boolean list;
    /**
     * Merged over the provider's per-entry-point environment in getEnv, so keys here replace the
     * provider's values for the same name.
     */
    private Map<String, String> env;

    /**
     * Holds the caller's requested version until generate replaces null with BAR_SPEC_VERSION;
     * compatibleVersion treats null as compatible with every attribute.
     */
    private String barRequestedVersion = null;
    /**
     * Maps each attribute name to the spec version that introduced it; getAttrVersion treats
     * unlisted names as 1.0.
     */
    private HashMap<String, String> newAttributes = new HashMap<String, String>();

    /**
     * Per-locale manifest text filled by generateLocalManifestAttributes;
     * generateLocalManifestAssets later writes a digest entry for each.
     */
    private HashMap<Locale, String> localManifests = new HashMap<Locale, String>();

    /**
     * Entry-Point arguments. If set overrides arguments provided by
     * IBarManifestValueProvider.
     */
    private List<String> arguments;
    /**
     * Package arch. If set overrides arguments provided by
     * IBarManifestValueProvider.
     */
    private String arch;
    /**
     * Target platform version. If set overrides arguments provided by
     * IBarManifestValueProvider.
     */
    private String platformVersion;
    /**
     * debug-token bar file
     */
    private File debugToken;
    /**
     * Author id. If set overrides arguments provided by
     * IBarManifestValueProvider.
     */
    private String authorId;

    /**
     * Makes getDefaultIcon search only once, even when the search finds nothing and
     * defaultIconPath stays null.
     */
    private boolean defaultIconPathAttempt = false;

    /**
     * Overrides both the provider's package id and the hash-based fallback in getPackageId.
     */
    private String packageId;

    /**
     * Create BAR Manifest generator.
     */
    public BARManifest(IPackagerOutput output, String barVersion) {
        // Registers the attributes introduced in 1.1 and 1.5. With a requested version of "1.1",
        // for example, every Invoke-Target line and Entry-Point-Key is later dropped by
        // generateAttribute.
        this.output = output;
        this.barRequestedVersion = barVersion;
        // v1.1
        newInVersion(BAR_SPEC_VERSION_1_1, ENTRY_POINT_SYSTEM_ACTIONS, ENTRY_POINT_USER_ACTIONS, APPLICATION_REQUIRES_SYSTEM,
                APPLICATION_DEVELOPMENT_MODE, ENTRY_POINT_ORIENTATION, ENTRY_POINT_SPLASH_SCREEN, ARCHIVE_ASSET_TYPE);
        // v1.5
        newInVersion(BAR_SPEC_VERSION_1_5, INVOKE_TARGET_KEY, INVOKE_TARGET_ENTRY_POINT_REF, 
        		INVOKE_TARGET_FILTER, INVOKE_TARGET_TYPE, INVOKE_TARGET_REQUIRE,
        		ENTRY_POINT_KEY);
    }

    /**
     * A later call naming the same attribute overwrites the version recorded by an earlier one.
     */
    private void newInVersion(String version, String... args) {
        for (String attr : args) {
            this.newAttributes.put(attr, version);
        }
    }

    /**
     * Check if bar format should be 1.5 based on the icon and splashscreen counts. 
     */
    private boolean multipleImageFormat() {
		// Returns true when the default entry point has more than one icon or more than two splash
		// screens, checked first in the current locale and then in each package locale until one
		// matches.
		boolean newImageFormat = false;
		if ((provider.getIcons(DEFAULT_ENTRY_POINT_ID)).size() > 1 
				|| (provider.getSplashScreens(DEFAULT_ENTRY_POINT_ID)).size() > 2){
			newImageFormat = true;
		} else {
			Locale setLocale = provider.getLanguageLocale();
			for (Locale locale : provider.getPackageLocales()) {
				provider.setLanguageLocale(locale);
				if ((provider.getIcons(DEFAULT_ENTRY_POINT_ID).size() > 1) 
						|| (provider.getSplashScreens(DEFAULT_ENTRY_POINT_ID)).size() > 2) {
					newImageFormat = true;
					break;
				}
			}
			// The provider answers icon and splash queries for whichever locale is set, so the
			// caller's locale is put back after the loop.
			provider.setLanguageLocale(setLocale);
		}	
		return newImageFormat;
	}

	/**
     * Generate BAR Manifest. Should be called once prior to getInputStream()
     * usage.
     * <p>
     * This method generates the Assets section.
     * 
     * @throws IOException
     */
    public void generate() throws IOException {
        // Resolved before any line is written because generateAttribute compares every attribute
        // against this version.
        this.barRequestedVersion = createFinalBarVersion();

        ByteArrayOutputStream ast = new ByteArrayOutputStream();
        // UTF-8 is used here and again when the buffer becomes result, so non-ASCII values come
        // through unchanged.
        PrintStream st = new PrintStream(ast, false, "UTF-8");
        this.st = st;

        generateManifestAttributes();

        // Only applications get per-locale manifests; other package types produce just the main
        // manifest and its asset entries.
        if (provider.getPackageType() == PackageType.APPLICATION) {
            String appname = provider.getEntryPointName(DEFAULT_ENTRY_POINT_ID);
            Set<Locale> usedLocales = provider.getPackageLocales();
            // Each locale gets its own buffer; the name passed is the default-locale application
            // name, which non-default locales write as Entry-Point-Localization.
            for (Iterator<Locale> iterator = usedLocales.iterator(); iterator.hasNext();) {
            	Locale locale = iterator.next();
            	generateLocalManifestAttributes(appname, locale);
            }
            
            // generateLocalManifestAttributes left st pointing at the last locale buffer, so it
            // must point back at the main buffer before the local manifest asset entries are
            // written.
            this.st = st;
            generateLocalManifestAssets();
        }

        // The local manifest asset entries come after the main attributes and the user asset
        // entries that generateManifestAttributes wrote.
        result = ast.toString("UTF-8");

        try {
            ast.close();
        } catch (IOException e) {
        }

    }

    /**
     * Writes one locale's name, description, entry points and invoke targets into a fresh buffer
     * and stores the text in localManifests. The provider is switched to the locale and keeps it
     * afterward. Passing false for generateIfEmpty means a blank localized name produces no
     * Application-Name line rather than a validation failure.
     */
    private void generateLocalManifestAttributes(String appname, Locale locale) throws IOException {
        ByteArrayOutputStream ast = new ByteArrayOutputStream();
        PrintStream st = new PrintStream(ast, false, "UTF-8");
        this.st = st;

        provider.setLanguageLocale(locale);
        generateAttribute(APPLICATION_NAME, appname, validator(false, 50, Alphabet.LOCCHAR), false);
        generateAttribute(APPLICATION_DESCRIPTION, provider.getDescription());
        generateEntryPoints(appname);
        generateInvokeTarget(true);
        String localResult = ast.toString("UTF-8");

        localManifests.put(locale, localResult);

        try {
            ast.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the field itself, so the caller sees later additions and its own changes reach this
     * object.
     */
    public Map<Locale, String> getLocalManifests() {
        return localManifests;
    }

    /**
     * Set configuration string. If <code>config</code> is null nothing done. On
     * <code>config</code> ends with "debug" postfix debug targets chosen.
     * 
     * @param config
     *            can be null
     */
    protected void setConfigType(String config) {
        // A config such as "device-debug" turns debug on; null or any other value leaves the flag
        // as it was.
        if (config != null && config.endsWith("debug")) {
            isDebug = true;
        }
    }

    protected void setDebugHost(String host) {
        this.debugHost = host;
    }

    /**
     * Builds a lexical check with no chained extra check; canBeEmpty and maxChars set whether
     * empty values pass and the length limit.
     */
    protected IAttributeValidator validator(boolean canBeEmpty, int maxChars, Alphabet locchar) {
        return new LexicalAttributeValidator(canBeEmpty, maxChars, locchar, null);
    }

    /**
     * A new validator per call, bound to the current userFiles, so it also sees an icon that
     * getDefaultIcon added.
     */
    private IAttributeValidator assetValidator() {
        return new AssetAttributeValidator(provider, userFiles);
    }

    /**
     * Writes the main manifest in order: archive header, package section, a section for the
     * package type, then one section per META-INF file and one per user asset.
     */
    protected void generateManifestAttributes() throws IOException {
        generateAttribute(ARCHIVE_MANIFEST_VERSION, barRequestedVersion);
        String type = provider.getEntryPointType(DEFAULT_ENTRY_POINT_ID);
        // strip the old platform "Qnx/" prefix
        type = type.replaceAll("Qnx/", "");
        generateAttribute(ARCHIVE_MANIFEST_CREATED_BY,    
                "BlackBerry " + type + " BAR Packager " + TOOL_VERSION);

        generateNewSection();
        generateAttribute(PACKAGE_TYPE, provider.getPackageType().toString());
        // updateAuthor must run before Package-Author and getAuthorId, because reading a debug
        // token can set both author and authorId.
        updateAuthor();
        generateAttribute(PACKAGE_AUTHOR, author, validator(false, 50, Alphabet.LOCCHAR));
        generateAttribute(PACKAGE_AUTHOR_ID, getAuthorId());
        String packageName = getPackageName();
        generateAttribute(PACKAGE_NAME, packageName, validator(false, 50, Alphabet.PACKAGE));
        // The same id is written again as Application-Id in the application section.
        String packageId = getPackageId(packageName);
        generateAttribute(PACKAGE_NAME_ID, packageId);
        // updateBuildId must run before getPaddedVersion, which appends buildId.
        updateBuildId();
        String appVersionName = getPaddedVersion();
        generateAttribute(PACKAGE_VERSION, appVersionName);
        generateAttribute(PACKAGE_VERSION_ID, encodeId(appVersionName));
        generateAttribute(PACKAGE_ARCHITECTURE, getArchitecture());
        
        String locales = createLocales();
        generateAttribute(PACKAGE_LOCALIZATION, locales);

        // Each non-application type writes its section only when the provider returns its
        // descriptor; a null descriptor leaves that section out.
        switch (provider.getPackageType()) {
        case APPLICATION:
            generateNewSection();
            String appname = provider.getEntryPointName(DEFAULT_ENTRY_POINT_ID);
            generateAttribute(APPLICATION_NAME, appname, validator(false, 50, Alphabet.LOCCHAR));
            generateAttribute(APPLICATION_ID, packageId);
            generateDescription();
            generateAttribute(APPLICATION_DESCRIPTION, description);
            generateAttribute(APPLICATION_VERSION, appVersionName);
            generateAttribute(APPLICATION_VERSION_ID, encodeId(appVersionName));
            updateCategory();
            generateAttribute(APPLICATION_CATEGORY, category, categoryValidator());
            generateAttribute(APPLICATION_REQUIRES_SYSTEM, getRequiredSystemVersion());
            generateAttribute(APPLICATION_DEVELOPMENT_MODE, Boolean.valueOf(devMode).toString());
            // Each entry point opens its own section after the application attributes, and invoke
            // targets follow.
            generateEntryPoints(appname);
            generateInvokeTarget(false);
            break;
        case DEVICE_CONFIG:
            DeviceConfiguration config = provider.getDeviceConfiguration();
            if (config != null) {
                generateNewSection();
                generateAttribute(DEVICE_CONFIGURATION_TYPE, config.getType());
            }
            break;
        case SYSTEM_DATA:
            SystemData data = provider.getSystemData();
            if (data != null) {
                generateNewSection();
                generateAttribute(SYSTEM_DATA_TYPE, data.getType());
                generateAttribute(SYSTEM_DATA_REQUIRES_SYSTEM, data.getRequires());
                generateAttribute(SYSTEM_DATA_PERSISTENCE, data.isPermanent() ? "permanent" : "removable");
            }
            break;
        case SYSTEM:
            SystemType sysType = provider.getSystemType();
            if (sysType != null) {
                generateNewSection();
                generateAttribute(SYSTEM_TYPE, sysType.getType());
                generateAttribute(SYSTEM_REQUIRES_VERSION, sysType.getRequires());
            }
            break;
        default:
            break;
        }

        // META-INF files are read as text and digested from their UTF-8 bytes, while user assets
        // are digested from the raw file bytes.
        for (Entry<String, SourceFile> el : metaFiles.entrySet()) {
            generateNewSection();
            SourceFile file = el.getValue();

            String nameWithDir = el.getKey();
            if (!file.getFile().isDirectory()) {
                generateMetaAssetEntry(FileUtils.loadStringFromFile(file.getFile()), nameWithDir);
            } else {
                throw new IllegalArgumentException("Unsupported directory on the assets");
            }
        }
        // User assets come last, which includes the default icon if getDefaultIcon added it while
        // the entry points above were written.
        for (Entry<String, SourceFile> el : userFiles.entrySet()) {
            generateNewSection();
            SourceFile file = el.getValue();

            String nameWithDir = el.getKey();
            if (!file.getFile().isDirectory()) {
                generateAssetEntry(file, nameWithDir);
            } else {
                throw new IllegalArgumentException("Unsupported directory on the assets");
            }
        }
    }

    private String createFinalBarVersion() {
        // Null means no version was requested and falls back to BAR_SPEC_VERSION.
        String barVersion = barRequestedVersion;
        if (barRequestedVersion == null) {
            barVersion = BAR_SPEC_VERSION;
        }
        return barVersion;
    }

    private String getPaddedVersion() {
        String version = appVersion;
        if (version == null) {
            version = provider.getVersion();
        }

        StringBuilder sb = new StringBuilder(version);
        String[] segments = version.split("\\.");
        for (int i = segments.length; i < 3; ++i) {
            sb.append(".0");
        }

        sb.append('.');
        sb.append(buildId);
        return sb.toString();
    }

    protected void generateLocalManifestAssets() {

        // Adds a META-INF asset entry with a digest for each locale manifest, named by
        // BAROutputStream.getLocalAssetFileName, in the map's iteration order.
        for (Entry<Locale, String> lman : localManifests.entrySet()) {
            generateNewSection();
            String name = BAROutputStream.getLocalAssetFileName(lman.getKey());
            generateMetaAssetEntry(lman.getValue(), name);
        }
    }

    /**
     * @return validator suitable for category validation
     */
    protected LexicalAttributeValidator categoryValidator() {
        // Accepts an empty value of up to 25 characters from the package alphabet. The chained
        // check only warns for a category other than the three listed, so an unknown category is
        // still written; a null value fails it.
        return new LexicalAttributeValidator(true, 25, Alphabet.PACKAGE, new ChainValidator() {
            public boolean validate(String att, String value) {
                if (value != null) {
                    if (!value.equals("core.games") && !value.equals("core.media") && !value.equals("core.corporate")) {
                        addWarning(Messages.getString("BARManifest.UnknownCategory", value));
                    }
                    return true;
                }
                return false; // null is not allowed
            }
        });
    }

    protected String getPackageName() {
        String packageName = provider.getApplicationId();
        // An id ending in ".debug" outside development mode only produces a warning and is still
        // used.
        if (packageName.endsWith(BARManifest.FB_DEBUG_POSTFIX) == true && !devMode) {
            output.printWarning(Messages.getString("BARManifest.UnexpectedPackageNameEnding",
                    FB_DEBUG_POSTFIX, packageName));
        }

        // Every character other than a letter, digit, underscore or dot becomes '_', so "my-app
        // v2" becomes "my_app_v2".
        packageName = packageName.replaceAll("[^\\w.]", "_");
        return packageName;
    }

    protected String getArchitecture() {
        // The provider's value is cached in arch, so later calls skip the provider.
        if (arch == null) {
            arch = provider.getPlatformArchitecture();
        }

        // A missing or blank architecture falls back to "armle-v7".
        if (arch != null && arch.trim().length() > 0) {
            return arch;
        } else {
            return "armle-v7";
        }
    }

    protected String getRequiredSystemVersion() {
        String version = OS_DEFAULT_VERSION;
        // Precedence is the setter value, then the provider value, then OS_DEFAULT_VERSION.
        if (platformVersion != null && platformVersion.trim().length() > 0) {
            version = platformVersion;
        } else {
            String providerPlatformVersion = provider.getPlatformVersion();
            if (providerPlatformVersion != null && providerPlatformVersion.trim().length() > 0) {
                version = providerPlatformVersion;
            }
        }

        version = addMissingSegments(version);
        if (compatibleVersion(barRequestedVersion, BAR_SPEC_VERSION_1_5)) {
            return OS_NAME + "/" + version;
        } else {
            return OS_NAME_OLD + "/" + version;
        }

    }

    /**
     * Pads the version with trailing zero segments up to four segments.
     */
    private String addMissingSegments(String version) {
        if (version == null || version.trim().length() == 0) {
            return OS_DEFAULT_VERSION;
        }
        String[] segments = version.split("\\.");
        if (segments.length == 3) {
            return version + "." + 0;
        } else if (segments.length == 2) {
            return version + "." + 0 + "." + 0;
        } else if (segments.length == 1) {
            return version + "." + 0 + "." + 0 + "." + 0;
        }

        return version;
    }

    /**
     * @return generates Package-Localization string
     */
    protected String createLocales() {
        // the name and description are queried before the locales are read
        provider.getEntryPointName(DEFAULT_ENTRY_POINT_ID);
        provider.getDescription();
        Set<Locale> usedLocales = provider.getPackageLocales();

        StringBuffer buffer = new StringBuffer();

        // Produces a comma-separated list such as "en,fr_CA" with no trailing comma; an empty set
        // gives an empty string, and generateAttribute then writes nothing.
        Iterator<Locale> iter = usedLocales.iterator();
        if (iter.hasNext()) {
            Locale locale = iter.next();
            buffer.append(correctLocale(locale));
            while (iter.hasNext()) {
                locale = iter.next();
                buffer.append(",");
                buffer.append(correctLocale(locale));
            }
        }
        
        return buffer.toString();
    }

    // Java reports the old codes in and iw for the languages now coded id and he
    static String correctLocale(Locale locale) {
        String language = locale.getLanguage();
        if (language.equals("in")) {
            if (locale.getCountry() == null || locale.getCountry().length() == 0) {
                return "id";
            } else {
                // Locale "in" with country "ID" gives "id_ID"; all other locales use
                // Locale.toString, as in "fr_CA".
                return "id" + "_" + locale.getCountry();
            }
        } else if (language.equals("iw")) {
            if (locale.getCountry() == null || locale.getCountry().length() == 0) {
                return "he";
            } else {
                return "he" + "_" + locale.getCountry();
            }            
        } else {
            return locale.toString();
        }
    }
    
    /**
     * @param paths
     *            relative (to the project) or absolute paths
     * @return string which represents icons pathes
     */
    private String joinImages(Collection<String> paths) {
        // Each path is resolved to a userFiles key, prefixed with its pixel size and joined with
        // ':'; a path that resolves to no file raises IllegalArgumentException.
        List<String> toJoin = new ArrayList<String>(paths.size());

        for (String path : paths) {
            if (path.equals("")) {
                // bar manifest specifies that empty string is acceptable for use in icon paths
                continue;
            }
            SourceFile file = userFiles.get(path);
            if (file == null) {
                // try with absolute path
                for (Entry<String, SourceFile> entry : userFiles.entrySet()) {
                    // Matches either the file's stored path or its absolute path ignoring case,
                    // and stops at the first match.
                    if (entry.getValue().getFile().getPath().equals(path)
                            || entry.getValue().getFile().getAbsolutePath().equalsIgnoreCase(path)) {
                        path = entry.getKey(); // project relative path
                        file = entry.getValue();
                        break;
                    }
                }
            }
            if (file != null) {
                toJoin.add(getImageSizePath(file.getFile(), path));
            } else {
                throw new IllegalArgumentException(Messages.getString("AttributeValidator.CannotBeFound", "image", path));
            }
        }

        return join(toJoin, PATH_SEP);
    }

    private static String getImageSizePath(File file, String path) {
        // ImageIcon reports a width of -1 when the image cannot be loaded, and then the path goes
        // out without size metadata. Otherwise an 86x86 image at "icons/a.png" gives
        // "{86x86}icons/a.png"; the 13 is only the builder's starting capacity.
        Point size = getImageSize(file);
        if (size.x == -1) {
            return path; // default case, no attributes
        } else {
            return new StringBuilder(path.length() + 13).append('{').append(size.x).append('x').append(size.y).append('}').append(path).toString();
        }
    }

    private static Point getImageSize(File file) {
        // ImageIcon waits for the image to load, so the width and height it reports are the real
        // pixel size.
        Image image = Toolkit.getDefaultToolkit().getImage(file.getAbsolutePath());
        ImageIcon imageIcon = new ImageIcon(image);

        return new Point(imageIcon.getIconWidth(), imageIcon.getIconHeight());
    }

    /**
     * @param s
     *            collection to join
     * @param delimiter
     *            delimiter
     */
    public static String join(Collection s, String delimiter) {
        // Elements are appended in their string form; an empty collection gives "" and a single
        // element gets no delimiter.
        StringBuffer buffer = new StringBuffer();

        Iterator iter = s.iterator();
        if (iter.hasNext()) {
            buffer.append(iter.next());
            while (iter.hasNext()) {
                buffer.append(delimiter);
                buffer.append(iter.next());
            }
        }
        return buffer.toString();
    }

    /**
     * @return author id or default value
     * @throws IOException
     */
    protected String getAuthorId() throws IOException {
        // Precedence is the setter or debug-token value, then the provider value, then encodeId of
        // the author name.
        if (authorId != null) {
            return authorId;
        }
        String id = provider.getAuthorId();
        if (id != null) {
            return id;
        }

        return encodeId(author);
    }

    /**
     * @param appname
     *            in the default locale
     */
    protected void generateEntryPoints(String appname) {
        // For spec 1.5 or later every provider entry point gets its own section; older versions
        // write only the default entry point.
        if (compatibleVersion(barRequestedVersion, BAR_SPEC_VERSION_1_5)) {
            for (String id : provider.getEntryPointIds()) {
                generateEntryPoint(appname, id);
            }
        } else {
            generateEntryPoint(appname, null);
        }
    }

    protected void generateEntryPoint(String appname, String entryPointId) {
        generateNewSection();
        // main is true only when the provider is on the default locale; other locales write only
        // the localization reference, name, key, icons and splash screens.
        boolean main = BaseXml.DEFAULT_LOCALE.equals(provider.getLanguageLocale());
        String name = provider.getEntryPointName(entryPointId);
        if (!main) {
            // Ties the localized values to their entry point through the default-locale
            // application name.
            generateAttribute(ENTRY_POINT_LOCALIZATION, appname);
        }
        generateAttribute(ENTRY_POINT_NAME, name, validator(true, 50, Alphabet.LOCCHAR));
        generateAttribute(ENTRY_POINT_KEY, entryPointId == null ? ENTRY_POINT_DEFAULT_KEY : entryPointId, validator(true, 50, Alphabet.IDENT));
        if (main) {
            String entryPointPath = provider.getEntryPointPath(entryPointId);
            // Entry-point paths that are not assets skip the asset existence check.
            if (provider.isEntryPointAnAsset()) {
                // only validate for assets
                assetValidator().validate(ENTRY_POINT, entryPointPath);
            }
            // The value joins, in this order, bracketed properties, inline capabilities (spec 1.0
            // only), environment pairs, the escaped executable and the arguments, for example
            // "[k=v] VAR=1 app\ name -x".
            generateAttribute(ENTRY_POINT, getEntryPointProperties(entryPointId) + getCapabilitiesInline(entryPointId)
                    + getEnv(entryPointId) + escapeSpaces(provider.getEntryPoint(entryPointId))
                    + getArguments(entryPointId));
            generateAttribute(ENTRY_POINT_TYPE, provider.getEntryPointType(entryPointId));
        }
        // Only the default locale may fall back to the default icon; a localized manifest without
        // icons gets no icon line.
        generateAssetPathAttribute(ENTRY_POINT_ICON, getIconPaths(main, provider.getIcons(entryPointId)));
        generateAssetPathAttribute(ENTRY_POINT_SPLASH_SCREEN, getSplashScreenPaths(provider.getSplashScreens(entryPointId)));
        if (main) {
            generateAttribute(ENTRY_POINT_ORIENTATION, provider.getOrientation(entryPointId));
            generateAttribute(ENTRY_POINT_USER_ACTIONS, getCapabilities(true, false, entryPointId));
            generateAttribute(ENTRY_POINT_SYSTEM_ACTIONS, getCapabilities(false, true, entryPointId));
        }
    }
    
    
    private void generateInvokeTarget(boolean bbr){
    	// Key, label, icon and splash screen are written for every locale, while the entry-point
    	// reference, type and filters appear only in the default-locale manifest.
    	boolean main = BaseXml.DEFAULT_LOCALE.equals(provider.getLanguageLocale());
    	
        Collection<InvokeTarget> itas = provider.getInvokeTargets();
    	// One section opens before the first target and another between consecutive targets, so
    	// the last target has no empty section after it.
    	if (itas.size() > 0){
    		generateNewSection();
    	}
    	
    	for (Iterator<InvokeTarget> iterator = itas.iterator(); iterator.hasNext();) {
			InvokeTarget ita = iterator.next();
			
	        generateAttribute(INVOKE_TARGET_KEY, ita.getId());
	        
	        generateAttribute(INVOKE_TARGET_LABEL, ita.getName());
	        generateAssetPathAttribute(INVOKE_TARGET_ICON, joinImages(ita.getIcons()));
	        generateAssetPathAttribute(INVOKE_TARGET_SPLASH_SCREEN, joinImages(ita.getSplashScreens()));
	        
	        if (main) {
	        	generateAttribute(INVOKE_TARGET_ENTRY_POINT_REF, ita.getEntryPointId());
		        generateAttribute(INVOKE_TARGET_TYPE, ita.getType());		        
		        for (Iterator<InvokeTarget.InvokeFilter> iterator2 = ita.getFilters().iterator(); iterator2.hasNext();) {
					InvokeTarget.InvokeFilter filter = iterator2.next();
					// Each filter is written as its own Invoke-Target-Filter line under the same
					// attribute name.
					generateAttribute(INVOKE_TARGET_FILTER, filter.getFilter());					
				}
	        }
	        
            if (iterator.hasNext()) {
                generateNewSection();
            }
	        
		}
    }

    /**
     * @param entryPointId
     * @return Entry-Point-Argument string
     */
    private String getArguments(String entryPointId) {
        List<String> allarguments = arguments;
        // A non-empty setter list replaces the provider's arguments entirely instead of being
        // merged with them.
        if (arguments == null || arguments.size() == 0) {
            allarguments = provider.getArguments(entryPointId);
        }

        if (allarguments.size() == 0) {
            return "";
        }

        String res = "";
        for (Iterator<String> iterator = allarguments.iterator(); iterator.hasNext();) {
            String arg = iterator.next();
            // Each argument gets a leading space so the result follows the executable directly:
            // ["-x", "a b"] gives " -x a\ b".
            res += (" " + escapeSpaces(arg));
        }

        return res;
    }


	private String getIconPaths(boolean useDefault, Collection<String> paths) {
        // With spec 1.5 or later and several icons, all are listed with size metadata; otherwise a
        // single best icon is chosen below.
        if (compatibleVersion(barRequestedVersion, BAR_SPEC_VERSION_1_5) && paths != null && paths.size() > 1) {
            String value = joinImages(paths);
            if (!value.isEmpty()) {
                return value;
            }
        }

        if (!paths.isEmpty()) {
            String bestPath = null;
            Point bestSize = null;
            for (String path : paths) {

                SourceFile file = userFiles.get(path);
                if (file == null) {
                    // try with absolute path
                    for (Entry<String, SourceFile> entry : userFiles.entrySet()) {
                        // This scan does not stop at a match, unlike the one in joinImages, so the
                        // last matching entry wins.
                        if (entry.getValue().getFile().getPath().equals(path)
                                || entry.getValue().getFile().getAbsolutePath().equalsIgnoreCase(path)) {
                            path = entry.getKey(); // project relative path
                            file = entry.getValue();
                            
                        }
                    }
                }
                if (file != null) {
                    Point size = getImageSize(file.getFile());
                    // Picks the largest icon (by width plus height) that fits within 86x86. The
                    // first file found becomes the starting candidate, and any fitting icon
                    // replaces a larger one.
                    if (bestPath == null
                            || (isLessThanEqualDefaultSize(size) && (!isLessThanEqualDefaultSize(bestSize) || isGreaterThanBestSize(size, bestSize))) ) {  
                        // Sizes 114x114, 86x86 and 48x48 in that order keep 114x114 first, switch
                        // to 86x86 because it fits and the current one does not, then keep 86x86
                        // because 48+48 is not more than 86+86.
                        bestPath = path;
                        bestSize = size;
                    }
                }
            }

            if (bestPath != null) {
                return bestPath;
            }
        }

        // With no resolvable icon, the default icon is used only when useDefault is set and one
        // was found; otherwise "" makes generateAssetPathAttribute write nothing.
        return useDefault && getDefaultIcon() != null ? getDefaultIcon() : "";

    }

    private static boolean isLessThanEqualDefaultSize(Point size) {
        return (size.x <= BARManifest.ICON_DEFAULT_SIZE && size.y <= BARManifest.ICON_DEFAULT_SIZE);
    }

    private static boolean isGreaterThanBestSize(Point size, Point bestSize) {
        return size.x + size.y > bestSize.x + bestSize.y;
    }

    private String getSplashScreenPaths(Collection<String> paths) {
        // Before 1.5, splash paths are joined as given, with no lookup and no size metadata.
        if (compatibleVersion(barRequestedVersion, BAR_SPEC_VERSION_1_5)) {
            return joinImages(paths);
        } else {
            return join(paths, PATH_SEP);
        }
    }

    /**
     * @param version may be null, returns true.
     * @param to
     * @return true if <code>version</code> equal or later that <code>to</code>.
     * 
     */
    private boolean compatibleVersion(String version, String to) {
        // A null version counts as compatible, so every attribute is written.
        if (version == null) {
            return true;
        }

        // Compares numeric segments left to right over the shorter length, and on a tie needs an
        // exact match or a dotted extension. ("1.5","1.5"), ("1.5.1","1.5") and ("2","1.5") give
        // true; ("1.1","1.5") and ("1","1.5") give false. A non-numeric segment raises
        // IllegalArgumentException.
        String[] v1 = version.split("\\.");
        String[] v2 = to.split("\\.");

        for (int i = 0; i < v2.length && i < v1.length; ++i) {
            int seg1;
            int seg2;
            try {
                seg1 = Integer.valueOf(v1[i]);
                seg2 = Integer.valueOf(v2[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid version: " + version);
            }

            if (seg1 == seg2) {
                continue;
            }
            if (seg1 > seg2) {
                return true;
            } else if (seg1 < seg2) {
                return false;
            }
        }

        return version.equals(to) || version.startsWith(to + '.');
    }

    private String getCapabilitiesInline(String entryPointId) {
        // Inline capabilities are used only when the version is exactly "1.0", since user and
        // system action attributes start at 1.1; the result looks like "[a,b] ".
        if (BAR_SPEC_VERSION_1_0.equals(this.barRequestedVersion)) {
            String cap = getCapabilities(true, true, entryPointId);
            if (cap.length() > 0) {
                return "[" + cap + "] ";
            }
        }
        return "";
    }

    /**
     * @param user
     * @param system
     * @return collected capabilities
     */
    private String getCapabilities(boolean user, boolean system, String entryPointId) {
        // user and system choose which permission groups the provider returns, and the result is
        // joined with commas.
        Collection<String> clist = provider.getPermissions(user, system, entryPointId);
        return join(clist, ",");
    }

    private String getEntryPointProperties(String entryPointId) {
        Map<String, String> properties = provider.getEntryPointProperties(entryPointId);
        if (properties.size() == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        buf.append('[');
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // A space goes before every pair but the first, because until then the buffer holds
            // only '['; {a: "x y"} gives "[a=x\ y] ".
            if (buf.length() > 1) {
                buf.append(' ');
            }
            buf.append(entry.getKey());
            buf.append('=');
            buf.append(escapeSpaces(entry.getValue()));
        }
        buf.append("] ");
        return buf.toString();
    }

    private String getEnv(String entryPointId) {
        Map<String, String> aenv = provider.getEnv(entryPointId);
        // Entries from setEnv overwrite provider entries with the same name, and the map the
        // provider returned is changed in place.
        aenv.putAll(env);

        if (aenv.size() == 0) {
            return "";
        }

        String res = "";
        for (String var : aenv.keySet()) {
            String value = aenv.get(var);
            // Each pair ends with a space, as in "VAR=a\ b ", so the executable can follow
            // directly.
            res += (var + "=" + escapeSpaces(value) + " ");
        }

        return res;
    }

    private String escapeSpaces(String value) {
        // Backslashes are doubled before spaces are escaped, so the new escapes are not doubled:
        // "a b\c" becomes "a\ b\\c".
        String str = value.replaceAll("\\\\", "\\\\\\\\");
        str = str.replaceAll(" ", "\\\\ ");
        return str;
    }

    public void generateAssetEntry(SourceFile file, String nameWithDir) {
        // The provider's assets folder depends on whether the file is public, and the key is
        // appended to it.
        String entry = provider.getAssetsFolder(file.isPublic()) + nameWithDir;
        if (list) {
        	//format matters here, can not be localized
        	System.out.println(entry);
        }
        generateAttribute(ARCHIVE_ASSET_NAME, entry);
        // One-element array used as an out parameter, which digestAndMime fills when it detects an
        // ELF file.
        String[] mime = new String[1];
        if (generateDigest) {
            try {
                generateAttribute(ARCHIVE_ASSET_DIGEST, digestAndMime(file.getFile(), SHA_512, mime));
            } catch (Exception e) {
                // Any digest or read failure becomes an IllegalArgumentException carrying the
                // original message.
                throw new IllegalArgumentException(e.getLocalizedMessage());
            }
        }
        String assetType = provider.getAssetType(nameWithDir);
        // A type from the provider wins; the detected type applies only when there is none, and
        // with digests off nothing is detected, so the line may be absent.
        if (assetType == null && mime[0] != null) {
            assetType = mime[0];
        }
        generateAttribute(ARCHIVE_ASSET_TYPE, assetType);
    }

    public void generateMetaAssetEntry(String contents, String nameWithDir) {
        // META-INF entries get only a name and a digest, never an asset type.
        String entry = "META-INF/" + nameWithDir;
        generateAttribute(ARCHIVE_ASSET_NAME, entry);
        if (generateDigest) {
            try {
                generateAttribute(ARCHIVE_ASSET_DIGEST, digest(contents, SHA_512));
            } catch (Exception e1) {
            }
        }
    }

    private void generateDescription() {
        description = provider.getDescription();
        // A missing or empty description falls back to the entry point name; otherwise surrounding
        // whitespace is trimmed.
        if (description == null || description.length() == 0) {
            description = provider.getEntryPointName(DEFAULT_ENTRY_POINT_ID);
        } else {
            description = description.trim();
        }
    }

    public void updateCategory() {
        if (category == null) {
            category = provider.getCategory();
        }
    }

    public void updateBuildId() {
        // Precedence is the setter, then the provider, then BUILD_ID_DEFAULT.
        if (buildId == null) {
            buildId = provider.getBuildId();
        }		

        if (buildId == null) {
            buildId = BUILD_ID_DEFAULT;
        }

        try {
            // buildId may name a file holding the number. When that file exists its content is
            // used and the file is rewritten with the next number, so a file holding "41" gives
            // build id 41 and leaves "42" for the next run.
            File bidfile = new File(buildId);
            if (bidfile.exists()) {
                buildId = FileUtils.loadStringFromFile(bidfile).trim();
                if (buildId.length() == 0) {
                    buildId = BUILD_ID_DEFAULT;
                }
            }

            int bi = Integer.parseInt(buildId);
            // Values above Short.MAX_VALUE (32767) are rejected; an id that names no file is
            // parsed only to check it.
            if (bi > Short.MAX_VALUE) {
                throw new IllegalArgumentException(Messages.getString("BARManifest.BuildIdIsTooBig") + buildId);
            }
            bi++;
            if (bidfile.exists()) {
                FileUtils.saveStringToFile(String.valueOf(bi), bidfile);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(Messages.getString("BARManifest.NotAValidBuildId") + buildId);
        } catch (IOException e) {
            throw new IllegalArgumentException(Messages.getString("BARManifest.CannotOpenFile") + buildId);
        }

    }

    public void updateAuthor() {

        // Precedence is the setter, then the debug token (which may also set authorId), then the
        // provider, and "Unknown" for anything blank.
        if (author == null || author.length() == 0) {
            if (debugToken != null) {
                try {
                    loadDebugTokenInfo();
                } catch (IOException e) {
                    throw new IllegalArgumentException(Messages.getString("BARManifest.CannotReadDebugToken", e.getLocalizedMessage()));
                }
            }
        }

        if (author == null || author.length() == 0) {
            author = provider.getAuthor();
        }
        
        if (author == null || author.trim().length() == 0) {
            author = "Unknown";
        }

    }

    private void loadDebugTokenInfo() throws IOException {
        String entryName = "META-INF/MANIFEST.MF";
        String manifest = FileUtils.readZipTextEntry(debugToken, entryName, "UTF-8");
        manifest = manifest.replaceAll("\r", "");
        // Carriage returns are dropped first, so CRLF manifests split cleanly on line feeds.
        String[] strings = manifest.split("\n");
        for (String line : strings) {
            if (line.startsWith(BARManifest.PACKAGE_AUTHOR + ":")) {
                // The extra 1 skips the one character after the colon, which is the space in a
                // line like "Package-Author: Name".
                author = line.substring((BARManifest.PACKAGE_AUTHOR + ":").length() + 1);
            }
            if (line.startsWith(BARManifest.PACKAGE_AUTHOR_ID + ":")) {
                authorId = line.substring((BARManifest.PACKAGE_AUTHOR_ID + ":").length() + 1);
            }
        }
    }

    public String getPackageId(String packageName) {
        if (packageId != null) {
            return packageId;
        }
        String id = provider.getPackageId();
        if (id != null) {
            return id;
        }

        // The hex of hashCode has at most 8 digits; lastNchars pads shorter values with '_'.
        String hashHex = Integer.toHexString(packageName.hashCode());

        String mode;
        if (devMode) {
            mode = "Dev";
        } else {
            mode = "Rel";
        }

        String name = packageName.replaceAll("[^\\w]", "_");
        // The length check counts "test" (4), "Dev" or "Rel" (3), "_" (1), 11 name characters and
        // 8 hash characters, giving 27; the name "com_example_myapp" contributes "ample_myapp".
        String res = "test" + mode + "_" + lastNchars(name, 11) + lastNchars(hashHex, 8);
        if (res.length() != 27) {
            throw new IllegalArgumentException("Invalid package id " + res);
        }
        return res;
    }

    /**
     * @return the package name with the package id appended
     * @throws IOException 
     */
    public String getFullPackageName(String packageName) throws IOException {
        return packageName + "." + getPackageId(packageName);
    }

    /**
     * Pads on the right with '_' up to n characters or keeps the last n: ("ab", 4) gives "ab__"
     * and ("abcdef", 4) gives "cdef".
     */
    private String lastNchars(String str, int n) {
        String res = str;

        int len = str.length();

        if (len == n) {
            res = str;
        } else if (len < n) {
            while ((res.length()) < n) {
                res += "_";
            }
        } else {
            res = str.substring(len - n);
        }
        return res;
    }

    /**
     * @return null; no launcher manifest is generated
     */
    public String getLauncherManifest() {
        return null;
    }

    protected String getDebugOpt() {
        String debugOpt = "";
        if (isDebug) {
            // The leading space lets the option be appended straight onto a command string.
            debugOpt = " -debug";
        }
        return debugOpt;
    }

    protected String getDebugEnv() {
        return "";
    }

    protected String getAppXml() {
        String swffilename = getSwfFile();
        String name = new File(swffilename).getName();
        // For "bin/app.swf" the name is "app.swf" with its dot at index 3, so the cut keeps
        // "bin/app" and the result is "bin/app-app.xml".
        int i = name.lastIndexOf('.');
        // the dot index is relative to the file name, not to the full entry path
        return swffilename.substring(0, swffilename.length() - name.length() + i) + "-app.xml";
    }

    protected String getSwfFile() {
        String swffilename = null;
        // Takes the first key ending in ".swf", ignoring case, in the map's iteration order.
        for (Entry<String, SourceFile> el : userFiles.entrySet()) {
            String entry = el.getKey();
            if (entry.toLowerCase(Locale.ENGLISH).endsWith(".swf")) {
                swffilename = entry;
                break;
            }
        }
        if (swffilename == null) {
            throw new IllegalArgumentException(Messages.getString("BARManifest.CannotFindSwfFile"));
        }
        return swffilename;
    }

    public static String digestAndMime(File file, String algorithm, String[] mime) throws NoSuchAlgorithmException, IOException {
        // The stream is closed in the finally block of the shared overload.
        FileInputStream st = new FileInputStream(file);
        return digestAndMime(st, algorithm, mime);
    }

    public static String digest(String contents, String algorithm) throws NoSuchAlgorithmException, IOException {
        // Digests the text's UTF-8 bytes; with no mime array the ELF check is skipped.
        ByteArrayInputStream st = new ByteArrayInputStream(contents.getBytes("UTF-8"));
        return digestAndMime(st, algorithm, null);
    }

    protected static String digestAndMime(InputStream st, String algorithm, String[] mime) throws NoSuchAlgorithmException, IOException {
        try {
            // Obtain a message digest object.
            MessageDigest md = MessageDigest.getInstance(algorithm);

            // Calculate the digest for the given bytes.
            byte[] buff = new byte[16384];
            int nextCount;
            int count;

            // When a type is wanted, the first chunk is read on its own so its header bytes can be
            // checked for ELF; either way every byte goes into the digest.
            if ((mime != null) && (count = st.read(buff)) > 0) {
                md.update(buff, 0, count);
                if (FileUtils.isElfBytes(buff)) {
                    mime[0] = "Qnx/Elf";
                }
            }

            while ((nextCount = st.read(buff)) > 0) {
                md.update(buff, 0, nextCount);
            }

            byte[] hash = md.digest();
            // The raw digest bytes come back as Base64 text from BARBase64.
            return BARBase64.encodeBytes(hash);
        } finally {
            st.close();
        }
    }

    /**
     * base64 encode
     * 
     * @param baseAttr
     *            value to encode
     * @param n
     *            length to pad or cut to
     * @return
     */
    private String encodeId(String baseAttr, int n) throws IOException {
        String attr = baseAttr + "                    ";
        // limit length to n
        attr = attr.substring(0, n);

        return "test" + BARBase64.encodeBytes(attr.getBytes("UTF-8"));
    }

    private String encodeId(String baseAttr) throws IOException {
        return encodeId(baseAttr, 17);
    }

    private void generateNewSection() {
        // Each attribute already ends with its own newline, so this extra newline leaves a blank
        // line between sections.
        st.print("\n");
    }

    private void generateAssetPathAttribute(String att, String value) {
        // Blank values are skipped, so an entry point without icons gets no icon line.
        if (value == null || value.trim().length() == 0) {
            return;
        }

        String fullpath = "";
        if (value.contains(":")) {
            // Each colon-separated piece is split into "{WxH}" metadata and a userFiles key, and
            // the assets folder goes between them: "{86x86}a.png" becomes "{86x86}" plus the
            // folder plus "a.png". Empty pieces keep their separators.
            String[] paths = value.split(":");
            if (paths.length > 0) {
                for (String string : paths) {
                    if (string.length() > 0) {
                        String metadata = getMetadata(string);
                        String targetPath = string.substring(metadata.length());
                        SourceFile file = userFiles.get(targetPath);
                        fullpath += ":" + metadata + provider.getAssetsFolder(file.isPublic()) + targetPath;
                    } else {
                        fullpath += ":";
                    }
                }
                // Every piece was prefixed with ':', so the first one is removed here.
                if (fullpath.startsWith(":")) {
                    fullpath = fullpath.substring(1);
                }
            }
        } else {
            String metadata = getMetadata(value);
            String targetPath = value.substring(metadata.length());
            SourceFile file = userFiles.get(targetPath);
            fullpath = metadata + provider.getAssetsFolder(file.isPublic()) + targetPath;
        }

        generateAttribute(att, fullpath, assetValidator());
    }

    private static String getMetadata(String value) {
        // Metadata is the leading "{...}" block up to the first '}'; a value without one has empty
        // metadata.
        if (value.charAt(0) == '{') {
            int end = value.indexOf("}");
            if (end != -1) {
                return value.substring(0, end + 1);
            }
        }
        return "";
    }

    private void generateAttribute(String att, String value, IAttributeValidator validator) {
        generateAttribute(att, value, validator, true);
    }

    private void generateAttribute(String att, String value, IAttributeValidator validator, boolean generateIfEmpty) {
        // With generateIfEmpty false, null or empty values are dropped before validation.
        if (!generateIfEmpty && (value == null || value.isEmpty())) {
            return;
        }
        // A failed check suppresses the line, but the validator's warnings are still printed.
        if (validator.validate(att, value)) {
            generateAttribute(att, value);
        }
        if (validator.getWarnings() != null) {
            Collection<IllegalArgumentException> warnings = validator.getWarnings();
            for (Iterator<IllegalArgumentException> iterator = warnings.iterator(); iterator.hasNext();) {
                IllegalArgumentException w = iterator.next();
                output.printWarning(w.getLocalizedMessage());
            }
        }
    }

    private void generateAttribute(String att, String value) {
        if (value == null || value.trim().length() == 0) {
            return;
        }

        // Attributes newer than the requested spec version are left out without any message.
        String attrVersion = getAttrVersion(att);

        if (compatibleVersion(barRequestedVersion, attrVersion)) {
            if (value.contains("\n")) {
                // Embedded newlines become the two characters backslash and 'n', so each attribute
                // stays one logical line.
                value = value.replaceAll("\n", "\\\\n");
            }
            String res = att + ATT_SEP + " " + value;
            if (res.length() > MAX_LINE) {
                String rest = res.substring(MAX_LINE);
                res = res.substring(0, MAX_LINE);
                st.println(res);
                // Continuation lines carry a leading space plus 287 characters, so no physical
                // line exceeds 288. A 600-character attribute prints 288 characters, then a space
                // plus 287, then a space plus the last 25.
                int len = MAX_LINE - 1;
                res = rest;
                while (res.length() > len) {
                    rest = res.substring(len);
                    res = res.substring(0, len);
                    st.println(" " + res);
                    res = rest;
                }
                st.print(" " + res + "\n");
            } else {
                st.print(res + "\n");
            }
        }
    }

    /**
     * Attributes that were added in the later versions of the BAR specification
     * will be skipped if the specification version does not match the expected version of this attribute.
     * @param att
     * @return attribute version
     */
    public String getAttrVersion(String att) {
        // Unlisted attributes are treated as part of spec 1.0, so every version writes them.
        String v = newAttributes.get(att);
        if (v == null) {
            return BARManifest.BAR_SPEC_VERSION_1_0;
        }
        return v;
    }

    /**
     * Generated BAR Manifest as an input stream
     * 
     * @return the generated BAR Manifest InputStream,
     */
    public InputStream getInputStream() {
        try {
            // Encodes result back to UTF-8 as generate produced it; result is null until generate
            // has run.
            return new ByteArrayInputStream(result.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void dispose() {
        // Closes whichever stream st refers to at the time of the call.
        st.close();
    }

    public void setProvider(IBarManifestValueProvider provider) {
        this.provider = provider;
    }

    public void setUserFiles(Map<String, SourceFile> userFiles) {
        this.userFiles = userFiles;
    }

    public void setMetaFiles(Map<String, SourceFile> metaFiles) {
        this.metaFiles = metaFiles;
    }

    /**
     * Returns an icon path. 
     * Uses the package provided blackberry-tablet-icon.png if present,
     * otherwise tries to use the SDK provided default icon.
     * @return path or null
     */
    private String getDefaultIcon() {
        // Looks for QNX_ICON_FILE among the user files first, then for QNX_DEFAULT_ICON_FILE under
        // the SDK's samples/icons folder, and warns when neither is found.
        if (defaultIconPath == null && !defaultIconPathAttempt) {
            defaultIconPathAttempt = true;
            SourceFile file = userFiles.get(QNX_ICON_FILE);
            if (file != null && file.getFile().exists()) {
                setDefaultIcon(QNX_ICON_FILE);
                output.printInfo(Messages.getString("BAROutputStream.UsingIcon") + file.getFile());
            } else {
                File folder = AbstractPackager.getSdkFolder();
                if (folder != null) {
                    File iconPath = new File(folder, "samples/icons/" + QNX_DEFAULT_ICON_FILE);
                    if (iconPath.exists()) {
                        output.printWarning(Messages.getString("BAROutputStream.UsingDefaultIcon") + iconPath);
                        //need also to add it to package files
                        userFiles.put(QNX_DEFAULT_ICON_FILE, new SourceFile(iconPath));
                        setDefaultIcon(QNX_DEFAULT_ICON_FILE);
                    }
                }
            }

            if (defaultIconPath == null) {
                output.printWarning(Messages.getString("BAROutputStream.CannotFindIcon"));
            }
        }
        return defaultIconPath;
    }

    private void setDefaultIcon(String iconPath) {
        this.defaultIconPath = iconPath;
        // Backslashes become '/', so "icons\a.png" becomes "icons/a.png".
        if (iconPath.contains("\\")) {
            this.defaultIconPath = iconPath.replaceAll("\\\\", "/");
        }
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public void setAppVersion(String version) {
        this.appVersion = version;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setDigestGen(boolean generateDigest) {
        this.generateDigest = generateDigest;
    }

    public void setListFiles(boolean list) {
        this.list = list;
    }

    public void setEnv(Map env) {
        this.env = env;
    }

    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }

    public void setArchitecture(String arch) {
        this.arch = arch;
    }

    public void setPlatformVersion(String version) {
        this.platformVersion = version;
    }

    public void setDebugToken(File debugToken) {
        this.debugToken = debugToken;
    }

    public void setPackageId(String id) {
        this.packageId = id;
    }
}
