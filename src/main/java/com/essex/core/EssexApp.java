/*
 * Holds shared program state and helpers: the name and version, a log file and a settings file in
 * a folder under the user's home, version comparison, file-lock checks and opening files, pages
 * and mail through the desktop. Static fields are set up in declaration order. So logPath exists
 * before createLogger runs, and the logger exists before settings may log.
 */
package com.essex.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class EssexApp
{
	private static final String appDir = System.getProperty("user.home") + File.separator + ".pdfmerger";

	public static String appVersion;
	public static String appDetailName;
	public static String logPath = appDir + File.separator + "pdfmerger.log";
	public static Logger logger = createLogger();
	public static EssexSettings settings = new EssexSettings(new File(appDir, "settings.properties"));

	private static Logger createLogger()
	{
		Logger log = Logger.getLogger("essex");
		log.setLevel(Level.DEBUG);
		// Without additivity, messages go only to this file and not to the root logger's
		// appenders.
		log.setAdditivity(false);
		try {
			// Append mode keeps the log of earlier runs. If the file can't be opened, the trace
			// goes to standard error and the logger is returned without a file appender.
			log.addAppender(new FileAppender(new PatternLayout("%d %-5p [%t] %m%n"), logPath, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return log;
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static String getStackTrace(Throwable throwable)
	{
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String getExtension(String path)
	{
		String extension = FilenameUtils.getExtension(path);
		// Maps "README" to null rather than an empty string, so callers comparing with an allowed
		// extension never match a file without one.
		return extension.isEmpty() ? null : extension;
	}

	/**
	 * Compares dot-separated versions part by part as numbers; a missing part counts as 0.
	 * Positive when a is newer than b.
	 */
	public static int compareVersions(String a, String b)
	{
		// "1.10" against "1.9" compares 10 with 9 and gives a positive result. A part that isn't a
		// number throws NumberFormatException.
		String[] partsA = a.trim().split("\\.");
		String[] partsB = b.trim().split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			int numberA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
			int numberB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
			if (numberA != numberB) {
				return Integer.compare(numberA, numberB);
			}
		}
		return 0;
	}

	public static boolean isFileLocked(File file)
	{
		if (!file.exists()) {
			return false;
		}
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
			// tryLock gives null when another process holds a lock. A lock held inside this JVM
			// throws OverlappingFileLockException, and a file that can't be opened for writing
			// throws IOException. All three count as locked.
			FileLock lock = channel.tryLock();
			if (lock == null) {
				return true;
			}
			lock.release();
			return false;
		} catch (OverlappingFileLockException | IOException e) {
			return true;
		}
	}

	public static void systemOpenFile(File file)
	{
		runOpener(file.getAbsolutePath());
	}

	public static void openWebpage(String url)
	{
		runOpener(url);
	}

	public static void openEmailClient(String address)
	{
		runOpener("mailto:" + address);
	}

	/**
	 * Hands the target to the desktop's opener; the property essex.opener names another command.
	 */
	private static void runOpener(String target)
	{
		String os = System.getProperty("os.name").toLowerCase();
		String opener = isWindows() ? "explorer" : os.startsWith("mac") ? "open" : "xdg-open";
		try {
			logger.debug("Opening: " + target);
			new ProcessBuilder(System.getProperty("essex.opener", opener), target).start();
		} catch (IOException e) {
			logger.error("Can't open " + target + ": " + getStackTrace(e));
		}
	}
}
