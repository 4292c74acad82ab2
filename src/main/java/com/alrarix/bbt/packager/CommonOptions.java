/*
 * Declares the packager's command-line options as public fields and fills them in from the
 * constructor by calling addOptions. addOptions registers entries group by group: commands,
 * packaging, signing, files, deployment and general options. Each group starts with a header entry
 * that has an empty description. Callers keep the returned Option handles and compare parsed input
 * against these fields, so each field stays null until its group method has run. main prints the
 * help text for every entry at the HIDDEN visibility level.
 */
package com.alrarix.bbt.packager;

/**
 * List of common options for different tools.
 */
public class CommonOptions extends OptionList {

    /**
     * Holds the header entry of its group; the commands, deployment and general headers are
     * registered with no field kept.
     */
    public Option GROUP_PACKAGING;

    public Option COMMAND_PACKAGE;

    public Option TARGET_FORMAT;
    public Option COMMAND_LIST_MANIFEST;

    public Option NO_BARVALIDATION;
    public Option COMMAND_LIST_ASSETS;

    public Option BAR_VERSION;

    public Option BUILD_ID;

    public Option APP_VERSION;
    public Option BUILD_ID_FILE;
    public Option DEV_MODE;
    public Option DEBUG_TOKEN;
    public Option COMMAND_TARGET_FILE_MAP;
    public Option COMMAND_PACKAGE_MANIFEST;
    public Option PACKAGE_ID;
    public Option GROUP_SIGNING;
    public Option COMMAND_SIGN;
    public Option COMMAND_SIGNDEV;

    /**
     * Has no fixed default here; the help text names the default path from
     * AbstractPackager.getDefaultKeyStore, computed at construction time.
     */
    public Option KEYSTORE;

    public Option STOREPASS;

    public Option COMMAND_SIGNRIM;

    public Option CSKPASS;
    public Option COMMAND_INSTALL;

    public Option COMMAND_LAUNCH;
    public Option COMMAND_INSTALL_DT;
    public Option COMMAND_GENERATE_DT;
    public Option COMMAND_RENEW_DT;
    public Option DEBUG_HOST;

    public Option DEVICE;
    public Option USER;
    public Option PASSWORD;

    public Option ALIAS;

    public Option TRACE;

    public Option PLATFORM_SDK;

    public Option AUTHOR;

    public Option VERSION;

    public Option VERBOSE;

    public Option NO_VALIDATION;

    public Option ENV;

    public Option ARG;

    public Option CONFIGURATION;

    public Option BUILD_VAR;

    public Option FILES_C;

    public Option FILES_E;

    public Option HELP_A;

    public Option HELP;

    public Option HELP_H;

    public Option PLATFORM_ARCH;

    public Option PLATFORM_VERSION;

    public Option GROUP_FILES;

    public Option APPTYPE;

    public Option COMMAND_GENERATE_XML;

    /**
     * The calls run in a fixed order, so the entries are registered in this order. A subclass can
     * override any group method to change its entries, because the constructor goes through this
     * method.
     */
    public void addOptions() {

        addCommands();

        addPackagingOptions();

        addSigningOptions();

        addFileOptions();

        addDeploymentOptions();

        addGeneralOptions();
    }

    protected void addCommands() {
        // A header entry with an empty description, which marks the start of a group rather than
        // an option that can be used on its own.
        add("<commands>:", "");
        COMMAND_PACKAGE = add("-package", "package assets into a unsigned BAR file (default)");
        COMMAND_INSTALL = add("-installApp", "install the package");
        COMMAND_LAUNCH = add("-launchApp", "launch the application (without installing)");
        COMMAND_LIST_ASSETS = add("-list", "list all files in the resulting package (for debugging of packaging issues)");
        COMMAND_LIST_MANIFEST = add("-listManifest", "print BAR manifest (for debugging of packaging issues)");
        COMMAND_INSTALL_DT = add("-installDebugToken", "install debug token to the device");
        COMMAND_GENERATE_DT = add("-generateDebugToken", "request and generate new debug token using device PIN");
        COMMAND_RENEW_DT = add("-renewDebugToken", "request and generate debug token using PIN from existing token, replacing it");
        COMMAND_SIGN = add("-sign", "sign the package for publishing (requires an Internet connection)");
        COMMAND_SIGNDEV = addH("-signDev", "sign the package with the developer's certificate");
        COMMAND_SIGNRIM = addH("-signRIM", "sign the package with RIM's signature (requires an Internet connection)");
        COMMAND_TARGET_FILE_MAP = addH("-targetFileMap", "print mapping of host file to target file locations");
        COMMAND_PACKAGE_MANIFEST = addH("-packageManifest", "package manifest files into a BAR file");
    }

    public void addDeploymentOptions() {
        add("<deployment options>:", "");
        DEVICE = add("-device <deviceId>", "specify the IP address or the hostname of the target");
        USER = addH("-user <user>", "user name for device authorization");
        PASSWORD = add("-password <password>", "specify the device password");
        DEBUG_HOST = add("-debugHost <host>", "specify the address of the host (for debugger connection)");
        // "-connect" is accepted as another spelling of -debugHost.
        DEBUG_HOST.addAlias("-connect");
    }

    public void addGeneralOptions() {
        add("<options>:", "");
        PLATFORM_SDK = addA("-platformsdk <path>", "specify the location of the BlackBerry SDK");
        COMMAND_GENERATE_XML = add("-generateXml < file>", "generate template bar-descriptor.xml and store it in < file>");
        TRACE = addH("-trace", "trace commands");
        APPTYPE = addH("-appType <type>", "specify application type, where <type> is native, air, uri, python or custom");
        VERSION = add("-version", "print version");
        VERBOSE = addH("-verbose", "be verbose");
        HELP_A = add("-help-advanced", "print advanced options");
        HELP = add("-help", "print this help");
        HELP_H = addH("-help-hidden", "print hidden options and aliases");
        // NO_ARGS, EXPAND and FREE_ARG are not declared in this class, so they come from
        // OptionList.
        NO_ARGS = optH(":no args:", "no argumements provided");
        EXPAND = add("@<options_file>", "read options/arguments from a file, with one command-line argument per line");
        // The entry with an empty name stands for a bare file or directory argument, and
        // setNumArgs(1) lets it take exactly one value.
        FREE_ARG = optH("", "file or directory");
        FREE_ARG.setNumArgs(1);
    }

    public void addFileOptions() {
        GROUP_FILES = add("<path options>:", "");
        // The help text for -C is built from two joined literals, with no space after the
        // semicolon.
        FILES_C = add("-C <dir>", "use <dir> as a root directory;" + "all files that follow will be used with tail paths in the final package");
        FILES_E = add("-e < file> <path>", "save a < file> with the provided <path> in the package");
        // -e takes two values: a local file, then its path inside the package.
        FILES_E.setNumArgs(2);
        BUILD_VAR = addA("-D <var>=<value>", "set variables used to resolve paths; " + "can be used multiple times to specify more than once");
    }

    public void addPackagingOptions() {
        GROUP_PACKAGING = add("<packaging options>:", "");
        TARGET_FORMAT = addA("-target <format>", "specify a target format (bar|bar-debug). Debug format implies debugger connection on startup.");
        NO_BARVALIDATION = addA("-noBarValidation", "turn off BAR validation");
        NO_VALIDATION = addA("-no-validation", "turn off all validation (deprecated)");
        BAR_VERSION = addA("-barVersion <version>", "run in compatibility mode (specifying the older version to be compatible with)");
        BUILD_ID = add("-buildId <id>", "set the build ID (the fourth segment of the version). Must be a number from 0 to 65535");
        BUILD_ID_FILE = add("-buildIdFile < file>", "set the build ID from an existing file, save new incremented version to the same file");
        DEV_MODE = add("-devMode", "package in development mode; required to run unsigned applications and access application data remotely");
        APP_VERSION = add("-appVersion <X.Y.Z>",
                "app version (the first three segments of the version). Each must be a number from 0 to 65535. Not all 0.");
        DEBUG_TOKEN = add("-debugToken <token>", "use debug token credentials to generate author and authorId (only usable with -devMode)");
        AUTHOR = addA("-author <author>", "set author name, only useful in development mode");
        // "-publisher" is accepted in place of -author.
        AUTHOR.addAlias("-publisher");
        ENV = addA("-env <var>=<value>", "set an extra environment variable for the runtime; can be used multiple times to specify more than one");
        // setMulti lets -env appear more than once, one variable per use; -arg below is handled
        // the same way.
        ENV.setMulti(true);
        ARG = addA("-arg <value>", "set a command line argument; can be used multiple times to specify more than one");
        ARG.setMulti(true);
        CONFIGURATION = add("-configuration <id-or-name>", "specify which configuration to use from the bar descriptor");
        PLATFORM_ARCH = addA("-platformArchitecture <arch>", "set platform architecture, valid values are armle-v7, x86 and all");
        PLATFORM_VERSION = addA("-platformVersion <version>", "set platform version");
        PACKAGE_ID = addA("-packageId <id>", "set the package id (only used when bar file is not signed)");
    }

    public void addSigningOptions() {
        GROUP_SIGNING = add("<signing options>:", "");
        // The default keystore path is read each time this method runs, so the help text shows the
        // value current at construction.
        KEYSTORE = add("-keystore <store>", "specify a path to a keystore file, default is " + AbstractPackager.getDefaultKeyStore());
        STOREPASS = add("-storepass <pass>", "specify the password for the certificate store");
        CSKPASS = addA("-cskpass <pass>", "specify the password for the long-lived key");
        ALIAS = addA("-alias <pass>", "specify signing alias");
    }

    public CommonOptions(IPackagerOutput output) {
        super(output);
        // Runs after super(output), and the fields have no initializers, so the Options assigned
        // here are not reset afterwards.
        addOptions();
    }

    public static void main(String[] args) {
        // Uses a DefaultPackagerOutput, so the help goes wherever that output writes.
        CommonOptions options = new CommonOptions(new DefaultPackagerOutput());
        options.printHelp(Option.OptionVisibity.HIDDEN);
    }
}
