package de.evbenia.importing.persistence;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;

/**
 * Encapsulates all information from an import scheme file.
 */
public class ImportScheme extends ManagedElement {

	/**
	 * Named token, not a literal separator character; colSeparator holds the actual character when
	 * one is set.
	 */
	public static final String DEFAULT_COLUMN_SEPARATOR = "TAB";
	
	public int version = 3;
	
	/**
	 * Coma separated indices of columns used to compute a hierarchy (root elements grouping).
	 */
	public String hierarchyColumns = "";
	
	/**
	 * If true, lines refering to the same base type element are merged into this element. 
	 */
	public boolean joinUnique;
	
	/**
	 * First line will be ignored (used for headings).
	 */
	public boolean firstRowHasHeadings;
	
	/**
	 * Used in order to slightly optimize the import process and deactivate the 
	 * data management facilities.
	 */
	public boolean reuseLineElement;
	
	/**
	 * Column separator; may store the particular character used as cell separator. 
	 */
	public String colSeparator = "";
	
	/**
	 * List of rules defining how child lines are found.
	 * <p>Contains strings in the form <operand/> <relativeColumnNumber/>.
	 */
	public List<String> cRules = new ArrayList<>(); 

	/**
	 * Contains the mappings between column and propertyPaths within different 
	 * type definitions.
	 */
	public final TransactionalList<TypeMapping> typeMappings = new TransactionalList<>();
	
	/**
	 * List of merge criteria for the default-mapping (mapping without TD-name).
	 */
	public List<MergeCriterion> mergeCriteria = new TransactionalList<>();
	
	/**
	 * Contains child paths used to create the tuple hierarchies. Only used for the 
	 * compact handling of lines.
	 */
	public List<IOperand> childPaths = new ArrayList<>();
	
	public ObjectProperty<File> fileProp = new SimpleObjectProperty<File>();
	
	/**
	 * Creates a scheme for the given file; a null file creates the default scheme.
	 */
	public ImportScheme(File f) {
		fileProp.set(f);
		// A null file marks the default scheme, which starts with one empty TypeMapping so there
		// is always a default mapping to fill.
		if (f == null) { // default-scheme
			joinUnique = true; // easy way to ensure correct level definitions
			typeMappings.add(new TypeMapping());
		}
	}
	
	// note - initialize() must be called to bind this property to the property-mappings
	public MappingBooleanBinding notEmpty = new MappingBooleanBinding(this,"notEmpty",false); ;
	
	
	/*
	 * Binds the updateable property 'notEmpty' to the property-mappings.
	 */
	public void initialize() {
		// Each TypeMapping gets pListener on its own mappings list, and a removed one loses it, so
		// notEmpty tracks only property mappings of type mappings still in the scheme.
		BindUtils.addAndRunListener(typeMappings, (ListChangeListener<TypeMapping>) (c) -> {
				while (c.next()) {
					for (TypeMapping tm : c.getRemoved()) {
						tm.mappings.removeListener(pListener);
						for (PropertyMapping pm : tm.mappings) {
							notEmpty.remove(pm);
						}
					}
					for (TypeMapping tm : c.getAddedSubList()) {
						BindUtils.addAndRunListener(tm.mappings, pListener);
					}
				}
		});
	}
	
	/**
	 * Keeps exactly one notEmpty entry per PropertyMapping: removal drops its key, addition stores
	 * that mapping's own notEmpty value.
	 */
	private ListChangeListener<PropertyMapping> pListener = (c) -> {
		while (c.next()) {
			for (PropertyMapping pm : c.getRemoved()) {
				notEmpty.remove(pm);
			}
			for (PropertyMapping pm : c.getAddedSubList()) {
				notEmpty.put(pm,pm.notEmpty());
			}
		}
	};
	
	/**
	 * Returns true, if there is less than 1 defined property-mapping.
	 * @return True, if this is an empty scheme.
	 */
	public boolean isEmpty() {
		// A mapping without a path counts as absent, so a scheme made only of unset mappings is
		// empty.
		for (TypeMapping tm : typeMappings) {
			for (PropertyMapping pm : tm.mappings) {
				if (pm.getPath() != null) return false;
			}
		}
		return true;
	}
	
	public File getFile() {
		return fileProp.get();
	}
	
	/**
	 * Reads the scheme settings from file and instantiate the complete scheme from the created nodes.
	 */
	@SuppressWarnings("resource") // reader.close
	public void load() {
		File f = getFile();
		// The default scheme has no file, so there is nothing to read.
		if (f == null) return;
		
		try {
			ImportSchemeMemento im = new ImportSchemeMemento(this);
			im.loadAndInstantiate(new BufferedReader(new FileReader(f)));
		} catch (FileNotFoundException e) {
				Logger.showMessage(new I18NMessage(
						I18NKeys.schemeFileNotFound,f.toString()));
		} catch (IOException e) {
			Logger.showError(this,I18NKeys.schemeXMLProblem,e);
		}
	}
	
	public String getFileName() {
		File f = fileProp.get();
		return f != null ? f.toString() : "";
	}
	
	/**
	 * Writes the scheme settings to the given file. 
	 * @param f Save the dialog settings in this file.
	 */
	public void save(File f) {
		fileProp.set(f);
		// Ids must be in place before writing, because merge criteria refer to mappings by id.
		assignIds();
		try {
			Writer writer = new FileWriter(f);
			ImportSchemeMemento im = new ImportSchemeMemento(this);
			im.save(writer);
		} catch (IOException e) {
			Logger.showError(this,I18NKeys.schemeSaveProblem,e);
		}
	}
	
	/*
	 * Ensures that every Mapping has a unique ID. Needed to reference linked mappings
	 * for merge criteria.
	 * Workaround - I use 0 as default to determine whether the attribute was set.
	 */
	private void assignIds() {
		// Ids are unique across all type mappings, not just within one.
		List<PropertyMapping> mappings = new ArrayList<>();
		for (TypeMapping tMapping : typeMappings) {
			mappings.addAll(tMapping.mappings);
		}
		Set<Integer> ids = new HashSet<>();
		for (PropertyMapping desc : mappings) {
			// 0 means "not set"; negative ids are kept as taken too.
			if (desc.id != 0) { // NOT! if [id > 0]
				ids.add(desc.id);
			}
		}
		// Fills the lowest free ids from 1 upward: with ids {1, 3} taken, two unset mappings get 2
		// and 4.
		int id = 1;
		for (PropertyMapping pMapping : mappings) {
			while (pMapping.id == 0) { // NOT! if [id > 0]
				if (!ids.contains(id)) {
					ids.add(id);
					pMapping.id = id++;
					break;
				}
				id++;
			}
		}
	}
}
