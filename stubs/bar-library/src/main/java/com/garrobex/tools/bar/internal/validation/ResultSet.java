// Stand-in for the outside BAR archive and manifest library: validation messages, errors and warnings.
package com.garrobex.tools.bar.internal.validation;

import com.garrobex.tools.bar.IResultMessage;
import com.garrobex.tools.bar.IResultSet;

import java.util.ArrayList;
import java.util.List;

public class ResultSet implements IResultSet
{
	private final List<IResultMessage> messages = new ArrayList<IResultMessage>();

	public void addError(String message)
	{
		messages.add(new Message(true, message));
	}

	public void addWarning(String message)
	{
		messages.add(new Message(false, message));
	}

	public void addMessages(IResultSet results)
	{
		messages.addAll(results.getMessages());
	}

	public boolean hasErrors()
	{
		for (IResultMessage message : messages)
		{
			if (message.isError())
			{
				return true;
			}
		}
		return false;
	}

	public boolean isValid()
	{
		return !hasErrors();
	}

	public List<IResultMessage> getMessages()
	{
		return messages;
	}

	private static class Message implements IResultMessage
	{
		private final boolean error;
		private final String text;

		Message(boolean error, String text)
		{
			this.error = error;
			this.text = text;
		}

		public boolean isError()
		{
			return error;
		}

		@Override
		public String toString()
		{
			return (error ? "[ERROR] " : "[WARN ] ") + text;
		}
	}
}
