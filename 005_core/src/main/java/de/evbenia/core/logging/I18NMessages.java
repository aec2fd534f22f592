package de.evbenia.core.logging;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.notification.ListenerQueue;
import de.evbenia.core.utils.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class I18NMessages {

  /**
   * Observe I18N language changes here and access the new text by {@link #getLanguage()}
   * above.<br>
   * Be aware, that this is not only informing a user but several UI elements, i.e. column headings
   * use this to get re-labeled.
   */
  public static final ListenerQueue languageListeners = new ListenerQueue();

  /**
   * An empty table until setLanguage runs, so getPattern returns null and getMessage falls back to
   * the key plus its arguments.
   */
  private static Properties messages = new Properties();
  public static Properties  messages_en = new Properties();
  public static Properties  messages_de = new Properties();
  public static Properties  messages_fr = new Properties();

  // Instances of property for user properties:
  public static final StringProperty language = new SimpleStringProperty("de");

  private I18NMessages() {
    //nop
  }

  public static String getLanguage() {
    return language.get();
  }

  /**
   * "us" selects the English table but is stored as "us". Null and any unknown code fall back to
   * "de". The language property is set before listeners fire, so they read the new value.
   */
  public static void setLanguage(String language) {
    if (language == null) {
      language = "de";
    }
    language = language.toLowerCase();
    try {
      if (language.equals("en")) {
        messages = messages_en;
      } else if (language.equals("us")) {
        messages = messages_en;
      } else if (language.equals("fr")) {
        messages = messages_fr;
      } else { //default is de
        language = "de";
        messages = messages_de;
      }
      I18NMessages.language.set(language);
      FXRunner.run(() -> {
        languageListeners.fire(getLanguage());
      });
    } catch (Exception ex) {
    }
  }

  /**
   * @param key
   * @return                        Text depending on the selected language.
   */
  public static String getMessage(II18nMsg key) {
    // A null parameter array makes an I18NMessage use its own stored params.
    return getMessage(key, null);
  }

  /**
   * @param key
   * @param params
   * @return                        Text depending on the selected language with filled parameters (if any).
   */
  public static String getMessage(II18nMsg key, Object... params) {
    if (key == null) {
      return "";
    }
    String id = key.getKey();
    if (id == null) {
      return "";
    }
    // Non-wrapper keys are registered as language listeners so that refresh() re-translates them
    // on a language change. Wrappers carry literal text and are skipped.
    if (!(key instanceof I18NWrapper)) {
      languageListeners.addAsFirstListener(key);
    }
    List<Object> args = new ArrayList<>();
    if (key instanceof I18NMessage) {  // compute parameters
      languageListeners.addAsFirstListener(((I18NMessage)key).key);
      if (params == null || params.length == 0) {
        // Parameters passed explicitly take precedence over those stored in the message.
        params = ((I18NMessage)key).params.toArray();
      }
    }
    if (params != null) {
      for (Object param : params) {
        if (param instanceof II18nMsg) {
          if (!(param instanceof I18NWrapper)) {
            languageListeners.addAsFirstListener((II18nMsg)param);
          }
          args.add(((II18nMsg)param).getText());
        } else if (param instanceof ObservableValue) {
          // Listeners on observable parameters are added only on the first formatting, which is
          // tracked by paramsRegistered. Later refreshes therefore do not stack duplicate
          // listeners. The text is bound to labels, so it is refreshed on the FX thread, also when
          // the parameter changes on another one (e.g. in an undo).
          if (key instanceof I18NMessage && !((I18NMessage)key).paramsRegistered) {
            ((ObservableValue)param).addListener((Observable it) -> FXRunner.runUIorLater(() -> key.refresh()));
          }
          args.add(Objects.toString(((ObservableValue)param).getValue(), ""));
        } else {
          args.add(Objects.toString(param, ""));
        }
      }
      if (key instanceof I18NMessage) {
        ((I18NMessage)key).paramsRegistered = true;
      }
    }
    String pattern = getPattern(id);
    if (pattern == null) {
      // With no pattern, the key and its arguments are returned, e.g. "a.b(x, y)".
      return id + (!args.isEmpty() ? "(" + StringUtil.join(args, ", ") + ")" : "");
    }
    // we need to filter out the optional parameters:
    StringBuffer sb = new StringBuffer();
    int start = -1;
    int end = -1;
    while ((start = pattern.indexOf("{", end)) >= 0) {
      int ostart = -1;
      int oend = -1;
      if (end < 0) {
        sb.append(pattern.substring(0, start));
      } else {
        sb.append(pattern.substring(end, start));
      }
      end = pattern.indexOf("}", start);
      if (end < 0) {
        // Unbalanced or unparsable braces return the raw pattern, unformatted.
        return pattern;
      }
      int index = -1;
      try {
        index = Integer.parseInt(pattern.substring(start+1, end));
      } catch (Exception e) { //optional parameters {index{text with parameters}}
        ostart = start;
        start = pattern.indexOf("{", ostart+1);
        if (start < 0 || start > end) {
          return pattern;
        }
        try {
          index = Integer.parseInt(pattern.substring(start+1, end));
        } catch (Exception ex) {
          return pattern;
        }
        oend = pattern.indexOf("}", end+1);
        if (oend < 0) {
          return pattern;
        }
      }
      if ( index >= 0
        && index < args.size()) {
        if (ostart < 0) {
          sb.append(pattern.substring(start, end));
        } else {
          // this is our optional part:
          Object arg = args.get(index);
          if ( arg != null
            && !arg.toString().isBlank()) {
            sb.append(pattern.substring(ostart+1, oend));
          }
          end = oend + 1;
        }
      } else { // someone should have provided parameter
        // An index past the argument list drops the placeholder, including its optional text. With
        // two args, "{3}" disappears instead of printing literally.
        if (index < args.size()) {
          if (args.get(index) == null) {
            args.set(index, "");
          }
        }
        // ignore this parameter;
        end = (oend < 0 ? end : oend) + 1;
      }
    }
    // add remaining text;
    if (end >= 0) {
      sb.append(pattern.substring(end));
      pattern = sb.toString();
    }
    // MessageFormat treats single quotes as escapes, so a pattern needs '' to print one quote.
    return new MessageFormat(pattern).format(args.toArray());
  }

  public static String getPattern(String key) {
    return messages.getProperty(key);
  }

}
