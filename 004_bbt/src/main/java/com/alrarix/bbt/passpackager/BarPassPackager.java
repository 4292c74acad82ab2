/*
 * Command-line packager for pass packages, built on the shared AbstractPackager flow. It plugs in
 * a PassValueProvider, signs with the "bbpass" alias when none is given, and rejects output names
 * that do not end in ".bbpass". Listed files and directories become package sources. One of them
 * must be named bbpass.json, and that file is passed to the provider. The command-line arguments
 * are written into the BAR stream before the base class finalizes the package.
 */
package com.alrarix.bbt.passpackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.SourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

public class BarPassPackager extends AbstractPackager {

    @Override
    protected String getToolName() {
        return "blackberry-passpackager"; 
    }

    @Override
    protected void initializeProvider() {
        setProvider(new PassValueProvider());        
    }
    
    @Override
    protected CommonOptions createOptions() {        
        return new CommonOptions() {            
            @Override
            public void addGeneralOptions() {
                super.addGeneralOptions();
            }               
        }; 
    }
    
    @Override
    protected void callSigner() throws Exception {
        // Fills in a default key alias only when the user gave none, then signs through the shared
        // path.
        if (alias == null) {
            alias = "bbpass";
        }
        super.callSigner();
    }
    
    public static void main(String[] args) {
        // Runs this packager unless explicitPackager(args) returns true.
        if (!explicitPackager(args)) {
            new BarPassPackager().runPackager(args);
        }
    }
    
    @Override
    protected void processSpecialOptions() {
        // Locale.ENGLISH keeps lowercasing independent of the default locale, so ".BBPASS" is
        // accepted too.
        if (!barFile.toLowerCase(Locale.ENGLISH).endsWith(".bbpass")) {
            throw new IllegalArgumentException("Output file must have .bbpass extension: " + barFile);
        }
    }
    
    @Override
    public void parseSourceFiles(ArrayList<String> sourceFiles, BARPackager barPackager) {
        for (int j = 0; j < sourceFiles.size(); j++) {
            String arg = sourceFiles.get(j);
            // Variables are substituted before the path is made canonical, so a substituted value
            // may itself be a relative path.
            arg = barPackager.substituteVariables(arg);
            File apath = canonicPath(arg);
            // A directory is added with its parent as the base, while a single file is stored
            // under its bare name.
            if (apath.isDirectory()) {
                // add package sources
                addSourceFromDir(apath, apath.getParentFile(), barPackager);
            } else {
                barPackager.addSourceWithPath(apath, apath.getName(), null);
            }
            // Each entry in the caller's list is replaced with its canonical path.
            sourceFiles.set(j, apath.getPath());
        }
        // Checked only after the loop, which does nothing on an empty list.
        if (sourceFiles.size() == 0) {
            throw new IllegalArgumentException("Missing files to be packaged");
        }
        // Locate the pass json among the sources and hand it to the provider
        Map<String, SourceFile> sources = barPackager.getSources();
        File descFile = null;
        // The name match ignores case; if several sources are named bbpass.json, the last one
        // iterated is used.
        for (Map.Entry<String, SourceFile> entry : sources.entrySet()) {
            File f = entry.getValue().getFile();
            if (f.getName().equalsIgnoreCase("bbpass.json")) {
                descFile = f;
            }
        }
        if (descFile == null) {
            throw new IllegalArgumentException("Expected bbpass.json file");
        }
        try {
            // The cast relies on the provider installed by initializeProvider.
            PassValueProvider provider = (PassValueProvider) barPackager.getProvider();
            provider.setDescriptor(null);
            provider.setJSonFile(descFile);
        } catch (SAXException e) {
            // Both exception types are turned into IllegalArgumentException with the original
            // message, matching the other input errors in this method.
            throw new IllegalArgumentException(e.getLocalizedMessage());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getLocalizedMessage());
        }

        
    }        
    
    @Override
    protected void printHelp() {
        printVersion();
        System.out.println("Application allows to create a pass package from json file");
        System.out.println("Usage:");
        System.out.println("  " + getToolName() + " [<options>] <bbpass-package> <files>...");
        System.out.println("Where:");
        System.out.println("  <bbpass-package>           - a path for the output file");
        System.out.println("  <files>                 - paths to files or directories to include in a package.\n" +
                           "  These paths can be absolute or relative to a current directory.\n");

        System.out.println("\nExamples:");
        System.out.println("Create a development pass file");
        System.out.println("   " + getToolName() + " out.bbpass bbpass.json");
        System.out.println();
        System.out.println("Create a signed file for publishing (all files are in mydir/ directory):");
        System.out.println("   " + getToolName() + " -package out.bbpass " + 
                           "-signDev -storepass 123456 mydir/");

    }
    
    @Override
    protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
        // Set before super.finalizeBARPackager, which completes the package.
        barPackager.getBARStream().setArguments(getArguments());
        super.finalizeBARPackager(barPackager);
    }
    
}
