/*
 * Loads the bundled page resources/html/exp001.html, located relative to the Main class, into the
 * web view when the form starts.
 */
package app.ui;

import app.Main;

import java.net.URL;

import javafx.fxml.FXML;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class WebViewFormController extends BaseFormController {
    public WebView wvContent;

    @FXML
    protected void initialize() {
        WebEngine webEngine;
        URL url;

        setSettingsKey("webview");

        webEngine = wvContent.getEngine();
        url = Main.class.getResource("resources/html/exp001.html");
        webEngine.load(url.toString());
    }
}
