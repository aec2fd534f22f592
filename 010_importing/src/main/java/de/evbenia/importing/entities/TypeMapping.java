package de.evbenia.importing.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.importing.ruleparsing.process.ImportNavRuleManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

import javafx.beans.property.ObjectProperty;

/**
 * Table lines may consist of different object types.
 * The properties of such different types may occur in (overlapping) sets of columns.
 * TypeMapping is responsible to specify on a general level which object type is mapped to a set of PropertyMapping columns.
 */
public class TypeMapping {
	private String tdName = "";
	public String conditionPath;
	public TransactionalList<PropertyMapping> mappings = new TransactionalList<>();
	private ImportNavRuleManager ruleMgr;
	public ParsedRule condition;
	

	public boolean initialize(ValidationContext ctx) {
		if (ruleMgr == null) {
			// Only the first call resolves the type from tdName and loads the condition. The
			// result reflects the type lookup alone.
			ruleMgr = new ImportNavRuleManager(ctx);
			boolean success = ruleMgr.setBaseType(tdName, false);
			ruleMgr.setInitialText(conditionPath);
			return success;
		} else if (!tdName.isBlank() && ruleMgr.getBaseType() == null) {
			return false;
		}
		return true;
	}
	
	public ObjectProperty<TypeDefinition> getTypeProperty() {
		// Requires initialize to have run; getType alone tolerates a missing manager.
		return ruleMgr.baseTd;
	}
	
	public TypeDefinition getType() {
		return ruleMgr != null ? ruleMgr.getBaseType() : null;
	}
	
	public void setType(TypeDefinition td) {
		ruleMgr.setBaseType(td);
		// Keeps tdName in step with the type; a null type stores "".
		this.tdName = td != null ? td.getName() : "";
	}
	

	public String getTdName() {
		return tdName;
	}

	public void setTdName(String tdName) {
		// Affects the resolved type only before the first initialize.
		this.tdName = tdName;
	}

	public String getConditionPath() {
		return ruleMgr.getTextForSave();
	}
}
