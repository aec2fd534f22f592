package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseEvent;

/** This class serves as object factory providing tools for the data to text field
 * mapping.
 * 
 *
 */
public class TextEditSupport {

	public static int EDIT_PERIOD = 1000;
	
	public static int DOUBLECLICK_PERIOD = 500;

	/** Instances of this class may be used to unconnect {@code IEditorBinding} implementations.
	 * @see IEditorBinding */
	public interface IEditorBinding {

		/** Initialize the underlying binding.
		 * @return instance itself, eg for storing a proxy instance */
		public IEditorBinding connect();

		/** Unconnects the underlying observable values, represents an editor. 
		 * Needs to be called if the proxy on an {@code IEditorBinding} is no longer used. */
		public void unconnect();

	}

	/** Binds an editor to the specified <code>Control</code> allowing for changing an observable
	 * value bound by the property argument. The edit function is triggered by mouse clicks
	 * on the <code>Control</code>.
	 *
	 * @param control binds an editor opened via mouse clicks to the control component
	 * @param prop source property
	 * @param onCommit callback function that gets called on save or commit
	 * @param openImmediately flag indicating whether the editor should be displayed immediately
	 * @return proxy instance on the creates binding, may be used to free related resources
	 */
	public static FreeTextEditorBinding freeTextEditor(Control control, StringExpression prop, Consumer<String> onCommit, boolean openImmediately) {
		// Checked only when assertions are enabled. For any other control, setText does nothing.
		assert( control instanceof TextInputControl || control instanceof Labeled);
		return new FreeTextEditorBinding(control, prop, onCommit, openImmediately).connect();
	}

	/** Bind an editor section to the specified <code>Control</code> allowing for changing an observable
	 * value bounds by the property argument.
	 * The edit function is triggered by mouse clicks on the <code>Control</code>.
	 *
	 * @param control binds an editor section opened via mouse clicks to the control component
	 * @param prop property on the container to edit
	 * @param elementSupplier supplies elements that can be selected in the editor
	 * @param onCommit callback function that gets invoked on save or commit
	 * @param deflt provide default text that is used if the selected value is null
	 */
	public static <P> FixValuesEditorBinding<P> fixValuesEditor(Control control, ObservableValue<P> prop
			, Function<Void, List<P>> elementSupplier, Consumer<P> onCommit, II18nMsg deflt) {		
		return new FixValuesEditorBinding<P>(control, prop, elementSupplier, onCommit, deflt).connect();
	}

	/** Bind an editor section to the specified <code>Control</code> allowing for changing an observable
	 * value bounds by the property argument.
	 * The edit function is triggered by mouse clicks on the <code>Control</code>.
	 *
	 * @param control binds an editor section opened via mouse clicks to the control component
	 * @param prop property on the container to edit
	 * @param elementSupplier supplies elements that can be selected in the editor
	 * @param onCommit callback function that gets called on save or commit
	 */
	public static <P> FixValuesEditorBinding<P> fixValuesEditor(Control control, ObservableValue<P> prop
			, Function<Void, List<P>> elementSupplier, Consumer<P> onCommit) {
		// With no default, a value that maps to no text shows an empty string.
		return new FixValuesEditorBinding<P>(control, prop, elementSupplier, onCommit, null).connect();
	}

	/* Utility class */
	private TextEditSupport() {}

	/** Instances of this class bind an <code>Editor</code> to a specified <code>Control</code> component.
	 * As a matter of fact, the editor component is associated to a popup window that pops up
	 * on mouse clicks in text fields, buttons, etc.
	 *
	 * The binding allowing for changing the value of <code>prop</code> inside a
	 * <code>FreeTextEditor</code>.
	 */
	public static class FreeTextEditorBinding implements IEditorBinding {

		private Control control;

		private StringExpression prop;

		private Consumer<String> onCommit;

		private boolean openImmediately;

		public FreeTextEditorBinding(Control control, StringExpression prop, Consumer<String> onCommit, boolean openImmediately) {
			this.control = control;
			this.prop = prop;
			this.onCommit = onCommit;
			this.openImmediately = openImmediately;
		}

		/**
		 * The text is applied on the FX thread, because prop may change on another thread.
		 */
		private ChangeListener<String> refresher = (o, old, txt) -> {
			FXRunner.runLater( () -> {
				setText(txt);
			});
		};

		/* Sets the text on text inputs and labeled controls. */
		private void setText(String text) {
			if(control instanceof TextInputControl) ((TextInputControl)control).setText(text);
			else if(control instanceof Labeled) ((Labeled)control).setText(text);
		}
		
		@Override
		public FreeTextEditorBinding connect() {
			BindUtils.addAndRunListener(prop, refresher);

			// text is changed via the editor only
			if(control instanceof TextInputControl) ((TextInputControl)control).setEditable(false);

			// flags[0] is true while the editor is showing, so clicks then open no second editor.
			// flags[1] becomes true after the first open. The first open gets no position, and
			// later opens are placed at the click's screen point.
			final boolean[] flags = new boolean[2];
			control.setOnMouseClicked( me -> {
				if(!flags[0]) openEditor(flags, me);
				// Consumed whether or not an editor opens, so the click never reaches parent
				// nodes.
				me.consume();
			});

			if(openImmediately) {
				// Passes no mouse event, so this open gets no screen position.
				FXRunner.run(() -> openEditor(flags, null));
			}

			return this;
		}

		private void openEditor(boolean[] flags, MouseEvent me) {
			control.requestFocus();
			FreeTextEditor editor = new FreeTextEditor();
			editor.setOnCommit(text -> {
				// A null text is passed on to onCommit unchanged.
				if(text == null || text instanceof String) onCommit.accept((String)text);
			});
			// Clears the showing flag so that the next click can open the editor again.
			editor.setOnHide(x -> flags[0] = false);
			flags[0] = true;
			editor.show(control, prop.get(), flags[1]&&me!=null?new Point2D(me.getScreenX(),me.getScreenY()):null);
			flags[1] = true;
		}

		@Override
		public void unconnect() {
			// The control stays non-editable, as set in connect.
			prop.removeListener(refresher);
			control.setOnMouseClicked(null);
		}

	}

	/** Simplifies the process creating a value editor related to a specified <code>ObservableValue</code>.
	 * Users only need to specify the application logic on trigger events, callback, and all editor data
	 * elements that can be assigned to the ObservableValue underlying the bindings. */
	public static class FixValuesEditorBinding<P> implements IEditorBinding {

		private Control control;

		private ObservableValue<P> prop;

		private Function<Void,List<P>> elementSupplier;

		private Consumer<P> onCommit;

		private II18nMsg deflt;

		FixValueConverter<P> converter;

		private FixValueEditor<Void,P> editor;

		private ChangeListener<P> refresher = (o, old, txt) -> {
			FXRunner.runLater( () -> {
				// Created on the first refresh, so elementSupplier is applied only once, with a
				// null argument.
				if(converter == null) {
					converter = new FixValueConverter<P>(prop, elementSupplier.apply(null));
				}
				String text = converter.get();
				// If the value maps to no text, the text falls back to deflt, or to "" when deflt
				// is null.
				if(text == null) text = deflt!=null?deflt.getText():"";
				setText(text);
			});
		};

		/* A copy of setText within <code>FreeTextEditorBinding</code>. */
		private void setText(String text) {
			if(control instanceof TextInputControl) ((TextInputControl)control).setText(text);
			else if(control instanceof Labeled) ((Labeled)control).setText(text);
		}

		private FixValuesEditorBinding(Control control, ObservableValue<P> prop, Function<Void,List<P>> elementSupplier, Consumer<P> onCommit, II18nMsg deflt) {
			this.control = control;
			this.prop = prop;
			this.elementSupplier = elementSupplier;
			this.onCommit = onCommit;
			this.deflt = deflt;
		}

		@Override
		public FixValuesEditorBinding<P> connect() {
			BindUtils.addAndRunListener(prop, refresher);

			final boolean[] showing = new boolean[1];
			control.setOnMouseClicked( e -> {
				// Clicking while the editor is showing hides it instead of opening another one.
				if(!showing[0]) {
					if(editor == null) {
						// One editor is reused for every open. onCommit and onHide are assigned
						// again on each click.
						editor = new FixValueEditor<Void,P>(elementSupplier,null);
					}
					editor.onCommit = value -> onCommit.accept(value);
					editor.onHide = x -> showing[0] = false;
					showing[0] = true;
					// converter.getElement() supplies the current value to preselect.
					editor.show(control, null, converter.getElement());
					e.consume();
				} else editor.hide();
			});

			return this;
		}

		@Override
		public void unconnect() {
			prop.removeListener(refresher);
			control.setOnMouseClicked(null);
		}

	}

}
