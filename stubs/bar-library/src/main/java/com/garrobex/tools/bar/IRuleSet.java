// Stand-in for the outside BAR archive and manifest library: the rules for one version, package type and signing type.
package com.garrobex.tools.bar;

public interface IRuleSet
{
	boolean isAttributeContinuationAllowed(String section, String attribute);
}
