/*
 * Defines a merge key as a navigation rule kept in ruleMgr and links itself in both directions to
 * the property mappings that use it. pathRule and mappingString hold the stored texts:
 * initialize(ctx) parses pathRule, initialize(allMappings, ctx) turns mappingString ids into
 * links, and getPathRule and getMappingString build the texts to save. matches decides whether a
 * wrapper chain or operand chain fits the rule, either segment by segment or by type alone.
 * getMergeType and matches need ruleMgr, so the no-argument constructor must be followed by
 * initialize(ctx) before they are used.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Associated with PropertyMappings.
 * Defines a merge key based on a path String rule.
 */
public class MergeCriterion extends ManagedElement implements IRuleFacade {
	public String pathRule = "";
	public String mappingString = "";
	private NavRuleManager ruleMgr;
	// can be more than one
	public Set<PropertyMapping> propertyMappings = new HashSet<>();
	public PropertyMapping currentPM;
	public Boolean considerFilters;
	
	public MergeCriterion() {}
	public MergeCriterion(ValidationContext ctx) {
		ruleMgr = new NavRuleManager(ctx);
	}
	
	public TypeDefinition getMergeType() {
		IOperand path = ruleMgr.getCorrectPath();
		return path != null ? path.getResultingType() : null;
	}
	
	public UndoManager getUndoManager() {
		return null;
	}

	public boolean matches(ImportElementWrapper wrapper) {
		if (isPathMatchingRequired()) {
			IOperand pStepper = getPath().getLastRelevantSegment();
			// Compares from the rule's last relevant segment and the wrapper upwards through both
			// parents. The loop stops when either chain ends, so a chain that agrees only on the
			// overlapping segments still matches.
			for (ImportElementWrapper estepper = wrapper; estepper != null && pStepper != null; 
					estepper = estepper.parent, pStepper = pStepper.getParent()) {
				if (!pStepper.equalsSegment(estepper.getOperand())) return false;
			}
			return true;
		} else if (wrapper.segment.getType() == getMergeType()) 
			return true;
		return false;
	}
	
	public boolean matches(IOperand estepper) {
		if (isPathMatchingRequired()) {
			IOperand pStepper = getPath().getLastRelevantSegment();
			for (; estepper != null && pStepper != null; 
					estepper = estepper.getParent(), pStepper = pStepper.getParent()) {
				// Same upward walk as for wrappers, but operands are compared with equals, not
				// equalsSegment.
				if (!pStepper.equals(estepper)) return false;
			}
			return true;
		} else if (estepper.getSegmentType() == getMergeType()) 
			return true;
		return false;
	}
	
	public boolean isPathMatchingRequired() {
		// Only a rule that ends in a type segment can be matched by type alone.
		return !getPath().getLastRelevantSegment().isTypeSegment();
	}
	
	// returns false if the path rule has an error
	public boolean initialize(ValidationContext ctx) {
		ruleMgr = new NavRuleManager(ctx);
		ruleMgr.setInitialText(pathRule);
		return !ruleMgr.hasError();
	}
	// entries that are no number or have no mapping are skipped
	public void initialize(Map<Integer, PropertyMapping> allMappings, ValidationContext ctx) {
		// For "3, x, 7", 3 and 7 are looked up and x is skipped. An empty string gives one empty
		// item, which fails parsing, so no link is made. Ids missing from allMappings are skipped
		// as well.
		String[] parts = mappingString.split(",");
		if (parts.length > 0) {
			for (String item : parts) {
				int id = 0;
				try {
					id = Integer.parseInt(item.trim());
				} catch (NumberFormatException e) {
					continue;
				}
				PropertyMapping pm = allMappings.get(id);
				if (pm != null) addPropertyMapping(pm);
			}
		}	
	}
	
	public String getPathRule() {
		return getRuleManager().getTextForSave();
	}
	
	public String getMappingString() {
		// The ids come from a HashSet, so their order may differ from the mappingString that was
		// loaded.
		return StringUtil.join(propertyMappings.stream().map(pm -> pm.id).collect(Collectors.toList()), ", ");
	}
	
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}
	
	public void addPropertyMapping(PropertyMapping pm) {
		// Adds the link on both sides so PropertyMapping.mergeCriteria stays consistent with
		// propertyMappings.
		propertyMappings.add(pm);
		pm.mergeCriteria.add(this);
	}
	
	/**
	 * @param pm the to be removed PropertyMapping
	 * @return true if additional PropertyMappings remain or false if it should be removed
	 */
	public boolean remove(PropertyMapping pm) {
		propertyMappings.remove(pm);
		pm.mergeCriteria.remove(this);
		return !propertyMappings.isEmpty();
	}
	
	@Override
	public String toString() {
		return new StringBuilder("MM: ").append((ruleMgr != null) ? ruleMgr.getText() : "").toString(); 
	}	
}
