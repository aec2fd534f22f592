/*
 * Shows a rule facade's one-line text in a label, with an error icon bound to the facade's error
 * state and a base-type property mirrored from the facade. setItem moves a single shared text
 * listener from the old facade to the new one and stores the facade in the node's properties under
 * DynamicJobContext.ELEMENT_KEY. When the listener fires, it rebuilds the label text from the rule
 * manager and falls back to the prompt text when that text is blank. The field registers itself as
 * the global rule scope area on initialization and again on every mouse press.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.table.ICellTemplate;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ui.GeneralRuleObservables;

import java.util.List;

import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class NavRuleField<F extends IRuleFacade> extends AbstractPresenter implements ICellTemplate<F>, GeneralRuleObservables.IRuleScopeArea {

	@FXML private ImageView errorImg;
	
	@FXML private Label ruleLabel;
	
	public IRuleFacade facade;
	
	public boolean noEditing;
	
	private ObjectProperty<TypeDefinition> baseType = new SimpleObjectProperty<>();
	
	private StringProperty promptText;
	
	public NavRuleField(String fxml) {
		super(fxml);
	}
	
	public NavRuleField() {
		this("fxml/general/navigationRules/nav-rule-field.fxml");
	}
	
	public void initializeContent() {
		errorImg.setVisible(false);
		// Each press makes this field the current rule scope area again, so the field pressed most
		// recently holds that role.
		getNode().addEventHandler(MouseEvent.MOUSE_PRESSED, e -> GeneralRuleObservables.ruleScopeArea.set(this));
		GeneralRuleObservables.ruleScopeArea.set(this);
	}

	@Override
	public void setItem(F facade) {
		if (facade != null) {
			getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);
			// Passing the same facade again skips re-attaching, so the listener is not added a
			// second time to the facade it already watches.
			if (this.facade != facade) {
				if (this.facade != null)
					this.facade.textProperty().removeListener(textListener);
				BindUtils.addAndRunListener(facade.textProperty(), textListener);	
			}
			// JavaFX bind replaces any earlier binding, so switching facades needs no unbind
			// first.
			errorImg.visibleProperty().bind(facade.errorProperty());
			baseType.bind(facade.getBaseTypeProperty());
		}
		else {
			// A null item empties the cell: the label is cleared, the icon is hidden, and the base
			// type stops following the old facade.
			getNode().getProperties().remove(DynamicJobContext.ELEMENT_KEY);
			if (this.facade != null)
				this.facade.textProperty().removeListener(textListener);
			ruleLabel.setText("");
			errorImg.visibleProperty().unbind();
			errorImg.setVisible(false);
			baseType.unbind();
		}
		this.facade = facade;
	}

	@Override
	public TypeDefinition getTd() {
		return facade != null ? facade.getRuleManager().getBaseType() : null;
	}
	
	@Override
	public ObjectExpression<TypeDefinition> getTypeProperty() {
		return baseType;
	}

	public String getText() {
		return ruleLabel.getText();
	}
	
	/**
	 * The old and new values are ignored; the text is always recomputed from the rule manager and
	 * set later through FXRunner.runLater. Both the facade text and the prompt text feed this
	 * listener.
	 */
	private ChangeListener<String> textListener = (o,old,text) -> {
		FXRunner.runLater(() -> {
			// A field emptied by setItem(null) before this ran keeps its cleared label.
			if (facade == null)
				return;
			String text2 = facade.getRuleManager().getOneLineText();
			if (text2.isBlank())
				text2 = promptText != null ? promptText.get() : "";
			ruleLabel.setText(text2);
		});
	};

	public void addLabelStyle(List<String> styles) {
		ruleLabel.getStyleClass().addAll(styles);
	}

	public final StringProperty promptTextProperty() {
        if (promptText == null) {
        	// Line breaks are stripped: setting "a\nb" triggers set("ab"), which invalidates once
        	// more but finds no newline and stops.
        	promptText = new SimpleStringProperty(this, "promptText", "") {
                @Override protected void invalidated() {
                        String txt = get();
                        if (txt != null && txt.contains("\n")) {
                                txt = txt.replace("\n", "");
                                set(txt);
                        }
                }
            };
            // A blank rule shows the prompt, so a change of prompt must refresh the label too.
            promptText.addListener(textListener);
        }
        return promptText;
    }
	
}
