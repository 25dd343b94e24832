/*
 * Builds one dialog box once, with a title, a centre area and OK and Cancel buttons. It sits on a
 * dimmed overlay anchored to every edge of the root pane, so it covers the window and blocks
 * clicks below. Each show method resets the texts and content, hides Cancel and makes both buttons
 * close the dialog. Callers that want other actions or content set them after the show call. clear
 * takes the overlay away again.
 */
package com.essex.core;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A dialog drawn inside the window, over everything else.
 */
public class EssexDialogs
{
	public TextField licenseTextField = new TextField();

	private final AnchorPane rootPane;
	private final StackPane overlay = new StackPane();
	private final Label title = new Label();
	private final VBox centerVbox = new VBox(5);
	private final Button buttonOk = new Button();
	private final Button buttonCancel = new Button();

	public EssexDialogs(AnchorPane rootPane)
	{
		this.rootPane = rootPane;
		title.setStyle("-fx-font-weight: bold;");
		centerVbox.setAlignment(Pos.CENTER);
		HBox buttons = new HBox(10, buttonOk, buttonCancel);
		buttons.setAlignment(Pos.CENTER);
		// A hidden Cancel button takes no room in the row, so OK stays centred.
		buttonCancel.managedProperty().bind(buttonCancel.visibleProperty());
		VBox box = new VBox(10, title, centerVbox, buttons);
		box.setAlignment(Pos.CENTER);
		box.setPadding(new Insets(15));
		box.setMaxSize(440, Region.USE_PREF_SIZE);
		box.setStyle("-fx-background-color: white; -fx-border-color: gray;");
		overlay.getChildren().add(box);
		overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
		AnchorPane.setTopAnchor(overlay, 0.0);
		AnchorPane.setRightAnchor(overlay, 0.0);
		AnchorPane.setBottomAnchor(overlay, 0.0);
		AnchorPane.setLeftAnchor(overlay, 0.0);
	}

	public VBox getCenterVbox()
	{
		return centerVbox;
	}

	public Button getButtonOk()
	{
		return buttonOk;
	}

	public Button getButtonCancel()
	{
		return buttonCancel;
	}

	public void showInformationMessage(String titleText)
	{
		title.setText(titleText);
		centerVbox.getChildren().clear();
		buttonOk.setText(EssexLanguageBroker.getText("txt.ok", "OK"));
		buttonCancel.setText(EssexLanguageBroker.getText("txt.cancel", "Cancel"));
		buttonCancel.setVisible(false);
		setDefaultEvents();
		// Removing first lets a dialog be shown again while it is open, since a node can't be in
		// the same child list twice. The add then puts the overlay last, above everything else.
		rootPane.getChildren().remove(overlay);
		rootPane.getChildren().add(overlay);
	}

	public void showInformationMessage(String titleText, String message)
	{
		showInformationMessage(titleText);
		Label label = new Label(message);
		label.setWrapText(true);
		centerVbox.getChildren().add(label);
	}

	public void showErrorDialog(String message)
	{
		showInformationMessage(EssexLanguageBroker.getText("txt.error", "Error"), message);
	}

	public void showVersionIsOkDialog()
	{
		showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.versionOk", "You are using the latest version."));
	}

	public void showLicenseInput(String defaultKey)
	{
		showInformationMessage(EssexLanguageBroker.getText("txt.enterLicense", "Enter your license key"));
		// The same field serves every licence prompt, so its text is reset to the given key each
		// time.
		licenseTextField.setText(defaultKey);
		centerVbox.getChildren().add(licenseTextField);
		// Made visible after the base show call, which hides Cancel.
		buttonCancel.setVisible(true);
	}

	public void setDefaultEvents()
	{
		buttonOk.setOnMouseClicked(event -> clear());
		buttonCancel.setOnMouseClicked(event -> clear());
	}

	public void clear()
	{
		rootPane.getChildren().remove(overlay);
		centerVbox.getChildren().clear();
	}
}
