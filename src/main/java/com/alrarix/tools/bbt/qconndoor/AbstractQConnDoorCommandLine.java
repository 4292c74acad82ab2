/*
 * Base class for a command-line tool that parses arguments into named options, sets up console
 * logging, and then hands off to a subclass's createConnection. run drives the flow.
 * parseCommandLineOptions first fires switch-only actions such as help or version, then registers
 * a console logger at the chosen level. It then fills positional options in declaration order,
 * reads the value that follows each switch, prompts for empty password-style values and validates
 * every option. Any failure becomes a logged fatal error with exit code 1. Subclasses add options
 * through the constructor and later read values from the shared options map, for example through
 * loadSSHKey.
 */
package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.logging.ConsoleLogger;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractQConnDoorCommandLine {
	/**
	 * Version of this tool
	 */
	private static final String TOOL_VERSION = "1.2.0"; //$NON-NLS-1$

	/**
	 * Port to connect to on the target
	 */
	protected static final int QCONNDOOR_PORT = 4455;

	// Names of options
	protected static final String TARGET_HOST_OPTION_NAME = "targetHost";
	protected static final String DEVICE_PASSWORD_OPTION_NAME = "password";
	protected static final String SSH_PUBLIC_KEY_OPTION_NAME = "sshPublicKey";
	protected static final String TARGET_VERSION_OPTION_NAME = "targetVersion";
	protected static final String VERSION_OPTION_NAME = "version";
	protected static final String HELP_OPTION_NAME = "help";
	protected static final String VERBOSE_OPTION_NAME = "verbose";
	protected static final String VERBOSITY_OPTION_NAME = "verbosity";
	protected static final String QUIET_OPTION_NAME = "quiet";

	// The identifier to use to refer to this utility
	private String identifier;

	/**
	 * Starts at INFO. The verbose and quiet actions change it before the first console logger is
	 * built, and a valid verbosity value replaces it during validation.
	 */
	private ILog.LoggingLevel loggingLevel = ILog.LoggingLevel.INFO;

	/**
	 * Insertion-ordered, so declaration order fixes the help layout, the order in which positional
	 * values are assigned, and the order in which action options fire. Keys are option names. An
	 * additional option that reuses a name replaces the built-in one but keeps its position.
	 */
	private Map<String, Option> options;

	/**
	 * Callers get a read-only view of the map, but the Option objects inside are the same mutable
	 * instances.
	 */
	public Map<String, Option> getOptions() {
		return Collections.unmodifiableMap(options);
	}
	/**
	 * Listener currently registered with the shared log, kept so that verbosity validation can
	 * remove it before registering a replacement.
	 */
	private ConsoleLogger consoleLogger;
	
	/**
	 * Registers the built-in options first, then any additional ones; a null list adds none.
	 * Option constructor arguments run: name, identifier, description, example, default, optional,
	 * shown in help, positional, alternate names.
	 */
	public AbstractQConnDoorCommandLine(String identifier, List<Option> additionalOptions) {
		this.identifier = identifier;
		this.options = new LinkedHashMap<String, Option>();
		options.put(TARGET_HOST_OPTION_NAME, 
				new Option(TARGET_HOST_OPTION_NAME, "<target-host>", 
						"Hostname of target you wish to connect with", "192.168.1.100", null, false, true, true, 
								Collections.singletonList("targetHost")));
		// isPasswordOptional is called while this constructor runs, so an override must not depend
		// on the subclass's own fields, which are not yet initialised at that point.
		options.put(DEVICE_PASSWORD_OPTION_NAME,
				new Option(DEVICE_PASSWORD_OPTION_NAME, "<device-password>", 
						"Device password of the target", "password", null, isPasswordOptional(), true, false,
								Collections.singletonList("devicePassword")));
		// Defaults to .ssh/id_rsa.pub under the user's home directory, so loadSSHKey reads that
		// file when no path is given.
		options.put(SSH_PUBLIC_KEY_OPTION_NAME,
				new Option(SSH_PUBLIC_KEY_OPTION_NAME, "<ssh-public-key>", "Path to public key (RSA) to install on device",
						null, getDefaultSSHKeyFile().getPath(), true, true, false, Collections.<String>emptyList()));
		// Defaults to 2 and is hidden from help. validate accepts only the integers 1 and 2, so
		// "3" or "abc" produces an error message.
		options.put(TARGET_VERSION_OPTION_NAME,
				new Option(TARGET_VERSION_OPTION_NAME, "<target-version>", "Version of qconndoor on the target",
						null, Integer.toString(2), true, false, false, Collections.<String>emptyList()) {
					@Override
					public String validate() {
						String result = super.validate();
						if(result == null) {
							int version;
							try {
								version = Integer.parseInt(getValue());
							} catch(NumberFormatException e) {
								return "targetVersion must be an integer";
							}
							if(version <= 0 || version > 2) {
								return "This version of " + AbstractQConnDoorCommandLine.this.identifier + " only supports versions "
										+ Integer.toString(2) + " and lower";
							}
						}
						return result;
					}
				});
		// Also reachable as -v. Validation maps 0, 1 and 2 to INFO, DEBUG1 and DEBUG2 and swaps
		// the console listener, because by then the logger built from the earlier level is already
		// registered.
		options.put(VERBOSITY_OPTION_NAME,
				new Option(VERBOSITY_OPTION_NAME, "<verbosity>", "Verbosity level.", null, null, true, false, false,
						Collections.singletonList("v")) {
					@Override
					public String validate() {
						String result = super.validate();
						int verbosity = 0;
						if(result == null && getValue() != null) {
							try {
								verbosity = Integer.parseInt(getValue());
								switch(verbosity) {
									case 0:
										loggingLevel = ILog.LoggingLevel.INFO;
										break;
									case 1:
										loggingLevel = ILog.LoggingLevel.DEBUG1;
										break;
									case 2:
										loggingLevel = ILog.LoggingLevel.DEBUG2;
										break;
									default:
										return "verbosity must be a number between 0 and 2";
								}
								
								ILog.INSTANCE.removeLoggingListener(consoleLogger);
								consoleLogger = new ConsoleLogger(loggingLevel);
								ILog.INSTANCE.addLoggingListener(consoleLogger);
								
							} catch(NumberFormatException e) {
								return "verbosity must be a number between 0 and 2";
							}
						}
						// A parse error or out-of-range value returns earlier, so reaching here
						// means the level was applied or no value was given.
						return null;
					}
				});
		// Action options take no value and run before logging is set up. Help and version print
		// their output and then exit the process.
		options.put(HELP_OPTION_NAME, new ActionOption(HELP_OPTION_NAME) {
			@Override
			public void performAction() {
				printHelp();
			}
		});
		options.put(VERSION_OPTION_NAME, new ActionOption(VERSION_OPTION_NAME) {
			@Override
			public void performAction() {
				printVersion();
			}
		});
		// verbose and quiet only set the level used when the console logger is created. Because
		// actions fire in map order, quiet wins when both are given.
		options.put(VERBOSE_OPTION_NAME, new ActionOption(VERBOSE_OPTION_NAME) {
			@Override
			public void performAction() {
				loggingLevel = ILog.LoggingLevel.DEBUG2;
			}
		});
		options.put(QUIET_OPTION_NAME, new ActionOption(QUIET_OPTION_NAME) {
			@Override
			public void performAction() {
				loggingLevel = ILog.LoggingLevel.ERROR;
			}
		});
		if(additionalOptions != null) {
			for(Option option : additionalOptions) {
				options.put(option.getName(), option);
			}
		}
	}

	
	/**
	 * Parsing comes first, so createConnection runs only after every option has validated. A
	 * SecureTargetConnectionException ends the run with no output and no exit call. Runtime and
	 * unexpected errors also print a stack trace before the fatal message.
	 */
	protected void run(String[] args) {
		try {
			parseCommandLineOptions(args);
			createConnection();
		} catch(SecureTargetConnectionException e) {
			// Intentionally ignored
		} catch(IllegalArgumentException e) {
			printFatalError(e);
		} catch(MalformedURLException e) {
			printFatalError(e);
		} catch(IOException e) {
			printFatalError(e);
		} catch(RuntimeException e) {
			e.printStackTrace();
			printFatalError(e);
		} catch(Throwable e) {
			e.printStackTrace();
			printFatalError(e);
		}
		
	}
	
	public abstract void createConnection() throws Exception;

	/**
	 * Switch-only option: optional, hidden from help, not positional and without alternate names.
	 * The value pass skips it because it takes no following argument.
	 */
	protected abstract static class ActionOption extends Option {
		public ActionOption(String name) {
			super(name, "", "", "", "", true, false, false, Collections.<String> emptyList());
		}

		public abstract void performAction();
	}

	private void parseCommandLineOptions(String[] args) {
		List<String> argsList = Arrays.asList(args);
		
		// With no arguments, printHelp prints usage and exits, so parsing stops here.
		if(argsList.isEmpty()) {
			printHelp();
		}
		
		// The outer loop runs over options, so actions fire in declaration order wherever their
		// switches appear. A switch given twice fires twice.
		for(Option option : options.values()) {
			if(option instanceof ActionOption) {
				for(String arg : argsList) {
					if(option.matchesArgument(arg)) {
						((ActionOption)option).performAction();
					}
				}
			}
		}
		
		// Created only after the actions have run, so that verbose or quiet take effect.
		consoleLogger = new ConsoleLogger(loggingLevel);
		ILog.INSTANCE.addLoggingListener(consoleLogger);
		
		List<Option> nonSwitchedOptions = new ArrayList<Option>();
		// Collects positional options in declaration order, leaving out any whose alternate-name
		// switch appears in the arguments, since its value then comes from that switch. For
		// example, when -targetHost is given, the target host is not expected positionally.
		nextOption: for(Option option : options.values()) {
			if(option.isNoSwitch()) {
				// Check if any of the alternate names were found in the arguments
				if(!option.getAlternateNames().isEmpty()) {
					for(String alternateName : option.getAlternateNames()) {
						for(int i = 0; i < args.length; i++) {
							if(args[i].equals("-" + alternateName)) {
								continue nextOption;
							}
						}
					}
				}
				nonSwitchedOptions.add(option);
			}
		}
		for(int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Leading arguments fill the pending positional options one by one. Any option switch
			// that appears before they are all filled is an error: "-password x host" fails with
			// "Found -password when expecting <target-host>".
			if(!nonSwitchedOptions.isEmpty()) {
				// We don't support passing in options within a list of non switched
				// options
				for(Option option : options.values()) {
					if(option.matchesArgument(arg)) {
						throw new IllegalArgumentException("Found " + arg
								+ " when expecting " + nonSwitchedOptions.get(0).getIdentifier());
					}
				}
				nonSwitchedOptions.get(0).setValue(arg);
				nonSwitchedOptions.remove(0);
			} else {
				Option option = null;
				for(Option o : options.values()) {
					if(o.matchesArgument(arg)) {
						option = o;
						break;
					}
				}
				// An unmatched token is rejected. Otherwise the value is the next argument: getArg
				// receives the switch's index, and the post-increment plus the loop's own step
				// skips over the value. For example, "-password secret" sets password to "secret",
				// and parsing resumes after it.
				if(option == null) {
					throw new IllegalArgumentException("Unknown option: " + arg);
				} else if(option instanceof ActionOption) {
					continue;
				} else {
					// Get the next argument's value, as long as it exists
					option.setValue(getArg(args, i++));
				}
			}
		}
	
		// Prompted values are read from the console with echo off. Without a console the value
		// stays empty and validation decides the outcome. The first failing option aborts parsing
		// with its message.
		for(Option option : options.values()) {
			if(option.isPromptForPassword()
					&& (option.getValue() == null || option.getValue().isEmpty())) {
				Console console = System.console();
				if(console != null) {
					char password[] = console.readPassword("%s:",
							option.getName());
					option.setValue(new String(password));
				}
			}
			String message = option.validate();
			if(message != null) {
				// Options cannot validate
				throw new IllegalArgumentException(message);
			}
		}
	}

	/**
	 * Resolved once, at construction, from the user.home system property. The file need not exist
	 * until loadSSHKey reads it.
	 */
	private File getDefaultSSHKeyFile() {
		File homeDirectory = new File(System.getProperty("user.home"));
		File sshDirectory = new File(homeDirectory, ".ssh");
		return new File(sshDirectory, "id_rsa.pub");
	}

	private void printVersion() {
		printVersionDetails();
		System.exit(0);
	}

	private void printVersionDetails() {
		System.out.println(identifier + " version " + TOOL_VERSION); //$NON-NLS-1$
		System.out.println("Copyright (C) 2010-2014 Example Vendor Inc."); //$NON-NLS-1$
	}

	/**
	 * Options appear in map order within each section. Help ends by exiting with status 0, so
	 * nothing after a help request runs.
	 */
	private void printHelp() {
		printVersionDetails();
		System.out.println("Application authorizes secure connection to target allowing usage of debug tools such as ssh."); //$NON-NLS-1$
		System.out.println("Usage:"); //$NON-NLS-1$
		System.out.print("\t" + identifier); //$NON-NLS-1$
		
		for(Option option : options.values()) {
			if(option.isShowInHelp()) {
				if(!option.isNoSwitch()) {
					System.out.print(" -" + option.getName()); //$NON-NLS-1$
				}
				System.out.print(" " + option.getIdentifier()); //$NON-NLS-1$
			}
		}
		System.out.println();
		System.out.println();
		System.out.println("Where:"); //$NON-NLS-1$
		for(Option option : options.values()) {
			// This required section lists options that are neither optional nor defaulted. The
			// Optional section below takes every other shown option.
			if(!option.isOptional() && option.getDefaultValue() == null && option.isShowInHelp()) {
				StringBuffer description = new StringBuffer();
				description.append('\t');
				description.append(option.getIdentifier());
				// Pads with tabs up to column 24: "<target-host>" (13 characters) gets two tabs,
				// and "<ssh-public-key>" (16 characters) gets one.
				for(int i = 24; i > option.getIdentifier().length(); i -= 8) {
					description.append("\t"); //$NON-NLS-1$
				}
				description.append(" - "); //$NON-NLS-1$
				description.append(option.getDescription());
				description.append('.');
				if(option.getDefaultValue() != null) {
					description.append(" Default: "); //$NON-NLS-1$
					description.append(option.getDefaultValue());
				}
				System.out.println(description);
			}
		}
		System.out.println();
		System.out.println("Optional:"); //$NON-NLS-1$
		for(Option option : options.values()) {
			if(option.isOptional() || option.getDefaultValue() != null) {
				if(option.isShowInHelp()) {
					StringBuffer description = new StringBuffer();
					description.append('\t');
					description.append(option.getIdentifier());
					for(int i = 24; i > option.getIdentifier().length(); i -= 8) {
						description.append("\t"); //$NON-NLS-1$
					}
					description.append(" - "); //$NON-NLS-1$
					description.append(option.getDescription());
					description.append('.');
					if(option.getDefaultValue() != null) {
						description.append(" Default: "); //$NON-NLS-1$
						description.append(option.getDefaultValue());
					}
					System.out.println(description);
				}
			}
		}

		System.out.println();
		System.out.println("Example:"); //$NON-NLS-1$
		System.out.print("\t" + identifier); //$NON-NLS-1$
		// Only options with example text appear, so among the built-in options just the target
		// host and password are shown.
		for(Option option : options.values()) {
			if(option.getExampleText() != null && option.isShowInHelp()) {
				if(!option.isNoSwitch()) {
					System.out.print(" -" + option.getName()); //$NON-NLS-1$
				}
				System.out.print(" " + option.getExampleText()); //$NON-NLS-1$
			}
		}
		System.out.println();
		System.exit(0);
	}

	/**
	 * Returns null when the path is null or empty, and throws IllegalArgumentException for a path
	 * to a missing file, which run reports as fatal. The buffer is sized from the file's length.
	 */
	protected byte[] loadSSHKey() throws Exception {
		byte[] result = null;
		String sshKeyPath = options.get(SSH_PUBLIC_KEY_OPTION_NAME)
				.getValue();
		if(sshKeyPath != null && sshKeyPath.length() > 0) {
			File file = new File(sshKeyPath);
			if(!file.exists()) {
				throw new IllegalArgumentException("SSH public key file "
						+ sshKeyPath + " does not exist.");
			}
			result = new byte[(int) file.length()];
			try (FileInputStream is = new FileInputStream(file)) {
				is.read(result);
			}
		}
		return result;
	}

	/**
	 * Logs only the exception's message at ERROR through the shared log, then ends the process
	 * with status 1.
	 */
	protected static void printFatalError(Throwable e) {
		ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, e.getMessage());
		System.exit(1);
	}

	/**
	 * Retrieve the String argument value at the index +1 from the specified
	 * index if it exists and doesn't just contain whitespace.
	 * 
	 * @param args
	 *            string array to retrieve argument from
	 * @param i
	 *            index in string array to start from
	 * @return string with whitespace trimmed from the argument
	 * 
	 * @throws IllegalArgumentException
	 *             if the index does not exist in the array or contains only
	 *             whitespace
	 */
	private String getArg(String[] args, int i) {
		String arg = getArgNoChecks(args, i);
		String value = arg.trim();
		if(value.length() == 0) {
			// args[i] is the switch itself, so the message names the option whose value was blank.
			throw new IllegalArgumentException("Invalid argument for "
					+ args[i]);
		} else {
			return value;
		}
	}

	/**
	 * Get the argument at the index +1 from the specified index if it exists.
	 * No other checks on the argument are performed
	 * 
	 * @param args
	 *            string array to retrieve the argument from
	 * @param i
	 *            index in string array to start from
	 * @return string argument that exists at index + 1
	 * 
	 * @throws IllegalArgumentException
	 *             if the index does not exist in the array
	 */
	protected String getArgNoChecks(String[] args, int i) {
		if(i + 1 >= args.length) {
			throw new IllegalArgumentException("Missing argument for "
					+ args[i]);
		}
		return args[i + 1];
	}

	/**
	 * Holds one option's help text and parsed value. The raw value stays null until set, and
	 * getValue falls back to the default.
	 */
	protected static class Option {
		private String name;
		private String identifier;
		private String description;
		private String exampleText;
		private String defaultValue;
		private String value;
		private boolean showInHelp;
		private boolean optional;
		private boolean noSwitch;
		private boolean promptForPassword;
		/**
		 * Must not be null, because matchesArgument and the positional pass both iterate it.
		 */
		private List<String> alternateNames;

		public Option(String name, String identifier, String description,
				String exampleText, String defaultValue, boolean optional,
				boolean showInHelp, boolean noSwitch, List<String> alternateNames) {
			super();
			this.name = name;
			this.identifier = identifier;
			this.description = description;
			this.exampleText = exampleText;
			this.defaultValue = defaultValue;
			this.optional = optional;
			this.showInHelp = showInHelp;
			this.noSwitch = noSwitch;
			this.alternateNames = alternateNames;
		}

		/**
		 * Matches exactly and case-sensitively with a single leading dash: "-v" matches verbosity,
		 * but "--v" and "-V" do not.
		 */
		public boolean matchesArgument(String arg) {
			if(arg.equals("-" + getName())) {
				return true;
			} else {
				for(String alternateName : getAlternateNames()) {
					if(arg.equals("-" + alternateName)) {
						return true;
					}
				}
				return false;
			}
		}

		public String getName() {
			return name;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getDescription() {
			return description;
		}

		public String getExampleText() {
			return exampleText;
		}

		public boolean isValid(String value) {
			return value != null;
		}

		public boolean isOptional() {
			return optional;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value == null ? getDefaultValue() : value;
		}

		public void setShowInHelp(boolean showInHelp) {
			this.showInHelp = showInHelp;
		}

		public boolean isShowInHelp() {
			return showInHelp;
		}

		public boolean isNoSwitch() {
			return noSwitch;
		}

		public void setNoSwitch(boolean noSwitch) {
			this.noSwitch = noSwitch;
		}

		public boolean isPromptForPassword() {
			return promptForPassword;
		}

		public void setPromptForPassword(boolean promptForPassword) {
			this.promptForPassword = promptForPassword;
		}

		public List<String> getAlternateNames() {
			return alternateNames;
		}

		public void setAlternateNames(List<String> alternateNames) {
			this.alternateNames = alternateNames;
		}
		
		/**
		 * Because getValue falls back to the default, a required option with a default always
		 * passes here, and optional options are never checked.
		 */
		public String validate() {
			// Ensure that the option has a value if it is not optional
			if(!isOptional()) {
				String value = getValue();
				if(value == null || value.length() == 0) {
					return name + " option is missing.";
				}
			}
			return null;
		}
	}
	/**
	 * Overridable; returning true makes the password option optional.
	 */
	public boolean isPasswordOptional() {
		return false;
	}

	
}
