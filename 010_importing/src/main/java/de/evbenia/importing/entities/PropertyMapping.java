/*
 * Maps a column to a property path that ruleMgr parses relative to the TypeMapping's type, and
 * caches a raw and a full search path for each merge criterion. initialize binds the rule
 * manager's base type to the type mapping's type property and parses propertyPath; before that,
 * getRuleManager creates a manager with no context on first use. The number format is stored in
 * the rule manager, not in a field here.
 */
package de.evbenia.importing.entities;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javafx.beans.binding.BooleanExpression;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

/**
 * Maps a column to a property of the type of its TypeMapping.
 * 
 * Number format is supported.
 * This is directly stored in the path rule.
 */
public class PropertyMapping {
	public int id;
	public String columnPath;
	String propertyPath = "";
	public boolean onlyShow;
	
	
	public String getFormat() {
		return getRuleManager().getFormat();
	}
	
	public void setFormat(String format) {
		getRuleManager().setFormat(format);
	}

	// raw (index 0) and full (index 1) search path per MergeCriterion
	private Map<MergeCriterion, IOperand[]> searchPaths = new HashMap<>();
	
	public TypeMapping tMapping;
	public ColumnMapping column;
	public ObservableSet<MergeCriterion> mergeCriteria = FXCollections.observableSet(new HashSet<>());
	private NavRuleManager ruleMgr;
	public boolean isTempType;

	public boolean initialize(TypeMapping tm, ValidationContext ctx) {
		// A manager that already exists, including one made by getRuleManager, keeps its state and
		// only gets the new context.
		if (ruleMgr == null) {
			ruleMgr = new NavRuleManager(ctx);
		} else {
			ruleMgr.ctx.set(ctx);
		}
		// Binding and parsing happen only while tMapping is null, so later calls keep the first
		// TypeMapping even if another tm is passed.
		if (tMapping == null) {
			tMapping = tm;
			ruleMgr.baseTd.bind(tm.getTypeProperty());
			ruleMgr.setInitialText(propertyPath);
		}
		return !ruleMgr.hasError();
	}

	// creates a rule manager without context if not yet initialized
	public NavRuleManager getRuleManager() {
		if (ruleMgr == null) {
			ruleMgr = new NavRuleManager(null);
		}
		return ruleMgr;
	}
	public IOperand getPath() {
		return getRuleManager().getCorrectPath();
	}
	public BooleanExpression notEmpty() {
		return getRuleManager().notEmpty();
	}
	
	public String getColumnPath() {
		// The column's saved text takes precedence over the stored columnPath.
		return (column != null) ? column.getTextForSave() : columnPath;
	}
	
	public String getPropertyPath() {
		return getRuleManager().getTextForSave();
	}
	
	
	public void reset() {
		searchPaths.clear();
	}
	
	public IOperand getRawPath(MergeCriterion mc) {
		// A null or deleted criterion gives null even when paths are cached for it.
		IOperand[] paths = (mc != null && !mc.isDeleted()) ? searchPaths.get(mc) : null; 
		return paths != null ? paths[0] : null;
	}
	public void setRawPath(MergeCriterion mc, IOperand path) {
		// A null path is ignored and leaves any earlier entry in place. The two-slot array is
		// created on first use, so after only setRawPath the full path reads as null.
		if (path != null) {
			IOperand[] paths = searchPaths.get(mc);
			if (paths == null) {
				paths = new IOperand[2];
				searchPaths.put(mc, paths);
			}
			paths[0] = path;
		}
	}


	public IOperand getFullPath(MergeCriterion mc) {
		IOperand[] paths = (mc != null && !mc.isDeleted()) ? searchPaths.get(mc) : null; 
		return paths != null ? paths[1] : null;
	}
	/**
	 * Returns its argument, also when it is null and nothing was stored.
	 */
	public IOperand setFullPath(MergeCriterion mc, IOperand path) {
		if (path != null) {
			IOperand[] paths = searchPaths.get(mc);
			if (paths == null) {
				paths = new IOperand[2];
				searchPaths.put(mc, paths);
			}
			paths[1] = path;
		}
		return path;
	}
	
	@Override
	public String toString() {
		// Produces e.g. "PropertyMapping[5: {Person}.name]"; with no correct path it shows
		// "(wrong)" or "(empty)" followed by the saved property text, and "noType" without a base
		// type.
		IOperand path = getPath();
		NavRuleManager mgr = getRuleManager();
		TypeDefinition td = mgr.getBaseType();
		return new StringBuilder("PropertyMapping[")
			.append(id)
			.append(": {")
			.append((td != null) ? td.getName() : "noType")
			.append("}.")
			.append((path != null) ? path : 
				new StringBuilder(mgr.hasError() ? "(wrong)" : "(empty)").append(getPropertyPath())
			)
		.append("]").toString(); 
	}
}
