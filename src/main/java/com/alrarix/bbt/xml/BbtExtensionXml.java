/*
 * Reads a bar descriptor whose root is a single qnx element and answers queries about the
 * application, its entry points, assets, permissions and invoke targets. After parsing, most
 * getters look in up to three places: the entry point's own element, a configuration node when one
 * is present, and the root. The search order differs by getter: lists such as icons and arguments
 * go from the entry point outward, while variable maps go from the root inward so that inner
 * values overwrite outer ones. The file constructor must finish parsing before any getter runs,
 * since all of them read rootNode and the configuration node fields.
 */
package com.alrarix.bbt.xml;

import com.garrobex.tools.bar.PackageType;
import com.alrarix.bbt.bar.AttributeValidator.Alphabet;
import com.alrarix.bbt.bar.validation.LexicalAttributeValidator;
import com.alrarix.bbt.packager.Asset;
import com.alrarix.bbt.packager.DeviceConfiguration;
import com.alrarix.bbt.packager.InvokeTarget;
import com.alrarix.bbt.packager.Messages;
import com.alrarix.bbt.packager.SystemData;
import com.alrarix.bbt.packager.SystemType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML parser for the native application configuration file.
 */
public class BbtExtensionXml extends BaseXml
{
    protected static final String ENTRY_POINT_ID = "entryPointId";

    private static final String ICON = "icon";

    private static final String ENV = "env";

    private static final String ARG = "arg";

    private static final String ROOT_NODE = "qnx";

    // Asset related constants
    private static final String ASSET = "asset";

    private static final String SPLASHSCREEN = "splashscreen";

    private static final String SPLASH_SCREENS = "splashScreens";

    private static final String ACTION = "action";

    private static final String AUTHOR = "author";

    private static final String CATEGORY = "category";
    
    private static final String PACKAGE_ID = "packageId";

    private static final String PACKAGE_TYPE = "packageType";

    private static final String DEVICE_CONFIGURATION = "deviceConfiguration";

    private static final String SYSTEM_DATA = "systemData";

    private static final String SYSTEM = "system";

    private static final String AUTHOR_ID = "authorId";

    private static final String INVOKE_TARGET_TYPE = "invoke-target-type";

    private static final String FILTER = "filter";

    private static final String ENTRY_PROPERTY = "entryProperty";

    private static final String TYPE = "type";

    private static final String PERMANENT = "permanent";

    private static final String REQUIRES = "requires";

    /**
     * Shared by all instances and used in two places: asset id attributes in getAsset and
     * entry-point-id texts in getInvokeTargets.
     */
    private static final LexicalAttributeValidator ident25Validator = new LexicalAttributeValidator(
            false, 25, Alphabet.IDENT, null);

    /**
     *  Create a new configuration xml file
     */
	public BbtExtensionXml()
	{
        // Builds an empty document with an unattached qnx element as rootNode, so getters on this
        // instance see no configuration data.
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            doc = factory.newDocumentBuilder().newDocument();
            rootNode = doc.createElement(ROOT_NODE);
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Parses the XML configuration file identified by file.
	 */
	public BbtExtensionXml(String file) throws SAXException, IOException {
		super();
		// Parsing has to come first, because findConfigurationNode runs only after this call has
		// set doc and rootNode.
		parseBbtExtensionXml(file);
		findConfigurationNode();
	}

    /**
     * Parse the given xml file into the DOM document
     * 
     * @param file
     *            Name of the file
     * @return the root node
     * @throws SAXException
     * @throws IOException
     */
    private Node parseBbtExtensionXml(String file) throws SAXException,
            IOException
    {
        super.parseXmlFromFile(file);
        // getElementsByTagName searches the whole tree, so a qnx element nested at any depth
        // counts toward the limit of exactly one.
        NodeList nodes = doc.getElementsByTagName(ROOT_NODE);

        if (nodes.getLength() == 0)
        {
            throw new SAXException(
                    Messages.getString("BbtExtensionXml.ExpectedQnxTag"));
        }
        else if (nodes.getLength() == 1)
        {
            this.rootNode = nodes.item(0);
        }
        else
        {
            throw new SAXException(
                    Messages.getString("BbtExtensionXml.TooManyQnxTags"));
        }

        return this.rootNode;
    }

	/**
	 * Get the root node of the configuration XML
	 * 
	 * @return the root node of the configuration XML
	 */
	public Node getRoot() {
		return rootNode;
	}

	public String getAuthor() {
		String pub = getChildTextOptional(AUTHOR);
		// The publisher element is read only when author is absent, so author wins when both are
		// given.
		if (pub == null) {
			pub = getChildTextOptional("publisher");
		}
		return pub;
	}

	public String getAuthorId() {
		return getChildTextOptional(AUTHOR_ID);
	}

	public String getPackageId() {
		return getChildTextOptional(PACKAGE_ID);
	}

	public PackageType getPackageType() {
	    final String type = getChildTextOptional(PACKAGE_TYPE);

        // An absent or empty packageType yields null rather than an error; only a non-empty value
        // that parsePackageType rejects raises the exception, reworded to name the bad value and
        // the tag.
        if (type != null && !type.isEmpty()) {
            try {
                return PackageType.parsePackageType(type);
            } catch (IllegalArgumentException iae) {
                throw new IllegalArgumentException(Messages.getString(
                        "BbtExtensionXml.IllegalValueFor", type, PACKAGE_TYPE));
            }
        }

        return null;
	}

    /**
     * @return the device configuration with its type
     */
    public DeviceConfiguration getDeviceConfiguration() {
        final Node node = getChild(DEVICE_CONFIGURATION);
        final DeviceConfiguration config = new DeviceConfiguration();
        config.setType(getAttribute(node, TYPE));

        return config;
    }

    /**
     * @return the system data with its type, requirements and permanence
     */
    public SystemData getSystemData()
    {
        final Node node = getChild(SYSTEM_DATA);
        final SystemData data = new SystemData();
        data.setType(getAttribute(node, TYPE));
        data.setRequires(getAttribute(node, REQUIRES));
        // Boolean.parseBoolean treats a missing attribute (null) and any text other than a
        // case-insensitive "true" as false.
        data.setPermanent(Boolean.parseBoolean(getAttributeOptional(node,
                PERMANENT)));

        return data;
    }

	/**
	 * @return the system type with its requirements
	 */
	public SystemType getSystemType() {
		final Node node = getChild(SYSTEM);
		final SystemType type = new SystemType();
		type.setType(getAttribute(node, TYPE));
        type.setRequires(getAttributeOptional(node, REQUIRES));
		return type;
	}

	public String getBuildId() {
		return getChildTextOptional("buildId");
	}

	public String getBuildIdFile() {
		return getChildTextOptional("buildIdFile");
	}

	public String getPlatformArchitecture() {
		return getChildTextOptional("platformArchitecture");
	}

	public String getPlatformVersion() {
		return getChildTextOptional("platformVersion");
	}

	public String getCascadesTheme() {
		return getChildTextOptional("cascadesTheme");
	}

    public Set<Locale> getPackageLocales() {
       final String locale = getChildTextOptional("packageLocale");
	   // Starts from the locales returned by getUsedLocales and adds to that set, so the result
	   // joins both sources.
	   final Set set = getUsedLocales();
	  
	   if(locale!=null)
	   {
		  // The list is split on commas without trimming, so "en, fr" passes " fr" with its
		  // leading space to createLocale.
		  final  String []locales = locale.split(",");
		  for(int i=0;i<locales.length;i++)
		  {
		     set.add(createLocale(locales[i]));
		  }
	   }
	   return set;
	}

    public String getCategory() {
        return getChildTextOptional(CATEGORY);
    }

	/**
	 * Get the icon paths
	 * 
	 * @param entryPointId
	 *            the entry point ID of the icon
	 * @return the icon paths for the entry point, the configuration and the root
	 */
	public Collection<String> getIcons(final String entryPointId) {
	    // A LinkedHashSet keeps the first-seen order (entry point, then configuration, then root)
	    // and drops a path that repeats at an outer level.
	    final Set<String> icons = new LinkedHashSet<String>();
        final Node epNode = getEntryPointNode(entryPointId);

        if (epNode != null) {
            getImages(icons, ICON, epNode);
        }

        if (configurationNode != null) {
            getImages(icons, ICON, configurationNode);
        }

        getImages(icons, ICON, rootNode);
		return icons;
	}

    /**
     * Returns the values of entry point properties specified in the descriptor
     * file for the entry point specified by the id.
     *
     * @param entryPointId the entry point for which we to retrieve the values
     * of its entry point properties.
     * @return The entry point properties for the specified entry point as
     * name-value pairs.
     */
    public Map<String, String> getEntryPointProperties(String entryPointId) {
        return getVarValuePairs(entryPointId, ENTRY_PROPERTY);
    }

	public Map<String, String> getEnv(String entryPointId) {
		final String theme = getCascadesTheme();
		// Only when no env element at any level defines CASCADES_THEME is the cascadesTheme text
		// added, so an explicit env value always takes precedence over the theme element.
		final Map<String, String> env = getVarValuePairs(entryPointId, ENV);
		final String CASCADES_THEME_ENV = "CASCADES_THEME";
		if (theme != null && theme.length() > 0 && !env.containsKey(CASCADES_THEME_ENV)) {
			env.put(CASCADES_THEME_ENV, theme);
		}
		return env;
	}

	/**
	 * Fills one map from root, then configuration, then entry point; a later put replaces the
	 * value, so the innermost definition wins. Because LinkedHashMap keeps a key's first insertion
	 * position on re-put, a var defined at root as A=1 and at the entry point as A=2 ends up as
	 * A=2 in the root's slot.
	 */
	public Map<String, String> getVarValuePairs(String entryPointId,
			String name) {
		final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		getVarValuePairs(map, rootNode, name);
		if (configurationNode != null) {
			getVarValuePairs(map, configurationNode, name);
		}
		final Node epNode = getEntryPointNode(entryPointId);
		if (epNode != null) {
			getVarValuePairs(map, epNode, name);
		}
		return map;
	}

	private void getVarValuePairs(Map<String, String> map, Node parentNode,
			String name) {
		final List<Node> listNodes = getChildrenList(parentNode, name);
		for (Node node : listNodes) {
			// Both var and value are read with getAttribute, the non-optional form, unlike the
			// getAttributeOptional reads elsewhere in this class.
			final String var = getAttribute(node, "var");
			final String value = getAttribute(node, "value");
			map.put(var, value);
		}
	}

	/**
	 * Returns the arguments for the specified entry-point.
	 *
	 * @param entryPointId the id of the entry-point for which
	 * to get the arguments for.
	 *
	 * @returns a list of the arguments for the specified entry-point.
	 */
	public List<String> getArguments(String entryPointId) {
		// Arguments are appended in entry point, configuration, root order; a plain list keeps
		// duplicates, so an arg repeated at two levels appears twice.
		final ArrayList<String> list = new ArrayList<String>();
        final Node epNode = getEntryPointNode(entryPointId);

        if (epNode != null) {
            getArguments(list, epNode);
        }

        if (configurationNode != null) {
            getArguments(list, configurationNode);
        }

        getArguments(list, rootNode);
		return list;
	}

    private void getArguments(List<String> list, Node parentNode) {
        final List<Node> listNodes = getChildrenList(parentNode, ARG);

        for (Node node : listNodes) {
            final String arg = getTextContent(node);
            list.add(arg);
        }
    }

	/**
	 * Returns permissions that the specified entry point
	 * needs.
     * 
	 * @param user
	 *            collect user permissions
	 * @param system
	 *            collect system permissions
	 * @return the permissions for the specified entry point.
	 */
	public Collection<String> getPermissions(boolean user, boolean system, String entryPointId) {
		// Declared as HashSet but built as a LinkedHashSet, so permissions keep their discovery
		// order while duplicates across levels are dropped.
		final HashSet<String> set = new LinkedHashSet<String>();

        final Node epNode = getEntryPointNode(entryPointId);

        if (epNode != null) {
            getPermissions(set, epNode, user, system);
            // Only reached when the entry point element exists; the extra system permission is
            // added right after that entry point's own permissions, before configuration and root
            // ones.
            if (system && isService(entryPointId)) {
                set.add("_sys_run_service");
            }
        }

        if (configurationNode != null) {
            getPermissions(set, configurationNode, user, system);
        }

        getPermissions(set, rootNode, user, system);
		return set;
	}

    private boolean isService(String entryPointId) {
        // An entry point counts as a service when at least one entryProperty is found for it at
        // any level, since getEntryPointProperties merges root, configuration and entry point.
        return getEntryPointProperties(entryPointId).size() > 0;
    }

    private void getPermissions(Collection<String> list, Node parentNode, boolean user, boolean system) {
        final NodeList childNodes = parentNode.getChildNodes();
        final int len = childNodes.getLength();

        for (int i = 0; i < len; i++) {
            final Node node = childNodes.item(i);
            final String nodeName = node.getNodeName();
            // Both permission and action elements are collected; other children, including text
            // nodes, are skipped by the name check, so getAttributes is called only on those
            // elements.
            if (nodeName.equals("permission") || nodeName.equals(ACTION)) {
                String permission = getTextContent(node);
                Node sysNode = node.getAttributes().getNamedItem("system");
                boolean isSystem = false;
                // Only the exact text "true" marks a permission as system; "TRUE" or "1" leave it
                // a user permission.
                if (sysNode != null && sysNode.getTextContent().equals("true")) {
                    isSystem = true;
                }
                // Each permission lands in at most one class: user ones need the user flag, system
                // ones need the system flag, so calling with both flags false returns an empty
                // collection.
                if (user && !isSystem) {
                    list.add(permission);
                } else if (system && isSystem) {
                    list.add( permission);
                }
            }
        }
    }

	public static void main(String args[]) {

		try {
			// Takes the descriptor path from the first command-line argument and prints any
			// exception instead of rethrowing it.
			final BbtExtensionXml bbtExtensionXml = new BbtExtensionXml(args[0]);
			
			bbtExtensionXml.doc.createElement("foo");

		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Returns the splashscreen tag's text.
	 */
	public String getSplashScreen() {
		String text = getChildTextOptionalLocalizable(SPLASHSCREEN);
		if (text != null) {
			// The splashscreen text is trimmed, and null is returned when the element is absent.
			return text.trim();
		}
		return null;
	}

    /**
     * Returns the splashscreen image paths for the entry point, the configuration,
     * the root and the colon-separated splashscreen tag.
     */
    public Collection<String> getSplashScreens(String entryPointId) {
        final Set<String> splashScreens = new LinkedHashSet<String>();

        final Node epNode = getEntryPointNode(entryPointId);

        if (epNode != null) {
            getImages(splashScreens, SPLASH_SCREENS, epNode);
        }

        if (configurationNode != null) {
            getImages(splashScreens, SPLASH_SCREENS, configurationNode);
        }

        // Image lists go entry point, configuration, root; the colon-separated splashscreen text
        // is appended last, so a path already listed keeps its earlier position.
        getImages(splashScreens, SPLASH_SCREENS, rootNode);

        String text = getSplashScreen();
        if (text != null) {
            // For example "a.png : b.png" yields "a.png" and "b.png" after each piece is trimmed.
            for (String split : text.split(":")) {
                splashScreens.add(split.trim());
            }
        }
        return splashScreens;
    }

	private void getImages(Collection<String> list, String name, Node parentNode) {
		// Only one container element with the given name is read per parent; its image children
		// are added in document order, trimmed, and any whose localized text is null are skipped.
		final Node node = getChildOptional(parentNode, name);
        if (node != null) {
            final List<Node> children = getChildrenList(node, "image");
            for (Node child : children) {
                String text = getTextContentLocalizable(child, false);
                if(text != null){
                    text = text.trim();
                    list.add(text);
                }
            }
        }
	}

	/**
	 * Get the asset type given the asset name with directory
	 * 
	 * @param nameWithDir
	 *            the name of asset with directory in the .bar package
	 * @return the type of the asset specified in configuration xml or null
	 *         otherwise
	 */
	public String getAssetType(String nameWithDir) {
		String result = null;

		// The configuration node is searched first; a null result from it, whether from no
		// matching asset or a match without a type, falls through to the root.
		if (configurationNode != null) {
			result = getAssetType(configurationNode, nameWithDir);
		}
		return result != null ? result : getAssetType(rootNode, nameWithDir);
	}

	private String getAssetType(Node parentNode, String nameWithDir) {
		final NodeList childNodes = parentNode.getChildNodes();
		final int len = childNodes.getLength();
		String result = null;

		for (int i = 0; i < len; i++) {
			final Node node = childNodes.item(i);
			if (node.getNodeName().equals(ASSET)) {
				final NamedNodeMap attributes = node.getAttributes();
				final String value = getTextContent(node);
				// Matches on the exact untrimmed text of the asset element, so surrounding
				// whitespace in the XML prevents a match.
				if (nameWithDir.equals(value)) {
					final Node typeAttr = attributes
							.getNamedItem(TYPE);
					if (typeAttr == null) {
						// The first matching asset decides the result: if it has no type attribute
						// the search stops with null, even when a later asset with the same text
						// has one.
						return null;
					}
					result = typeAttr.getNodeValue();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Tries seven lookups in order and stops at the first non-null: configuration by id, root by
	 * id, configuration default, root default, the filename element, then the first configuration
	 * node by id and by default. When all fail it throws instead of returning null.
	 */
	public String getEntryPointPath(String entryPointId) {
	    String result = null;

	    if (configurationNode != null) {
            result = getEntryPointPath(configurationNode, entryPointId);
        }

        if (result == null) {
            result = getEntryPointPath(this.rootNode, entryPointId);
        }

        if (result == null && configurationNode != null) {
            result = getEntryPointPath(configurationNode, null);
        }

        if (result == null) {
            result = getEntryPointPath(rootNode, null);
        }

        if (result == null) {
            result = getChildTextOptional("filename");
        }
        
        // Fall back to the first configuration node

        if (result == null && firstConfigurationNode != null) {
            result = getEntryPointPath(firstConfigurationNode, entryPointId);

            if (result == null) {
                result = getEntryPointPath(firstConfigurationNode, null);
            }
        }
        
        if (result == null) {
            throw new IllegalArgumentException(Messages.getString("BbtExtensionXml.CannotFindEntry"));
        }
        
        return result;
	}

	/**
	 * Get the text content of the &lt;asset&gt; tag marked as entry for the
	 * given entry point, or the default entry when the id is null.
	 */
	private String getEntryPointPath(Node parentNode, String entryPointId)
	{
		final NodeList childNodes = parentNode.getChildNodes();
		final int len = childNodes.getLength();
		String result = null;
		for (int i = 0; i < len; i++)
		{
			final Node node = childNodes.item(i);
            if (node.getNodeName().equals(ASSET))
            {
                final String entry = getAttributeOptional(node, "entry");
                final String id = getAttributeOptional(node, ENTRY_POINT_ID);

                // An asset is a candidate when its entry attribute is "true" in any case, or when
                // it carries a non-empty entryPointId.
                if (Boolean.valueOf(entry) || (id != null && !id.isEmpty()))
				{
					// The file with an entry point
					final String content = getTextContent(node);
                    // A null entryPointId matches only candidates without an entryPointId
                    // attribute, that is, entry="true" assets; an asset with entry="true" and
                    // entryPointId="" matches neither branch.
                    if ((entryPointId == null && id == null) || (entryPointId != null && entryPointId.equals(id)))
					{
						result = content;
						return result;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param entryPointId the entry point id
	 * @return the trimmed name of the entry point, or of the application
	 */
	public String getEntryPointName(String entryPointId)
	{
		// Load the child node
        final Node epNode = getEntryPointNode(entryPointId);
        String name = null;

        if (epNode != null) {
            name = getChildTextOptionalLocalizable(epNode, "name");
        }

        if (name == null) {
        	// With the default language locale the application name is read with the non-optional
        	// lookup; with other locales the optional one is used, so a missing name there gives
        	// null.
        	name = DEFAULT_LOCALE.equals(getLanguageLocale()) ? getChildTextLocalizable("name") : 
        		getChildTextOptionalLocalizable("name");
        }

        // Trimming happens only here, after both lookups, so the entry point's name and the
        // application name are treated the same way.
        return name == null ? null : name.trim();
	}

	public String getUri(String entryPointId) {
		final Node node = getChildFromEntryPoint("uri", entryPointId);
		return getTextContent(node);
	}

	public String getVersion()
	{
		return getChildText("versionNumber");
	}
	
	/**
	 * Returns the 'id' value in bar-descriptor.xml
	 */
	public String getApplicationId()
	{
		return getChildText("id");
	}

	public String getOrientation(String entryPointId) {
        final Node win = getChildOptionalFromEntryPoint("initialWindow", entryPointId);
		if (win == null) {
			return null;
		}
		// A true autoOrients takes precedence over aspectRatio; any other autoOrients value falls
		// through to the aspectRatio check.
		String value = getChildTextOptional(win, "autoOrients");
		if (value != null && value.equals("true")) {
			return "auto";
		}
		value = getChildTextOptional(win, "aspectRatio");
		if (value != null) {
			return value;
		}
		return null;
	}

	/**
	 * Gets a localizable description
	 * 
	 * @return a description
	 */
	public String getDescription() {
		String text = getChildTextOptionalLocalizable("description");
		if (text == null)
		{
			return null;
		}
		return text.trim();
	}

	public Collection<Asset> getAssets() {
		final Collection<Asset> result = new ArrayList<Asset>();

		// Root assets come first, then those of the configuration node, or, only when there is
		// none, those of the first configuration node; the two configuration sources are never
		// both read.
		getAsset(rootNode, result);

		if (configurationNode != null) {
			getAsset(configurationNode, result);
		} else if (firstConfigurationNode != null) {
			getAsset(firstConfigurationNode, result);
		}

		return result;
	}

	private void getAsset(Node parentNode, Collection<Asset> result) {
		final NodeList childNodes = parentNode.getChildNodes();
		final int len = childNodes.getLength();

		for (int i = 0; i < len; i++) {
			final Node node = childNodes.item(i);
			if (node.getNodeName().equals(ASSET)) {
				Asset asset = null;

				final String defaultExcludesStr = getAttributeOptional(node, "defaultexcludes");
				final String localPath = getAttributeOptional(node, "path");
				// The target comes from the dest attribute, else the trimmed element text, else
				// null when that text is blank.
				String targetPath = getAssetTargetPath(node);

				// With a local path but no target, the target becomes the file name:
				// "res\\img\\a.png" becomes "res/img/a.png" and then "a.png". Backslashes are
				// changed to slashes first so this also works off Windows.
				if ((localPath != null) && (localPath.length() > 0) && (targetPath == null)) {
					final File file = new File(localPath.replaceAll("\\\\", "/"));
					targetPath = file.getName();
				}
				
				final String id = getAttributeOptional(node, "id");
				if(id!=null){
					// The id is checked before the asset is built, so a rejected id stops the
					// whole scan with nothing added for this element.
					ident25Validator.validate("id", id);
				}
				
				if(localPath==null){
					// Without a path attribute the target path serves as both source and
					// destination, and it may be null.
					asset = new Asset(targetPath , targetPath);
				}else{
					asset = new Asset(localPath , targetPath);
				}
				
				asset.setId(id);
				
				asset.setEntryPointId(getAttributeOptional(node, "entryPointId"));
				
				final String isPublic = getAttributeOptional(node, "public");
				// Only a public attribute that parses as true sets the flag; false or absent
				// leaves the Asset default untouched.
				if (isPublic != null && Boolean.parseBoolean(isPublic)) {
                    asset.setPublic(true);
                }

				if (defaultExcludesStr != null) {
				    // Only the exact text "yes" enables default excludes; any other present value
				    // sets them off, and an absent attribute leaves the Asset default.
				    asset.setDefaultExcludes("yes".equals(defaultExcludesStr));
				}
				
				// The asset is added before its include and exclude children are read; the later
				// additions still show in the result because the same object is held.
				result.add(asset);
				final NodeList assetChildren = node.getChildNodes();
				
				for (int j = 0; j < assetChildren.getLength(); j++) {
					final Node assetChild = assetChildren.item(j);
					if (assetChild != null) {
						if (assetChild.getNodeName().equals("include")) {
							final String name = getAttributeOptional(assetChild, "name");
							asset.addInclusion(name);
						} else if (assetChild.getNodeName().equals("exclude")) {
							final String name = getAttributeOptional(assetChild, "name");
							asset.addExclusion(name);
						}
					}
				}
			}
		}
	}

	private String getAssetTargetPath(Node node) {
		String targetPath = getAttributeOptional(node, "dest");
		if (targetPath != null) {
			return targetPath;
		}
		targetPath = getTextContent(node);
		if (targetPath != null) {
			targetPath = targetPath.trim();
			if (targetPath.length() == 0) {
				targetPath = null;
			}
		}
		return targetPath;
	}

	public String  getEntryPointType(String entryPointId) {
		final Node typeNode = getChildFromEntryPoint("entryPointType", entryPointId, false);
		// A missing entryPointType gives an empty string rather than null; a present one is
		// trimmed.
		return typeNode == null ? "" : getTextContent(typeNode).trim();
	}

	public Collection<InvokeTarget> getInvokeTargets() {
		final Collection<InvokeTarget> list = new ArrayList<InvokeTarget>();
		// Only invoke-target elements directly under the root are read; configuration nodes are
		// not searched.
		final List<Node> listNodes = getChildrenList(rootNode, "invoke-target");

		for (Node node : listNodes) {
			final String id = getAttributeOptional(node, "id");
			// A missing id stops the whole call with an exception, so no partial list is returned.
			if (id == null) {
				throw new IllegalArgumentException(Messages.getString("BbtExtensionXml.CannotFindAttribute", "id"));
			}
			final InvokeTarget ita = new InvokeTarget(id);
			list.add(ita);

			final Node entryNode = getChildOptional(node, "entry-point-id");
			if (entryNode != null) {
				final String eid = getTextContent(entryNode);
				try {
					// A value rejected by ident25Validator is reported again with the value and
					// tag name, and the original message is dropped.
					ident25Validator.validate("entry-point-id", eid);
					ita.setEntryPointId(eid);
				} catch (IllegalArgumentException iae) {
					throw new IllegalArgumentException(Messages.getString("BbtExtensionXml.IllegalValueFor", eid, entryNode.getNodeName()));
				}
			}

			final	Node typeNode = getChild(node, INVOKE_TARGET_TYPE, false, TYPE);
			if (typeNode != null) {
				final String type = getTextContent(typeNode);
				// Locale.ENGLISH keeps lowercasing independent of the default locale, so "VIEWER"
				// becomes "viewer" even where case rules differ.
				ita.setType(type.toLowerCase(Locale.ENGLISH));
			}

			final Node reqNode = getChild(node, "require-source-permissions",
					false, "require-source-capabilities");
			if (reqNode != null) {
				final String reqCap = getTextContent(reqNode);
				try {
					ita.addRequires(reqCap);
				} catch (IllegalArgumentException iae) {
					throw new IllegalArgumentException(Messages.getString("BbtExtensionXml.IllegalValueFor", reqCap, reqNode.getNodeName()));
				}
			}

			// Each target gets its own icons and splash screens read only from its own element, in
			// document order, without the entry point, configuration or root fallback used
			// elsewhere.
			final String name = getChildTextLocalizable(node, "invoke-target-name", false);
			ita.setName(name);

			final LinkedHashSet<String> icons = new LinkedHashSet<String>();
			getImages(icons, ICON, node);
			ita.setIcons(icons);
			
			final Set<String> splashScreens = new LinkedHashSet<String>();
			getImages(splashScreens, SPLASH_SCREENS, node);
			ita.setSplashScreens(splashScreens);

			final List<Node> filters = getChildrenList(node, FILTER);
			if (filters != null && filters.size() > 0) {
				for (Node filter : filters){
					final InvokeTarget.InvokeFilter invokeFilter = ita.createAndAddFilter();

					final List<Node> actions = getChildrenList(filter, ACTION);
					// Every filter needs at least one action and at least one mime-type; a filter
					// missing either stops the whole call.
					if (actions.size() == 0) {
						throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", ACTION));
					}
					
					for (Node actionNode : actions) {
						invokeFilter.addAction(getTextContent(actionNode));								
					}
					
					final List<Node> mimes = getChildrenList(filter, "mime-type");
					if (mimes.size() == 0) {
						throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", "mime-type"));
					}
					for	(Node mimeNode : mimes) {
						invokeFilter.addMime(getTextContent(mimeNode));
					}
					
					final List<Node> props = getChildrenList(filter, "property");
					
					for	(Node propNode : props) {
						final String var = getAttribute(propNode, "var");
						final String value = getAttribute(propNode, "value");
						// A property var must be one or more word characters: "my_var2" passes,
						// while "my-var" or an empty string is rejected.
						if (!var.matches("^\\w+$"))
						{
							throw new IllegalArgumentException(Messages.getString("BbtExtensionXml.IllegalValueFor", var, "var"));
						}
						invokeFilter.addProperty(var, value);
					}
				}
			}

			final List<Node> patternNodes = getChildrenList(node, "invoke-target-pattern");
			if (patternNodes != null && patternNodes.size() > 0)
			{
			    for (Node patternNode : patternNodes) {
					final InvokeTarget.InvokePattern invokePattern = ita.createAndAddPattern();
					final List<Node> mimes = getChildrenList(patternNode, "mime-type");
					// A pattern may have at most one mime-type, and having none is allowed, which
					// leaves the pattern's mime unset.
					if (mimes.size() > 1) {
						throw new IllegalArgumentException(Messages.getString("BbtExtensionXml.TooManyTags", "mime-type"));
					}
					final Iterator<Node> mimeIterator = mimes.iterator();
					if (mimeIterator.hasNext()) {
						final Node mimeNode = mimeIterator.next();
						invokePattern.setMime(getTextContent(mimeNode));
					}
					final List<Node> regex = getChildrenList(patternNode, "regex");
					final List<Node> uri = getChildrenList(patternNode, "uri");
					// Each pattern needs a regex or a uri, each at most once; with one of each,
					// regex is used and the uri is ignored.
					if (regex.size() == 0 && uri.size() == 0) {
						throw new IllegalArgumentException(Messages.getString("BaseXml.CannotFindTag", "regex|uri"));
					}
					if (regex.size() > 1) {
						throw new IllegalArgumentException(Messages.getString("BbtExtensionXml.TooManyTags", "regex"));
					}
					if (uri.size() > 1) {
						throw new IllegalArgumentException(Messages.getString("BbtExtensionXml.TooManyTags", "uri"));
					}
					if (regex.size() == 1) {
						Node aNode = regex.iterator().next();
						invokePattern.setValue(getTextContent(aNode));
						invokePattern.setType("regex");
					} else {
						Node aNode = uri.iterator().next();
						invokePattern.setValue(getTextContent(aNode));
						invokePattern.setType("uri");
					}
				}
			}
		}

		return list;
	}

	/**
	 * @return entry point ids found in bar-descriptor.xml
	 */
	public Collection<String> getEntryPointIds(){
		// Configuration ids win outright: when the configuration node yields any ids the root is
		// not read. With no ids at either level the single id "e1" is returned.
		final ArrayList<String> list = new ArrayList<String>();
		if (configurationNode != null) {
			getEntryPointIds(list, configurationNode);
			if (!list.isEmpty()) {
				return list;
			}
		}
		getEntryPointIds(list, rootNode);
		if(list.isEmpty()){
			list.add("e1");
		}
		return list;
	}

	private void getEntryPointIds(List<String> list, Node parentNode) {
		// entryPoint ids come before entryPointRef ids, each group in document order; duplicates
		// are kept.
		List<Node> nodes = getChildrenList(parentNode, "entryPoint");
		for(Node node : nodes) {
            list.add(getAttribute(node, "id"));
        }
		nodes = getChildrenList(parentNode, "entryPointRef");
		for(Node node : nodes) {
            list.add(getAttribute(node, "id"));
        }
	}
}
