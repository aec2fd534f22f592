/*
 * Wraps an ImportScheme and builds the structures used while importing from its type, property and
 * merge mappings. These are a map from column index to column mappings, a flattened column list
 * sorted by index, and a type-definition lookup that a listener keeps in step with the scheme.
 * initializeMappings parses the mappings against a context derived from the global variables
 * context and merges property mappings that share a column path into one ColumnMapping. It then
 * resolves merge criteria against the resulting id map. It also lists all parsed paths as an
 * operand container and keeps a static, file-backed list of recently used schemes that is written
 * back whenever it changes.
 */
package de.evbenia.importing.process;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;

public class ImportSchemeManager implements IOperandsContainer {

	public Environment env;
	/**
	 * Context passed to every mapping, criterion and column initialization in this class.
	 */
	public ValidationContext ctx;

	public final ImportScheme scheme;

	// managers for model/importing/rules
	/** private in order to grant not null safety. */
	private MetaModelManager mmm;
	private VariablesManager varMgr;

	/**
	 * Both start at -1 and are read only by isHierarchyInRange.
	 */
	public int hierarchyStart = -1;
	public int hierarchyEnd = -1;
	
	
	/**
	 * Rebuilt from scratch by the listener from addTMListener each time scheme.typeMappings is
	 * invalidated, so it stays empty until the first change.
	 */
	private Map<TypeDefinition, TypeMapping> typeMap = new HashMap<>();
	/**
	 * Keyed by column index; within each index's list, pure columns sit at the front and others
	 * follow in creation order.
	 */
	private MapOfLists<Integer, ColumnMapping> columnMap = new MapOfLists<>();
	// list of columns in the scheme
	public TransactionalList<ColumnMapping> columns = new TransactionalList<ColumnMapping>();

	public ImportSchemeManager(Environment env, ImportScheme scheme) {
		this.env = env;
		this.scheme = scheme;
		// getVarMgr resolves the VariablesManager through env, so env must be assigned before this
		// line.
		this.ctx = new ValidationContext(getVarMgr().globalContext.validationCtx); // global rules!

		// The recent-locations list is static, so it is loaded from disk only once.
		if (!locationsLoaded)
			loadRecentSchemeLocationsList();
		
		// Registered after ctx is set because the listener initializes type mappings with ctx.
		addTMListener();
	}

	public MetaModelManager getMmm() {
		if (mmm == null)
			mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		return mmm;
	}

	public ModelKernelManager getKernelManager() {
		return (ModelKernelManager) env.getComponent("KernelManager");
	}

	public VariablesManager getVarMgr() {
		if (varMgr == null)
			varMgr = (VariablesManager) env.getComponent("VariablesManager");
		return varMgr;
	}

	/**
	 * Initializes each type mapping against ctx and returns, in scheme order, those whose
	 * initialize call returned false.
	 */
	public List<TypeMapping> initializeTypeMappings() {
		List<TypeMapping> newTypes = new LinkedList<>();
		for (TypeMapping tm : scheme.typeMappings) {
			if (!tm.initialize(ctx))
				newTypes.add(tm);
		}
		return newTypes;
	}

	/**
	 * Same as initializeTypeMappings, but each property mapping is initialized together with its
	 * owning type mapping.
	 */
	public List<PropertyMapping> initializePropertyMappings() {
		List<PropertyMapping> newPropMappings = new LinkedList<>();
		for (TypeMapping tm : scheme.typeMappings) {
			for (PropertyMapping pm : tm.mappings) {
				if (!pm.initialize(tm, ctx))
					newPropMappings.add(pm);
			}
		}
		return newPropMappings;
	}

	/**
	 * Unlike the two methods above, this removes failing criteria from the scheme itself, going
	 * through the iterator so the list can shrink while it is being walked.
	 */
	public void initializeMergeCriteria() {
		for (Iterator<MergeCriterion> it = scheme.mergeCriteria.iterator(); it.hasNext();) {
			MergeCriterion mc = it.next();
			if (!mc.initialize(ctx)) {
				it.remove();
			}
		}
	}

	public void initializeMappings() {
		// Column mappings must be built first, because merge criteria are resolved against the
		// id-to-mapping map this returns.
		Map<Integer, PropertyMapping> allMappings = initializeColumnMappings();

		// there may be unparsable rules
		for (MergeCriterion mm : scheme.mergeCriteria) {
			mm.initialize(allMappings, ctx);
		}
		
		scheme.initialize();
	}

	/**
	 * A candidate ColumnMapping is built from each property's column path. If a mapping at the
	 * same index already has that path, the property joins it and the candidate is dropped. For
	 * example, two type mappings that read the same column path end up sharing one ColumnMapping
	 * that holds two property mappings.
	 */
	private Map<Integer, PropertyMapping> initializeColumnMappings() {
		Map<Integer, PropertyMapping> allMappings = new HashMap<Integer, PropertyMapping>();
		for (TypeMapping tm : scheme.typeMappings) {
			tm.initialize(ctx);
			nextPropertyMapping: for (PropertyMapping pm : tm.mappings) {
				pm.initialize(tm, ctx);
				// A later property mapping with the same id replaces an earlier one in this map.
				allMappings.put(pm.id, pm);
				// create column mapping for properties
				ColumnMapping cm = new ColumnMapping(this);
				cm.initialize(pm.columnPath, ctx);
				int index = cm.getIndex();
				List<ColumnMapping> list = columnMap.getList(index);
				for (ColumnMapping cm2 : list) {
					if (cm2.isSamePath(pm.columnPath)) {
						cm2.addPropertyMapping(tm, pm);
						// The labeled continue skips creating a new column for this property.
						continue nextPropertyMapping;
					}
				}
				cm.addPropertyMapping(tm, pm);
				// Pure columns go to the front of their index's list, so they come before derived
				// ones in the column list.
				if (cm.isPureColumn())
					list.add(0, cm);
				else
					list.add(cm);
			}
		}
		// updates the column list
		updateColumnList();
		return allMappings;
	}

	/**
	 * Clears and refills columns within one transaction, visiting index keys in ascending order;
	 * for example, keys 3, 0, 1 are visited as 0, 1, 3.
	 */
	public void updateColumnList() {
		columns.startTransaction();
		columns.clear();
		Object[] keys = columnMap.keyList();
		if (keys.length != 0) {
			Arrays.sort(keys);
			for (Object key : keys) {
				List<ColumnMapping> list = columnMap.get((Integer) key);
				for (ColumnMapping cm : list) {
					// Missing entries are filled with empty, initialized property mappings, so
					// every column holds one for each type mapping, which getNextPropertyMapping
					// relies on.
					for (TypeMapping tm : scheme.typeMappings) { // ensure that prop mapping for each TM exists!
						PropertyMapping pm = cm.getPropertyMapping(tm);
						if (pm == null) {
							pm = new PropertyMapping();
							pm.initialize(tm, ctx);
							cm.addPropertyMapping(tm, pm);
						}
					}
					columns.add(cm);
				}
			}
		}
		columns.commitTransaction();
	}

	private void addTMListener() {
		if (scheme==null)
			return;
		// A mapping whose type is not yet resolved gets initialized once to resolve it. When two
		// mappings resolve to the same type, the later one wins.
		scheme.typeMappings.addListener((InvalidationListener) o -> {
			typeMap.clear();
			for (TypeMapping tm : scheme.typeMappings) {

				TypeDefinition td = tm.getType();
				if (td == null) {
					tm.initialize(ctx);
					td = tm.getType();
				}
				typeMap.put(td, tm);
			}

		});
	}

	public List<ColumnMapping> getColumns(int excelIndex) {
		return columnMap.get(excelIndex);
	}

	/**
	 * Creates a new column mapping for the given index.
	 */
	public void createNewColumn(int excelIndex, ValidationContext ctx) {
		// The index is encoded as a column path, and the ctx parameter shadows the field. The new
		// mapping is appended to the end of its index list whatever its purity, and the column
		// list is then rebuilt.
		ColumnMapping cm = new ColumnMapping(this);
		cm.initialize(ImportUtil.encodeIndex(excelIndex), ctx);
		columnMap.addElement(excelIndex, cm);
		updateColumnList();
	}

	public MergeCriterion getOrCreateMergeCriterion(PropertyMapping pm) {
		// Uses the last non-base type in the mapping's rule path. When there is none, nothing
		// changes and null is returned.
		TypeDefinition td = pm.getRuleManager().lastNonBaseTDProperty().get();
		MergeCriterion mc = null;
		if (td != null) {
			String typeName = td.getName();
			for (MergeCriterion cand : scheme.mergeCriteria) {
				// A criterion matches when its path rule text equals the type name; a match is
				// undeleted and reused instead of being duplicated.
				if (typeName.equals(cand.getPathRule())) {
					mc = cand;
					mc.setDeleted(false); // reuse
					break;
				}
			}
			if (mc == null) {
				mc = new MergeCriterion(ctx);
				scheme.mergeCriteria.add(mc);
				mc.setText(typeName);
			}
			mc.addPropertyMapping(pm);
		}
		return mc;
	}

	@Override
	public List<IOperand> getPaths() {
		// Collects, for each type mapping, its condition's corrected path and then its property
		// paths, followed by all merge criterion paths, skipping nulls.
		List<IOperand> paths = new ArrayList<IOperand>();
		for (TypeMapping tMapping : scheme.typeMappings) {
			ParsedRule rule = tMapping.condition;
			IOperand path = rule != null ? rule.getCorrectPath() : null;
			if (path != null)
				paths.add(path);
			for (PropertyMapping pm : tMapping.mappings) {
				if (pm.getPath() != null) {
					paths.add(pm.getPath());
				}
			}
		}
		for (MergeCriterion mMapping : scheme.mergeCriteria) {
			if (mMapping.getPath() != null) {
				paths.add(mMapping.getPath());
			}
		}
		return paths;
	}

	public PropertyMapping getNextPropertyMapping(PropertyMapping pm) {
		// If pm's column is not in the list, indexOf gives -1 and the first column is used. At the
		// last column, null is returned.
		int pos = columns.indexOf(pm.column);
		if (pos + 1 < columns.size()) {
			ColumnMapping cm = columns.get(pos + 1);
			return cm.getPropertyMapping(pm.tMapping);
		}
		return null;
	}

	public boolean isHierarchyInRange(int cbWidth) {
		if (cbWidth >= hierarchyStart && cbWidth >= hierarchyEnd) {
			return true;
		}
		return false;
	}

	// ======================== Delegates to Scheme
	// =================================================

	/**
	 * Return all non-empty mappings specified by the user.
	 */
	public List<ColumnMapping> getNonEmptyMappings() {
		// Filters the sorted column list, keeping column order.
		List<ColumnMapping> result = new ArrayList<>();
		for (ColumnMapping mapping : columns) {
			if (!mapping.isEmpty())
				result.add(mapping);
		}
		return result;
	}

	public boolean isJoinUnique() {
		return scheme.joinUnique;
	}

	public boolean isReuseLineElement() {
		return scheme.reuseLineElement;
	}

	public boolean isKeepMissing() {

		return true;
	}

	public boolean isEmpty() {
		return scheme.isEmpty();
	}

	public List<TypeMapping> getTypeMappings() {
		return scheme.typeMappings;
	}

	public TypeMapping getTypeMapping(TypeDefinition td) {
		return typeMap.get(td);
	}

	// ========================== Evaluation: child attr/rel ===================================

	public boolean hasCascadingChildRule() {
		for (IOperand path : scheme.childPaths) {
			// A child path counts as cascading when its segment type and resulting type are the
			// same instance.
			if (path.getSegmentType() == path.getResultingType())
				return true;
		}
		return false;
	}

	public Set<TypeDefinition> getChildBaseTypes(TypeMapping tm) {
		TypeDefinition td = tm.getType();
		Set<TypeDefinition> list = new HashSet<>();
		for (IOperand path : scheme.childPaths) {
			// Compared by identity; the set removes duplicate segment types.
			if (path.getResultingType() == td)
				list.add(path.getSegmentType());
		}
		return list;
	}

	public List<IOperand> getChildPaths(TypeDefinition td) {
		List<IOperand> result = new ArrayList<>();
		for (IOperand path : scheme.childPaths) {
			if (path.getSegmentType() == td)
				result.add(path);
		}
		return result;
	}

	// ================================== Rule/Merging ========================================

	public Set<MergeCriterion> getMergeMappings(TypeMapping tm) {
		// A criterion is added once even when several of its property mappings belong to tm;
		// property mappings without a type mapping never match.
		Set<MergeCriterion> result = new HashSet<MergeCriterion>();
		for (MergeCriterion mapping : scheme.mergeCriteria) {
			for (PropertyMapping pm : mapping.propertyMappings) {
				if (pm.tMapping != null && pm.tMapping == tm)
					result.add(mapping);
			}
		}
		return result;
	}

	// ================================== Recent Scheme ===================================
	
	public static TransactionalList<ImportScheme> locationsList = new TransactionalList<ImportScheme>();

	/**
	 * Static, so only the first manager constructed loads the list from disk and registers the
	 * save listener.
	 */
	private static boolean locationsLoaded = false;

	public static void addToLocationsList(ImportScheme scheme) {
		String fileName = scheme.getFileName();
		// Schemes without a file name are skipped, and duplicates are detected by file name rather
		// than identity.
		if (fileName.isEmpty())
			return;
		TransactionalList<ImportScheme> list = locationsList;
		boolean found = false;
		for (ImportScheme candidate : list) {
			if (candidate.getFileName().equals(fileName)) {
				found = true;
				break;
			}
		}
		if (!found)
			list.add(scheme);
	}

	private static void loadRecentSchemeLocationsList() {
		// Set before reading, so a failed read is not retried; if the file is missing or
		// unreadable, the list stays as it is.
		locationsLoaded = true;
		try {
			String input = FileUtil.read(getSchemeLocationFile().getInputStream());
			for (String name : input.split(StringUtil.CRLF)) {
				locationsList.add(new ImportScheme(new File(name)));
			}
		} catch (IOException e) {
			// nothing to do
		}
		// Added after loading, so the initial adds are not written back; from then on, every
		// change rewrites the file.
		locationsList.addListener((InvalidationListener) o -> saveRecentSchemeLocationsList());
	}

	private static void saveRecentSchemeLocationsList() {
		try {
			Resource file = getSchemeLocationFile();
			// An empty list deletes the file; otherwise non-null schemes' file names are written
			// one per CRLF-separated line. IO failures are only printed.
			if (locationsList.isEmpty())
				file.delete();
			else {
				FileUtil.write(new OutputStreamWriter(file.getOutputStream()), StringUtil.join(
						locationsList.stream().filter(s -> s != null).map(s -> s.getFileName()).collect(Collectors.toList()),
						StringUtil.CRLF));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Resource getSchemeLocationFile() {
		return InstallDirStructurePolicy.getDefault().getInstanceArea()
				.createResource("importScheme_locations.txt");
	}

}
