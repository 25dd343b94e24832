/*
 * One listed file, kept as an absolute path, which the list stores and drags; the row shows only
 * the file's name.
 */
package com.essex.core;

import java.io.File;

/**
 * One listed file.
 */
public class EssexListCellVal
{
	private final File file;

	public EssexListCellVal(File file)
	{
		this.file = file.getAbsoluteFile();
	}

	public String getFullName()
	{
		return file.getPath();
	}

	public String toString()
	{
		return file.getName();
	}
}
