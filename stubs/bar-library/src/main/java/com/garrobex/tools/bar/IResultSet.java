// Stand-in for the outside BAR archive and manifest library: the messages of a validation.
package com.garrobex.tools.bar;

import java.util.List;

public interface IResultSet
{
	void addError(String message);

	void addMessages(IResultSet results);

	boolean hasErrors();

	boolean isValid();

	List<IResultMessage> getMessages();
}
