/*
 * Controls the about window: it stores its position under the "about" settings key and opens a
 * clicked hyperlink's text in the system browser.
 */
package app.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;

public class AboutFormController extends BaseFormController {

    public ImageView ivBackground;

    @FXML
    protected void initialize() {
        setSettingsKey("about");
        // Restored settings move this window but do not resize it.
        saveSize = true;
    }

    public void onClickHyperlink(ActionEvent actionEvent) {
        Hyperlink hl = (Hyperlink) actionEvent.getSource();
        final String url = hl.getText();

        // Browsing runs on its own thread so the JavaFX thread is not held; an IOException is only
        // printed.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (IOException e) {
                System.out.println(e);
            }
        }).start();
    }

    public void onBtnAbout(ActionEvent actionEvent) {
        closeWindow();
    }

}
