package com.alrarix.bbt.passpackager;

import com.garrobex.tools.bar.PackageType;
import com.alrarix.bbt.packager.BbtBarValueProvider;
import com.alrarix.bbt.packager.SystemData;
import com.alrarix.bbt.packager.SystemType;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PassValueProvider extends BbtBarValueProvider {

    private File jsonFile;

    @Override
    public PackageType getPackageType() {
        PackageType type = qnxDescriptor.getPackageType();
        if (type == null) {
            type = PackageType.SYSTEM_DATA;
        }
        return type;
    }

    @Override
    public boolean isEntryPointAnAsset() {
        return false;
    }

    @Override
    public String getApplicationId() {
        return "system.pass";
    }

    /**
     * Every entry-point id gets the same name, the application id.
     */
    @Override
    public String getEntryPointName(String entryPointId) {
        return getApplicationId();
    }
    
    
    /**
     * Matches a quoted key, a colon, and a value that runs up to the first comma or closing brace;
     * for {"name":"Gold","n":3} it yields name with "\"Gold\"" and n with 3.
     */
    private Pattern jsonValuePair = Pattern.compile(
            "\"([^\"]*)\"\\s*:\\s*([^,}]*)\\s*[,}]", Pattern.DOTALL);

    /**
     * Strips one pair of surrounding quotes from the raw value, so "\"Gold\"" becomes Gold;
     * unquoted values such as 3 pass through unchanged.
     */
    private String getStrVar(String key, String jsonText) {
       String value = getVar( key,  jsonText); 
       if (value != null && value.startsWith("\"")  && value.endsWith("\"")) {
           return value.substring(1, value.length()-1); 
       }    
       return value;
    }
    
    /**
     * Scans matches in text order and returns the first whose key equals the argument exactly, or
     * null if none matches; keys inside nested objects are matched too.
     */
    private String getVar(String key, String jsonText) {
        Matcher m = jsonValuePair.matcher(jsonText);
        while (m.find()) {
            String jsonKey = m.group(1);
            if (jsonKey.equals(key)) {
                return m.group(2);
            }
        }
        return null;
    }

    @Override
    public String getEntryPointPath(String entryPointId) {
        return qnxDescriptor.getUri(entryPointId);
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public SystemData getSystemData() {
        SystemData systemData = new SystemData();
        systemData.setRequires(getPlatformVersion());
        systemData.setType("pass");
        return systemData;
    }

    @Override
    public String getPlatformVersion() {
        return "10.1.0.0";
    }

    @Override
    public SystemType getSystemType() {
        SystemType systemType = new SystemType();  
        systemType.setType("pass");
        return systemType;
    }

    @Override
    public String getAssetsFolder(boolean isPublic) {
        // Public assets use the inherited folder, while everything else goes to "assets/".
        if (isPublic) {
            return super.getAssetsFolder(isPublic);
        } else {
            return "assets/";
        }
    }

    @Override
    public String getEntryPointType(String entryPointId) {
        return qnxDescriptor.getEntryPointType(entryPointId);
    }
    
    public void setJSonFile(File descFile) {
        jsonFile = descFile; 
    }
    
    
    /**
     * Expects a file path as its first argument and prints the application id to standard error.
     */
    public static void main(String[] args) {
        PassValueProvider prov = new PassValueProvider();
        prov.setJSonFile(new File(args[0]));
        System.err.println(prov.getApplicationId());
    }
    
    
}
