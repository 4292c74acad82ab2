/*
 * Declares the command-line options of the AIR packager on top of the common options, and changes
 * the help text and visibility of some inherited ones. Each add*Options hook first lets the
 * superclass register its options, then adds its own and stores the returned Option in a field.
 * BarAirPackager reads those fields after parsing. main prints the public help.
 */
package com.alrarix.bbt.airpackager;

import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.DefaultPackagerOutput;
import com.alrarix.bbt.packager.IPackagerOutput;
import com.alrarix.bbt.packager.Option;

public class AirOptions extends CommonOptions {
    /**
     * The fields are package-private so that BarAirPackager, in the same package, can read their
     * values.
     */
    Option FLEX_SDK;
    Option NO_AIR_VALIDATION;
    Option CAPTIVE_PATH;
    Option ANE;
    Option FORCE_AIR_VERSION;

    public AirOptions(IPackagerOutput output) {
        super(output);
    }

    @Override
    public void addPackagingOptions() {
        // Runs first so that TARGET_FORMAT, CONFIGURATION, ARG, ENV and COMMAND_LIST_ASSETS exist
        // before their help and visibility are changed below.
        super.addPackagingOptions();
        TARGET_FORMAT.setHelpMessage("specify a target format (bar|bar-debug|bar-emulator-captive-runtime|bar-emulator-captive-runtime-debug|bar-captive-runtime|bar-captive-runtime-debug). Debug format implies debugger connection on startup.");
        TARGET_FORMAT.setVisibility(Option.OptionVisibity.PUBLIC);
        FLEX_SDK = add("-flexsdk <path>", "specify a path to the external Flex SDK (used for validation)");
        NO_AIR_VALIDATION = addA("-noAirValidation", "turn off AIR validation");

        CAPTIVE_PATH = addA("-captiveRuntime <path>", "path to captive air runtime, it will be packaged with the application (for beta testing)");
        ANE = add("-ane < file>", "add the given AIR native extension package (.ane)");
        // Allows -ane to be given more than once; BarAirPackager collects every path through
        // getArgs.
        ANE.setMulti(true);
        FORCE_AIR_VERSION = addA("-forceAirVersion <ver>", "force air version to <ver> in app.xml");

        CONFIGURATION.setVisibility(Option.OptionVisibity.ADVANCED);
        ARG.setVisibility(Option.OptionVisibity.HIDDEN);
        ENV.setVisibility(Option.OptionVisibity.ADVANCED);
        COMMAND_LIST_ASSETS.setVisibility(Option.OptionVisibity.ADVANCED);
    }

    @Override
    public void addDeploymentOptions() {
        // Adds nothing of its own to the deployment options.
        super.addDeploymentOptions();
    }

    @Override
    public void addFileOptions() {
        super.addFileOptions();
        BUILD_VAR.setVisibility(Option.OptionVisibity.ADVANCED);
    }

    public static void main(String[] args) {
        // Prints only the options whose visibility is PUBLIC.
        new AirOptions(new DefaultPackagerOutput()).printHelp(Option.OptionVisibity.PUBLIC);
    }
}
