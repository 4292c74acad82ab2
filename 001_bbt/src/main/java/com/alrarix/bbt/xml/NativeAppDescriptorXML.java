/*
 * Adds no behaviour of its own; it only hands the factory to the AppDescriptorXml constructor.
 */
package com.alrarix.bbt.xml;

public class NativeAppDescriptorXML extends AppDescriptorXml {

	public NativeAppDescriptorXML(final Factory factory) {
		super(factory);
	}

}
