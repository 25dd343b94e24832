/*
 * Drives the main window's menu jobs in an order fixed by @Order, because each test class shares
 * one JVM and its saved settings: the first test needs a first start, and later starts reuse what
 * it saved. Each test opens a window with start, fires menu items or mouse events on the FX thread
 * through TestApp, and checks visible texts with shows or polls for them with waitFor. The test
 * server's answers depend on latestVersion and the essex.server property, which the update test
 * changes and then restores.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essex.core.EssexApp;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Test 1 must run before any other test here starts the window, or the language choice would
 * already be saved.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MenuJobsTest extends TestApp
{
	@Test
	@Order(1)
	public void startShowsWindowAndLanguageChoiceOnlyOnFirstStart()
	{
		// With no files added yet, merge and split are both disabled; the unregistered notice
		// appears after the window, hence waitFor.
		BpmController controller = start();
		assertTrue(shows("Select language"));
		assertTrue(shows("Drag and drop PDF files here"));
		assertTrue(fx(() -> node("mergeBtn").isDisabled() && node("splitViewBtn").isDisabled()));
		waitFor(() -> shows("Unregistered version"));
		click(controller.dialogs.getButtonOk());

		// The language chosen during the first start is kept, so the second start does not offer
		// the choice.
		start();
		assertFalse(shows("Select language"));
	}

	@Test
	@Order(2)
	public void updatesCheckTellsNewerSameOrFailedVersion() throws Exception
	{
		// The running version is 1.0.0, as the about dialog shows, so 1.10.0 must be announced as
		// newer.
		latestVersion = "1.10.0";
		BpmController controller = start();
		waitFor(() -> shows("New application version 1.10.0 is available."));
		// Ticks the check box at index 2 of the dialog's centre box; the next start must then stay
		// silent, and since an absence cannot be polled, a fixed one-second sleep comes before the
		// check.
		run(() -> ((CheckBox) controller.dialogs.getCenterVbox().getChildren().get(2)).setSelected(true));
		start();
		Thread.sleep(1000);
		assertFalse(shows("is available"));

		// A manual check from the menu still runs after the automatic notice was turned off, and
		// an equal version is reported as current.
		latestVersion = "1.0.0";
		run(() -> menuItem("updatesMenu").fire());
		waitFor(() -> shows("You are using the latest version."));

		String server = System.getProperty("essex.server");
		// Points the program at a local port where the check is expected to fail, then puts back
		// the old value so later checks reach the test server again.
		System.setProperty("essex.server", "http://localhost:9");
		run(() -> menuItem("updatesMenu").fire());
		waitFor(() -> shows("There was an error while checking application version."));
		System.setProperty("essex.server", server);
	}

	@Test
	@Order(3)
	public void activationRefusesEveryKey()
	{
		BpmController controller = start();
		run(() -> menuItem("activateMenu").fire());
		Button ok = controller.dialogs.getButtonOk();
		TextField key = controller.dialogs.licenseTextField;
		// Pressing OK with an empty field only asks for a key again.
		click(ok);
		assertTrue(shows("Enter your license key"));

		// The test server answers every activation with invalid, so any key shows the error, OK
		// becomes Try Again, and pressing it returns to the key prompt while the window stays
		// unregistered.
		run(() -> key.setText("ABCD-1234"));
		click(ok);
		assertTrue(shows("Sorry, you have entered an invalid license key."));
		assertEquals("Try Again", fx(ok::getText));
		click(ok);
		waitFor(() -> shows("Enter your license key"));
		assertTrue(shows("Unregistered version"));
	}

	@Test
	@Order(4)
	public void linksAndLogGoToTheDesktopOpener() throws Exception
	{
		BpmController controller = start();
		run(() -> menuItem("helpPageMenu").fire());
		run(() -> menuItem("purchaseMenu").fire());
		run(() -> menuItem("aboutMenu").fire());
		assertTrue(shows("Version 1.0.0"));
		// Indices 1 and 2 of the about dialog's centre box are taken to be its two hyperlinks.
		for (int link : new int[]{1, 2}) {
			click(fx(() -> (Hyperlink) controller.dialogs.getCenterVbox().getChildren().get(link)));
		}
		// Fires Ctrl+D as a key release on the scene root (the second flag is the control key),
		// which hands the log path to the opener; it is the last target handed over, so it is the
		// one to wait for.
		run(() -> stage.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.D, false, true, false, false)));
		waitFor(() -> opened().contains(EssexApp.logPath));
		String opened = opened();
		// Each recorded target is followed by a newline, and matching it pins the end of each
		// whole entry.
		assertTrue(opened.contains("http://vendor-site.example/help?mac1.0.0\n"));
		assertTrue(opened.contains("http://vendor-site.example/buy?mac1.0.0\n"));
		assertTrue(opened.contains("http://vendor-site.example/\n"));
		assertTrue(opened.contains("mailto:support@vendor-site.example\n"));
	}

	@Test
	@Order(5)
	public void closeEndsTheProgram() throws Exception
	{
		start();
		run(() -> menuItem("closeMenu").fire());
		// Closing takes effect on the FX thread, so the test pauses before it reads isShowing.
		Thread.sleep(1000);
		assertFalse(stage.isShowing());
	}
}
