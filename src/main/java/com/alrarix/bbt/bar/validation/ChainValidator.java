package com.alrarix.bbt.bar.validation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A validator that collects warnings instead of failing; it may follow another validator in a chain.
 */
public abstract class ChainValidator implements IAttributeValidator {
	/**
	 * Created on the first warning only, so getWarnings() returns null, not an empty collection,
	 * until something is reported.
	 */
	private Collection<IllegalArgumentException> warnings;

	protected void addWarning(String warning) {
		if (warnings == null) {
			warnings = new ArrayList<IllegalArgumentException>();
		}
		warnings.add(new IllegalArgumentException(warning));
	}

	protected void validationWarning(String warning) {
		addWarning(warning);
	}

	public Collection<IllegalArgumentException> getWarnings() {
		return warnings;
	}
}
