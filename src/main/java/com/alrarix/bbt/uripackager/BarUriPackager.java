/*
 * Builds a BAR package whose entry points are web URIs, reusing the native packager's command-line
 * flow. main creates the tool and passes the arguments to runPackager. The UriValueProvider
 * installed here supplies the URI-specific values. createOptions hides the optional-file options,
 * so they never appear in help. finalizeBARPackager copies the command-line arguments into the BAR
 * stream before the inherited finalization runs.
 */
package com.alrarix.bbt.uripackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.nativepackager.BarNativePackager;
import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.Option;

import java.io.IOException;

/**
 * BBT command line entry to UriPackager
 *
 */
public class BarUriPackager extends BarNativePackager {

    protected String getToolName() {
        return "blackberry-uripackager";
    }

    protected void initializeProvider() {
        // Entry points then resolve to URIs from the descriptor, not to packaged asset files.
        setProvider(new UriValueProvider());
    }

    public static void main(String[] args) {
        new BarUriPackager().runPackager(args);
    }

    /**
     * Override Options to hide the optional file related options
     */
    @Override
    protected CommonOptions createOptions() {
        return new CommonOptions(this) {
            /**
             * Don't expose optional files option
             */
            public void addFileOptions() {
                // The inherited method runs first so the file options exist. They are then marked
                // HIDDEN, which leaves them out of the PUBLIC listing that printHelp prints.
                super.addFileOptions();
                GROUP_FILES.setVisibility(Option.OptionVisibity.HIDDEN);
                FILES_E.setVisibility(Option.OptionVisibity.HIDDEN);
                FILES_C.setVisibility(Option.OptionVisibity.HIDDEN);
            }
        };
    }

    /**
     * Prints usage help for the URI packager
     */
    @Override
    protected void printHelp() {
        printVersion();
        System.out.println("Application allows to create a BAR package from web url's and/or deploy the package to target platform");
        System.out.println("Usage:");
        System.out.println("  " + getToolName() + " [<commands>] [<options>] <bar-package> [<app-desc> <files>]");
        System.out.println("Where:");
        System.out.println("  <bar-package>           - a path for the output BAR file");
        System.out.println("  <app-desc>              - a path to the application descriptor file (bar-descriptor.xml)");
        System.out.println("  <files>                 - paths to files to include in a package (icon and scplashscreen)");
        // Only PUBLIC options are listed, so the file options hidden in createOptions are left
        // out.
        options.printHelp(Option.OptionVisibity.PUBLIC);
        System.out.println("Examples:");
        System.out.println("Create a development BAR file:");
        System.out.println("   " + getToolName() + " -package out.bar -devMode bar-descriptor.xml");
        System.out.println();
        System.out.println("Create a signed BAR file for publishing with (icon.png) asset:");
        System.out.println("   " + getToolName() + " -package out.bar -buildId buildId.txt " +
                "-sign -storepass 123456 bar-descriptor.xml icon.png");
    }

    /**
     * Stores the command line arguments in the BAR stream
     */
	@Override
	protected void finalizeBARPackager(BARPackager barPackager) throws IOException {
		// The arguments are set before delegating, so they are already on the stream when the
		// inherited finalization runs.
		barPackager.getBARStream().setArguments( getArguments() );
		super.finalizeBARPackager(barPackager);
	}

}
