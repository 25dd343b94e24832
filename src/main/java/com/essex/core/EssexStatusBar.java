package com.essex.core;

import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

/**
 * A bar along the bottom of the window that tells whether the licence is activated.
 */
public class EssexStatusBar
{
	private final Label label = new Label();

	public EssexStatusBar(AnchorPane rootPane)
	{
		AnchorPane.setBottomAnchor(label, 4.0);
		AnchorPane.setLeftAnchor(label, 10.0);
		// first child, so that dialogs stay over it
		rootPane.getChildren().add(0, label);
		// Shows the licence state as it is now; it must be called again when the licence changes.
		refreshData();
	}

	public void refreshData()
	{
		if (EssexLicense.getInstance().isActivated()) {
			label.setText(EssexLanguageBroker.getText("txt.registered", "Registered version"));
		} else {
			label.setText(EssexLanguageBroker.getText("txt.unregistered", "Unregistered version"));
		}
	}
}
