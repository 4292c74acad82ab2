// Stand-in for the outside BAR archive and manifest library: marks a field whose content depends on the BAR specification.
package com.garrobex.tools.bar.internal.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface SpecificationDependent
{
}
