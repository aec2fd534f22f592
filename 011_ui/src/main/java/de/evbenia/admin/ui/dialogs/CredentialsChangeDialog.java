package de.evbenia.admin.ui.dialogs;

import de.evbenia.admin.access.entities.Credentials;
import de.evbenia.admin.ui.I18NKeys;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;

/**
 * Encapsulates the GUI for a user to change his own credentials.
 */
public class CredentialsChangeDialog extends WorkbenchWindow {

  private Credentials credentials;
  @FXML private Label errLabel;
  @FXML private TextField newPwText;
  @FXML private TextField checkPwText;
  @FXML private CheckBox showPW;
  @FXML private Button setPasswordButton;

  /**
   * Create this gui for the given credentials.
   *
   * @param parent the window opening this dialog
   * @param credentials the credentials to be changed
   */
  public CredentialsChangeDialog(WorkbenchWindow parent, Credentials credentials) {
    this.credentials = credentials;
  }

  @Override
  protected void initializeContent() {
    // Starts with an empty error line.
    errLabel.setText("");
    hookListeners();
  }

  /**
   * Get the name of the repository, where these credentials are used.
   *
   * @return the name of the repository
   */
  public String getRepositoryName() {
    return credentials.getRepositoryName();
  }

  /**
   * Get the user id.
   *
   * @return the user's id
   */
  public String getUserId() {
    return credentials.getId();
  }

  /**
   * When hidden is true, the input is masked. The type of newPwText decides for both fields, and
   * nothing is swapped if the fields already have the requested type, so repeated calls with the
   * same flag do nothing. The new fields get the listeners of the old ones.
   */
  private void setPasswordStyle(boolean hidden) {

    if (!hidden && newPwText instanceof PasswordField) {
      newPwText = switchToTextField(newPwText);
      checkPwText = switchToTextField(checkPwText);
      hookListeners();
    } else
      if (hidden && !(newPwText instanceof PasswordField)) {
        newPwText = switchToPWField(newPwText);
        checkPwText = switchToPWField(checkPwText);
        hookListeners();
      }
  }

  /**
   * The new node takes the old one's place at the same index in its parent, so layout order is
   * kept. The parent must be a Pane, or the cast fails.
   */
  private TextField switchToTextField(TextField old) {
    TextField field = new TextField(old.getText());
    ObservableList<Node> ch = ((Pane)old.getParent()).getChildren();
    int index = ch.indexOf(old);
    ch.set(index, field);
    // The properties map is copied so values stored on the node survive the swap.
    field.getProperties().putAll(old.getProperties());
    return field;
  }

  private TextField switchToPWField(TextField old) {
    TextField field = new PasswordField();
    field.setText(old.getText());
    ObservableList<Node> ch = ((Pane)old.getParent()).getChildren();
    int index = ch.indexOf(old);
    ch.set(index, field);
    field.getProperties().putAll(old.getProperties());
    return field;
  }

  private void hookListeners() {

    newPwText.focusedProperty().addListener((o,was,is)-> {if (is) {
      newPwText.selectAll();      }});
    newPwText.setOnKeyPressed(e -> {
      // Any key press detaches the label from its message binding. The last text stays visible
      // until setError(null) clears it.
      errLabel.textProperty().unbind();
      if (e.getCode().equals(KeyCode.ENTER)) {
        checkPwText.requestFocus();
      }});
    checkPwText.focusedProperty().addListener((o,was,is)-> {
      if (is) {
        checkPwText.selectAll();
      }});
    checkPwText.setOnKeyPressed(e -> {
      if (e.getCode().equals(KeyCode.ENTER))
        if (setNewPassword()) {
          close();
        }});

    // A checked box means show the password, hence the negation.
    showPW.setOnAction(e -> setPasswordStyle(!showPW.isSelected()));

    setPasswordButton.setOnAction(e -> {
      if (setNewPassword()) {
        close();
      }});
  }

  /**
   * The password is stored only if both entries are exactly equal. Two empty entries count as
   * equal.
   */
  private boolean setNewPassword() {
    if (newPwText.getText().equals(checkPwText.getText())) {
      credentials.setNewPW(newPwText.getText());
      setError(null);
      return true;
    } else {
      setError(I18NKeys.pwDontMatch);
      return false;
    }
  }

  private void setError(I18NKeys key) {
    if (key!=null) {
      // Binding makes the label follow the key's text property.
      errLabel.textProperty().bind(key.text());
    } else {
      errLabel.textProperty().unbind();
      errLabel.setText("");
    }
  }
}
