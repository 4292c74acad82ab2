/*
 * Models one invoke target: an id, a type that defaults to "application", an entry point id that
 * defaults to "e1", required capabilities, a display name, icons, splash screens, and lists of
 * filters and patterns. Callers get filters and patterns from the createAndAdd methods, so each
 * one is attached to the target before it is filled in. getFilter and getPattern then flatten each
 * into a semicolon-separated key=value string. Getters return the live collections, so changes
 * made through them change the target.
 */
package com.alrarix.bbt.packager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvokeTarget
{
	private static final String DEFAULT_TYPE = "application";
	
	private String id;
	private String type;
	private String entryPointId;
	/**
	 * Starts empty; addRequires is the only method here that adds to it.
	 */
	private Collection<String> requires = new ArrayList<String>(0);
	private Collection<InvokeFilter> filters = new ArrayList<InvokeFilter>(1);
	private Collection<InvokePattern> patterns = new ArrayList<InvokePattern>(1);
	private String name;
	private Collection<String> icons;
	private Collection<String> splashscreens;
	
	public class InvokeFilter
	{
		private Collection<String> actions = new ArrayList<String>(1);
		private Collection<String> mimes = new ArrayList<String>(1);
		private Map<String, String> properties = new LinkedHashMap<String, String>(0);
		
		public Collection<String> getActions()
		{
			return actions;
		}

		public void addAction(String action)
		{
			actions.add(action);
		}

		public Collection<String> getMimes()
		{
			return mimes;
		}

		public void addMime(String mime)
		{
			mimes.add(mime);
		}
		
		public Map<String, String> getProperties()
		{
			return properties;
		}

		/**
		 * Rejects a null or blank key and a null value, but an empty value is accepted. A repeated
		 * key replaces the value and keeps the key's first insertion position, because the map is
		 * a LinkedHashMap.
		 */
		public void addProperty(String key, String value)
		{
			if(key == null || key.trim().isEmpty() || value == null)
				throw new IllegalArgumentException();
			properties.put(key,value);
		}
		
		/**
		 * Returns null only when there are no actions and no mimes, even if properties exist. For
		 * example, actions [a,b], mime text/plain and property k=v give
		 * "actions=a,b;types=text/plain;k=v;". With mimes only, the string begins "actions=;".
		 */
		public String getFilter()
		{
			if(actions.size() == 0 && mimes.size() == 0)
				return null;
			StringBuilder sb = new StringBuilder();
			sb.append("actions=");
			int i = 0;
			for(String action:actions)
			{
				// The counter writes a comma only before the second and later entries.
				if(i++ != 0)
					sb.append(',');
				sb.append(action);
			}
			sb.append(";");
			i = 0;
			sb.append("types=");
			for(String mime:mimes)
			{
				if(i++ != 0)
					sb.append(',');
				sb.append(mime);
			}
			sb.append(";");
			for(String key:properties.keySet())
			{
				String value = properties.get(key);
				sb.append(key);
				sb.append('=');
				sb.append(value);
				sb.append(';');
			}
			return sb.toString();
		}
	}

	public class InvokePattern
	{
		/**
		 * Defaults to "regex"; setType accepts only "regex" or "uri" and throws
		 * NullPointerException on null.
		 */
		private String type = "regex";
		private String value;
		private String mimeType;
		
		public String getType()
		{
			return type;
		}

		public void setType(String type)
		{
			if (type == null)
				throw new NullPointerException();
			if (!type.equals("regex") && !type.equals("uri"))
				throw new IllegalArgumentException("Bad value " + type + " for pattern type");
			this.type = type;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		public String getMime()
		{
			return mimeType;
		}

		public void setMime(String mime)
		{
			mimeType = mime;
		}
		
		/**
		 * The mime-type segment appears only when a mime is set, and no trailing semicolon is
		 * added. For example, mime x, type uri and value v give
		 * "mime-type=x;pattern-type=uri;pattern-value=v".
		 */
		public String getPattern()
		{
			StringBuilder sb = new StringBuilder();
			if (mimeType != null)
			{
				sb.append("mime-type=");
				sb.append(mimeType);
				sb.append(";");
			}
			sb.append("pattern-type=");
			sb.append(type);
			sb.append(";");
			sb.append("pattern-value=");
			sb.append(value);
			return sb.toString();
		}
	}
	
	public InvokeTarget(String id)
	{
		this.id = id;
		setType(DEFAULT_TYPE);
		setEntryPointId("e1");
	}
	
	public String getId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public Collection<String> getRequires()
	{
		return requires;
	}
	
	/**
	 * Null is ignored and the input is trimmed. A value containing a comma is split on commas and
	 * their surrounding spaces, and empty pieces are dropped: " a , ,b " becomes a and b. A value
	 * without a comma is added whole, even when it is empty after trimming. Duplicates are kept.
	 */
	public void addRequires(String req)
	{
		if (req == null)
			return;
		req = req.trim();
		if (req.contains(","))
		{
			String[] caps = req.split("\\s*,\\s*");
			for (int i = 0; i < caps.length; ++i)
			{
				String cap = caps[i];
				if (!cap.isEmpty())
					requires.add(cap);
			}
		}
		else
			requires.add(req);
	}

	/**
	 * The filter is an inner instance bound to this target and is already in the list when
	 * returned.
	 */
	public InvokeFilter createAndAddFilter()
	{
		InvokeFilter filter = new InvokeFilter();
		filters.add(filter);
		return filter;
	}
	
	public Collection<InvokeFilter> getFilters()
	{
		return filters;
	}
	
	public void setEntryPointId(String eid)
	{
		entryPointId = eid;
	}

	public String getEntryPointId()
	{
		return entryPointId;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Collection<String> getIcons()
	{
		return icons;
	}

	/**
	 * The reference is stored as given; icons and splash screens stay null until set.
	 */
	public void setIcons(Collection<String> icons)
	{
		this.icons = icons;
	}

	public Collection<String> getSplashScreens()
	{
		return splashscreens;
	}

	public void setSplashScreens(Collection<String> splashscreens)
	{
		this.splashscreens = splashscreens;
	}

	public Collection<InvokePattern> getPatterns()
	{
		return patterns;
	}

	public InvokePattern createAndAddPattern()
	{
		InvokePattern pattern = new InvokePattern();
		patterns.add(pattern);
		return pattern;
	}

}
