/*
 * Holds the settings of one invocation target: its id, a type that starts as "application", an
 * entry-point id that starts as "e1", the capabilities it requires, and its lists of filters and
 * patterns. Filters and patterns are inner instances tied to the target. createAndAddFilter and
 * createAndAddPattern attach a new empty one and return it for the caller to fill in. Each then
 * renders itself as a semicolon-separated string through getFilter or getPattern. The getters hand
 * back the live collections, so changes made through them show up in the target.
 */
package com.alrarix.bbt.packager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvokeTarget {
    private final static String DEFAULT_TYPE = "application"; 
    /**
     * One filter made of actions, MIME types and extra key/value properties; getFilter turns them
     * into a single string.
     */
    public  class InvokeFilter {
        private Collection<String> actions = new ArrayList<String>(1);
        private Collection<String> mimes = new ArrayList<String>(1);
        /**
         * LinkedHashMap keeps properties in insertion order, so getFilter emits them in the order
         * they were added; a repeated key replaces the value but keeps its first position.
         */
        private Map<String,String>  properties = new LinkedHashMap<String,String>(0);
        public Collection<String> getActions() {
            return actions;
        }
        
        public void addAction(String action){
            actions.add(action);
        }
        
        public Collection<String> getMimes() {
            return mimes ;
        }
        
        public void addMime(String mime) {
            mimes.add(mime);
        }
        
        public Map<String, String> getProperties(){
            return properties;
        }
        
        public void addProperty(String key, String value) {
            // A null or blank key and a null value are rejected, so a property never renders as
            // "=v" or "k=null".
            if (key == null || key.trim().isEmpty() || value == null) {
                throw new IllegalArgumentException();
            }
            properties.put(key, value);
        }
        
        
        public String getFilter() {
            // Returns null only when both actions and types are empty; properties alone do not
            // produce a filter string.
            if (actions.size() == 0 && mimes.size() == 0) {
                return null;
            }
            // For actions [a, b], types [text/plain] and property k=v, the result is
            // "actions=a,b;types=text/plain;k=v;"; with actions but no types it is
            // "actions=a;types=;".
            StringBuilder sb = new StringBuilder();
            sb.append("actions="); //$NON-NLS-1$
            int i = 0;
            for (String action : actions) {
                // The counter is checked before it is incremented, so a comma goes before every
                // item except the first.
                if (i++ != 0) {
                    sb.append(',');
                }
                sb.append(action);
            }
            sb.append(";"); //$NON-NLS-1$
            i = 0;
            sb.append("types="); //$NON-NLS-1$
            for (String mime : mimes) {
                if (i++ != 0) {
                    sb.append(',');
                }
                sb.append(mime);
            }
            sb.append(";"); //$NON-NLS-1$
            for (String key : properties.keySet()) {
                String value = properties.get(key);
                sb.append(key);
                sb.append("=");  //$NON-NLS-1$
                sb.append(value);
                sb.append(";"); //$NON-NLS-1$
            }
            return sb.toString();
            
        }       
    }
    
    /**
     * One match pattern; getPattern renders it as
     * "mime-type=...;pattern-type=...;pattern-value=...".
     */
    public class InvokePattern {
        /**
         * The pattern type is "regex" unless setType replaces it; setType refuses null, so type is
         * never null.
         */
        private String type = "regex";
        private String value;
        private String mimeType;
        
        public InvokePattern() {
        }
        
        public String getType() {
            return type;
        }
        
        public void setType(String type) {
            if (type == null)
                throw new  NullPointerException();
            this.type = type;
        }
        
        public String getValue() {
            return value;
        }
        
        public void setValue(String value) {
            this.value = value;
        }
        
        public String getMime() {
            return mimeType;
        }

        public void setMime(String mime) {
            this.mimeType = mime;
        }        
        
        public String getPattern() {
            StringBuilder sb = new StringBuilder();
            // The mime-type part is left out entirely when no MIME type is set; for type regex and
            // value x the result is then "pattern-type=regex;pattern-value=x", with no trailing
            // semicolon.
            if (mimeType != null) {
                sb.append("mime-type="); //$NON-NLS-1$
                sb.append(mimeType);
                sb.append(";");
            }
            sb.append("pattern-type="); //$NON-NLS-1$
            sb.append(type);
            sb.append(";");
            sb.append("pattern-value="); //$NON-NLS-1$
            sb.append(value);
            return sb.toString(); 
        }
    }
    
    private String id;
    private String type;
    private Collection<String> requires = new ArrayList<String>(0);
    private Collection<InvokeFilter> filters = new ArrayList<InvokeFilter>(1);
    private Collection<InvokePattern> patterns = new ArrayList<InvokePattern>(1);
    private String entryPointId;
    private String name;
    /**
     * Icons and splash screens stay null until their setters are called, unlike the lists above,
     * which start empty.
     */
    private Collection<String> icons;
    private Collection<String> splashscreens;
    
    public InvokeTarget(String id) {
        this.id = id;
        setType(DEFAULT_TYPE);
        setEntryPointId("e1");
    }
        
    public String getId() {
        return id;
    }
    
    public String getType() {
        return type; 
    }
    
    public void setType(String type){
        this.type = type;
    }
     
    public Collection<String> getRequires() {
        return requires;
    }
    
    /**
     * A null argument is ignored. A comma-separated list is split into separate entries: " a ,
     * b,,c " trims to "a , b,,c", splits on commas and their surrounding spaces to [a, b, "", c],
     * and the empty piece is skipped, which adds a, b and c.
     */
    public void addRequires(String req) {
        if (req == null) {
            return;
        }
        req = req.trim();
        if (req.contains(",")) {   //$NON-NLS-1$
            String[] caps = req.split("\\s*,\\s*");  //$NON-NLS-1$
            for (int i = 0; i < caps.length; i++) {
                String cap = caps[i];
                if (!cap.isEmpty()) {
                    requires.add(cap);
                }
            }
        }else {
            // Without a comma the trimmed string is added as one entry, including an empty string
            // if the input was blank.
            requires.add(req);
        }
    }
    
    public InvokeFilter createAndAddFilter() {
        InvokeFilter filter = new InvokeFilter();
        filters.add(filter);
        return filter;
    }
    
    public Collection<InvokeFilter> getFilters() {
        return filters;
    }
    
    public void setEntryPointId(String eid) {
        entryPointId = eid;
    }
    
    public String getEntryPointId() {
        return entryPointId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<String> getIcons() {
        return icons;
    }

    public void setIcons(Collection<String> icons) {
        this.icons = icons;
    }
    
    public Collection<String> getSplashScreens() {
        return splashscreens;
    }
    
    public void setSplashScreens(Collection<String> splashscreens) {
        this.splashscreens  = splashscreens;
    }
    

    public Collection<InvokePattern> getPatterns() {
        return this.patterns;
    }
    
    public InvokePattern createAndAddPattern() {
        InvokePattern pattern = new InvokePattern();
        patterns.add(pattern);
        return pattern;
    }
}
