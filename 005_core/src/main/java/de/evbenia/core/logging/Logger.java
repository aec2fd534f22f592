package de.evbenia.core.logging;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.license.RestartException;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BiFunction;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Logger {
  static {
    // Installed when Logger is first loaded. The catcher gets the first chance; returning true
    // suppresses the internal-error log.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        if (catcher == null || !catcher.apply(t, e)) {
          logInternalError(null, "Uncaught exception in thread \"" + t.getName() + "\"", e);
        }
      }
    });
  }

  /** The recent version string. */
  public static String VERSION_STRING = "6.1.11";

  /** The recent version number (6.1.11). */
  public static int VERSION = 6111;

  /** The recent build number. */
  public static String BUILD_ID = "R-";

  /**
   * Flag indicating that only errors will be printed on console.
   */
  public static final int DEBUG_ERROR = 0;
  /** Flag indicating that informational messages shall be printed on console. */
  public static final int DEBUG_INFO = 1;
  /** Flag indicating that debug message shall be printed on console. */
  public static final int DEBUG_DEBUG = 2;

  /**
   * Current debug level.
   * @see #DEBUG_ERROR
   * @see #DEBUG_INFO
   * @see #DEBUG_DEBUG
   */
  public static int DEBUG;

  /**
   * Ignore 'buggy' threads...
   */
  private static Set<Thread> loggingInternalError = new HashSet<>();

  /**
   * Be informed about any existing {@link #message}.
   */
  public static final ObjectProperty<Message> message = new SimpleObjectProperty<>();

  /**
   * Log an information message on system out and in parallel (or solely using a tooltip)
   * to the user via the UI message area.
   */
  public static void showMessage(II18nMsg msg) {
    logMessage(Message.createInfoMessage(msg));
  }

  public static void showMessage(II18nMsg msg, Throwable e) {
    Message message = Message.createErrorMessage(null, msg, true, e);
    // Severity INFO, as in showEditingProblems.
    message.severity = Message.INFO;
    logMessage(message);
  }

  public static void showMessageWithToggle(II18nMsg msg, IToggleStateMemorizer memorizer) {
    // The state is remembered only when logMessage reports that the toggle was on and
    // dontShowAgain was set by a listener.
    if (logMessage(Message.createInfoMessage(msg), memorizer.getToggleState())) {
      memorizer.rememberToggleState();
    };
  }

  public static void logError(Object thrower, II18nMsg msg) {
    logMessage(Message.createErrorMessage(thrower, msg, false, null));
  }

  public static void logError(Object thrower, II18nMsg msg, Throwable e) {
    logMessage(Message.createErrorMessage(thrower, msg, false, e));
  }

  /**
   * Synchronized so that the thread set is only touched by one thread at a time.
   */
  public static synchronized void logInternalError(Object thrower, String text, Throwable e, Object... params) {
    Thread currentThread = Thread.currentThread();
    try {
      if (loggingInternalError.contains(currentThread)) {
        // hopefully we got at least the root exception which cause this problem in the first place.
        Message msg = Message.createInternalErrorMessage(thrower, text, e, params);
        System.out.println(msg);
        if (e != null) {
          e.printStackTrace();
        }
      } else {
        loggingInternalError.add(currentThread);
        logMessage(Message.createInternalErrorMessage(thrower, text, e, params));
      }
    } finally {
      loggingInternalError.remove(currentThread);
    }
  }

  public static void setDebugLevel(String level) {
    if (level != null) {
      // Case-insensitive. Anything else, including null, means errors only.
      if ("INFO".equals(level.toUpperCase())) {
        DEBUG = DEBUG_INFO;
      } else if ("DEBUG".equals(level.toUpperCase())) {
        DEBUG = DEBUG_DEBUG;
      } else {
        DEBUG = DEBUG_ERROR;
      }
    } else {
      DEBUG = DEBUG_ERROR;
    }
  }


  /**
   * Log a debug message when configured.
   * @param thrower
   * @param text
   */
  public static void debug(Object thrower, String text) {
    // Debug output needs exactly DEBUG_DEBUG, while info needs DEBUG_INFO or higher.
    if (DEBUG == DEBUG_DEBUG) {
      logMessage(Message.createInternalErrorMessage(thrower, text, null));
    }
  }

  /**
   * Log an information message when configured.
   * @param thrower
   * @param text
   */
  public static void info(Object thrower, String text) {
    if (DEBUG >= DEBUG_INFO) {
      logMessage(Message.createInternalErrorMessage(thrower, text, null));
    }
  }

  /**
   * Shows some error message with stack trace to the user.
   */
  public static void showError(Object thrower, II18nMsg msg, Throwable e) {
    logMessage(Message.createErrorMessage(thrower, msg, true, e));
  }

  /**
   * Shows some error message with stack trace to the user.
   */
  public static void showEmergencyClose(Object thrower, II18nMsg msg, Throwable e) {
    logMessage(Message.createEmergencyMessage(thrower, msg, e));
  }

  public static void showRestart(RestartException e) {
    logMessage(Message.createRestartMessage(e.getI18nMessage()));
  }

  public static void showEditingProblems(Message problems) {
    if (problems != null && shouldShow(problems)) {
      problems.severity = Message.INFO;//remove stack-traces
      logMessage(problems);
    }
  }

  private static boolean shouldShow(Message problems) {
    // Non-admins see the tree if any message in it asks to be always shown; the search stops at
    // the first match.
    boolean doit = problems.showAlways() || AccessControlObservables.canBeAdmin();
    if (!doit) {
      for (Iterator iterator = problems.getChildren().iterator(); iterator.hasNext();) {
        Message cMessage = (Message) iterator.next();
        doit |= shouldShow(cMessage);
        if (doit) {
          break;
        }
      }
    }
    return doit;
  }

  public static void logError(CompositeProblemException e) {
    logMessage(e.getProblems());
  }

  public static boolean logMessage(Message problems) {
    // JavaFX change listeners run synchronously inside set, so a listener such as LoggerService
    // can mark the message eaten before the console check. Clearing via logMessageDone lets the
    // same Message object fire again later.
    message.set(problems);
    if (!problems.eaten) {
      // not consumed...
      printDetails(System.out, problems);
    }
    return problems.userDecision;
  }

  private static boolean logMessage(Message problems, boolean toggle) {
    problems.toggle = toggle;
    message.set(problems);
    if (!problems.eaten) {
      // not consumed...
      printDetails(System.out, problems);
    }
    // True only when the toggle was offered and the user ticked "don't show again".
    if (toggle && problems.dontShowAgain) {
      return true;
    }
    return false;
  }

  public static void logMessageDone() {
    message.set(null);
  }

  public static void printDetails(PrintStream out, Message msg) {
    // Level above 0 marks a nested message and adds the "Caused by (n)" prefix.
    int level = msg.getLevel();
    if (level > 0) {
      out.print("Caused by (" + level + "): ");
    }
    StringBuilder sb = new StringBuilder();
    sb.append(msg.key.getText());
    out.println(msg.getName(msg.thrower) + ": " + sb.toString());
    Throwable ex = msg.exception;
    while (ex != null) {
      ex.printStackTrace(out);
      // A CompositeProblemException at the end of a cause chain also has its own problem tree
      // printed.
      if (ex.getCause() == null && ex instanceof CompositeProblemException) {
        out.print("Caused by: ");
        printDetails(out, ((CompositeProblemException)ex).getProblems());
      }
      ex = ex.getCause();
      if (ex != null) {
        out.print("Caused by: ");
      }
    }
    for (Message child : msg.getChildren()) {
      printDetails(out, child);
    }
  }

  /**
   * Consulted by the default uncaught-exception handler; may be null.
   */
  public static BiFunction<Thread, Throwable, Boolean> catcher;

}
