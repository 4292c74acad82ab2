/*
 * Declares the tool's command-line options in three help groups: checker switches, target
 * settings, then general options. Each option is a public field that BarChecker attaches handlers
 * to and reads after parsing. The constructor registers everything, so every field declared here
 * is non-null once an instance exists.
 */
package com.alrarix.bbt.barchecker;

import com.alrarix.bbt.packager.DefaultPackagerOutput;
import com.alrarix.bbt.packager.IPackagerOutput;
import com.alrarix.bbt.packager.Option;
import com.alrarix.bbt.packager.OptionList;

public class BarCheckerOptions extends OptionList 
{
    public Option CHECK_PIE;
    public Option CHECK_RELRO;
    public Option CHECK_NO_DEFAULT;
    
    public Option TARGET_ARCH;
    public Option TARGET_PLATFORM_VERSION;
    
    public Option TRACE;
    public Option VERSION;
    public Option VERBOSE;
    public Option HELP_A;
    public Option HELP;
    public Option HELP_H;
    public Option DEVICE;
    public Option PASSWORD;
    
    public void addOptions() 
    {
        addCheckerOptions();
        addTargetOptions();
        addGeneralOptions();
    }

    public void addCheckerOptions() 
    {
        // Entries with an empty description serve as group labels ahead of the options that follow
        // them.
        add("<checkers options>:", "");
        CHECK_NO_DEFAULT = add("-no-Wall", "disable all checks (use options to enable specific checkers)");
        CHECK_PIE = add("-Wpie", "check that elf files are position independent (PIE or dynamically linked object)");
        CHECK_RELRO = add("-Wrelro", "check that elf files has RELRO flag (Relocation Read Only)");
    }
    
    public void addGeneralOptions() 
    {
        add("<options>:", "");
        TRACE = addH("-trace", "trace commands");
        VERSION = add("-version", "print version");
        VERBOSE = addH("-verbose", "be verbose");
        VERBOSE.addAlias("-v");
        
        HELP_A = addA("-help-advanced", "print advanced options");
        HELP = add("-help", "print this help");
        HELP_H = addH("-help-hidden", "print hidden options and aliases");
        
        // NO_ARGS, EXPAND and FREE_ARG are inherited fields. BarChecker gives NO_ARGS a help
        // handler and FREE_ARG a path collector.
        NO_ARGS = optH(":no args:", "no argumements provided");
        EXPAND = add("@<options_file>",
                "read options/arguments from a file, with one command-line argument per line");
        
        FREE_ARG = optH("", "file or directory to check");
        // Each free argument carries exactly one value, the path to check.
        FREE_ARG.setNumArgs(1);
    }
    public void addTargetOptions() 
    {
        add("<target device options>:","");
        // Only "x86" changes behaviour in BarChecker; armle-v7, all or any other value selects the
        // ARM readelf.
        TARGET_ARCH = add("-platformArchitecture <arch>", "platform architecture, valid values are armle-v7, x86 and all");
        TARGET_PLATFORM_VERSION = addH("-platformVersion <version>", "platform version");
        DEVICE = addH("-device <deviceId>", "specify the IP address or the hostname of the target");
        PASSWORD = addH("-password <password>", "specify the device password");
    }
    public BarCheckerOptions(IPackagerOutput output) 
    {
        super(output);
        addOptions();
    }
    /**
     * Prints the help at the HIDDEN level, for inspecting how the option list is laid out.
     */
    public static void main(String[] args) 
    {
        DefaultPackagerOutput output = new DefaultPackagerOutput();
        new BarCheckerOptions(output).printHelp(Option.OptionVisibity.HIDDEN);
    }
    
    
}
