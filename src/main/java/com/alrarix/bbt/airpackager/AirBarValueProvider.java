/*
 * Supplies the values for a BAR package of an AIR application by combining the AIR application
 * descriptor with the platform descriptor kept by the superclass. Most getters read the AIR
 * descriptor directly. Entry point name, orientation and icons take the platform descriptor's
 * value first and fall back to the AIR descriptor when it is missing or empty. The AIR descriptor
 * stays null until setAirDescriptorFile runs, either directly or through the two-argument
 * constructor, so that call must come before any getter that reads it. The platform version is
 * derived from the AIR runtime version unless the superclass already supplies one.
 */
package com.alrarix.bbt.airpackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;
import com.alrarix.bbt.xml.AppDescriptorXml;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.SAXException;

public class AirBarValueProvider extends BbtBarValueProvider {
    private AppDescriptorXml airDescriptor;
    private File airFile;
    /**
     * Overrides the AIR runtime version read from the descriptor when it is mapped to a platform
     * version; null means the descriptor's value is used.
     */
    private String airVersion;

    public AirBarValueProvider(File airDescriptorFile, File qnxDescriptorFile) throws SAXException, IOException {
        super(qnxDescriptorFile);
        setAirDescriptorFile(airDescriptorFile);
    }

    /**
     * Leaves airDescriptor null, so setAirDescriptorFile has to be called before the AIR-backed
     * getters.
     */
    public AirBarValueProvider() {
    }


    public void setAirDescriptorFile(File airDescriptorFile) throws SAXException, IOException {
        // Parsing happens before airFile is assigned, so when parsing throws, airFile keeps its
        // previous value.
        airDescriptor = new AppDescriptorXml(airDescriptorFile);
        airFile = airDescriptorFile;
    }


    /**
     * Returns the file last given to setAirDescriptorFile, or null before it is called.
     */
    public File getAirXmlDescriptorFile() {
        return airFile;
    }

    @Override
    public String getEntryPointName(String entryPointId) {
        String name = null;
        // The superclass may throw IllegalArgumentException or return null; both cases fall
        // through to the AIR descriptor's name.
        try {
            name = super.getEntryPointName(entryPointId);
        } catch (IllegalArgumentException e) {
            // fall back to the name from the AIR descriptor
        }
        if (name == null) {
            name = airDescriptor.getName();
        }
        return name;
    }

    @Override
    public String getVersion() {
        return airDescriptor.getVersion();
    }

    @Override
    public String getApplicationId() {
        // Trimmed because the id comes from XML text that may carry surrounding whitespace.
        return airDescriptor.getApplicationId().trim();
    }

    @Override
    public String getOrientation(String entryPointId) {
        String orientation = qnxDescriptor.getOrientation(entryPointId);
        if (orientation == null) {
            orientation = airDescriptor.getOrientation();
        }
        return orientation;
    }

    @Override
    public Locale getLanguageLocale() {
        return airDescriptor.getLanguageLocale();
    }

    @Override
    public void setLanguageLocale(Locale languageLocale) {
        // The locale is set on both descriptors so that localized values from either one are in
        // the same language.
        airDescriptor.setLanguageLocale(languageLocale);
        qnxDescriptor.setLanguageLocale(languageLocale);
    }

    @Override
    public Collection<String> getIcons(String entryPointId) {
        Collection<String> icons = qnxDescriptor.getIcons(entryPointId);
        // Only an empty collection triggers the fallback, so the platform descriptor is expected
        // to return an empty collection rather than null when it has no icons.
        if (!icons.isEmpty()) {
            return icons;
        }
        return airDescriptor.getIcons();
    }

    @Override
    public String getDescription() {
        return airDescriptor.getDescription();
    }

    @Override
    public Set getUsedLocales() {
        return airDescriptor.getUsedLocales();
    }

    @Override
    public Set<Locale> getPackageLocales() {
        // The result is the union of the AIR descriptor's used locales and the platform
        // descriptor's package locales.
        Set<Locale> used = airDescriptor.getUsedLocales();
        used.addAll(qnxDescriptor.getPackageLocales());
        return used;
    }

    @Override
    public String getEntryPointPath(String entryPointId) {
        // The entryPointId is ignored; every entry point uses the AIR descriptor's descriptor-file
        // value.
        return airDescriptor.getDescriptorFile();
    }

    @Override
    public String getAssetsFolder(boolean isPublic) {
        // Public assets use the superclass layout, and private assets go under "air/".
        if (isPublic) {
            return super.getAssetsFolder(isPublic);
        }
        return "air/";
    }

    @Override
    public String getEntryPointType(String entryPointId) {
        if (isDebug()) {
            return "Qnx/AirDebug";
        }
        return "Qnx/Air";
    }

    @Override
    public String getPlatformVersion() {
        String version = super.getPlatformVersion();
        // A non-empty platform version from the superclass wins and is returned trimmed.
        if (version != null && version.length() > 0) {
            return version.trim();
        }
        String airVersion = this.airVersion;
        if (airVersion == null) {
            airVersion = airDescriptor.getAirVersion();
        }
        if (airVersion.matches("2\\.[0-5]") || airVersion.matches("1\\.[0-9]")) {
            return "1.0.0.0";
        } else if (airVersion.matches("2\\.[6-9]")) {
            return "1.0.6.0";
        } else if (airVersion.matches("3\\.[0-1]")) {
            return "1.0.8.0";
        }
        return null;
    }

    public void setAirVersion(String airVersion) {
        this.airVersion = airVersion;
    }

    @Override
    public Collection<String> getPermissions(boolean user, boolean system, String entryPointId) {
        Collection<String> perms = super.getPermissions(user, system, entryPointId);
        // "run_air_native" is added to the superclass's collection only when system permissions
        // are requested and the AIR descriptor has an extensions element.
        if (system) {
            if (airDescriptor.getChildOptional("extensions") != null) {
                perms.add("run_air_native");
            }
        }
        return perms;
    }

}
