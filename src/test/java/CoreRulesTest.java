/*
 * Checks rules of the core classes: numeric version order, text fallback with arguments, settings
 * that survive reloading, and a licence refused when the server can't be reached.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.essex.core.EssexApp;
import com.essex.core.EssexLanguageBroker;
import com.essex.core.EssexLicense;
import com.essex.core.EssexSettings;

import org.junit.jupiter.api.Test;

public class CoreRulesTest extends TestApp
{
	@Test
	public void versionsCompareAsNumbersWithMissingPartsZero()
	{
		assertTrue(EssexApp.compareVersions("1.10", "1.9") > 0);
		assertTrue(EssexApp.compareVersions("1.0.1", "1.1") < 0);
		assertEquals(0, EssexApp.compareVersions("1.0", "1.0.0"));
	}

	@Test
	public void textsFallBackToTheDefaultAndReplaceArguments()
	{
		assertEquals("It's 2 of a.pdf", EssexLanguageBroker.getText("txt.none", "It's {0} of {1}", 2, "a.pdf"));
	}

	@Test
	public void settingsAreReadBackAfterAReload()
	{
		File file = new File(work, "settings.properties");
		// Each new EssexSettings reads what the previous one wrote, so the second set keeps flag.
		new EssexSettings(file).set("flag", true);
		new EssexSettings(file).set("name", "x");
		EssexSettings reloaded = new EssexSettings(file);
		assertEquals(true, reloaded.getBoolean("flag"));
		assertEquals("x", reloaded.get("name"));
		assertNull(reloaded.getBoolean("missing"));
	}

	@Test
	public void licenceIsRefusedWhenTheServerCantBeReached()
	{
		EssexLicense license = EssexLicense.getInstance();
		// The request to this server fails, and a failed request means not valid. A failed
		// activation stores no key, so the working key stays null as long as none was stored
		// before.
		System.setProperty("essex.server", "http://localhost:9");
		assertFalse(license.doActivation("ABCD-1234"));
		license.checkValidate();
		assertFalse(license.isActivated());
		assertNull(license.getWorkingKey());
	}
}
