package com.essex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;

public class EssexLanguageBroker
{
	/**
	 * Replaced whole on each switch, so a key missing from the new language falls back to
	 * getText's default, not to the old language.
	 */
	private static Properties texts = new Properties();

	/**
	 * Reads the language's properties and sets the text of every node and menu item whose id is a key.
	 */
	public static void switchLanguage(String name, InputStream stream, Scene scene, List<MenuItem> menuItems)
	{
		// Without a file, the current texts stay as they are.
		if (stream == null) {
			EssexApp.logger.error("No language file for: " + name);
			return;
		}
		Properties loaded = new Properties();
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			loaded.load(reader);
		} catch (IOException e) {
			EssexApp.logger.error(EssexApp.getStackTrace(e));
			return;
		}
		// Swapped in only after a full read, so a failed read keeps the last language.
		texts = loaded;
		for (String key : loaded.stringPropertyNames()) {
			// Keys that are no node's id find nothing and are skipped.
			Node node = scene.lookup("#" + key);
			// a menu's button in the bar has the menu's id and its text bound to it: the menu item sets it
			if (node instanceof Labeled && !((Labeled) node).textProperty().isBound()) {
				((Labeled) node).setText(loaded.getProperty(key));
			}
		}
		for (MenuItem item : menuItems) {
			if (item.getId() != null && loaded.containsKey(item.getId())) {
				item.setText(loaded.getProperty(item.getId()));
			}
		}
	}

	/**
	 * The current language's text for the key, else the default; each {n} is replaced by the n-th argument.
	 */
	public static String getText(String key, String defaultText, Object... args)
	{
		String text = texts.getProperty(key, defaultText);
		for (int i = 0; i < args.length; i++) {
			// A {n} with no argument at that index stays in the text as it is.
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
}
