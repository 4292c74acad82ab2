/*
 * Answers BAR manifest queries for packaging, mostly by forwarding each call to a BbtExtensionXml
 * parsed from a descriptor file. Subclasses supply only the entry-point path and type.
 * getEntryPoint joins those pieces: it takes the subclass's path, looks for an asset with that
 * target path and adds the folder from getAssetsFolder. The configuration id is held in this
 * object as well as in the descriptor, so it can be set before or after setDescriptor. When the
 * no-argument constructor is used, setDescriptor must be called before any method that reads
 * qnxDescriptor.
 */
package com.alrarix.bbt.packager;

import com.garrobex.tools.bar.PackageType;
import com.alrarix.bbt.xml.BbtExtensionXml;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

public abstract class BbtBarValueProvider implements IBarManifestValueProvider {

    /**
     * Link to the application's resources folder in .bar file.
     */
    public static final String APP_LINK = "app/";
    /**
     * Null when the descriptor was built without a file; resolveRelativePath dereferences it, so
     * that method needs a real file.
     */
    protected File qnxFile;
    /**
     * Stays null until setDescriptor runs, and nearly every getter dereferences it.
     */
    protected BbtExtensionXml qnxDescriptor;

    /**
     * Only stored by setDebug and returned by isDebug; the descriptor never sees it.
     */
    private boolean debug;

    /**
     * Kept here so that a descriptor loaded later by setDescriptor still gets the id chosen
     * earlier.
     */
    private String configurationId;

    private String runtimeWrapper;

    /**
     * Constructor.
     *
     * @param file qnx xml file
     * @throws SAXException
     * @throws IOException
     */
    public BbtBarValueProvider(File file) throws SAXException, IOException {
        setDescriptor(file);
    }

    /**
     * Constructor.
     */
    public BbtBarValueProvider() {
    }

    /**
     * Set current the qnx xml descriptor file.
     *
     * @param file qnx xml file
     * @throws SAXException
     * @throws IOException
     */
    public void setDescriptor(File file) throws SAXException, IOException {
        qnxFile = file;
        if (qnxFile != null) {
            qnxDescriptor = new BbtExtensionXml(qnxFile.getPath());
        } else {
            // A null file gives an empty descriptor rather than leaving qnxDescriptor null.
            qnxDescriptor = new BbtExtensionXml();
        }
        // Reapplies the id stored by setConfigurationId, which may still be null if none was set.
        qnxDescriptor.setConfigurationId(configurationId);
    }

    /**
     * Return qnx xml descriptor file.
     *
     * @return descriptor file
     */
    public File getQnxXmlDescriptorFile() {
        return qnxFile;
    }

    @Override
    public PackageType getPackageType() {
        return PackageType.APPLICATION;
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration() {
        return qnxDescriptor.getDeviceConfiguration();
    }

    @Override
    public SystemData getSystemData() {
        return qnxDescriptor.getSystemData();
    }

    @Override
    public SystemType getSystemType() {
        return qnxDescriptor.getSystemType();
    }

    @Override
    public String getVersion() {
        return qnxDescriptor.getVersion();
    }

    @Override
    public String getApplicationId() {
        // Whitespace around the descriptor's application id is removed before it is written to the
        // manifest.
        return qnxDescriptor.getApplicationId().trim();
    }

    @Override
    public String getOrientation(String entryPointId) {
        return qnxDescriptor.getOrientation(entryPointId);
    }

    @Override
    public Locale getLanguageLocale() {
        return qnxDescriptor.getLanguageLocale();
    }

    @Override
    public void setLanguageLocale(Locale languageLocale) {
        qnxDescriptor.setLanguageLocale(languageLocale);
    }

    @Override
    public Collection<String> getIcons(String entryPointId) {
        return qnxDescriptor.getIcons(entryPointId);
    }

    @Override
    public String getDescription() {
        return qnxDescriptor.getDescription();
    }

    public Set getUsedLocales() {
        return qnxDescriptor.getUsedLocales();
    }

    @Override
    public Set<Locale> getPackageLocales() {
        // Adds the package locales to the set returned for used locales and returns that same set;
        // a locale found in both appears once.
        Set<Locale> used = qnxDescriptor.getUsedLocales();

        used.addAll(qnxDescriptor.getPackageLocales());

        return used;
    }

    @Override
    public abstract String getEntryPointPath(String entryPointId);

    /**
     * Whether the entry-point is an asset or not. This method override will cause the way the
     * <code>getEntryPoint()</code> interpret the entry-point returned by <code>getEntryPointPath()
     * </code>.
     *
     * @return returns true if the class assumes the entry-point path is an asset path
     * (relative path).
     * @see #getEntryPoint(String)
     */
    @Override
    public boolean isEntryPointAnAsset() {
        // Subclasses return false to make getEntryPoint pass the raw entry-point path through
        // unchanged.
        return true;
    }

    @Override
    public String getEntryPoint(String entryPointId) {
        if (isEntryPointAnAsset()) {
            String path = getEntryPointPath(entryPointId);
            // The lookup matches on target path, so the path given by the subclass must be written
            // the way assets declare their target paths.
            Asset asset = findAsset(path);
            String folder = getAssetsFolder(asset != null && asset.isPublic());
            // For example, the path "bin/app" gives "app/public/bin/app" when a public asset has
            // that target path, and "app/bin/app" when the asset is missing or not public.
            return APP_LINK + (folder != null ? folder : "") + path;
        } else {
            return getEntryPointPath(entryPointId);
        }
    }

    @Override
    public String getAuthor() {
        return qnxDescriptor.getAuthor();
    }

    @Override
    public String getAuthorId() {
        return qnxDescriptor.getAuthorId();
    }

    @Override
    public String getPackageId() {
        return qnxDescriptor.getPackageId();
    }

    @Override
    public String getBuildId() {
        // A build-id file setting takes precedence over a plain build id.
        String file = qnxDescriptor.getBuildIdFile();
        if (file != null) {
            return file;
        }

        return qnxDescriptor.getBuildId();
    }

    @Override
    public String getPlatformArchitecture() {
        return qnxDescriptor.getPlatformArchitecture();
    }

    @Override
    public String getPlatformVersion() {
        return qnxDescriptor.getPlatformVersion();
    }

    @Override
    public String getCategory() {
        return qnxDescriptor.getCategory();
    }

    @Override
    public Map<String, String> getEntryPointProperties(String entryPointId) {
        return qnxDescriptor.getEntryPointProperties(entryPointId);
    }

    @Override
    public Map<String, String> getEnv(String entryPointId) {
        return qnxDescriptor.getEnv(entryPointId);
    }

    @Override
    public List<String> getArguments(String entryPointId) {
        return qnxDescriptor.getArguments(entryPointId);
    }

    @Override
    public Collection<String> getPermissions(boolean user, boolean system, String entryPointId) {
        return qnxDescriptor.getPermissions(user, system, entryPointId);
    }

    @Override
    public String getSplashScreen() {
        return qnxDescriptor.getSplashScreen();
    }

    @Override
    public Collection<String> getSplashScreens(String entryPointId) {
        return qnxDescriptor.getSplashScreens(entryPointId);
    }

    @Override
    public String getAssetType(String nameWithDir) {
        return qnxDescriptor.getAssetType(nameWithDir);
    }

    @Override
    public String getEntryPointName(String entryPointId) {
        return qnxDescriptor.getEntryPointName(entryPointId);
    }

    @Override
    public String getConfigurationId() {
        return qnxDescriptor.getConfigurationId();
    }

    /**
     * Retrieve configuration name matching the configuration id.
     *
     * @return configuration Name
     */
    public String getConfigurationName() {
        return qnxDescriptor.getConfigurationName();
    }

    @Override
    public String getAssetsFolder(boolean isPublic) {
        // Public assets go under "public/" below APP_LINK; null means no subfolder, and
        // getEntryPoint treats null as "".
        if (isPublic) {
            return "public/";
        }
        return null;
    }

    @Override
    public void setConfigurationId(String configuration) {
        configurationId = configuration;
        // The null check lets the id be set before any descriptor exists; setDescriptor applies it
        // later.
        if (qnxDescriptor != null) {
            qnxDescriptor.setConfigurationId(configuration);
        }
    }

    @Override
    public abstract String getEntryPointType(String entryPointId);

    @Override
    public Collection<Asset> getAssets() {
        return qnxDescriptor.getAssets();
    }

    @Override
    public String resolveRelativePath(String path) {
        // Resolves against the folder holding the descriptor file, so "icon.png" next to
        // /w/bar-descriptor.xml becomes /w/icon.png.
        return new File(qnxFile.getAbsoluteFile().getParent(), path).getAbsolutePath();
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void setRuntimeWrapper(String runtimeWrapper) {
        this.runtimeWrapper = runtimeWrapper;
    }

    @Override
    public boolean isDebug() {
        return this.debug;
    }

    @Override
    public Map<String, String> getPathVars() {
        // LinkedHashMap keeps CPUVARDIR ahead of ConfigName when callers iterate.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("CPUVARDIR", getPlatformArchitecture());
        map.put("ConfigName", getConfigurationName());
        return map;
    }

    @Override
    public Collection<InvokeTarget> getInvokeTargets() {
        return qnxDescriptor.getInvokeTargets();
    }

    @Override
    public Collection<String> getEntryPointIds() {
        return qnxDescriptor.getEntryPointIds();
    }

    /**
     * Scans the assets in order and returns the first one whose target path equals the argument,
     * or null. The argument must not be null because equals is called on it.
     */
    protected Asset findAsset(String targetPath) {
        for (Asset asset : getAssets()) {
            if (targetPath.equals(asset.getTargetPath())) {
                return asset;
            }
        }
        return null;
    }
}
