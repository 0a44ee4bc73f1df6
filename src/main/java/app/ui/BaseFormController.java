/*
 * Provides shared window handling for form controllers. Once a Stage is handed in, it applies
 * stylesheets and an icon, restores the window's saved geometry from settings under the
 * controller's key, and saves it again on a close request or closeWindow. setSettingsKey and
 * setOnSetStage must be called before setStage, since setStage reads both only once.
 */
package app.ui;

import app.settings.WindowPosition;

import app.Main;
import app.ResourceManager;

import java.net.URL;

import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class BaseFormController {

    protected Stage stage = null;
    protected String settingsKey = null;
    protected WindowPosition windowPosition = null;
    /**
     * When true, restored or requested sizes are not applied to the stage; only x and y are.
     */
    protected boolean saveSize = false;

    /**
     * Runs at the end of setStage, after the default close handler is set, so a callback that
     * calls setOnCloseRequest replaces the position saving on close.
     */
    protected Runnable onSetStage = null;

    public void setOnSetStage(Runnable onSetStage) {
        this.onSetStage = onSetStage;
    }

    public void setSettingsKey(String aSettingsKey) {
        this.settingsKey = aSettingsKey;
    }

    public void setWindowPosition(WindowPosition aPos) {
        // Does nothing before a stage exists or when no position was saved, and windowPosition
        // stays unchanged.
        if (aPos == null || stage == null) {
            return;
        }
        windowPosition = aPos;

        stage.setX(windowPosition.x);
        stage.setY(windowPosition.y);

        if (!saveSize) {
            stage.setWidth(windowPosition.width);
            stage.setHeight(windowPosition.height);
        }
    }

    public void setWindowSize(Double aWidth, Double aHeight) {
        // With a stored position, the new size goes into it and is reapplied, so under saveSize a
        // call with 800 by 600 updates the stored values but leaves the stage's size alone.
        // Without one, the stage must already be set.
        if (windowPosition != null) {
            windowPosition.width = aWidth;
            windowPosition.height = aHeight;
            setWindowPosition(windowPosition);
        } else {
            stage.setWidth(aWidth);
            stage.setHeight(aHeight);
        }
    }

    public WindowPosition getWindowPosition() {
        if (this.stage == null) {
            return null;
        }

        // A fresh snapshot; changing it later does not move the stage.
        WindowPosition result = new WindowPosition();
        result.x = stage.getX();
        result.y = stage.getY();
        result.width = stage.getWidth();
        result.height = stage.getHeight();

        return result;
    }

    /**
     * Skipped when no key was set or no stage exists yet.
     */
    protected void saveWindowPosition() {
        if (settingsKey != null) {
            WindowPosition windowPosition = getWindowPosition();
            if (windowPosition != null) {
                ResourceManager.settings.setWindowPosition(settingsKey, windowPosition);
            }
        }
    }

    protected void closeWindow() {
        if (stage != null) {
            saveWindowPosition();
            stage.close();
        }
    }

    public void addThemeCssFile(String aCssFileName) {
        URL url;
        // The relative name resolves against the package of the runtime subclass. A missing file
        // ends the whole process with status -1, and the stage must already have a scene.
        if ((url = getClass().getResource("resources/css/" + aCssFileName)) == null) {
            System.out.println("CSS theme file not found. Aborting.");
            System.exit(-1);
        }
        String css = url.toExternalForm();
        stage.getScene().getStylesheets().add(css);
    }

    public void setStage(Stage aStage) {
        this.stage = aStage;
        ResourceManager.applyStylesheets(stage);

        if (settingsKey != null) {
            WindowPosition windowPosition = ResourceManager.settings.getWindowPosition(settingsKey);
            setWindowPosition(windowPosition);
        }

        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                saveWindowPosition();
            }
        });
        // Adds the icon again on every setStage call.
        stage.getIcons().add(new Image(Main.class.getResourceAsStream("resources/images/icon2.png")));

        if (onSetStage != null) {
            onSetStage.run();
        }
    }

    public Stage getStage() {
        return stage;
    }
}
