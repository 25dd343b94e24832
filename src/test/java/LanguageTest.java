/*
 * Checks language switching in started windows, both the choice made in the first-start dialog and
 * the language menu items. It checks button texts, menu texts, the licence prompt and the
 * language-dependent links.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essex.core.EssexLanguageBroker;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Tests run by their Order values, so the first-start dialog test runs before the menu test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LanguageTest extends TestApp
{
	private String text(String id)
	{
		return fx(() -> ((Labeled) node(id)).getText());
	}

	@Test
	@Order(1)
	public void languageChosenAtFirstStartIsAppliedAtOnceAndKept()
	{
		BpmController controller = start();
		run(() -> {
			// The dialog's first centre child is a row whose second child is the language choice;
			// item 1 gives German texts, as the assertion below expects.
			HBox box = (HBox) controller.dialogs.getCenterVbox().getChildren().get(0);
			((ChoiceBox<?>) box.getChildren().get(1)).getSelectionModel().select(1);
		});
		click(controller.dialogs.getButtonOk());
		assertEquals("Zusammenführen", text("mergeBtn"));
		// A new window shows German again, so the choice was kept.
		start();
		assertEquals("Zusammenführen", text("mergeBtn"));
	}

	@Test
	@Order(2)
	public void menuSwitchesTheWindowDialogsAndLinks()
	{
		BpmController controller = start();
		run(() -> menuItem("frLng").fire());
		assertEquals("Fusionner", text("mergeBtn"));
		assertEquals("Fichier", menuItem("fileMenu").getText());
		run(() -> menuItem("activateMenu").fire());
		assertTrue(shows("Saisissez votre clé de licence"));
		assertEquals("http://vendor-site.example/fr/buy?mac1.0.0", controller.getPurchaseUrl());

		run(() -> menuItem("nlLng").fire());
		assertEquals("Samenvoegen", text("mergeBtn"));
		assertEquals("http://vendor-site.example/nl/help?mac1.0.0", controller.getHelpUrl());
		// The Dutch purchase link has no language part, as the expected value shows.
		assertEquals("http://vendor-site.example/buy?mac1.0.0", controller.getPurchaseUrl());

		run(() -> menuItem("enLng").fire());
		assertEquals("Merge", text("mergeBtn"));
		assertEquals("Save As", EssexLanguageBroker.getText("txt.saveAs", "Save As"));
	}
}
