package de.evbenia.core.ui.tabbedviews.process;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.ObserverCommandType;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;

import java.util.function.Function;

import javafx.beans.binding.BooleanExpression;

/**
 * This command type is used to define observer commands that refer to the
 * currently active area. 
 *
 */
public class ActiveAreaObserverCommandType extends ObserverCommandType<IActivatable> {

	/**
	 * Creates a descendant of {@link ObserverCommandType} that observes the
	 * currently active area in order to determine whether the job is executable.
	 * @param clazz The corresponding job type.
	 * @param areaClass Class of the expected area in order to execute this command.
	 * @param enablementProvider Passed on to {@link ObserverCommandType}.
	 */
	public ActiveAreaObserverCommandType(Class<? extends Job> clazz, Class<? extends IActivatable> areaClass, 
			Function<IActivatable,BooleanExpression> enablementProvider) {
		// The raw cast to Class lets the job type be handed to the super constructor. The area
		// test accepts areaClass or any subclass. It calls area.getClass(), so a null area
		// reaching this test throws.
		super((Class) clazz, ctx -> GeneralUIObservables.activeArea, area -> { return areaClass.isAssignableFrom(area.getClass());}, enablementProvider);
	}
	
}
