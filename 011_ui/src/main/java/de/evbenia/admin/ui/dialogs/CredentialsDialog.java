package de.evbenia.admin.ui.dialogs;

import de.evbenia.admin.access.entities.Credentials;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.admin.access.process.ICredentialsProviderUI;
import de.evbenia.admin.ui.I18NKeys;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * This dialog shows to the user a GUI with which he is able to change his credentials or to
 * get to the {@link CredentialsChangeDialog}.
 *
 * <p>
 * The credentials to be shown are taken from the {@link CurrentUserManager}.
 * </p>
 *
 */
public class CredentialsDialog extends WorkbenchWindow
    implements IApplicationComponent, ICredentialsProviderUI {

  /*
   * ========================= credentials =========================
   */
  public Credentials credentials;
  /**
   * Set in initialize. While it is null, checkPassword skips the credentials check.
   */
  private CurrentUserManager cum;
  private CredentialsChangeDialog changeCredentials;
  /** Set when the dialog closes; guarded by this object's monitor. */
  private boolean dialogClosed;

  /*
   * ========================= gui elements =========================
   */
  @FXML private Label errLabel;
  @FXML private TextField idText;
  @FXML private PasswordField pwText;
  @FXML private Hyperlink changePW;
  @FXML private Button guestButton;
  @FXML private Button cancelButton;

  @Override
  protected void initializeContent() {
    setError(null);
    idText.setText(credentials.getId());
    hookListeners();
  }

  /**
   * Get the name of the repository used.
   *
   * @return the name of the repository
   */
  @Override
  public String getRepositoryName() {
    return credentials.getRepositoryName();
  }

  /**
   * Set the message of the actual task to waiting and open the credentials
   * dialog to enter a new value for the password or id.<br>
   *
   * This method blocks until the dialog is closed.
   */
  @Override
  public void openCredentialsDialog() {

    // The running task's message is saved and replaced by a waiting message, then restored once
    // the dialog has closed.
    Task task = ExecutionEngine.getActualTask();
    II18nMsg oldMsg = task!=null?task.msg:null;
    if (task!=null) {
      task.setMsg(I18NKeys.waitingTask);
    }

    synchronized (this) {
      dialogClosed = false;
    }
    WindowsManager.getDefault().openWindow(this);
    // Blocks the calling thread until aboutToClose sets dialogClosed and calls notifyAll on this
    // object.
    synchronized (this) {
      boolean interrupted = false;
      while (!dialogClosed) {
        try {
          this.wait();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
    if (task!=null) {
      task.setMsg(oldMsg);
    }
  }

  private void openChangeCredentialDialog() {
    // A blank id shows an error instead of opening the change dialog. The entered password must
    // also pass checkPassword first.
    if (!"".equals(idText.getText().trim())) {
      if (checkPassword()) {
        // The change dialog is created once and reused on later openings.
        if (changeCredentials==null) {
          changeCredentials = new CredentialsChangeDialog(this, credentials);
        }
        WindowsManager.getDefault().openWindow(changeCredentials);
      }
    } else {
      setError(I18NKeys.errLabelFillID);
    }
  }

  @Override
  protected boolean canClose() {
    return checkPassword();
  }

  @Override
  protected void aboutToClose() {
    // The change dialog closes together with this one. The notify wakes the thread waiting in
    // openCredentialsDialog.
    if (changeCredentials!=null) {
      changeCredentials.close();
    }
    synchronized (this) {
      dialogClosed = true;
      this.notifyAll();
    }
  }

  /*
   * ================================= Listener ===================================
   */
  private void hookListeners() {

    idText.focusedProperty().
    addListener((o,was,is)-> {if (is) {idText.selectAll();}});

    idText.setOnKeyPressed(e -> {
      if (e.getCode().equals(KeyCode.ENTER)) {
        pwText.requestFocus();
      }});

    pwText.focusedProperty().addListener((o,was,is)-> {if (is) {pwText.selectAll();}});
    pwText.setOnKeyPressed(e -> {
      if (e.getCode().equals(KeyCode.ENTER) && checkPassword()) {
        close();
      }});

    changePW.setOnAction(e -> openChangeCredentialDialog());

    cancelButton.setOnAction(e -> {
      // Null credentials make checkPassword pass and getCredentials return null, which is how a
      // cancel is reported.
      credentials = null;
      close();
    });

    guestButton.setOnAction(e -> {
      // The id "guest" skips the password check in checkPassword.
      idText.setText("guest");
      close();
    });
  }

  /**
   * Checks credentials.
   *
   * @return true if credentials are correct
   */
  private boolean checkPassword() {

    // Null credentials, as after cancel, always count as valid.
    if (credentials!=null) {
      String id = idText.getText();
      credentials.setId(id);
      if (!"guest".equals(id)) {
        // A blank password for a non-guest id is refused without any message.
        if ("".equals(pwText.getText().trim())) {
          setError(null);
          return false;
        }
        credentials.setPassword(pwText.getText());

        // Without a user manager there is no check, and the entry is accepted.
        II18nMsg errMsg = cum!=null?cum.checkCredentials(credentials):null;
        if (errMsg!=null) {
          setError(errMsg);
          return false;
        }
      }
    }

    setError(null);
    return true;
  }

  private void setError(II18nMsg key) {

    // Label updates go through FXRunner so setError can be called from any thread.
    FXRunner.runLater(() -> {
      if (key!=null) {
        errLabel.textProperty().bind(key.text());
      } else {
        errLabel.textProperty().unbind();
        errLabel.setText("");
      }});
  }

  /* ==========================================================================
   * Implements IApplicationComponent
   * ==========================================================================
   */
  /**
   * Returns the simple name of this class.
   *
   * @return the name of the class
   */
  @Override
  public String getId() {
    return CredentialsDialog.class.getSimpleName();
  }


  /**
   * Returns the priority of this component.<br>
   *
   * @return the priority
   */
  @Override
  public double getPriorityLevel() {
    return 2.1;
  }


  /**
   * Registers this object to the {@link CurrentUserManager}.
   *
   * @param env the  current environment
   *
   * @see IApplicationComponent#initialize(Environment)
   */
  @Override
  public void initialize(Environment env) {
    // The cast assumes the "CurrentUserManager" component has that type. After this call, that
    // manager asks this dialog for credentials.
    cum = (CurrentUserManager)env.getComponent("CurrentUserManager");
    cum.setCredentialsProvider(this);
  }


  /**
   * Does nothing but is obligatory to implement the {@link IApplicationComponent} interface.
   */
  @Override
  public void start() {}


  /**
   * Does nothing but is obligatory to implement the {@link IApplicationComponent} interface.
   */
  @Override
  public void dispose() {}

  /**
   * Returns the credentials shown by this dialog.
   *
   * @return the displayed credentials
   */
  @Override
  public Credentials getCredentials() {
    // Starts from the manager's initial credentials and blocks until the dialog closes. It returns
    // the edited credentials, or null on cancel.
    credentials = cum.getInitialCredentials();
    openCredentialsDialog();
    return credentials;
  }
}
