package com.alrarix.bbt.packager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Option {

	public enum OptionVisibity {
		PUBLIC, HIDDEN,
		// hidden from regular help
		ADVANCED
	}

	/**
	 * A handler of event when an option is present in command line arguments
	 * 
	 */
	public abstract static class OptionHandler implements Runnable {
		protected Option opt;

		@Override
		public abstract void run();

		public void setOption(Option opt) {
			this.opt = opt;
		}
	}

	/*** This option name. */
	private final String fullname;

	/**
	 * If true, then takes 1 argument, that may be embedded in the same argument
	 * as option (jammed to the option name). e.g. -Dmyname=myvalue
	 */
	private boolean jammed;

	/**
	 * Names match in any case unless the constructor turns the option into a jammed one.
	 */
	private boolean caseSensitive = false;

	/*** This is option help description. */
	private String helpMessage;

	/*** This is number of option parameters. */
	private int numArgs = 0;

	/*** User Visibility of this option. */
	private OptionVisibity vis;

	/*** List of option parameters.*/
	private ArrayList<String> args;

	/**
	 * When false, each new occurrence clears the values from earlier ones, so "-o a -o b" keeps
	 * only "b".
	 */
	private boolean multi;

	/**
	 * A hint for help string.
	 */
	private final String helpname;

	private boolean used;

	private OptionHandler handler;

	private final IPackagerOutput output;

	private Collection<String> aliases;

	public Option(IPackagerOutput output, String name, String helpName, String helpMessage,
			int numArgs, OptionVisibity vis) {
		this.output = output;
		this.helpname = helpName;
		this.fullname = name;
		this.helpMessage = helpMessage;
		// Goes through setNumArgs so that the args list exists before parsing whenever numArgs is
		// above zero.
		this.setNumArgs(numArgs);
		this.vis = vis;
		// A two-character name such as -D that takes one argument is matched by prefix and
		// case-sensitively, so -Dname=value carries its value in the same token while -d stays a
		// different option.
		if (numArgs == 1 && fullname.startsWith("-") && fullname.length() == 2 && Character.isUpperCase(fullname.charAt(1))) {
			this.jammed = true;
			this.caseSensitive = true;
		}
	}

	public static Option createOption(IPackagerOutput output, String fullname, String helpMessage) {
		return createOption(output, fullname, helpMessage, 0, OptionVisibity.PUBLIC);
	}

	public static Option createOption1Arg(IPackagerOutput output, String fullname, String helpMessage) {
		return createOption(output, fullname, helpMessage, 1, OptionVisibity.PUBLIC);
	}

	/**
	 * Preferable to use.
	 * 
	 * @param output
	 * @param helpname
	 *            option name, optionally followed by a space and an argument hint
	 * @param helpMessage
	 * @param args
	 * @param vis
	 * @return the new option
	 */
	public static Option createOption(IPackagerOutput output, String helpname, String helpMessage, int args, OptionVisibity vis) {
		String fullname = helpname;
		// The text before the first space is the name. For example, "-storepass <password>" gives
		// the name "-storepass" and at least one argument.
		if (fullname.contains(" ")) {
			int i = fullname.indexOf(" ");
			fullname = fullname.substring(0, i);
			if (args == 0) {
				args = 1;
			}
		}
		// An empty name matches every token, so it stands for a free (positional) argument and
		// always takes exactly one value.
		if (fullname.length() == 0) {
			args = 1;
		}
		return new Option(output, fullname, helpname, helpMessage, args, vis);
	}

	/**
	 *
	 * @param cformat
	 * @param hvis
	 *            help visibility. If matches then non-null is returned.
	 * @return
	 */
	public String getHelp(String cformat, OptionVisibity hvis) {
		// Names starting with "<" describe positional parameters and are always listed, whatever
		// visibility is asked for and ignoring cformat.
		if (fullname.startsWith("<")) {
			return String.format("%s %s", helpname, helpMessage);
		}
		// A null visibility lists every option.
		if (hvis!=null && hvis != vis) {
			return null;
		}
		return String.format(cformat, helpname, helpMessage);
	}

	/**
	 * @return multiline user help string
	 */
	public String getHelp(OptionVisibity vis) {
		// The name column is padded to 20 characters so that the descriptions line up.
		return getHelp("  %-20s - %s", vis);
	}

	/**
	 * Consumes all arguments belonging to this option from the list.
	 * 
	 * @return always false
	 */
	public boolean parseOption(Collection<String> commandLine) {
		// Calls checkOption for every element and discards the result, so this always returns
		// false even when tokens were consumed.
		for (Iterator<String> iterator = commandLine.iterator(); iterator.hasNext();) {
			String opt = iterator.next();
			checkOption(opt, iterator);
		}
		return false;
	}

	/**
	 * Checks current (and optional next) option. In case of success, removes argument(s) from the list. May handle next arg.
	 *
	 * @param opt
	 * @param iterator
	 * @return true/false if rejected
	 */
	public boolean checkOption(String opt, Iterator<String> iterator) {
		// A fresh result object for each token keeps an earlier match from leaking into this one.
		RuntimeOption res = new RuntimeOption();
		if (isOurOption(opt, res)) {
			used = true;
			// The option token is removed before its arguments are read; following tokens consumed
			// by next() are removed as well.
			iterator.remove();
			// override parameter
			if (!multi && args != null)
				args.clear();
			if (res.jammed) {
				// -o8
				args.add(res.embeddedArg);
				return true;
			}
			// Free-argument option: the whole token is kept as the value.
			if (res.optionName.length() == 0) {
				// verbatim parameter
				getArgs().add(opt);
				return true;
			}
			if (res.inline) {
				// name=value
				getArgs().add(res.embeddedArg);
				return true;
			}
			// Takes the following numArgs tokens as arguments; for example "-storepass 123456"
			// with numArgs 1 consumes "123456".
			for (int i = 0; i < getNumArgs(); i++) {
				if (!iterator.hasNext()) {
					// The message names the token as it was typed, so an alias or different case
					// shows as the user wrote it.
					throw new IllegalArgumentException(Messages.getString("Pack.MissingArgumentFor", opt));
				}
				String arg = iterator.next();
				//consume next element with this option
				iterator.remove();
				// args is not null here, because numArgs above zero made setNumArgs create it.
				args.add(arg);
			}
			return true;
		}
		return false;
	}

	/**
	 * Per-token match result, filled by isOurOption for a single call to checkOption.
	 */
	class RuntimeOption {
		String actualName = fullname;
		String optionName = fullname;
		boolean jammed = false;
		boolean inline = false;
		boolean alias = false;
		String embeddedArg = null;
	}

	/**
	 * Handles main option name, jammed name prefix or name=value style.
	 * 
	 * @param arg
	 * @return
	 */
	private boolean isOurOption(String arg, RuntimeOption res) {
		String name = fullname;
		// The main name is tried before any alias, and aliases are tried in the order they were
		// added.
		if (isOurOption(arg, name, res)) {
			return true;
		}
		if (aliases != null) {
			for (Iterator<String> iterator = aliases.iterator(); iterator.hasNext();) {
				String optname = iterator.next();
				if (isOurOption(arg, optname, res)) {
					res.alias = true;
					return true;
				}
			}
		}
		return false;
	}

	public boolean isOurOption(String arg, String name, RuntimeOption res) {
		// Every attempt overwrites res, and a failed attempt nulls both names, so only the winning
		// match stays.
		res.actualName = arg;
		res.optionName = name;
		// An empty name makes the token a positional value, so any option checked after such an
		// option can never be reached.
		if (name.length() == 0) {
			//Empty option matches everything
			return true;
		}
		if (caseSensitive) {
			if (arg.equals(name)) {
				//regular match
				return true;
			}
		}
		else {
			if (arg.equalsIgnoreCase(name)) {
				//regular match
				return true;
			}
		}
		// Jammed prefix match; a bare "-D" with no suffix still matches and then leaves
		// embeddedArg null.
		if (jammed && arg.startsWith(name)) {
			// jammed parameter -Xname where name is of fixed length
			if (arg.length() > name.length()) {
				res.embeddedArg = arg.substring(name.length());
				res.jammed = true;
			}
			return true;
		}
		// Case-insensitive options also accept name=value with the name in any case; the value
		// part is kept as written.
		if (arg.startsWith(name + "=") || (!caseSensitive && arg.toLowerCase().startsWith(name.toLowerCase() + "="))) {
			res.inline = true;
			//assume name=value
			res.embeddedArg = arg.substring(name.length() + 1);
			return true;
		}
		// Any @-prefixed token belongs to an option named with "@"; the text after "@" becomes the
		// value.
		if (arg.startsWith("@") && name.startsWith("@")) {
			res.embeddedArg = arg.substring(1);
			return true;
		}
		res.actualName = null;
		res.optionName = null;
		return false;
	}

	public void setHelpMessage(String helpMessage) {
		this.helpMessage = helpMessage;
	}

	/**
	 * Marks the option used even when it has no handler.
	 */
	public void handle() {
		used = true;
		if (getHandler() != null) {
			try {
				getHandler().setOption(this);
				getHandler().run();
			}
			catch (IllegalArgumentException e) {
				throw e;
			}
			catch (SecurityException e) {
				throw e;
			} catch (Throwable e) {
				//all other errors are not fatal
				output.printWarning("Problems during option handling: " + e.getMessage());
			}
		}
	}

	public OptionHandler getHandler() {
		return handler;
	}

	public void setHandler(OptionHandler handler) {
		this.handler = handler;
	}

	public boolean isUsed() {
		return used;
	}

	/**
	 * True only after the option was matched or handled.
	 */
	public boolean isSet() {
		if (!used) {
			return false;
		}
		// A flag with no arguments that was given an explicit value such as "false" counts as not
		// set; any value Boolean does not read as true has the same effect.
		if (used && getNumArgs() == 0 && getValue() != null && !Boolean.valueOf(getValue())) {
			return false;
		}
		return true;
	}

	public void addAlias(String alias) {
		if (aliases == null) {
			aliases = new ArrayList<String>();
		}
		aliases.add(alias);
	}

	/**
	 * Used in flag style.
	 * 
	 * @return the last argument for multi options, otherwise the first one
	 */
	public String getValue() {
		if (!used) {
			return null;
		}
		if (args == null) {
			return null;
		}
		if (isMulti()) {
			// For multi options the most recent occurrence wins.
			return getArg(args.size() - 1);
		}
		return getArg(0);
	}

	public String getArg(int i) {
		if (!used) {
			return null;
		}
		// Throws IndexOutOfBoundsException when the option was used but received fewer arguments
		// than i + 1.
		return args.get(i);
	}

	/**
	 * If true allows multiple command lines options merging.
	 * 
	 * @param multi
	 */
	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	/**
	 * Created on first use, with room for numArgs values.
	 */
	public Collection<String> getArgs() {
		if (args == null) {
			args = new ArrayList<String>(numArgs);
		}
		return args;
	}

	public String getName() {
		return fullname;
	}

	public void setVisibility(OptionVisibity uvis) {
		this.vis = uvis;
	}

	public int getNumArgs() {
		return numArgs;
	}

	public void setNumArgs(int numArgs) {
		this.numArgs = numArgs;
		// Creates the list early so that checkOption can add to args directly without calling
		// getArgs.
		if (numArgs > 0 && this.args == null) {
			getArgs();
		}
	}

	@Override
	public String toString() {
		if (getValue() != null) {
			// Prints the whole argument list, not only the value getValue returns.
			return fullname + " " + getArgs();
		}
		return fullname;
	}

	public boolean isMulti() {
		return multi;
	}

	public OptionVisibity getVisibility() {
		return vis;
	}
}
