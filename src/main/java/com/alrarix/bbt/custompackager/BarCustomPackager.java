/*
 * Command-line BAR packager that builds a package from arbitrary files, reusing the native
 * packager's flow with its own value provider and options. initializeProvider installs
 * CustomValueProvider, and createOptions exposes the application type option publicly.
 * finalizeBARPackager passes the command-line arguments into the BAR stream before the inherited
 * finalization runs.
 */
package com.alrarix.bbt.custompackager;

import com.alrarix.bbt.bar.BARPackager;
import com.alrarix.bbt.nativepackager.BarNativePackager;
import com.alrarix.bbt.nativepackager.NativeOptions;
import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.Option;

import java.io.IOException;

public class BarCustomPackager extends BarNativePackager {

	@Override
	protected String getToolName() {
		return "blackberry-custompackager"; //$NON-NLS-1$
	}

	@Override
	protected void initializeProvider() {
		setProvider(new CustomValueProvider());
	}

	/**
	 * Returns the default options object specific for this packager tool
	 */
	@Override
	protected CommonOptions createOptions() {
		// Anonymous NativeOptions subclass. It changes APPTYPE's visibility after the inherited
		// general options are added, so APPTYPE already exists when it is updated.
		return new NativeOptions(this) {
			@Override
			public void addGeneralOptions() {
				super.addGeneralOptions();
				// Update native packager option for custom
				APPTYPE.setVisibility(Option.OptionVisibity.PUBLIC);
			}
		};
	}

	public static void main( String[] argsOrig )  {
		// The packager runs only when explicitPackager returns false for the given arguments.
		if( !explicitPackager( argsOrig ) ) {
			BarCustomPackager packager = new BarCustomPackager();
			packager.runPackager( argsOrig );
		}
	}
	
	@Override
	protected void printHelp() {
		printVersion();
		System.out.println( "Application allows to create a BAR package from any files and/or deploy the package to target platform" );
		System.out.println( "Usage:");
		System.out.println( "  " + getToolName() + " [<commands>] [<options>] <bar-package> [<app-desc> <files>]" );
		System.out.println( "Where:" );
		System.out.println( "  <bar-package>           - a path for the output BAR file" );
		System.out.println( "  <app-desc>              - a path to the application descriptor file (bar-descriptor.xml)" );
		System.out.println( "  <files>                 - paths to files or directories to include in a package.\n" +
				"  These paths can be absolute or relative to a current directory.\n" +
				"  The resulting location in the package would be a tail path of the file, unless overridden by -C or -e options:" );
		// Only options with PUBLIC visibility are listed, which now includes APPTYPE.
		options.printHelp( Option.OptionVisibity.PUBLIC );
		System.out.println( "\nExamples:" );
		System.out.println( "Create a development BAR file with (file1,locale) assets:" );
		System.out.println( "   " + getToolName() + " -package out.bar bar-descriptor.xml file1 -C /tmp /tmp/locale/" );
		System.out.println( );
		System.out.println( "Create a signed BAR file for publishing with (file1) assets:" );
		System.out.println( "   " + getToolName() + " -package out.bar -buildId buildId.txt " +
				"-sign -storepass 123456 bar-descriptor.xml file1"
		);
	}
	
	@Override
	protected void finalizeBARPackager(BARPackager barPackager)
			throws IOException {
		// Arguments are set on the BAR stream before the superclass finalizes the packager, so
		// they are in place when it completes.
		barPackager.getBARStream().setArguments(getArguments());
		super.finalizeBARPackager(barPackager);
	}
}
