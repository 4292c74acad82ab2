package com.alrarix.bbt.bar.validation;

import java.util.Collection;

/**
 * Checks one manifest attribute value.
 */
public interface IAttributeValidator {

	/**
	 * @return false when the attribute is not to be written
	 */
	boolean validate(String att, String value);

	/**
	 * @return the problems found that do not stop the attribute, or null
	 */
	Collection<IllegalArgumentException> getWarnings();
}
