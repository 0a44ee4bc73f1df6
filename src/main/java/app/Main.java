/*
 * Starts the JavaFX application. It loads settings from userdata/settings.ini, builds the main
 * window from MainForm.fxml with the language bundle, shows it, and then opens
 * userdata/fractals.db. Settings must exist before getBundle runs, because the bundle is cached on
 * its first call with the language in force at that moment. stop closes the database connection
 * and saves the settings; main loads the icon font before launch.
 */
package app;

import app.db.PresetDatabase;
import app.settings.SettingsStore;
import app.ui.MainFormController;

import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class Main extends Application {
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		
		System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		System.out.println(Settings.getExeDir());
		System.out.println(Settings.getUserDir());
		System.out.println(Settings.getAssetsDir());
		System.out.println(Settings.getThumbnailsDir());
		System.out.println(Settings.getThumbnailPath(12L));
		System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		
		// Load settings from the .ini file
		
		ResourceManager.settings = new SettingsStore(Settings.getUserDir().resolve("settings.ini"));
		
		// Load language resource bundle
		
		ResourceBundle bundle = ResourceManager.getBundle();
		
		// Load window from form resource and get its controller from the fxml loader
		
		FXMLLoader fxmlFormLoader = new FXMLLoader(getClass().getResource("ui/MainForm.fxml"), bundle);
		// Loading creates the controller declared in the FXML, so getController is only valid
		// after this call.
		Parent root = fxmlFormLoader.load();
		MainFormController fxmlFormController = fxmlFormLoader.getController();
		
		// Initialize window
		
		primaryStage.setTitle("Fractalomania");
		Scene scene = new Scene(root);
		primaryStage.setScene(scene);
		// The controller receives the stage before it is shown.
		fxmlFormController.setStage(primaryStage);
		primaryStage.show();
		
		// Open database connection
		
		ResourceManager.database = new PresetDatabase(Settings.getUserDir().resolve("fractals.db"));
		System.out.println(Settings.getExeDir());
		System.out.println(Settings.getUserDir());
		System.out.println(ResourceManager.database.dbPath);
		// The database is assigned and opened only after the window is shown, so code that runs
		// during show still sees ResourceManager.database as null.
		ResourceManager.database.open();
		HintTooltips.shortenTooltipDelay(new Tooltip());
	}
	
	@Override
	public void stop() {
		
		// Close database connection
		
		if (ResourceManager.database.connection != null) {
			
			// A failed close is ignored, so the settings below are still saved.
			try {
				ResourceManager.database.connection.close();
			} catch (SQLException e) {}
		}
		ResourceManager.settings.save();
	}
	
	public static void main(String[] args) {
		
		// Load font awesome font
		
		URL fontAwesomeUrl;
		// If the font resource is missing, the app still launches without the icon font.
		if ((fontAwesomeUrl = Main.class.getResource("resources/fonts/fa-solid-900.ttf")) != null) {
			Font.loadFont(fontAwesomeUrl.toExternalForm(), 40);
		}
		
		launch(args);
	}
}
