/*
 * Texts of the GUI in German, French or Italian. Each language has one UTF-8 bundle,
 * gui/messages_<lang>.properties, holding every key that SplgGrouperGui passes to tr.
 */
package gui;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds the language chosen at start-up and looks up the texts of that language.
 */
public final class I18n {

    private static String language = "de";
    private static ResourceBundle texts;

    private I18n() {
    }

    /** Loads the texts of {@code lang} ("de", "fr" or "it", as resolveLanguage returns it). */
    public static void init(String lang) {
        language = lang;
        // The no-fallback control keeps the default locale out of the lookup, so a "de" request
        // on a French system still gets the German bundle.
        texts = ResourceBundle.getBundle("gui.messages", new Locale(lang),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /** The text of {@code key} in the language set by init. */
    public static String tr(String key) {
        return texts.getString(key);
    }

    /** The language set by init; groupClick hands it to the engine as {@code --lang}. */
    public static String language() {
        return language;
    }
}
