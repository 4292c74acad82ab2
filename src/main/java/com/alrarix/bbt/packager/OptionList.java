/*
 * Keeps an ordered list of command-line options and runs a command line through them. parseOptions
 * handles the empty case through NO_ARGS, expands "@file" arguments when EXPAND is set, then
 * offers each argument to the options in list order. The first option whose checkOption accepts
 * the argument gets handle(). Unmatched arguments, and arguments after "--" when FREE_ARG is set,
 * go to FREE_ARG. List order therefore sets precedence and also orders the help text.
 */
package com.alrarix.bbt.packager;

import com.alrarix.bbt.bar.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class OptionList
{

	private ArrayList<Option> options = new ArrayList<Option>();

	private final IPackagerOutput output;
	
	/**
	 * Public hooks for callers to assign; while one is null, the matching behaviour is skipped.
	 */
	public Option FREE_ARG;
	public Option NO_ARGS;
	public Option EXPAND;

	public OptionList(IPackagerOutput output)
	{
		this.output = output;
	}
	
	/**
	 * Returns true if any option or free argument was handled. The argument iterator is passed to
	 * checkOption, so an option can consume the arguments that follow it.
	 */
	public boolean parseOptions(List<String> commandLine)
	{
		if(commandLine.size() == 0)
		{
			if(NO_ARGS != null)
			{
				NO_ARGS.handle();
				return true;
			}
			return false;
		}

		if(EXPAND != null)
		{
			expand(commandLine);
		}
		
		boolean anyfound = false;
		boolean filesonly = false;
		Iterator<String> iterator = commandLine.iterator();
		while(iterator.hasNext())
		{
			String arg = iterator.next();
			// The "--" itself is consumed. If FREE_ARG is null, later arguments are still matched
			// against options.
			if(arg.equals("--"))
			{
				filesonly = true;
				continue;
			}
			
			if(filesonly && FREE_ARG != null)
			{
				if(FREE_ARG.checkOption(arg,iterator))
				{
					FREE_ARG.handle();
					anyfound = true;
				}
				continue;
			}

			boolean optfound = false;
			Iterator<Option> optionIterator = options.iterator();
			while(optionIterator.hasNext())
			{
				Option opt = optionIterator.next();
				if(opt.checkOption(arg,iterator))
				{
					anyfound = true;
					optfound = true;
					opt.handle();
					break;
				}
			}
			
			if(!optfound && FREE_ARG != null)
			{
				if(FREE_ARG.checkOption(arg,iterator))
				{
					FREE_ARG.handle();
					anyfound = true;
				}
			}
		}
		return anyfound;
	}
	
	public void expand(List<String> commandLine)
	{
		outer:
		while(true)
		{
			int i = -1;
			for(String arg : commandLine)
			{
				i++;
				if(arg.startsWith("@"))
				{
					String file = arg.substring(1);
					File ofile = new File(file);
					if(!ofile.canRead())
						throw new IllegalArgumentException(Messages.getString("Pack.Cannot_Read_Options_File")+file);
					try {
						String optionsInFile = FileUtils.loadStringFromFile(ofile);
						// Splits on CRLF, CR or LF. String.split drops trailing empty lines but
						// keeps blank lines in the middle as empty arguments.
						String[] newArgs = optionsInFile.split("\\r\\n|\\r|\\n");
						commandLine.remove(i);
						commandLine.addAll(i,Arrays.asList(newArgs));
						continue outer;
					} catch (IOException e) { throw new IllegalArgumentException(Messages.getString("Pack.Cannot_Read_Options_File")+e.getMessage()); }
				}
			}
			break;
		}
	}

	public Option add(String name,String help)
	{
		Option opt = opt(name,help);
		return add(opt);
	}

	public Option opt(String name,String help)
	{
		return Option.createOption(output,name,help);
	}

	public Option addA(String name,String help)
	{
		Option opt = optA(name,help);
		return add(opt);
	}

	public Option addH(String name,String help)
	{
		Option opt = optH(name,help);
		return add(opt);
	}

	public Option optA(String name,String help)
	{
		return Option.createOption(output,name,help,0,Option.OptionVisibity.ADVANCED);
	}

	public Option optH(String name,String help)
	{
		return Option.createOption(output,name,help,0,Option.OptionVisibity.HIDDEN);
	}

	public Option add(Option add)
	{
		options.add(add);
		return add;
	}

	/**
	 * Returns null and adds nothing when "after" is not in the list; otherwise inserts the new
	 * option directly behind it.
	 */
	public Option addAfter(Option after, Option add)
	{
		int i = options.indexOf(after);
		if (i == -1)
			return null;
		if(i == options.size()-1)
			options.add(add);
		else
			options.add(i+1,add);
		return add;
	}

	public boolean remove(Option opt)
	{
		return options.remove(opt);
	}
	
	public void printHelp(Option.OptionVisibity vis)
	{
		System.out.print(getHelp(vis));
	}
	
	/**
	 * Options whose help returns null for this visibility are left out, and each included line
	 * ends with a newline.
	 */
	public String getHelp(Option.OptionVisibity vis)
	{
		String res = "";
		for(Option opt : options)
		{
			String line = opt.getHelp(vis);
			if(line != null)
				res += line+"\n";
		}
		return res;
	}

	public Collection<Option> getOptions()
	{
		return options;
	}
}
