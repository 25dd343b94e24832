/*
 * Starts the program as a JavaFX application whose start shows the main window. show sets the
 * program's name and version before setting the title, which reads the name. It calls the
 * controller's onLoaded only once the window is on screen.
 */
import java.io.IOException;

import com.essex.core.EssexApp;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application
{
	@Override
	public void start(Stage stage) throws Exception
	{
		show(stage);
	}

	/**
	 * Loads the main window into the stage, shows it and hands it to its controller.
	 */
	public static BpmController show(Stage stage) throws IOException
	{
		EssexApp.appDetailName = "PDF Merger";
		EssexApp.appVersion = "1.0.0";
		FXMLLoader loader = new FXMLLoader(Main.class.getResource("/bpm.fxml"));
		Parent root = loader.load();
		Scene scene = new Scene(root);
		stage.setTitle(EssexApp.appDetailName);
		stage.setScene(scene);
		stage.show();
		BpmController controller = loader.getController();
		controller.onLoaded(scene, stage);
		return controller;
	}

	public static void main(String[] args)
	{
		launch(args);
	}
}
