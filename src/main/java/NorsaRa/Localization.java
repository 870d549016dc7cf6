/*
 * Holds one message bundle for the whole process in a static field, English at start. setLanguage
 * swaps the bundle for every caller, and get throws MissingResourceException for a key the bundle
 * lacks.
 */
package NorsaRa;

import java.util.Locale;
import java.util.ResourceBundle;

/** The texts of the messages the driver prints, in the language chosen with setLanguage. */
public class Localization {
  private static ResourceBundle messages = ResourceBundle.getBundle("NorsaRa.messages", Locale.ENGLISH);

  /** Chooses the language by its tag, such as "en"; a language without its own texts gets English. */
  public static void setLanguage(String language) {
    messages = ResourceBundle.getBundle("NorsaRa.messages", Locale.forLanguageTag(language));
  }

  public static String get(String key) {
    return messages.getString(key);
  }
}
