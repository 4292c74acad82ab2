/*
 * Pairs a file with an optional Asset and a meta-asset flag. isPublic is false when no asset is
 * attached; otherwise it asks the asset.
 */
package com.alrarix.bbt.packager;

import java.io.File;

public class SourceFile
{
	
	private File file;
	private Asset asset;
	private boolean metaAsset;

	public SourceFile(File file)
	{
		this(file,null);
	}

	/**
	 * Builds the file with no asset, then marks it as meta.
	 */
	public SourceFile(File file,boolean meta)
	{
		this(file,null);
		setMetaAsset(meta);
	}

	public SourceFile(File file,Asset asset)
	{
		this.file=file;
		this.asset=asset;
	}

	public File getFile()
	{
		return file;
	}
	
	public Asset getAsset()
	{
		return asset;
	}

	public void setAsset(Asset asset)
	{
		this.asset = asset;
	}

	public boolean isPublic()
	{
		return (asset == null)?false:asset.isPublic();
	}
	
	public boolean isMetaAsset()
	{
		return metaAsset;
	}

	public void setMetaAsset(boolean metaAsset)
	{
		this.metaAsset = metaAsset;
	}
}
