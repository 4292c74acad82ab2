/*
 * Checks ELF binaries, given directly, found under directories or packed inside .bar archives, by
 * running an external readelf and passing its header output to the enabled checkers. run parses
 * options first; a help or version handler sets done, and the run then ends with 0 before anything
 * is checked. Otherwise it probes the readelf that matches the chosen architecture, walks every
 * path, and returns the reporter's error count, which main turns into exit status 1. Any
 * exception, including the RuntimeException from fatalError, gives status 2. The reporter, the
 * output and the checker manager are shared by all steps.
 */
package com.alrarix.bbt.barchecker;

import com.alrarix.bbt.bar.FileUtils;
import com.alrarix.bbt.barchecker.checkers.PieChecker;
import com.alrarix.bbt.barchecker.checkers.RelroChecker;
import com.alrarix.bbt.barchecker.exec.Command;
import com.alrarix.bbt.barchecker.exec.ZipHelper;
import com.alrarix.bbt.packager.Option;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarChecker implements ICheckerContext
{
    private static final String TOOL_VERSION = "1.0";

    /**
     * Replaceable through setReporter, and getReporter hands checkers whichever reporter is
     * current, so replace it before run.
     */
    private ProblemReporter reporter = new ProblemReporter();

    /**
     * The constructor passes this object to every checker in the manager as their context.
     */
    CheckerManager checkerManager = new CheckerManager();

    /**
     * Set by the help and version handlers during parsing, and it stops run before the external
     * tool is probed.
     */
    protected boolean done;

    private BarCheckerOptions options;

    /**
     * Assigned only in testExternalTools; checkElf dereferences it, so the probe must come before
     * processEntries.
     */
    private Command readelf;

    /**
     * Null unless -platformArchitecture was given. Only the exact value "x86" selects the x86
     * readelf; any other value, or none, selects the ARM one.
     */
    private String arch;

    private final DefaultBarCheckerOutput output = new DefaultBarCheckerOutput();
    
    
    /**
     * Throws rather than exiting, so main's catch prints "fatal:" and exits with status 2.
     */
    public void fatalError(String msg) 
    {
        throw new RuntimeException(msg);
    }
    public void setTrace(boolean on)
    {
        output.setTrace(on);
    }
    public void trace(String message)
    {
        output.printTrace(message);
    }
    public BarChecker()
    {
        checkerManager.setContext(this);
    }
    public static void main(String[] args) 
    {
        try 
        {
            BarChecker tool = new BarChecker();
            int count = tool.run(args);
            // Any reported error gives exit status 1, while a clean run falls through with status
            // 0.
            if (count != 0) System.exit(1);
        } 
        catch (Exception e) 
        {
            System.err.println("fatal: " + e.getMessage());
            System.exit(2);
        }   
    }
    public void setReporter(ProblemReporter r)
    {
        if (r == null) throw new NullPointerException();
        reporter = r;
    }
    public void redirectOut(PrintStream stream)
    {
        if (stream == null) throw new NullPointerException();
        output.setOutputStream(stream);
    }
    public void redirectErr(PrintStream stream)
    {
        if (stream == null) throw new NullPointerException();
        output.setErrorStream(stream);
        // The reporter prints problems itself, so it must follow the same error stream.
        reporter.redirectErr(stream);
    }
    public int run(String[] args) 
    {
        List<String> remaining = parseCommandLineOptions(args);
        if (done) return 0;
        trace("start");
        testExternalTools();
        processEntries(remaining);
        trace("done");
        return reporter.getErrCount();
    }

    /**
     * Builds the readelf command for the architecture with --version and runs it once. If it
     * cannot run, one error is recorded, checkElf later skips every binary, and run still returns
     * at least 1.
     */
    private void testExternalTools() {
        if ("x86".equals(arch))
        {
            this.readelf = new Command("ntox86-readelf", "--version");            
        }else
        {
            this.readelf = new Command("ntoarmv7-readelf", "--version");
        }
        this.readelf.runTest();
        if (!this.readelf.isValid())
        {
            this.reporter.error(null, "Cannot run " + this.readelf.getName());
        }
    }
    protected void processEntries(List<String> rem) 
    {
        File[] files = new File[rem.size()];
        int i = 0;
        for (String f: rem) files[i++] = new File(f);
        
        // Directories are flattened into their files first, so each entry below is a plain path,
        // which may not exist.
        List<File> list = createProcessingList(files, new ArrayList<File>());
        for (File f: list) 
        {
            try 
            {
                // Problems are printed relative to this top-level file. For example, an ELF
                // extracted from app.bar reports as "ERROR: app.bar: lib.so: ...".
                reporter.setMainFile(f);
                // The choice rests on the suffix alone; every other path is tested for the ELF
                // magic bytes.
                if (f.getName().endsWith(".bar"))
                    processBar(f);
                else
                    checkFile(f);
                // Prints a summary in verbose mode only. errCount is never reset between files, so
                // the count is cumulative.
                reporter.done();
            } 
            catch (IOException e) 
            {
                fatalError(e.getMessage());
            }
        }
        
    }
    private void checkFile(File file) 
    {
        trace("processing file " + file);
        try 
        {
            // Missing files and files of 4 bytes or fewer are skipped without a report, and so are
            // files that are not ELF.
            if  (file.exists() && file.length() > 4)
            {
                byte[] data = FileUtils.readFileHeader(file, 4);
                if (FileUtils.isElfBytes(data))
                {
                    checkElf(file);
                }
            }
        } 
        catch (IOException e) 
        {
            reporter.error(file, "Cannot open or read file: " + e.getMessage());
        }
    }
    
    /**
     * Walks depth-first. Children are visited in the order listFiles returns them, and result is
     * filled in place and returned.
     */
    private List<File> createProcessingList(File[] files, List<File> result)
    {
        for (int i=0; i<files.length; i++) 
        {
            File f = files[i];
            if (f.isDirectory())
            {
                File[] children = f.listFiles();
                // listFiles() returns null for unreadable directories
                if (children != null)
                {
                    createProcessingList(children, result);
                }
            }else
            {
                result.add(f);
            }
        }
        return result;
    }
    protected void processBar(File barFile) throws IOException
    {
        trace("processing bar " + barFile);
        checkElfFilesInBar(barFile);
    }
    protected void checkElfFilesInBar(File barFile) throws IOException 
    {
        ZipHelper zipHelper = new ZipHelper(barFile);
        // Creating and then deleting a temp file reserves a unique name, which is then made a
        // directory for the extracted entries.
        File tmpDir = File.createTempFile("bar", "dir");
        tmpDir.delete();
        tmpDir.mkdir();
        // Only archive entries that match the given type string are extracted and checked.
        List<File> files = zipHelper.extractByType(tmpDir, "Qnx/Elf");
        for (File file: files) 
        {
            checkElf(file);
        }
        if (files.size() == 0)
        {
            trace("no elf files found");
        }
        // Removes the extracted files together with the folder.
        FileUtils.removeFileTree(tmpDir);
    }
    protected void checkElf(File file)
    {
        if (this.readelf.isValid())
        {
            trace("processing binary " + file.getName());
            try
            {
                // readelf -e prints the file, program and section headers, and that captured text
                // is what the checkers receive.
                int code = this.readelf.runWithArgs("-e", file.toString());
                String header = this.readelf.getOutput();
                if (code == 0)
                {
                    this.checkerManager.runElfCheckers(file, header);
                }else
                {
                    // A nonzero exit code puts readelf's output in the report as an error against
                    // the current main file.
                    reporter.error(null, header);
                }
            } catch (IOException e)
            {
                fatalError(e.getMessage());
            } catch (InterruptedException e)
            {
                fatalError(e.getMessage());
            }   
        }
    }
    protected BarCheckerOptions createOptions()
    {
        return new BarCheckerOptions(output);
    }
    /**
     * Each help variant prints the options for its visibility level and sets done, so run returns
     * 0 without probing or checking anything.
     */
    public void createHelpHandlers()
    {
        options.NO_ARGS.setHandler(new Option.OptionHandler() 
        {
            public void run() 
            {
                printHelp(options.getHelp(Option.OptionVisibity.PUBLIC));
                done = true;
            }
        });
        options.HELP.setHandler(new Option.OptionHandler() 
        {
            public void run() 
            {
                printHelp(options.getHelp(Option.OptionVisibity.PUBLIC));
                done = true;
            }
        });
        options.HELP_A.setHandler(new Option.OptionHandler() 
        {
            public void run() 
            {
                printHelp(options.getHelp(Option.OptionVisibity.ADVANCED));
                done = true;
            }
        });
        options.HELP_H.setHandler(new Option.OptionHandler() 
        {
            public void run() 
            {
                printHelp(options.getHelp(Option.OptionVisibity.HIDDEN));
                done = true;
            }
        });
        options.VERSION.setHandler(new Option.OptionHandler() 
        {
            public void run() 
            {
                printVersion();
                done = true;
            }
        });
        // Trace and verbose do not end the run; they only switch output state, and verbose also
        // switches the reporter.
        options.TRACE.setHandler(new Option.OptionHandler() 
        {
            public void run() 
            {
                output.setTrace(opt.isSet());
            }
        });
        options.VERBOSE.setHandler(new Option.OptionHandler() 
        {
            public void run() 
            {
                boolean verbose = opt.isSet();
                output.setVerbose(verbose);
                reporter.setVerbose(verbose);
            }
        });
    }

    protected void printVersion() 
    {
        PrintStream out = output.getOutputStream();
        out.println("blackberry-barchecker version " + TOOL_VERSION);
        out.println("Copyright (C) 2010-2014 BlackBerry Limited");
    }
    
    protected void printHelp(String help) 
    {
        printVersion();
        PrintStream out = output.getOutputStream();
        out.println("Application validates that bar file is build correctly, according to security rules and guidlines, and compatible with specified target platform");
        out.println("Usage: blackberry-barchecker [options] <files...>");
        out.print(help);
        out.flush();
        out.println("<files...>             - specify file or directory to check");
    }
    
    /**
     * Free arguments, which are the paths to check, are collected into remArgs, the list that
     * parseCommandLineOptions returns.
     */
    public void createFilesHandler(final ArrayList<String> remArgs)
    {
        Option.OptionHandler filesHandler = new Option.OptionHandler() 
        {
            public void run() 
            {
                if (opt == options.FREE_ARG) 
                    remArgs.add(opt.getValue());
            }
        };
        options.FREE_ARG.setHandler(filesHandler);
    }
    List<String> parseCommandLineOptions(String[] argsOrig) 
    {
        // Options are rebuilt on each parse, so handlers must be attached after this and before
        // parseOptions.
        options = createOptions();
        
        ArrayList<String> remArgs = new ArrayList<String>();
        
        createHelpHandlers();
        createFilesHandler(remArgs);
        
        ArrayList<String> cmdArgs = new ArrayList<String>();
        // parseOptions gets a mutable copy, which leaves argsOrig untouched.
        cmdArgs.addAll(Arrays.asList(argsOrig));
        
        //parse args      
        options.parseOptions(cmdArgs);
        // Skipped after help or version, so checker and architecture settings apply only to real
        // runs.
        if (!this.done)
        {
            processOptions();
        }
        return remArgs;
    }
        
    private void processOptions() {
        
        // Order matters here. -no-Wall turns all checkers off first, then -Wpie and -Wrelro turn
        // single ones back on; for example, "-no-Wall -Wrelro" leaves only RelroChecker enabled.
        if (options.CHECK_NO_DEFAULT.isSet())
        {
            this.checkerManager.setEnabled(false);
        }
        if (options.CHECK_PIE.isSet())
        {
            this.checkerManager.setEnabled(PieChecker.class, true);
        }
        if (options.CHECK_RELRO.isSet())
        {
            this.checkerManager.setEnabled(RelroChecker.class, true);
        }
        if (options.TARGET_ARCH.isUsed())
        {
            this.arch = options.TARGET_ARCH.getValue();
            
        }
    }
    public ProblemReporter getReporter()
    {
        return this.reporter ;
    }
    
    
    



  
}
