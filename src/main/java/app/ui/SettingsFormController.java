/*
 * Shows a settings dialog with choices for language and theme. A theme change is previewed at
 * once: every change writes the chosen theme file into the settings, clears the stylesheet cache
 * and restyles every open Stage. OK stores the language and theme and calls save; Cancel puts back
 * the theme file that was active when the dialog opened. Each choice-box index is used as a
 * position in the SettingsStore arrays, so the display lists and the code lists must stay in the
 * same order.
 */
package app.ui;

import app.ResourceManager;

import app.settings.SettingsStore;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class SettingsFormController extends BaseFormController {
    public ChoiceBox chbLanguages;
    public ChoiceBox chbThemes;

    /**
     * The theme file current when the dialog opened; Cancel writes it back to undo a preview.
     */
    private String themeFileSave = null;

    @FXML
    protected void initialize() {
        setSettingsKey("settings");

        fillLanguages();
        fillThemes();
        loadSettings();
        // The listener is added after loadSettings has made the first selection, so opening the
        // dialog does not trigger a stylesheet reload.
        themeFileSave = ResourceManager.settings.getThemeFile();
        chbThemes.valueProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                reloadCss();
            }
        });
    }

    private void fillLanguages() {
        chbLanguages.setItems(FXCollections.observableArrayList(SettingsStore.LANGUAGE_NAMES));
    }

    /**
     * Each THEME_NAMES entry is a bundle key, so the theme list is shown in the current language.
     * Language names, by contrast, are shown exactly as stored.
     */
    private void fillThemes() {
        ArrayList<String> themeNames = new ArrayList<>();
        String[] themeResNames = SettingsStore.THEME_NAMES;
        for (int i = 0; i < themeResNames.length; i++) {
            String themeNameResName = themeResNames[i];
            themeNames.add(ResourceManager.getBundle().getString(themeNameResName));
        }
        chbThemes.setItems(FXCollections.observableArrayList(themeNames));
    }

    /**
     * Selects the entry whose position matches the stored code in LANGUAGES or THEME_FILES; for
     * example, a code equal to LANGUAGES[2] selects item 2. If no code matches, the selection is
     * left as it was. The whole method does nothing when settings is null.
     */
    private void loadSettings() {
        if (ResourceManager.settings != null) {
            String langCode = ResourceManager.settings.getLangCode();

            int langCodeIdx = 0;
            String[] languages = SettingsStore.LANGUAGES;
            for (int i = 0; i < languages.length; i++) {
                String lc = languages[i];
                if (langCode.equals(lc)) {
                    chbLanguages.getSelectionModel().select(langCodeIdx);
                    break;
                }
                langCodeIdx++;
            }

            String themeFileName = ResourceManager.settings.getThemeFile();
            int themeIdx = 0;
            String[] themeFiles = SettingsStore.THEME_FILES;
            for (int i = 0; i < themeFiles.length; i++) {
                String tf = themeFiles[i];
                if (themeFileName.equals(tf)) {
                    chbThemes.getSelectionModel().select(themeIdx);
                    break;
                }
                themeIdx++;
            }
        }
    }

    /**
     * Stores the theme only in memory; only saveSettings calls save. The cache is cleared before
     * reapplying, so each Stage reads the newly chosen file. Every open Stage is restyled,
     * including windows other than this dialog.
     */
    private void reloadCss() {
        SettingsStore settings;
        String themeFile;

        settings = ResourceManager.settings;
        themeFile = readThemeFile();
        settings.setString("themeFile", themeFile);
        ResourceManager.clearStylesheetCache();
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage) {
                ResourceManager.applyStylesheets((Stage) window);
            }
        }
    }

    private String readThemeFile() {
        int themeIdx;
        String themeFile;

        themeIdx = chbThemes.getSelectionModel().getSelectedIndex();
        // No selection (-1) or an index past the last theme falls back to the first theme.
        if (themeIdx < 0 || themeIdx >= SettingsStore.THEME_FILES.length) {
            themeIdx = 0;
        }
        themeFile = SettingsStore.THEME_FILES[themeIdx];

        return themeFile;
    }

    /**
     * The stylesheets are reloaded after save, so the windows match what was just stored.
     */
    private void saveSettings() {
        if (ResourceManager.settings != null) {
            String langCode;

            int langCodeIdx = chbLanguages.getSelectionModel().getSelectedIndex();
            // No selection or an index past the last language falls back to the first language.
            if (langCodeIdx < 0 || langCodeIdx >= SettingsStore.LANGUAGES.length) {
                langCodeIdx = 0;
            }
            langCode = SettingsStore.LANGUAGES[langCodeIdx];
            ResourceManager.settings.setString("langCode", langCode);
            ResourceManager.settings.setString("themeFile", readThemeFile());
            ResourceManager.settings.save();

            reloadCss();
        }
    }

    public void opBtnOk(ActionEvent actionEvent) {
        saveSettings();
        closeWindow();
    }

    /**
     * Writing the saved theme file back first lets loadSettings select the original theme again.
     * reloadCss then restyles every window with the selected theme. The dialog closes only after
     * that.
     */
    public void onBtnCancel(ActionEvent actionEvent) {
        ResourceManager.settings.setString("themeFile", themeFileSave);
        loadSettings();
        reloadCss();
        closeWindow();
    }
}
