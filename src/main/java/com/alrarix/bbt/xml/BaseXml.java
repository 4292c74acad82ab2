package com.alrarix.bbt.xml;

import com.alrarix.bbt.packager.Messages;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * Base class for reading XML descriptors.
 */
public class BaseXml {

    /**
     * <configuration> XML Element constants
     */
    private static final String CONFIGURATION = "configuration";
    /**
     * The same attribute name is used to match both configurations and entry points.
     */
    private static final String CONFIGURATION_ID = "id";
    /**
     * This is the second key for matching a configuration, tried only when no id matches.
     */
    private static final String CONFIGURATION_NAME ="name";

    protected static final String ENTRY_POINT = "entryPoint";

    /**
     * ROOT means no localization; it is public and non-final, so changing it affects every
     * instance.
     */
    public static Locale DEFAULT_LOCALE = Locale.ROOT;
    /**
     * This takes DEFAULT_LOCALE as it is at construction; a later change to DEFAULT_LOCALE leaves
     * it unchanged.
     */
    private Locale languageLocale = DEFAULT_LOCALE;
    /**
     * Linked set keeps locales in the order they were first seen.
     */
    private Set<Locale> usedLocales = new LinkedHashSet<Locale>();

    /**
     * After parsing, this holds only the base file name, or "mem" for string input.
     */
    protected String myFile;
    protected Document doc;
    protected Node rootNode;
    /**
     * Null until a parsed document has a configuration that matches the id.
     */
    protected Node configurationNode;
    /**
     * This is the first configuration child of the root, used as the last fallback by the text
     * lookups.
     */
    protected Node firstConfigurationNode;
    /**
     * Null means no configuration is selected, and lookups then use the root and the first
     * configuration.
     */
    private String configurationId;

    public BaseXml() {
    }

    /**
     * Before any parse this only stores the id; matching runs when setRoot is called.
     */
    public BaseXml(String configurationId) {
        setConfigurationId(configurationId);
    }
    
    public String getConfigurationId() {
        return configurationId;
    }

    /**
     * Returns the name of the current configuration. 
     * @return Either the name of the current configuration, or <tt>null</tt> if there is no current Configuration
     */
    public String getConfigurationName() {
        if (configurationNode == null) {
            return null;
        } else {
            return getAttributeOptional(configurationNode, CONFIGURATION_NAME);
        }
    }

    /**
     * Requires rootNode. Matches a configuration by id first, then by name; an unmatched non-null
     * id throws.
     */
    protected void findConfigurationNode() {
        if (this.rootNode != null) {
            // Both nodes are reset, so a new id or a new document is matched afresh.
            configurationNode = null;
            firstConfigurationNode = null;
            NodeList childNodes = this.rootNode.getChildNodes();
            int len = childNodes.getLength();
            List<Element> configurationElements = new ArrayList<Element>();
            for (int i = 0; i < len; i++) {
                Node node = childNodes.item(i);
                // Only direct element children of the root named configuration count; nested ones
                // are ignored.
                if (node.getNodeType() == Node.ELEMENT_NODE && CONFIGURATION.equals(node.getNodeName())) {
                    Element config = (Element) node;
                    if (firstConfigurationNode == null) {
                        firstConfigurationNode = node;
                    }
                    if (this.configurationId != null && this.configurationId.equals(config.getAttribute(CONFIGURATION_ID))) {
                        this.configurationNode = node;
                        // Breaking here leaves later configurations out of the name search; a
                        // match by id has already ended the search.
                        break;
                    }
                    // Collected for the second pass by name attribute.
                    configurationElements.add(config);
                }
            }

            // A null id skips the name search and the error, leaving configurationNode null.
            if (this.configurationId != null && this.configurationNode == null) {
                for ( Element element : configurationElements) {
                    if ( this.configurationId.equals(element.getAttribute(CONFIGURATION_NAME)) ) {
                        this.configurationNode = element;
                        break;
                    }
                }
                if ( this.configurationNode == null ) {
				    throw new IllegalArgumentException ("Cannot find configuration: " + this.configurationId);
                }
            }
        }
    }

    /**
     * Gets currently set language ID.
     * If <code>ROOT</code> locale is set, strings are not localized.
     * @return Language ID
     */
    public Locale getLanguageLocale() {
        return languageLocale;
    }


    /**
     * Sets current language ID.
     * If <code>ROOT</code> locale is set, strings are not localized, and the
     * <code>&lt;text&gt;</code> elements act as a fallback. When any other
     * locale is used, only <code>&lt;text&gt;</code> elements matching it are accepted.
     * To find required content, the <code>&lt;text&gt;</code> elements are
     * checked for the <code>xml:lang</code> attribute. Core and language codes,
     * separated by dash or underscore are supported.
     * @param languageLocale <code>null</code> sets the language ID to default (<code>ROOT</code>)
     */
    public void setLanguageLocale(Locale languageLocale) {
        this.languageLocale = languageLocale == null ? DEFAULT_LOCALE : languageLocale;
    }

    /**
     * Parses XML from a file
     *
     * @return parsed root node
     */
    public Node parseXmlFromFile(String file) throws SAXException, IOException {
        myFile = file;
        // Only the base name is kept for messages; both separators are handled. For example,
        // "a\\b/c.xml" becomes "c.xml".
        final int slash = myFile.replace('\\', '/').lastIndexOf('/');
        if (slash >= 0)
            myFile = myFile.substring(slash + 1);

        final DOMParser parser = new DOMParser();
        // External entities and external DTDs are turned off, so parsing never fetches outside
        // resources.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // The reader and InputSource are opened, but parse reads from the path itself, so the
        // UTF-8 setting does not apply here.
        final FileReader reader = new FileReader(file);
        try {
            InputSource source = new InputSource(reader);
            source.setEncoding("UTF-8");
            parser.parse(file);

            doc = parser.getDocument();
            // The root must be set before the configuration lookup that setRoot triggers.
            setRoot();
        } finally {
            reader.close();
        }
        return rootNode;
    }

    /**
     * Parses XML from a String
     *
     * @param xml content
     * @return parsed root node
     */
    public Node parseXmlFromString(String xml) throws SAXException, IOException {
        // String input has no file name, so messages use this marker.
        myFile = "mem";
        final DOMParser parser = new DOMParser();
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final StringReader strReader = new StringReader(xml);
        final InputSource source = new InputSource(strReader);
        // The encoding is set after parsing, so it has no effect on this parse.
        parser.parse(source);
        source.setEncoding("UTF-8");

        doc = parser.getDocument();
        setRoot();

        return rootNode;
    }

    /**
     * Finds root node from the XML document
     */
    protected Node setRoot() throws SAXException {
        // Skips children without a local name, such as comments or processing instructions before
        // the root.
        NodeList nodes = doc.getChildNodes();
        int i = 0;
        while (i < nodes.getLength()) {
            Node node = nodes.item(i);
            final String localName = node.getLocalName();
            if (localName != null) { // Ignore all except node in which local name (i.e. not namespace aliased) exists
                rootNode = nodes.item(i);
                findConfigurationNode();
                return rootNode;
            }
            ++i;
        }

        // A document with no element child is rejected.
        throw new SAXException(Messages.getString("BaseXml.NoRootTag"));
    }

    /**
     * Gets XML filename.
     */
    public String getDescriptorFile() {
        return myFile;
    }

    /**
     * Finds a tag from the child list.
     *
     * @param childNodes child node list
     * @param name       tag to search for
     * @param mustHave   if <code>true</code>, missing tag throws an exception
     * @return the requested tag
     * @throws IllegalArgumentException if the tag is missing and mustHave is <code>true</code>
     */
    protected Node getChild(NodeList childNodes, String name, boolean mustHave) {
        // Returns the first match only, and matches the qualified name, prefix included.
        int len = childNodes.getLength();
        Node found = null;
        for (int i = 0; i < len; i++) {
            Node node = childNodes.item(i);
            if (node.getNodeName().equals(name)) {
                found = node;
                break;
            }
        }

        if (found != null)
            return found;
        if (mustHave)
            throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
        return null;
    }

    /**
     * Reads text content of a tag.
     *
     * @throws IllegalArgumentException if the tag is missing
     */
    public String getChildText(Node node, String name) {
        NodeList childNodes = node.getChildNodes();
        // A missing tag throws in getChild before getTextContent is reached.
        return getTextContent(getChild(childNodes, name, true));
    }

    /**
     * Reads localized text content of a tag.
     *
     * @throws IllegalArgumentException if the tag is missing and the caller asks for fatal behavior on missing tag
     */
    public String getChildTextLocalizable(Node node, String name, boolean mustHave) {
        NodeList childNodes = node.getChildNodes();
        Node child = getChild(childNodes, name, mustHave);
        if (child == null) {
            if (mustHave) {
            	// Also reached when getChild already threw, so this branch only repeats that
            	// check.
            	throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
			}
			return null;
        }
        return getTextContentLocalizable(child);
    }

    /**
     * Gets text content of XML node.
     */
    protected String getTextContent(Node child) {
        // DOM getTextContent joins the text of all descendants, so every <text> child is included
        // whatever its xml:lang.
        return child.getTextContent();
    }

    /**
     * Gets text content of XML node, localized.
     * For non-default locales, only text matching the current locale is returned.
     */
    protected String getTextContentLocalizable(Node child) {
        // Under ROOT any locale's text can be the fallback; under another locale only a matching
        // one is used.
        return getTextContentLocalizable(child, DEFAULT_LOCALE.equals(languageLocale));
    }

    /**
     * Gets text content of XML node, localized.
     * Returns the text for the current locale, else the non-localized text
     * (collected only for the <code>ROOT</code> locale), else the first
     * <code>&lt;text&gt;</code> node if <code>acceptFallback</code> is <code>true</code>.
     * @param acceptFallback if <code>true</code>, allows to return the text of another locale
     */
    protected String getTextContentLocalizable(Node child, boolean acceptFallback) {
        String ideal = null;
        String first = null;
        String ctext = null;
        if (child.hasChildNodes()) {
            NodeList childNodes = child.getChildNodes();
            int len = childNodes.getLength();
            for (int i = 0; i < len; i++) {
                Node node = childNodes.item(i);
                // A text element without xml:lang counts as the non-localized text below.
                if (node.getNodeName().equals("text") && node.getAttributes().getNamedItem("xml:lang") != null) {
                    NamedNodeMap attributes = node.getAttributes();
                    Node attr = attributes.getNamedItem("xml:lang");
                    String lang = attr.getTextContent();
                    Locale locale = createLocale(lang);
                    // Every locale seen is recorded, even when another text wins.
                    usedLocales.add(locale);
                    String cur = node.getTextContent();
                    // A later match overwrites an earlier one, so the last matching text wins.
                    if (languageLocale.equals(locale)) {
                        ideal = cur;
                    } else if (first == null) {
                        first = cur;
                    }
                } else if (DEFAULT_LOCALE.equals(languageLocale)){
                    short type = node.getNodeType();
                    // Only the first non-blank text node or untagged text element is kept,
                    // trimmed.
                    if ((type == Node.TEXT_NODE || node.getNodeName().equals("text")) && ctext == null){
                        final String c = node.getTextContent();
                        // Whitespace-only text, such as indentation between elements, is skipped.
                        if (c != null && c.trim().length() > 0) {
                            ctext = c.trim();
                        }
                    }
                    
                }
            }
        }
        // Priority: exact locale, then plain inline text, then the first other-locale text if
        // allowed.
        if (ideal != null) {
            return ideal;
        } else if (ctext != null) {
            return ctext;
        } else if (acceptFallback && first != null) {
            return first;
        } else {
            return null;
        }
    }

    /**
     * Creates {@link Locale} from a language ID
     */
    protected Locale createLocale(String lang) {
        // Only language and country are used. For example, "en_US" or "en-US" gives en/US, and
        // "fr-CA-x" drops the "x" part.
        String[] parts = lang.split("[-_]");
        Locale locale;
        // A single part uses the whole string, so "en" gives language en. Locale lowercases the
        // language and uppercases the country, so "EN-us" equals en/US.
        if (parts.length <= 1) {
            locale = new Locale(lang);
        } else {
            locale = new Locale(parts[0], parts[1]);
        }
        return locale;
    }


    /**
	 * Reads text content of given tag, without throwing IllegalArgumentException.
     */
    public String getChildTextOptionalLocalizable(Node node, String name) {
        NodeList childNodes = node.getChildNodes();
        Node res = getChild(childNodes, name, false);
        if (res != null) {
            return getTextContentLocalizable(res);
        }
        return null;
    }

	/**
	 * Reads text content of given tag, without throwing IllegalArgumentException.
	 */
	public String getChildTextOptional(Node node, String name) {
		NodeList childNodes = node.getChildNodes();
		Node res = getChild(childNodes, name, false);
		if (res != null) {
			return getTextContent(res);
		}
		return null;
	}

	/**
	 * Finds a required child tag.
     */
    public Node getChild(Node node, String name) {
        NodeList childNodes = node.getChildNodes();
        return getChild(childNodes, name, true);
    }

    /**
     * Reads localized text, searching the current configuration, the root node and the first configuration
     */
    public String getChildTextLocalizable(String name) {
        // Throws only when the tag is in none of the configuration, the root and the first
        // configuration.
        String result = getChildTextOptionalLocalizable(name);
        if (result == null) {
            throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
        }
        return result;
    }

    /**
     * Reads localized text, searching the current configuration, the root node and the first configuration
     */
    public String getChildTextOptionalLocalizable(String name) {
        // Search order is the selected configuration, then the root, then the first configuration.
        String result = null;
        if (configurationNode != null) {
            result = getChildTextOptionalLocalizable(configurationNode, name);
        }
        if (result == null) {
            // Requires a parsed document, since rootNode is null before parsing.
            result = getChildTextOptionalLocalizable(rootNode, name);
        }
        if (result == null && firstConfigurationNode != null) {
            result = getChildTextOptionalLocalizable(firstConfigurationNode, name);
        }
        return result;
    }

    /**
     * Reads text, searching the current configuration, the root node and the first configuration
     */
    public String getChildTextOptional(String name) {
    	String result = null;
		if (configurationNode != null) {
            result = getChildTextOptional(configurationNode, name);
        }
        if (result == null) {
            result = getChildTextOptional(rootNode, name);
        }
    	if (result == null && firstConfigurationNode != null) {
    	    result = getChildTextOptional(firstConfigurationNode, name);
        }
    	return result;
    }

    /**
     * Reads text, searching the current configuration, the root node and the first configuration
     */
    public String getChildText(String name) {
        String result = getChildTextOptional(name);
        if (result == null) {
            throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
        }
        return result;
    }

    /**
     * Returns null when neither the configuration nor the root has the tag.
     */
    public Node getChildOptional(String name) {
        Node result = null;
        if (configurationNode != null) {
             result = getChildOptional(configurationNode, name);
        }
        // Unlike the text lookups, this does not fall back to the first configuration.
        return result != null ? result : getChildOptional(rootNode, name);
    }

    /**
     * The list is newly built on each call, so callers may change it.
     */
    public List<Node> getChildren(String name) {
        // Root children come first, then those of the selected configuration.
        List<Node> result = getChildrenList(rootNode, name);
        if (this.configurationNode != null) {
            result.addAll(getChildrenList(this.configurationNode, name));
        }
        return result;
    }

    /**
     * Configuration children come after root children, so when both match, the configuration node
     * wins.
     */
    public Node getNodeWithMatchingAttribute(String nodeName, String attName, String attValue) {
        Node node = null;
        List<Node> epNodes = getChildren(nodeName);
        for (Node epNode : epNodes) {
            String id = getAttributeOptional(epNode, attName);
            // The last matching node wins. A null value matches nodes without the attribute.
            if (attValue != null && attValue.equals(id) || (attValue == null && id == null)) {
                node = epNode;
            }
        }
        return node;
    }

    /**
     * Unlike getChildText, this never looks in the first configuration.
     */
    public Node getChild(String name) {
        Node result = null;
		if (configurationNode != null) {
            result = getChildOptional(configurationNode, name);
        }
    	// Throws when the name is neither in the configuration nor under the root.
    	return result != null ? result : getChild(rootNode, name);
	}

    public Node getEntryPointNode(String entryPointId) {
        // Entry points match on the same id attribute as configurations; a null id picks an entry
        // point that has none.
        return getNodeWithMatchingAttribute(ENTRY_POINT, CONFIGURATION_ID, entryPointId);
    }

	/**
     * Finds a tag for the entry point, without throwing IllegalArgumentException
     */
    public Node getChildOptionalFromEntryPoint(String name, String entryPointId) {
        return getChildFromEntryPoint(name, entryPointId, false);
    }


    public Node getChildFromEntryPoint(String name, String entryPointId) {
        return getChildFromEntryPoint(name, entryPointId, true);
    }

    /**
     * Searches the entry point node, then nodes with a matching entryPointId attribute, then the descriptor
     */
    protected Node getChildFromEntryPoint(String name, String entryPointId, boolean mustHave) {
        // Order: the entry point's own child, then nodes tagged with this entryPointId, then the
        // general descriptor lookup.
        Node node = null;
        Node epNode = getEntryPointNode(entryPointId);
        if (epNode != null) {
            node = getChildOptional(epNode, name);
        }

        if (node == null) {
            // With a null entryPointId, this matches nodes that have no entryPointId attribute.
            node = getNodeWithMatchingAttribute(name, "entryPointId", entryPointId);
        }
        if (node == null) {
            node = getChildOptional(name);
        }
        if (node == null && mustHave) {
            throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
        }
        return node;
    }

    /**
     * Only direct children are matched, by qualified name, in document order.
     */
    public List<Node> getChildrenList(Node root, String name) {
        ArrayList<Node> list = new ArrayList<Node>();
        NodeList childNodes = root.getChildNodes();
        int len = childNodes.getLength();
        for (int i = 0; i < len; i++) {
            Node node = childNodes.item(i);
            if (node.getNodeName().equals(name)) {
                list.add(node);
            }
        }
        return list;
    }

    
	/**
     * Finds a tag from the child list.
     * 
     * @param node      the node whose childList will be searched
     * @param name       tag to search for
     * @return the requested tag, or <code>null</code> if it is missing
     */
    public Node getChildOptional(Node node, String name) {
        NodeList childNodes = node.getChildNodes();
        return getChild(childNodes, name, false);
    }


    /**
     * Search for a child node
     *
     * @param node   start node
     * @param name   tag name
     * @param mustHave   if <code>true</code>, missing tag throws an exception
     * @param deprecatedAlias   alternative tag name searched if name is not found
     * @return the found node, or <code>null</code>
     */
    public Node getChild(Node node, String name, boolean mustHave, String deprecatedAlias) {
        NodeList childNodes = node.getChildNodes();
        Node res = getChild(childNodes, name, false);
        if (res != null) {
            return res;
        }
        // The alias is tried only when the main name is absent; the error names the main tag.
        res = getChild(childNodes, deprecatedAlias, false);
        if (res != null) {
            return res;
        }
        if (mustHave) {
            throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", name));
        }

        return null;

    }

    public static void writeXml(Document doc, File output)
            throws FileNotFoundException, IOException {
        // serialize the document to a file
        final FileOutputStream fos = new FileOutputStream(output);
        // UTF-8 output with indenting and an indent of one space.
        OutputFormat of = new OutputFormat("XML","UTF-8",true);
        of.setIndent(1);
        of.setIndenting(true);
       
        XMLSerializer serializer = new XMLSerializer(fos,of);
        // As a DOM Serializer
        serializer.asDOMSerializer();
        // Only the document element is written, so nodes outside it, such as a leading comment,
        // are dropped.
        try {
            serializer.serialize( doc.getDocumentElement() );
        } finally {
            fos.close();
        }
    }

    /**
     * Returns all discovered locales
     * @return the set of all discovered Locale values
     */
    public Set getUsedLocales() {
        // The live set is returned; it only grows as localized text is read.
        return usedLocales;
    }

	public void setConfigurationId( String configurationId) {
		this.configurationId = configurationId;
        // Re-runs the lookup immediately; before a document is parsed it does nothing, and an
        // unknown id throws.
        findConfigurationNode();
	}

    public String getAttribute( Node node, String att ){
        /// throws exception
        final String value = getAttributeOptional(node, att);
        if ( value == null ){
            // A present attribute is returned even when its value is empty; only an absent one
            // throws.
            throw new IllegalArgumentException(Messages.getString("BaseXml.MissingNonOptionalAttribute", att, node.getNodeName()));
        }
        return value;
    }
    public String getAttributeOptional( Node node, String att ) {
    	String value = null;
    	NamedNodeMap attributes = node.getAttributes();
        // Maybe no attributes at all!
    	if (attributes != null) {
	    	Node attrNode = attributes.getNamedItem(att);
	        if ( attrNode != null ){
	            value = attrNode.getNodeValue();
	        }
    	}
    	return value;
    }
}
