/*
 * Keeps one shared licence object whose activated flag comes from asking the server. doActivation
 * checks a given key and stores it in the settings only when the server answers "valid".
 * checkValidate rechecks the stored key. Any failed request counts as not valid.
 */
package com.essex.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The licence, as the vendor's server (the property essex.server) answers for it.
 */
public class EssexLicense
{
	private static final String licenseKeyProp = "licenseKey";
	private static EssexLicense instance;

	private volatile boolean activated = false;

	public static synchronized EssexLicense getInstance()
	{
		if (instance == null) {
			instance = new EssexLicense();
		}
		return instance;
	}

	public boolean doActivation(String key)
	{
		activated = isValidOnServer(key);
		if (activated) {
			EssexApp.settings.set(licenseKeyProp, key);
		}
		return activated;
	}

	public void checkValidate()
	{
		String key = getWorkingKey();
		// With no stored key, no request is made.
		activated = key != null && isValidOnServer(key);
	}

	public boolean isActivated()
	{
		return activated;
	}

	public String getWorkingKey()
	{
		return EssexApp.settings.get(licenseKeyProp);
	}

	public String getLatestVersion() throws IOException
	{
		return ask("/version");
	}

	private boolean isValidOnServer(String key)
	{
		try {
			return ask("/activate?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)).equals("valid");
		} catch (IOException e) {
			EssexApp.logger.error("Licence server can't be reached: " + EssexApp.getStackTrace(e));
			return false;
		}
	}

	private String ask(String path) throws IOException
	{
		// The server base is read from essex.server on each call. The answer is read whole and
		// trimmed, and an error status makes getInputStream throw an IOException.
		URL url = new URL(System.getProperty("essex.server", "http://localhost:8099") + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}
}
