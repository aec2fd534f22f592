/*
 * Keeps JavaFX input controls and model properties in step in both directions. A listener on each
 * property schedules, through FXRunner.runLater, a write of the model value into the control. User
 * edits are not written to the property directly. They are packed into a SetValueContext (element,
 * property, value, message and the control as anchor) and passed to SetValueJob.COMMAND. Each
 * binding class is created by a static connect overload whose connect() attaches the listeners and
 * returns the binding, while unconnect() detaches them. An optional enablement expression switches
 * mouse transparency and focus traversal. Helpers for menu items, tooltips and background-click
 * focus complete the utility.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.commands.jobs.SetValueJob.SetValueContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.StringUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

public class EditSupport {

	public static int EDIT_PERIOD = 1000;

	public static int DOUBLECLICK_PERIOD = 500;

	/**
	 * Only static helpers and nested binding types are offered, so no instance of the outer class
	 * is created.
	 */
	private EditSupport() {
	}

	/**
	 * Passes a null enablement, so connect() attaches no protector and the field stays
	 * interactive.
	 */
	public static TextFieldBinding connect(TextField control, StringProperty prop, IManaged element, II18nMsg msg) {
		return connect(control, prop, element, msg, null);
	}

	public static TextFieldBinding connect(TextField control, StringProperty prop, IManaged element, II18nMsg msg,
			BooleanExpression enablement) {
		return new TextFieldBinding(control, prop, element, enablement, msg).connect();
	}

	/**
	 * The element and message are null, and the enablement is a constant false property, so the
	 * protector makes the field mouse-transparent and skips it during focus traversal.
	 */
	public static TextFieldBinding connectReadOnly(TextField control, StringProperty prop) {
		return new TextFieldBinding(control, prop, null, new SimpleBooleanProperty(false), null).connect();
	}

	/**
	 * Binds a text field to a property whose value is chosen from a fixed list; if values is null
	 * the list is computed once from filteredValues applied to element.
	 */
	public static <E, P> TextFieldBindingForFixValues<E, P> connect(TextField control, E element, Property<P> prop,
			Function<E, List<P>> filteredValues, List<P> values, Function<P, Object> formatter,
			BooleanExpression enablement) {
		return new TextFieldBindingForFixValues<E, P>(control, element, prop, filteredValues, values, formatter,
				enablement, null).connect();
	}

	/**
	 * Same as the full variant but without enablement or message.
	 */
	public static <E, P> TextFieldBindingForFixValues<E, P> connect(TextField control, E element, Property<P> prop,
			Function<E, List<P>> filteredValues, List<P> values, Function<P, Object> formatter) {
		return new TextFieldBindingForFixValues<E, P>(control, element, prop, filteredValues, values, formatter, null,
				null).connect();
	}

	/**
	 * Variant that supplies a message for the set-value job but no enablement.
	 */
	public static <E, P> TextFieldBindingForFixValues<E, P> connect(TextField control, E element, Property<P> prop,
			Function<E, List<P>> filteredValues, List<P> values, Function<P, Object> formatter, II18nMsg msg) {
		return new TextFieldBindingForFixValues<E, P>(control, element, prop, filteredValues, values, formatter, null,
				msg).connect();
	}

	/**
	 * Commits the text when the field loses focus, turns Enter into a Tab press, and fires trigger
	 * after a set that reports a result.
	 */
	public static class TextFieldBinding {
		private TextField control;
		private StringProperty prop;
		private IManaged element;
		private BooleanExpression enablement;
		private II18nMsg msg;
		/**
		 * When true and the field is empty on gaining focus, a non-empty prompt text becomes the
		 * real text, so leaving the field without typing commits the prompt; for example prompt
		 * "0" with empty text results in "0" being sent.
		 */
		public boolean takeoverPrompt;

		/**
		 * Receives the committed text only when the job's done field is non-null after execution.
		 */
		public ChangeTrigger<String> trigger = new ChangeTrigger<String>();

		public TextFieldBinding(TextField control, StringProperty prop, IManaged element, BooleanExpression enablement,
				II18nMsg msg) {
			this.control = control;
			this.prop = prop;
			this.element = element;
			this.enablement = enablement;
			this.msg = msg;
		}

		@SuppressWarnings("synthetic-access")
		private InvalidationListener refresher = o -> FXRunner.runLater(() -> control.setText(prop.get()));

		/**
		 * Replaces Enter with a synthetic unmodified Tab press fired at the same target and
		 * consumes the original Enter. Focus leaving the field then reaches the action listener,
		 * which commits.
		 */
		EventHandler<? super KeyEvent> traverser = new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ENTER) {
					KeyEvent newEvent;
					newEvent = new KeyEvent(null, null, KeyEvent.KEY_PRESSED, "", "\t", KeyCode.TAB, false, false,
							false, false);
					Event.fireEvent(event.getTarget(), newEvent);
					event.consume();
				}
			}
		};

		@SuppressWarnings("synthetic-access")
		ChangeListener<? super Boolean> action = (observable, oldValue, focused) -> {
			if (focused) {
				String promptText = control.getPromptText();
				String txt = control.getText();
				if ((txt == null || txt.isEmpty()) && promptText != null && this.takeoverPrompt) {
					if (!promptText.isEmpty()) {
						control.setText(promptText);
					}
				}
			} else {
				sendValue();
			}
		};

		/**
		 * setOnKeyPressed replaces any key handler the control already had, so the field cannot
		 * keep a separate onKeyPressed handler of its own.
		 */
		TextFieldBinding connect() {
			BindUtils.addAndRunListener(prop, refresher);
			control.setOnKeyPressed(traverser);
			control.focusedProperty().addListener(action);
			if (enablement != null)
				BindUtils.addAndRunListener(enablement, protector);
			return this;
		}

		/**
		 * Also clears trigger listeners, so trigger subscribers must register again if the binding
		 * is reconnected.
		 */
		public void unconnect() {
			prop.removeListener(refresher);
			control.setOnKeyPressed(null);
			control.focusedProperty().removeListener(action);
			if (trigger != null) {
				trigger.removeAllListeners();
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void sendValue() {
			String txt = control.getText();
			if (txt == null) {
				txt = "";
			}
			SetValueContext<String> ctx = new SetValueContext(element);
			ctx.prop = prop;
			ctx.value = txt;
			ctx.msg = new I18NMessage(msg, txt);
			ctx.anchor = control;
			SetValueJob job = (SetValueJob) SetValueJob.COMMAND.execute(ctx);
			if (job.done != null) {
				trigger.changed(txt);
			}
		}

		/**
		 * When editable is false the field stays visible but ignores the mouse and is skipped by
		 * focus traversal.
		 */
		private ChangeListener<Boolean> protector = (observable, oldValue, editable) -> {
			control.setMouseTransparent(!editable);
			control.setFocusTraversable(editable);
		};

	}

	/**
	 * The field is read-only text that shows the converter's display string. A click opens a
	 * FixValueEditor popup, and a value committed there goes through SetValueJob with the
	 * converter as the target property.
	 */
	public static class TextFieldBindingForFixValues<E, P> {
		private TextField control;
		private E element;
		private Property<P> prop;
		private Function<E, List<P>> filteredValues;
		private List<P> values;
		private Function<P, Object> formatter;
		private BooleanExpression enablement;
		private II18nMsg msg;
		/**
		 * Wraps prop, the resolved value list and the formatter. It serves as the observable for
		 * refresher, as the display text source and as the property written by sendValue.
		 */
		FixValueConverter<P> converter;
		private FixValueEditor<E, P> editor;

		@SuppressWarnings("synthetic-access")
		private InvalidationListener refresher = o -> {
			FXRunner.runLater(() -> control.setText(converter.get()));
		};

		private TextFieldBindingForFixValues(TextField control, E element, Property<P> prop,
				Function<E, List<P>> filteredValues, List<P> values, Function<P, Object> formatter,
				BooleanExpression enablement, II18nMsg msg) {
			this.control = control;
			this.element = element;
			this.prop = prop;
			this.filteredValues = filteredValues;
			// With values null, filteredValues must be non-null because it is applied to element
			// immediately.
			this.values = values == null ? filteredValues.apply(element) : values;
			this.formatter = formatter;
			this.enablement = enablement;
			this.msg = msg;
			// Built after values is resolved so the converter receives the derived list when none
			// was passed.
			this.converter = new FixValueConverter<P>(prop, this.values, formatter);
		}

		TextFieldBindingForFixValues<E, P> connect() {
			BindUtils.addAndRunListener(converter, refresher);
			// Typing is disabled, so the value changes only through the popup editor.
			control.setEditable(false);

			// A one-element array lets the lambdas below share and change the open/closed flag,
			// since captured locals must be effectively final.
			final boolean[] showing = new boolean[1];
			// The first click creates the editor once and reuses it afterwards, resetting its
			// callbacks each time. If show returns false the flag is cleared at once. A click
			// while showing hides the editor, and onHide clears the flag.
			final EventHandler<? super MouseEvent> mouseClickHandler = event -> {
				if (!showing[0]) {
					if (editor == null) {
						editor = new FixValueEditor<E, P>(filteredValues, values, formatter);
					}
					editor.onCommit = value -> sendValue(value);
					editor.onHide = ignored -> showing[0] = false;
					showing[0] = true;
					if (!editor.show(control, element, converter.getElement())) {
						showing[0] = false;
					}
					event.consume();
				} else {
					editor.hide();
				}
			};
			// The click handler is installed only while the control is enabled and removed when it
			// becomes disabled.
			BindUtils.addAndRunListener(control.disabledProperty(),
					(observable, was, disabled) -> control.setOnMouseClicked(disabled ? null : mouseClickHandler));

			if (enablement != null)
				BindUtils.addAndRunListener(enablement, protector);
			return this;
		}

		public void unconnect() {
			converter.removeListener(refresher);
			control.setOnMouseClicked(null);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void sendValue(P value) {
			SetValueContext<P> ctx = new SetValueContext(element);
			ctx.prop = converter;
			ctx.value = value;
			ctx.msg = new I18NMessage(msg, formatter != null ? formatter.apply(value) : value);
			ctx.anchor = control;
			SetValueJob.COMMAND.execute(ctx);
		}

		/**
		 * Same enablement handling as in TextFieldBinding.
		 */
		private ChangeListener<Boolean> protector = (observable, oldValue, editable) -> {
			control.setMouseTransparent(!editable);
			control.setFocusTraversable(editable);
		};
	}

	/**
	 * Editable binding: key and focus handlers are installed and focus loss commits.
	 */
	public static TextAreaBinding connect(TextArea control, StringProperty prop, IManaged element, II18nMsg msg) {
		return new TextAreaBinding(control, prop, element, false, msg).connect();
	}

	/**
	 * The area is disabled and gets no key or focus handlers, so it only mirrors prop.
	 */
	public static TextAreaBinding connectReadOnly(TextArea control, StringProperty prop) {
		return new TextAreaBinding(control, prop, null, true, null).connect();
	}

	/**
	 * Commits on focus loss in a block handed to ExecutionEngine.runInNewThread. Tab and Enter
	 * keys are remapped to move focus unless they are meant as text.
	 */
	@SuppressWarnings("synthetic-access")
	public static class TextAreaBinding {
		TextArea control;
		private StringProperty prop;
		private IManaged element;
		private boolean readOnly;
		private II18nMsg msg;

		public ChangeTrigger<String> trigger = new ChangeTrigger<String>();

		public TextAreaBinding(TextArea control, StringProperty prop, IManaged element, boolean readOnly,
				II18nMsg msg) {
			this.control = control;
			this.element = element;
			this.prop = prop;
			this.readOnly = readOnly;
			this.msg = msg;
		}

		InvalidationListener refresher = o -> FXRunner.runLater(() -> control.setText(prop.get()));

		/**
		 * Key cases: its own synthetic Tab passes through. Shortcut+Tab in an editable area
		 * inserts a tab character. Shift+Tab is swallowed. Plain Tab deletes the character before
		 * the caret and then moves focus. Plain Enter in an editable area stays a newline. Shift
		 * or shortcut with Enter, or Enter in a non-editable area, moves focus. Any other key is
		 * left alone.
		 */
		EventHandler<? super KeyEvent> traverser = new EventHandler<KeyEvent>() {

			// The synthetic Tab carries Shift when back is true and Control when back is false.
			// fireEvent dispatches synchronously, so the traversing flag is set exactly while the
			// handler may see its own event.
			private void traverse(EventTarget target, boolean back) {
				KeyEvent newEvent = new KeyEvent(null, null, KeyEvent.KEY_PRESSED, "", "\t", KeyCode.TAB, back, !back,
						false, false);
				this.traversing = true;
				Event.fireEvent(target, newEvent);
				this.traversing = false;
			}

			// Guards against the handler reacting to the Tab it fires itself, which would
			// otherwise recurse.
			boolean traversing;

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.TAB) {
					if (this.traversing) {
						return;
					}
					if (event.isShortcutDown() && control.isEditable()) {
						control.replaceSelection("\t");
						return;
					} else {
						if (event.isShiftDown()) {
							event.consume();
							return;
						} else {
							control.deletePreviousChar();
						}
					}
				} else {
					if (event.getCode() == KeyCode.ENTER) {
						// plain Enter in an editable area stays a line break
						if (!event.isShiftDown() && !event.isShortcutDown() && control.isEditable()) {
							return;
						}
					} else {
						return;
					}
				}
				event.consume();
				traverse(event.getTarget(), false);
			}
		};

		@SuppressWarnings("unused")
		ChangeListener<? super Boolean> action = (observable, oldValue, focused) -> {
			if (!focused) {
				sendValue();
			}
		};

		TextAreaBinding connect() {
			BindUtils.addAndRunListener(prop, refresher);
			if (!readOnly) {
				control.setOnKeyPressed(traverser);
				control.focusedProperty().addListener(action);
			} else {
				control.setDisable(true);
			}
			return this;
		}

		/**
		 * Also works for read-only bindings, since removing a listener or handler that was never
		 * added has no effect in JavaFX.
		 */
		public void unconnect() {
			prop.removeListener(refresher);
			control.setOnKeyPressed(null);
			control.focusedProperty().removeListener(action);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void sendValue() {
			final String text = control.getText();
			ExecutionEngine.runInNewThread(() -> {
				String txt = text;
				if (txt == null) {
					txt = "";
				}
				SetValueContext<String> ctx = new SetValueContext(element);
				ctx.prop = prop;
				ctx.value = StringUtil.normalizeLineBreaks(txt);
				ctx.msg = new I18NMessage(msg, txt);
				ctx.anchor = control;
				SetValueJob job = (SetValueJob) SetValueJob.COMMAND.execute(ctx);
				if (job.done != null) {
					trigger.changed(txt);
				}
			});
		}
	}

	/**
	 * Variant without enablement.
	 */
	public static <T> ChoiceBoxBinding<T> connect(ChoiceBox<T> control, Property<T> prop, List<T> candidates,
			Function<T, String> formatter, IManaged element, II18nMsg msg) {
		return connect(control, prop, candidates, formatter, element, msg, null);
	}

	public static <T> ChoiceBoxBinding<T> connect(ChoiceBox<T> control, Property<T> prop, List<T> candidates,
			Function<T, String> formatter, IManaged element, II18nMsg msg, BooleanExpression enablement) {
		return new ChoiceBoxBinding<T>(control, prop, candidates, formatter, element, msg, enablement).connect();
	}

	/**
	 * Keeps the selection in step with prop and commits whenever the popup closes.
	 */
	@SuppressWarnings("synthetic-access")
	public static class ChoiceBoxBinding<T> {
		private ChoiceBox<T> control;
		private Property<T> prop;
		private List<T> candidates;
		private Function<T, String> formatter;
		private IManaged element;
		private II18nMsg msg;

		@SuppressWarnings({ "rawtypes" })
		InvalidationListener refresher = o -> FXRunner
				.runLater(() -> control.getSelectionModel().select(((Property<T>) o).getValue()));

		/**
		 * Runs on every close of the popup, so reopening and closing without a change sends the
		 * same item again.
		 */
		ChangeListener<? super Boolean> action = (observable, oldValue, showing) -> {
			if (!showing) {
				sendValue();
			}
		};

		public ChoiceBoxBinding(ChoiceBox<T> control, Property<T> prop, List<T> candidates,
				Function<T, String> formatter, IManaged element, II18nMsg msg, BooleanExpression enablement) {
			this.control = control;
			this.prop = prop;
			this.candidates = candidates;
			this.formatter = formatter;
			this.element = element;
			this.msg = msg;
			this.enablement = enablement;
		}

		/**
		 * An ObservableList is installed as the items themselves, so later changes to it show up.
		 * Any other list is copied once, and null leaves the items unchanged.
		 */
		ChoiceBoxBinding<T> connect() {
			BindUtils.addAndRunListener(prop, refresher);
			if (candidates instanceof ObservableList) {
				control.setItems((ObservableList<T>) candidates);
			} else if (candidates != null) {
				control.getItems().setAll(candidates);
			}
			control.showingProperty().addListener(action);
			if (formatter != null) {
				control.setConverter(new Converter());
			}
			if (enablement != null)
				BindUtils.addAndRunListener(enablement, protector);
			return this;
		}

		public void unconnect() {
			prop.removeListener(refresher);
			control.setOnKeyPressed(null);
			control.showingProperty().removeListener(action);
		}

		/**
		 * Labels come from formatter; the reverse direction always yields null.
		 */
		private class Converter extends StringConverter<T> {
			@Override
			public String toString(T t) {
				return formatter.apply(t);
			}

			@Override
			public T fromString(String string) {
				return null;
			}
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void sendValue() {
			ExecutionEngine.runInNewThread(() -> {
				T item = control.getSelectionModel().getSelectedItem();
				SetValueContext<T> ctx = new SetValueContext(element);
				ctx.prop = prop;
				ctx.value = item;
				ctx.msg = new I18NMessage(msg, item);
				ctx.anchor = control;
				SetValueJob.COMMAND.execute(ctx);
			});
		}
		private BooleanExpression enablement;

		/**
		 * Same enablement handling as the other bindings.
		 */
		private ChangeListener<Boolean> protector = (observable, oldValue, editable) -> {
			control.setMouseTransparent(!editable);
			control.setFocusTraversable(editable);
		};
	}

	/**
	 * There is no enablement variant for combo boxes.
	 */
	public static <T> ComboBoxBinding<T> connect(ComboBox<T> control, Property<T> prop, List<T> candidates,
			Function<T, String> formatter, IManaged element, II18nMsg msg) {
		return new ComboBoxBinding<T>(control, prop, candidates, formatter, element, msg).connect();
	}

	@SuppressWarnings("synthetic-access")
	public static class ComboBoxBinding<T> {
		private ComboBox<T> control;
		private Property<T> prop;
		private List<T> candidates;
		private Function<T, String> formatter;
		private IManaged element;
		private II18nMsg msg;

		@SuppressWarnings({ "rawtypes" })
		InvalidationListener refresher = o -> FXRunner
				.runLater(() -> control.getSelectionModel().select(((Property<T>) o).getValue()));

		public ComboBoxBinding(ComboBox<T> control, Property<T> prop, List<T> candidates,
				Function<T, String> formatter, IManaged element, II18nMsg msg) {
			this.control = control;
			this.prop = prop;
			this.candidates = candidates;
			this.formatter = formatter;
			this.element = element;
			this.msg = msg;
		}

		/**
		 * Enter becomes a Tab press with the same Shift, Control, Alt and Meta state, so
		 * Shift+Enter moves focus backwards.
		 */
		EventHandler<? super KeyEvent> traverser = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ENTER) {
					event.consume();
					KeyEvent newEvent;
					newEvent = new KeyEvent(null, null, KeyEvent.KEY_PRESSED, "", "\t", KeyCode.TAB, event.isShiftDown(),
							event.isControlDown(), event.isAltDown(), event.isMetaDown());
					Event.fireEvent(event.getTarget(), newEvent);
				}
			}
		};

		ChangeListener<? super Boolean> action = (observable, oldValue, showing) -> {
			if (!showing) {
				sendValue();
			}
		};

		/**
		 * Unlike the choice box version, candidates must be non-null, because a plain list is
		 * passed to setAll.
		 */
		ComboBoxBinding<T> connect() {
			BindUtils.addAndRunListener(prop, refresher);
			if (candidates instanceof ObservableList) {
				control.setItems((ObservableList<T>) candidates);
			} else {
				control.getItems().setAll(candidates);
			}
			control.setOnKeyPressed(traverser);
			control.showingProperty().addListener(action);
			if (formatter != null) {
				control.setConverter(new Converter());
			}
			return this;
		}

		public void unconnect() {
			prop.removeListener(refresher);
			control.setOnKeyPressed(null);
			control.showingProperty().removeListener(action);
		}

		private class Converter extends StringConverter<T> {
			@Override
			public String toString(T t) {
				return formatter.apply(t);
			}

			/**
			 * Linear search for the first candidate whose formatted label equals the string. For
			 * candidates labelled "Red" and "Blue", the string "Blue" returns the second. A null
			 * string or no match returns null, and duplicate labels resolve to the first.
			 */
			@Override
			public T fromString(String string) {
				System.out.println("from String " + string);
				if (string != null) {
					for (T t : candidates) {
						if (string.equals(formatter.apply(t))) {
							return t;
						}
					}
				}
				return null;
			}
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void sendValue() {
			ExecutionEngine.runInNewThread(() -> {
				T txt = control.getSelectionModel().getSelectedItem();
				SetValueContext<T> ctx = new SetValueContext(element);
				ctx.prop = prop;
				ctx.value = txt;
				ctx.msg = new I18NMessage(msg, txt);
				ctx.anchor = control;
				SetValueJob.COMMAND.execute(ctx);
			});
		}
	}

	public static CheckBoxBinding connect(CheckBox control, BooleanProperty prop, IManaged element, II18nMsg msg) {
		return connect(control, prop, element, msg, null);
	}

	/**
	 * Passing null enablement leaves the box interactive.
	 */
	public static CheckBoxBinding connect(CheckBox control, BooleanProperty prop, IManaged element, II18nMsg msg,
			BooleanExpression enablement) {
		return new CheckBoxBinding(control, prop, element, msg, enablement).connect();
	}

	/**
	 * Commits each change of the selected state immediately. A refresh that flips the box from the
	 * model also fires action, so model-driven changes are sent back through SetValueJob as well.
	 */
	public static class CheckBoxBinding {
		private CheckBox control;
		private IManaged element;
		private Property<Boolean> prop;
		@SuppressWarnings("synthetic-access")
		InvalidationListener refresher = o -> FXRunner.runLater(() -> control.setSelected(((BooleanProperty) o).get()));
		@SuppressWarnings("synthetic-access")
		InvalidationListener action = o -> sendValue();

		private II18nMsg msg;

		/**
		 * Private, so instances come only from the static connect methods.
		 */
		private CheckBoxBinding(CheckBox control, BooleanProperty prop, IManaged element, II18nMsg msg,
				BooleanExpression enablement) {
			this.control = control;
			this.prop = prop;
			this.element = element;
			this.msg = msg;
			this.enablement = enablement;
		}

		/**
		 * The refresher is attached before the selection listener.
		 */
		CheckBoxBinding connect() {
			BindUtils.addAndRunListener(prop, refresher);
			if (enablement != null)
				BindUtils.addAndRunListener(enablement, protector);
			control.selectedProperty().addListener(action);
			return this;
		}

		public void unconnect() {
			prop.removeListener(refresher);
			control.selectedProperty().removeListener(action);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void sendValue() {
			boolean selected = control.isSelected();
			SetValueContext<Boolean> ctx = new SetValueContext(element);
			ctx.prop = prop;
			ctx.value = selected;
			ctx.msg = msg;
			ctx.anchor = control;
			SetValueJob.COMMAND.execute(ctx);
		}
		private BooleanExpression enablement;

		/**
		 * Same enablement handling as the other bindings.
		 */
		private ChangeListener<Boolean> protector = (observable, oldValue, editable) -> {
			control.setMouseTransparent(!editable);
			control.setFocusTraversable(editable);
		};
	}

	public static DatePickerBinding connect(DatePicker control, IManaged element, ObjectProperty<LocalDate> prop) {
		return new DatePickerBinding(control, element, prop).connect();
	}

	/**
	 * Commits every value change of the picker with no message set. A cleared picker sends null.
	 */
	public static class DatePickerBinding {
		private DatePicker control;
		private IManaged element;
		private ObjectProperty<LocalDate> prop;
		@SuppressWarnings("synthetic-access")
		InvalidationListener refresher = o -> FXRunner
				.runLater(() -> control.setValue(((ObjectProperty<LocalDate>) o).get()));
		@SuppressWarnings("synthetic-access")
		InvalidationListener action = o -> sendValue();

		public DatePickerBinding(DatePicker control, IManaged element, ObjectProperty<LocalDate> prop) {
			this.control = control;
			this.element = element;
			this.prop = prop;
		}

		DatePickerBinding connect() {
			BindUtils.addAndRunListener(prop, refresher);
			control.valueProperty().addListener(action);
			return this;
		}

		public void unconnect() {
			prop.removeListener(refresher);
			control.valueProperty().removeListener(action);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void sendValue() {
			LocalDate date = control.getValue();
			SetValueContext<LocalDate> ctx = new SetValueContext(element);
			ctx.prop = prop;
			ctx.value = date;
			ctx.anchor = control;
			SetValueJob.COMMAND.execute(ctx);
		}
	}

	/**
	 * Mnemonic parsing is off so underscores appear literally. The text is bound to msg.text() and
	 * follows its later changes, while a null msg leaves the text empty. userData carries data for
	 * handlers.
	 */
	public static MenuItem createMenuItem(II18nMsg msg, Object data) {
		MenuItem item = new MenuItem();
		item.setMnemonicParsing(false);
		if (msg != null)
			item.textProperty().bind(msg.text());
		item.setUserData(data);
		return item;
	}

	/**
	 * One item per element in argument order; each label is bound through an FxWrapper around the
	 * expression from labelProvider, and the element is stored as userData.
	 */
	public static <T> List<MenuItem> createObservableMenuItems(Function<T, StringExpression> labelProvider,
			T... elements) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (T element : elements) {
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			StringExpression text = labelProvider.apply(element);
			item.textProperty().bind(new FxWrapper(text));
			item.setUserData(element);
			items.add(item);
		}
		return items;
	}

	/**
	 * List form of the varargs version, with the same per-item setup.
	 */
	public static <T> List<MenuItem> createObservableMenuItems(Function<T, StringExpression> labelProvider,
			List<T> elements) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (T element : elements) {
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			StringExpression text = labelProvider.apply(element);
			item.textProperty().bind(new FxWrapper(text));
			item.setUserData(element);
			items.add(item);
		}
		return items;
	}

	/**
	 * Labels are computed once and are not bound, so later changes of the source values do not
	 * update the items.
	 */
	public static <T> List<MenuItem> createMenuItems(Function<T, String> labelProvider, List<T> elements) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (T element : elements) {
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			String text = labelProvider.apply(element);
			item.setText(text);
			item.setUserData(element);
			items.add(item);
		}
		return items;
	}

	/**
	 * Varargs form of the static-label builder.
	 */
	public static <T> List<MenuItem> createMenuItems(Function<T, String> labelProvider, T... elements) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (T element : elements) {
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			String text = labelProvider.apply(element);
			item.setText(text);
			item.setUserData(element);
			items.add(item);
		}
		return items;
	}

	/**
	 * duration is in seconds.
	 */
	public static Tooltip createTooltip(II18nMsg msg, int duration) {
		return createTooltip(msg.text(), duration);
	}

	public static Tooltip createTooltip(II18nMsg msg) {
		return createTooltip(msg.text());
	}

	/**
	 * Defaults to a show duration of 5 seconds.
	 */
	@SuppressWarnings("synthetic-access")
	public static Tooltip createTooltip(StringExpression text) {
		return createTooltip(text, 5);
	}

	@SuppressWarnings("synthetic-access")
	public static Tooltip createTooltip(StringExpression text, int duration) {
		Tooltip tt = new Tooltip() {
			{
				this.onShowingProperty().set(event -> setText(text.get()));
			}
		};
		tt.setShowDuration(Duration.seconds(duration));
		tt.getScene().getRoot().getStylesheets().add(WorkbenchWindow.getMainCss());
		return tt;
	}

	/**
	 * Makes node focusable and sets the scene's mouse-pressed handler to focus it. Clicking empty
	 * space then takes focus from edit controls, which fires their focus-loss commit. The handler
	 * replaces any earlier onMousePressed of the scene. Without a scene yet, the first scene
	 * change installs it and the listener removes itself.
	 */
	public static void addBGClickListener(Node node) {
		node.setFocusTraversable(true);
		Scene scene = node.getScene();
		if (scene == null) {
			ChangeListener<? super Scene> listener = new ChangeListener<Scene>() {

				@Override
				public void changed(ObservableValue<? extends Scene> o, Scene w, Scene scene) {
					o.removeListener(this);
					scene.setOnMousePressed(e -> node.requestFocus());
				}

			};
			node.sceneProperty().addListener(listener);
		} else {
			scene.setOnMousePressed(e -> node.requestFocus());
		}
	}
}
