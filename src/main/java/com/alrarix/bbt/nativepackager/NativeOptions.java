/*
 * Extends the common packager options for native packaging: the packaging options are inherited
 * unchanged, the debug-host deployment option is marked hidden, and a main method prints help for
 * public visibility.
 */
package com.alrarix.bbt.nativepackager;

import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.DefaultPackagerOutput;
import com.alrarix.bbt.packager.IPackagerOutput;
import com.alrarix.bbt.packager.Option;

public class NativeOptions extends CommonOptions {
    public NativeOptions(IPackagerOutput output) {
        super(output);
    }

	@Override
	public void addPackagingOptions() {
        super.addPackagingOptions();
	}

	@Override
	public void addDeploymentOptions() {
        super.addDeploymentOptions();
        // Set after the superclass call, so this visibility is the last one applied.
        DEBUG_HOST.setVisibility(Option.OptionVisibity.HIDDEN);
    }

	/*for debug only*/
	public static void main(String[] args) {
		IPackagerOutput output = new DefaultPackagerOutput();
		// Builds the options on a default output and requests help at PUBLIC visibility.
		new NativeOptions(output).printHelp(Option.OptionVisibity.PUBLIC);
	}
}
