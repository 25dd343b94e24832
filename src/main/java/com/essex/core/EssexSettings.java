/*
 * Holds the settings in a Properties object loaded from the file at construction. Each set writes
 * the whole file again, so every change is saved at once. A missing or unreadable file leaves the
 * settings empty.
 */
package com.essex.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings, kept in a properties file: read at start and written on every set.
 */
public class EssexSettings
{
	private final File file;
	private final Properties properties = new Properties();

	public EssexSettings(File file)
	{
		this.file = file;
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			// no settings yet
		}
	}

	public String get(String key)
	{
		return properties.getProperty(key);
	}

	public Boolean getBoolean(String key)
	{
		String value = get(key);
		// "true" in any letter case gives true, any other text gives false, and a missing key
		// gives null.
		return value == null ? null : Boolean.valueOf(value);
	}

	public void set(String key, Object value)
	{
		properties.setProperty(key, String.valueOf(value));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			EssexApp.logger.error(EssexApp.getStackTrace(e));
		}
	}
}
