package de.evbenia.model.history.entities;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/** A specialized DataRecord for element creation/deletion that does not have a value and a PD-instance.
 */
public class ElementDataRecord extends DataRecord {
	/** Create a new DataRecord using basic elements.
	 * @param modifier the modifier of the change
	 * @param td the type of the element
	 * @param pk the pk of the element
	 * @param changeType the change type
	 */
	public ElementDataRecord(ModifierRecord modifier, TypeDefinition td, int pk, int changeType) {
		super(modifier, changeType);
		this.td = td;
		this.pk = pk;
	}


	/** {@inheritDoc}
	 */
	@Override
	public II18nMsg getChangeDescription(String ignored) {
		// The argument is ignored; the element is named as "Type(pk)", e.g. "Order(42)".
		String tName = (this.td != null ? this.td.getName() : "unknown_Type") + '(' + this.pk + ")" ;
		// Only 21 reports a creation; every other change type, not just 22, is described as a
		// deletion.
		if (this.changeType == 21) {
			return new I18NMessage(I18NKeys.histCreated, new Object[]{tName});
		}
		return new I18NMessage(I18NKeys.histDeleted, new Object[]{tName});
	}


	/** {@inheritDoc}
	 */
	@Override
	public String toString() {
		// null is passed because getChangeDescription here ignores its argument.
		return this.getChangeDescription(null).getText();
	}
}
