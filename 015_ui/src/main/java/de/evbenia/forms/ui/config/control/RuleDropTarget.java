/*
 * Binds one ruled widget facade as a drop target. The returned handler reads only the primary
 * dropped element and unwraps nested IDataWrappers. It then sets that element on the facade as a
 * type, property or variable definition. Other element types, and any further dropped elements,
 * are ignored.
 */
package de.evbenia.forms.ui.config.control;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.ui.dnd.IDropHandler;
import de.evbenia.core.ui.dnd.IDropTarget;
import de.evbenia.forms.ui.config.facades.RuledWidgetFacade;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class RuleDropTarget implements IDropTarget
{
	private RuledWidgetFacade facade;



	public RuleDropTarget(RuledWidgetFacade facade)
	{
		this.facade = facade;
	}

	public IDropHandler getDropHandler()
	{
		return new IDropHandler()
		{
			public void handleDropedElements(ActivityContext sourceCtx, ActivityContext targetCtx, Point relPt,
										 boolean copy, boolean link, int pos)
			{
				// Only primaryElement is read; relPt, copy, link and pos are not used.
				Object src = sourceCtx.primaryElement;

				while (src instanceof IDataWrapper)
					src = ((IDataWrapper)src).getElement();

				if (src instanceof TypeDefinition)
					facade.setTypeDefinition((TypeDefinition)src);
				else if (src instanceof PropertyDefinition)
					facade.setPropertyDefinition((PropertyDefinition) src);
				else if (src instanceof VariableDefinition)
					facade.setVariableDefinition((VariableDefinition) src);
			}
		};
	}
}
