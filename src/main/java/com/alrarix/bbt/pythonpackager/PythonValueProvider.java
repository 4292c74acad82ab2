/*
 * Private assets go under "python/" and public ones use the parent's folder. The entry point path
 * comes from qnxDescriptor, and the entry point type is a fixed string whatever the id.
 */
package com.alrarix.bbt.pythonpackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;

public class PythonValueProvider extends BbtBarValueProvider
{

	@Override
	public String getEntryPointPath(String entryPointId)
	{
		return qnxDescriptor.getEntryPointPath(entryPointId);
	}
	
	@Override
	public String getAssetsFolder(boolean isPublic)
	{
		if (isPublic)
			return super.getAssetsFolder(isPublic);
		return "python/";
	}
	
	@Override
	public String getEntryPointType(String entryPointId)
	{
		return "Qnx/Python";
	}
	
}
