package de.evbenia.core.commands;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.utils.ThreeParamConsumer;

import java.util.function.Function;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;

/**
 * Extends {@link CommandType} to set an {@link ChangeListener} on some {@link ObservableValue} provided by 
 * a given Function. In most cases, the ObservableValue is some property in the given {@link JobContext}.
 * The flag in the associated {@link JobContext} will reflect the change.
 *
 * <p>
 * Note: Properties are held as weak references. If you extend this class to hold strong references, you
 * must take actions avoiding memory leaks.
 *
 */
public class ObserverCommandType<E> extends CommandType{

	private Function<JobContext,ObservableValue<E>> propertyProvider;
	private Function<E, Boolean> elementTest;
	private Function<E, BooleanExpression> enablementProvider;
	public ThreeParamConsumer<JobContext, Object, Object> furthermore;


	public ObserverCommandType(Class<? extends Job> clazz,
			Function<JobContext, ObservableValue<E>> propertyProvider, Function<E, Boolean> elementTest, Function<E, BooleanExpression> enablementProvider) {
		super(clazz);
		this.propertyProvider = propertyProvider;
		this.elementTest = elementTest;
		this.enablementProvider = enablementProvider;
	}

	@Override
	public void initializeContext(JobContext ctx) {
		if (DEBUG) System.out.println(clazz.getSimpleName() + " initializing context " + ctx.hashCode());
		// Runs on every change of the observed value and rebuilds the enablement of ctx from
		// scratch, so that only the current value decides it.
		ChangeListener<E>propertyListener = (observable, oldProp, newProp) -> {

			if (DEBUG) System.out.println(clazz.getSimpleName() + " propertyListener newProp: " + newProp + " ctx:" + ctx.hashCode());
			ctx.enabled.clear();//remove old listeners
			
			// With a null value and no provider, ctx is disabled. With a provider, a null value
			// only gets the clear above.
			if (newProp == null && enablementProvider == null) {
				ctx.setEnabled(false);//no new listeners
			}
			// A value that fails elementTest only gets the clear above. A passing value enables
			// ctx, either through the provider's expression or directly when there is no provider
			// or it returns null.
			if (newProp != null && (elementTest == null || elementTest.apply(newProp))) {
				if (DEBUG) System.out.println(clazz.getSimpleName() + " add prop of " + newProp + " to ctx: " + ctx.hashCode());

				BooleanExpression prop = enablementProvider != null ? enablementProvider.apply(newProp) : null;
				if (prop != null) {
					ctx.enabled.add(prop);
				} else {
					ctx.setEnabled(true);//no new listeners
				}
			}
			
			// Skipped only when both the old and the new value are null.
			if (furthermore != null && (oldProp != null || newProp != null)) {
				furthermore.accept(ctx, oldProp, newProp);
			}
		};

		ctx.listeners.add(propertyListener);// to avoid garbage collection listener must be saved in ctx, too
		ObservableValue<E> property = propertyProvider.apply(ctx);
		// Wrapped weakly so the observed property does not keep the listener alive. The strong
		// reference held in ctx.listeners ties its lifetime to ctx.
		BindUtils.addAndRunListener(property, new WeakChangeListener<>(propertyListener));
		if(DEBUG) ctx.enabled.addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> {
			System.out.println(clazz.getSimpleName() + " enable " + newValue  + " for ctx: " + ctx.hashCode());
		});
	}

}
