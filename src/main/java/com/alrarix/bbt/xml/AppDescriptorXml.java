package com.alrarix.bbt.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Manipulates with an Application Descriptor
 * Added ability to insert the entire qnx portion of bbt-extension descriptor
 */
public class AppDescriptorXml extends BaseXml {
    public AppDescriptorXml() {
    }

    /**
     * Parses at construction, so getters can be used right away; parse errors surface from the
     * constructor.
     */
    public AppDescriptorXml(File file) throws SAXException, IOException {
        super();
        parseXmlFromFile(file.getPath());
    }

    /**
     * Gets application visual name
     */
    public String getName() {
        // A missing name raises IllegalArgumentException, which switches to the filename fallback.
        try {
            return getChildTextLocalizable("name").trim();
        } catch (IllegalArgumentException iae) {
            // If the name is missing, use the filename as a fallback, strictly from ROOT locale
            String ret = DEFAULT_LOCALE.equals(getLanguageLocale()) ? getChildTextLocalizable("filename") : getChildTextOptionalLocalizable("filename");
            return ret == null ? null : ret.trim();
        }
    }

    public String getFilename() {
        return getChildText("filename");
    }

    public String getVersion() {
        return getChildText("versionNumber");
    }

    public String getApplicationId() {
        return getChildText("id");
    }

    /**
     * Command line helper: args[0] is the extension file and args[1] the descriptor; output always
     * goes to foo.xml. Fewer than two arguments end in a printed exception.
     */
    public static void main(String[] args) {
        try {
            String extXml = args[0];
            // specify a blackberry-app-descriptor.xml file
            String appXml = args[1];
            // specify a blackberry-app-descriptor+qnx.xml  file name
            String outXml = "foo.xml";

            insertQnxNode(extXml, appXml, outXml);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public String getOrientation() {
        // getChild throws IllegalArgumentException when initialWindow is absent.
        Node win = getChild("initialWindow");
        String value = getChildTextOptional(win, "autoOrients");
        // autoOrients set to "true" wins over any aspectRatio.
        if (value != null && value.equals("true")) {
            return "auto";
        }
        value = getChildTextOptional(win, "aspectRatio");
        if (value != null)
            return value;
        return null;
    }

    /**
     * inserts a qnx node from a bbt-extension file into an app decriptor node.
     *
     * @param extXml The name of the input bbt-extension file.
     * @param appXml The name of the input application descriptor.
     * @param outXml The name of the output application descriptor, with the qnx node added.
     * @throws SAXException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void insertQnxNode(final String extXml, final String appXml, final String outXml) throws SAXException, IOException, FileNotFoundException {
        // A null extension path means nothing to merge, and no output file is written.
        if (extXml == null) {
            return;
        }
        BbtExtensionXml bbtExtensionXml = new BbtExtensionXml(extXml);
        Node node = bbtExtensionXml.getRoot();

        AppDescriptorXml app = createAppDescriptorXML();

        app.parseXmlFromFile(appXml);

        // The deep clone is taken from the extension document and must be adopted before it can be
        // appended to the other document.
        Node cloneNode = node.cloneNode(true);
        app.doc.adoptNode(cloneNode);
        // The whole extension root is added as the last child of the descriptor root.
        app.rootNode.appendChild(cloneNode);

        writeXml(app.doc, new File(outXml));
    }

    /**
     * Reset AIR runtime version to target air runtime
     */
    public static void resetAirRuntime(final String appXml, String airVersion, final String outXml) throws SAXException, IOException, FileNotFoundException {
        AppDescriptorXml app = createAppDescriptorXML();
        app.parseXmlFromFile(appXml);
        String link = "http://ns.adobe.com/air/application/" + airVersion;
        Node ns = app.rootNode.getAttributes().getNamedItem("xmlns");
        // Without an xmlns attribute nothing is written, so the output file is not created.
        if (null != ns) {
            ns.setNodeValue(link);
            writeXml(app.doc, new File(outXml));
        }
    }

    public String getAirVersion() {
        Node ns = rootNode.getAttributes().getNamedItem("xmlns");
        if (null != ns) {
            String link = ns.getNodeValue();
            // Strips the namespace prefix, leaving the version, for example "3.1".
            String version = link.replace("http://ns.adobe.com/air/application/", "");
            // An empty or blank remainder counts as no version and returns null.
            if (version.trim().length() > 0) {
                return version;
            }
        }

        return null;
    }

    /**
     * Remove the extensions node from the document
     *
     * @param appXml The original application descriptor
     * @param outXml The modified application descriptor without the extensions node
     * @throws IOException
     * @throws SAXException
     * @throws FileNotFoundException
     */
    public static void removeNativeExtension(final String appXml, final String outXml) throws SAXException, IOException, FileNotFoundException {

        AppDescriptorXml app = createAppDescriptorXML();
        app.parseXmlFromFile(appXml);
        // Only a direct child of the root is removed; the output is written whether or not one was
        // found.
        Node ext = app.getChildOptional(app.rootNode, "extensions");
        if (null != ext) {
            app.rootNode.removeChild(ext);
        }
        // The output is written even when no extensions node was present, giving a re-serialized
        // copy.
        writeXml(app.doc, new File(outXml));
    }

    public Collection<String> getIcons() {
        // A set, so duplicate image paths collapse and the order is not kept.
        Set<String> icons = new HashSet<String>();
        Node icon = getChildOptional("icon");
        if (null != icon) {
            NodeList childNodes = icon.getChildNodes();
            int len = childNodes.getLength();
            for (int i = 0; i < len; i++) {
                Node node = childNodes.item(i);
                // Prefix match, so any child name starting with "image" counts.
                if (node.getNodeName().startsWith("image")) {
                    // Passing false means no other locale's text is used when the current locale
                    // has no match.
                    String c = getTextContentLocalizable(node, false);
                    if (c != null) {
                        icons.add(c.trim());
                    }
                }
            }
        }
        return icons;
    }

    /**
     * Gets application description
     */
    public String getDescription() {
        String ret = getChildTextOptionalLocalizable("description");
        if (ret == null) { // <description> may be missing (empty)
            return null;
        }
        return ret.trim();
    }

    /**
     * Gets copyright notice
     */
    public String getCopyright() {
        return getChildTextOptionalLocalizable("copyright");
    }

    public static AppDescriptorXml createAppDescriptorXML() {
        return new AppDescriptorXml();
    }
}
