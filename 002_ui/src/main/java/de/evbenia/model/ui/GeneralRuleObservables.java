package de.evbenia.model.ui;

import de.evbenia.model.metamodel.entities.TypeDefinition;

import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/************************************************************************************
 * Global ObjectProperties for every rule referencing a certain type in his scope
 * @see the interface {@link IRuleScopeArea} for the implementation of the reference
 * 
 * ***********************************************************************************/

public class GeneralRuleObservables 
{
	/**
	 * One property shared by the whole application, starting as null. Setting it replaces the area
	 * for every listener at once.
	 */
	public final static ObjectProperty<IRuleScopeArea> ruleScopeArea = new SimpleObjectProperty<IRuleScopeArea>();
		
	/**
	 * Interface that has to be implemented by every rule scope item for containing a reference to a
	 * specific Type via property or directly.
	 */
	public interface IRuleScopeArea 
	{
		/**
		 * @return a SpaceDefinition/TypeDefinition that will define the enclosed IScope.
		 */
		TypeDefinition getTd				();
		/**
		 * @return a ObjectExpression of class {@link TypeDefinition}, null by default.
		 */
		default ObjectExpression<TypeDefinition> getTypeProperty	() { return null; }
	}
}
