/*
 * Lists every value the BAR packager asks for when it builds a manifest, together with a few
 * setters (locale, debug, runtime wrapper and configuration id). BbtBarValueProvider implements it
 * by forwarding most calls to a parsed descriptor. Entry-point methods take an entry-point id, and
 * getEntryPointIds lists the ids.
 */
package com.alrarix.bbt.packager;

import com.garrobex.tools.bar.PackageType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IBarManifestValueProvider {

    PackageType getPackageType();

    DeviceConfiguration getDeviceConfiguration();

    SystemData getSystemData();

    SystemType getSystemType();

    String getAuthor();

    String getAuthorId();

    String getPackageId();

    String getBuildId();

    String getPlatformArchitecture();

    String getPlatformVersion();

    Set<Locale> getPackageLocales();

    String getCategory();

    Collection<String> getIcons(String entryPointId);

    Map<String, String> getEntryPointProperties(String entryPointId);

    Map<String, String> getEnv(String entryPointId);

    List<String> getArguments(String entryPointId);

    Collection<String> getPermissions(boolean user, boolean system, String entryPointId);

    String getSplashScreen();

    Collection<String> getSplashScreens(String entryPointId);

    String getAssetType(String nameWithDir);

    String getEntryPointName(String entryPointId);

    Locale getLanguageLocale();

    void setLanguageLocale(Locale languageLocale);

    void setDebug(boolean debug);

    void setRuntimeWrapper(String runtimeWrapper);

    boolean isDebug();

    String getDescription();

    String getVersion();

    String getApplicationId();

    /**
     * The path before any packaging prefix; getEntryPoint gives the form written to the manifest,
     * which BbtBarValueProvider prefixes with "app/" and an optional assets folder.
     */
    String getEntryPointPath(String entryPointId);

    String getOrientation(String entryPointId);

    String getEntryPoint(String entryPointId);

    String getConfigurationId();

    /**
     * Returns the subfolder for public or non-public assets; null means none.
     */
    String getAssetsFolder(boolean isPublic);

    void setConfigurationId(String configurationId);

    boolean isEntryPointAnAsset();

    String getEntryPointType(String entryPointId);

    Collection<Asset> getAssets();

    /**
     * Turns a path from the descriptor into an absolute file-system path.
     */
    String resolveRelativePath(String path);

    Map<String, String> getPathVars();

    Collection<InvokeTarget> getInvokeTargets();

    Collection<String> getEntryPointIds();

}
