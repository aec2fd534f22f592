package de.evbenia.importing.process;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.ClipboardArray;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.ImportedFields;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.AbstractPushThroughFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * This class is responsible for keeping the external available data to import, its interpretation result (i.e., a
 * tree structure) and getting the assignment of merge criteria and properties right.
 */
public class ImportDataManager {

	/**
	 * Debug flag of this class.
	 */
	private static final boolean DEBUG = false;

	/**
	 * A shorthand for the <code>ImportSchemeManager</code> loaded earlier in the process.
	 */
	public final ImportSchemeManager schemeMgr;

	/**
	 * The list of root <code>LineWrapper</code>s of the external data.
	 */
	private TransactionalList<LineWrapper> rootElements = new TransactionalList<LineWrapper>();

	/**
	 * The list of available <code>LineWrapper</code>s. It will follow the structure imposed by <code> hierarchyStart
	 * </code> and <code> hierarchyEnd</code>.
	 */
	private List<LineWrapper> hierarchy = new ArrayList<LineWrapper>();

	/**
	 * A <code>Map</code> of <code>TypeDefinition</code>s to the newest created <code>LineWrapper</code> representing an
	 * element of this <code>TypeDefinition</code> imported in this run.
	 */
	private Map<TypeDefinition, LineWrapper> hierarchyMap = new HashMap<TypeDefinition, LineWrapper>();

	/**
	 * A <code>List</code> of imported base <code>TypeDefinition</code>s. The first element is the most recent created
	 * element of this <code>TypeDefinition</code>. This <code>List</code> is meant to help choosing from multiple
	 * parent types given in the child rules of the scheme.
	 */
	private List<TypeDefinition> hierarchyFifo = new ArrayList<TypeDefinition>();

	/**
	 * The smallest numerical value found in the data for the <code>COLUMN</code> determining the current hierarchy
	 * level.
	 */
	private int baseLevel = -1;

	/**
	 * A cache used in the <code>ImportDataManager</code> process. Maps merge keys to the newest
	 * <code>ImportElementWrapper</code> for a new element in this run.
	 */
	private Map<String, ImportElementWrapper> newElementsCache = new HashMap<String, ImportElementWrapper>();
	/**
	 * A cache used in the <code>ImportDataManager</code> process. Maps merge keys of new elements to the
	 * <code>LineWrapper</code> that registered them.
	 */
	private Map<String, LineWrapper> newLineCache = new HashMap<String, LineWrapper>();
	/**
	 * A cache used in the <code>ImportDataManager</code> process. Collects the merge keys of all segments of one
	 * <code>LineWrapper</code>.
	 */
	private Set<String> lineNewElementsCache = new HashSet<String>();

	/**
	 * A context to be used by the evaluation process. Will get created in the <code>importData</code> methods if not
	 * already initialized.
	 */
	public EvaluationContext ctx;

	/**
	 * A long used to meassure the duration of this import run.
	 */
	public static long start;

	/**
	 * The whole workbook to import data from.
	 */
	private Workbook wb;
	/**
	 * The sheet (i.e., worksheet) of the workbook to import data from.
	 */
	private Sheet sheet;
	/**
	 * A <code>FormulaEvaluator</code> used to evaluate formula cells. It is created lazily when first needed.
	 */
	private FormulaEvaluator evaluator;

	/**
	 * A cache used to enhance performance by storing <code>IElement</code>s found in the system.
	 */
	private Map<Object, Map<Object, List<TypedElement>>> cache = new HashMap<Object, Map<Object, List<TypedElement>>>();
	/**
	 * A cache used to enhance performance by storing information about the system needed to process the import.
	 */
	private Map<MergeCriterion, Object[]> pCache = new HashMap<MergeCriterion, Object[]>();

	/**
	 * <code>true</code> while the mapping assignment is being refreshed.
	 */
	public final BooleanProperty refreshing = new SimpleBooleanProperty();

	/**
	 * If set <code>true</code> some code is skipped to enable the import process.
	 */
	private boolean importing;
	/**
	 * If set <code>true</code> all loops will quit immediately.
	 */
	private boolean stopped;
	/**
	 * If set <code>true</code> the refresh will be started again after the current run.
	 */
	private boolean again;

	/**
	 * The queue of lines whose status is to be updated.
	 */
	private List<LineWrapper> fifo;
	/**
	 * The lines in <code>fifo</code> that have not been updated yet.
	 */
	private Set<LineWrapper> fifoSet;
	/**
	 * <code>true</code> while lines are being queued for a status update.
	 */
	private boolean isRefreshing;
	/**
	 * The index of the next line in <code>fifo</code> to be updated.
	 */
	private int index = 0;
	/**
	 * The currently running status update tasks.
	 */
	private Set<Runnable> tasks = new HashSet<Runnable>();

	/**
	 * 
	 * @return <code>true</code> if any data has been imported and read so far.
	 */
	public boolean hasData() {
		return !rootElements.isEmpty();
	}

	/**
	 * 
	 * @return the first row in the current import results
	 */
	public LineWrapper getFirstRow() {
		return !rootElements.isEmpty() ? rootElements.get(0) : null;
	}

	/**
	 * This is called if the set of headline is initialized and this headline is not consisting of row headings but of
	 * data input. The row will be returned and removed from the system.
	 * 
	 * @return the method will return <code>null</code> if there is no data in the system currently. Otherwise the first
	 *         row being used as headline will be returned.
	 */
	public LineWrapper useFirstLineAsHeadline() {
		// The removed line can be put back with resetFirstLine.
		return !rootElements.isEmpty() ? rootElements.remove(0) : null;
	}

	/**
	 * This resets the first line if the user switched off the <code>firstLineAsHeadline</code>-option. Makes no changes
	 * if <code> firstRow <code> is <code>null</code>. If <code> firstRow </code> is already contained in the system, no
	 * change will be performed.
	 * 
	 * @param firstRow
	 */
	public void resetFirstLine(LineWrapper firstRow) {
		if (firstRow != null && !rootElements.contains(firstRow)) {
			// The line goes back to index 0 and is never added twice.
			rootElements.add(0, firstRow);
		}
	}

	/**
	 * Generates a new <code>ImportDataManager</code> for the given <code>ImportSchemeManager</code>.
	 * 
	 * @param schemeMgr
	 */
	public ImportDataManager(ImportSchemeManager schemeMgr) {
		this.schemeMgr = schemeMgr;
	}

	/**
	 * Gets the current <code>ModelKernelManager</code>. Should not return <code>null</code> at any point in the import
	 * process.
	 * 
	 * @return manager
	 */
	public ModelKernelManager getKernelManager() {
		// The component is looked up by name on every call.
		return (ModelKernelManager) schemeMgr.env.getComponent("KernelManager");
	}

	/**
	 * 
	 * @return <code>true</code> only while importing data and creating a new structure. Returns <code>false</code>
	 *         otherwise (especially during merge criteria changes and refresh processes).
	 */
	public boolean isLoading() {
		return importing;
	}

	/**
	 * 
	 * @return the name of the (first) worksheet imported in the current data set, or <code>null</code> if no workbook
	 *         has been imported.
	 */
	public String getWorksheetName() {
		return sheet != null ? sheet.getSheetName() : null;
	}

	/**
	 * This method loads the data from an external Excel file into the system. The rows of the first worksheet of the
	 * given <code>Workbook</code> are read. It results in the creation of a tree structure representing the information
	 * imported. If a scheme is active, the mapping assignment is refreshed afterwards.
	 * 
	 * @param excelToImport
	 *            a <code>Workbook</code> containing the data to import
	 * @param task
	 *            and the task reporting to the user about the progress the import is making
	 * @throws Exception
	 *             if an expected issue occurs during the import
	 */
	public void importData(Workbook excelToImport, Task task) throws Exception {
		// context has not been initialized
		if (ctx == null) {
			// creates it and inserts global evaluation and validation context
			ctx = new EvaluationContext(schemeMgr.getVarMgr().globalContext, schemeMgr.ctx);
		}
		// prohibit unnecessary refreshments during the creation of the import structure
		importing = true;

		// creates the structure of elements in the system
		boolean success;
		try {
			success = createStructure(excelToImport, task);
		} finally {
			// allow refreshment
			importing = false;
		}

		// skip if no elements have been created
		if (!success) {
			return;
		}

		if (ImportModelMerger.PEFORMANCE_TEST) {
			System.out.println("Structure created after " + (System.currentTimeMillis() - start) + " ms. ");
		}

		// refresh merging of model and import data if a scheme is active at the moment
		if (!schemeMgr.isEmpty()) {
			// The refresh runs only when a scheme is active.
			refreshMappingAssignment(task, true);
		}
	}

	/**
	 * This is the first step in the import process. It builds the frame for the import data without any considerations
	 * about the model that is currently being processed. To build the structure this method will call
	 * <code>findLineType()</code> for each read row to connect the right <code>TypeMapping</code> to the
	 * <code>LineWrapper</code> instance.
	 * 
	 * @param excelToImport
	 *            a <code>Workbook</code> with read data
	 * @param task
	 *            a running task into which this method reports its status
	 * @return always <code>true</code>
	 * @throws Exception
	 *             if an expected exception occurs during the creation of the structure
	 */
	private boolean createStructure(Workbook excelToImport, Task task) throws Exception {
		// open a transaction
		rootElements.startTransaction();
		// remove all elements in the list
		rootElements.clear();
		// set up the variables from the workbook
		wb = excelToImport;
		// the evaluator is created again lazily for this workbook
		evaluator = null;
		// Only the first worksheet is read.
		sheet = wb.getSheetAt(0);
		// get the first and last row to be read
		int rowStart = sheet.getFirstRowNum();
		// getLastRowNum is the index of the last row, so the loop includes it. Rows missing from
		// the sheet produce no line, so the stored row numbers can have gaps.
		int rowEnd = sheet.getLastRowNum();
		// a variable containing the index of the last column read
		int maxColumns = 0;

		// prepare the task from which this method is running
		task.startProgressTask(I18NKeys.readingData, rowEnd);

		// iterate over each relevant row of the worksheet
		for (int rowNum = rowStart; rowNum <= rowEnd; rowNum++) {
			// step the task
			task.stepProgress();
			// fetch the next row
			Row row = sheet.getRow(rowNum);

			// be robust for missing rows
			if (row == null)
				continue;

			// read data of cells in this row
			ImportedFields fields = createFieldsContainer(row, maxColumns);

			// find out whether there is a fitting type mapping for the data in this row
			LineTypeResult result = findLineType(fields);
			TypeMapping tm = result.tm;

			// create the <code>LineWrapper</code> for this row
			LineWrapper line = new LineWrapper(null, tm, rowNum);

			// fill the fields of this element
			populateFields(line, fields);
			// note how many columns are imported
			maxColumns = Math.max(maxColumns, row.getLastCellNum());

			// store the type filter match call
			if (tm != null) {
				// regular call
				line.typeFilterDoesNotMatch = result.filterDoesNotMatch;
			}
			// only if a scheme was specified apply the suspicious behaviour
			else if (!schemeMgr.isEmpty()) {
				// A line without a type mapping is marked suspect only when a scheme is active;
				// without one all lines stay plain.
				line.suspect = true;
			}
			// add the line to the list
			rootElements.add(line);
		}

		// update the column list in the scheme to allow columns in the scheme gui
		schemeMgr.updateColumnList();
		// commit the list changes
		rootElements.commitTransaction();
		return true;
	}

	/**
	 * For a given <code>Row</code> instance it fills an object of <code>ImportedFields</code> with <code>IElement</code>
	 * sub-classes. It checks for the actual type of a filled <code>Cell</code> instance and reads out the most accurate
	 * value of the imported data. For <code>Cell</code>s with formula a formula evaluator can be generated and used if
	 * necessary.
	 * 
	 * @param row
	 *            the <code>Row</code> instance where the data can be fetched from
	 * @param maxColumns
	 *            the last column index already read so far
	 * @return an <code>ImportedFields</code> instance filled with data read (in this case: <code>IElement</code>s)
	 */
	private ImportedFields createFieldsContainer(Row row, int maxColumns) {
		// Each row gets at least as many fields as the widest row read before it, which keeps
		// column indices aligned. For example, after a row of 5 cells a row of 3 cells yields 5
		// fields, the last two empty. Wider rows read later do not pad earlier ones.
		ImportedFields fields = new ImportedFields();
		// iterate through columns
		for (int columnNum = 0; (columnNum < row.getLastCellNum() || columnNum < maxColumns); columnNum++) {
			// the currently read Cell instance
			Cell cell = row.getCell(columnNum, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
			// fetch the element wrapped by the cell
			IElement imported = getCellValue(cell);

			// add it to the fields container
			fields.add(imported);
		}

		return fields;
	}

	/**
	 * Read the value of the given <code>Cell</code>.
	 * 
	 * @param cell
	 *            a cell to be read
	 * @return the value of this cell as <code>IElement</code>
	 */
	private IElement getCellValue(Cell cell) {
		// a missing cell is defined as type <code>StringElement</code> with the empty string
		if (cell == null) {
			// A missing or blank cell becomes an empty StringElement, so every column position
			// yields an element.
			return new StringElement("");
		}

		// differentiate for the type of data in the cell
		switch (cell.getCellType()) {
		case BLANK:
			return new StringElement("");
		case BOOLEAN:
			return new BooleanElement(cell.getBooleanCellValue());
		case FORMULA:
			// Formula cells are evaluated with the evaluator of the current workbook; an error
			// result falls through to the empty string.
			CellValue cellValue = getEvaluator().evaluate(cell);
			switch (cellValue.getCellType()) {
			// a number can have some complications
			case NUMERIC:
				return getNumberElement(cellValue.getNumberValue());
			case STRING:
				return new StringElement(cellValue.getStringValue());
			case BOOLEAN:
				return new BooleanElement(cellValue.getBooleanValue());
			case BLANK:
				return new StringElement("");
			default:
				break;
			}
			break;
		case STRING:
			return new StringElement(cell.getRichStringCellValue().getString());
		case NUMERIC:
			// return date cell if necessary
			if (DateUtil.isCellDateFormatted(cell)) {
				return new DateElement(cell.getDateCellValue());
			}

			double num = cell.getNumericCellValue();
			return getNumberElement(num);
		default:
			break;
		}
		// empty string as returned in all cases
		return new StringElement("");
	}

	/**
	 * Maps a <code>double</code> to an <code>IElement</code> subtype.
	 * 
	 * @param num
	 * @return an <code>IElement</code> wrapping the <code>double num</code>
	 */
	private IElement getNumberElement(double num) {
		// check for an integer
		int iNum = (int) Math.round(num);
		// A value is an integer when rounding does not change it. 3.0 gives IntegerElement 3,
		// while 2.5 rounds to 3 and stays a DecimalElement. A whole number outside the int range,
		// such as 3.0E10, changes under the narrowing cast and also becomes a DecimalElement.
		if (num == iNum) {
			return new IntegerElement(iNum);
		}
		// return a floating point number
		return new DecimalElement(num);
	}

	/**
	 * If not already done it generates an evaluator and returns it.
	 * 
	 * @return the general <code>FormulaEvaluator</code> for the system
	 */
	public FormulaEvaluator getEvaluator() {
		if (evaluator == null) {
			// Created from the workbook set by createStructure, so wb must be set first.
			evaluator = wb.getCreationHelper().createFormulaEvaluator();
		}
		return evaluator;
	}

	/**
	 * This method loads the data from an external clipboard source into the system. In this case it result in the
	 * creation of a tree structure representing the information imported. This methods may return early if the
	 * parametric filters were not provided or no data was found.
	 * 
	 * @param data
	 *            the clipboard data as <code>String</code>
	 * @param colSeparator
	 *            the character used to separate the columns
	 * @param task
	 *            a task to report to the user
	 * @throws EvaluationException
	 *             if an exception occurs during the evaluation of imported data
	 */
	public void importData(String data, String colSeparator, Task task) throws EvaluationException {
		// like in model import
		if (ctx == null) {
			VariablesManager varMgr = (VariablesManager) schemeMgr.env.getComponent("VariablesManager");
			ctx = new EvaluationContext(varMgr.globalContext, new ValidationContext(varMgr.globalContext.validationCtx));
		}

		// creates a new clipboard array
		ClipboardArray cb = new ClipboardArray();
		// the default separator is the tabulator
		char sep = colSeparator.isEmpty() || "TAB".equals(colSeparator) ? '\t' : colSeparator.charAt(0);
		// fill the data into the clipboard
		cb.fill(data, -1, -1, sep);

		if (ImportModelMerger.PEFORMANCE_TEST) {
			System.out.println("ClipboardArray filled after " + (System.currentTimeMillis() - start) + " ms. ");
		}

		// read what the parametric filters expect from the user and return (if the user cancelled something no further
		// work has to be done)
		if (!initializeParametricFilters()) {
			// Filter values are asked for before the data is checked, so a cancelled request ends
			// the import with the current lines untouched.
			return;
		}

		// no data has been found
		if (cb.isEmpty()) {
			// An empty clipboard leaves the earlier structure in place.
			Logger.showMessage(I18NKeys.noData);
			return;
		}

		// prohibit refreshment to create structure first
		importing = true;
		// creates a new structure as in the creation using an excel file as import
		createStructure(cb, task);
		// allow refreshment for the rest of the import
		importing = false;

		if (ImportModelMerger.PEFORMANCE_TEST) {
			System.out.println("Structure created after " + (System.currentTimeMillis() - start) + " ms. ");
		}

		// refresh parts of the possibly chosen scheme
		refreshMappingAssignment(task, true);
	}

	/**
	 * @return the list of elements imported
	 */
	public TransactionalList<LineWrapper> getRootElements() {
		return rootElements;
	}

	/**
	 * Initialize parametric filters and request their values from the user.
	 * 
	 * @return <code>true</code> if the filter values were provided and the import can go on
	 */
	private boolean initializeParametricFilters() {
		ParametricFilterCollector filterCollector = new ParametricFilterCollector(schemeMgr);
		filterCollector.initialize(ctx);
		return filterCollector.requestFilterValues();
	}

	/**
	 * The counterpart to <code>createStructure(Workbook excelToImport, Task task)</code> if a clipboard array is used as
	 * input.
	 * 
	 * @param cb
	 *            a filled <code>ClipboardArray</code>
	 * @param task
	 *            a task to report to the user
	 */
	private void createStructure(ClipboardArray cb, Task task) {
		// reporting to the task
		task.startProgressTask(I18NKeys.readingData, cb.getLines().size());
		// removes all elements (but doesn't reset the columns edited by the user)
		rootElements.clear();
		// remember the last level of the list built
		int lastLevel = -1;
		// access the content of the clipboard array
		List<List<String>> cbArray = cb.getLines();
		// process all lines read by the clipboard array
		for (int i = 0; i < cbArray.size(); i++) {
			// step the task
			task.stepProgress();
			// all strings in a given line
			List<String> strings = cbArray.get(i);
			// transform the line into an <code>ImportedFields</code> instance
			ImportedFields fields = new ImportedFields(strings);
			// find the correct type mapping

			LineTypeResult result = findLineType(fields);
			TypeMapping tm = result.tm;
			LineWrapper line = null;
			LineWrapper parent = null;

			// do the steps necessary to populate each line if a cascading hierarchy rule is present
			if (schemeMgr.hasCascadingChildRule()) {
				// get the level of the found line by the help of the hierarchy markers
				int level = getLevel(strings);
				// only step one level down (will require at least one root element in the table)
				int adaptedLevel = level > lastLevel + 1 ? lastLevel + 1 : level;
				lastLevel = adaptedLevel;
				// find the parent in the hierarchy
				try {
					// do not consider it as child if the level is too low
					if ((level <= schemeMgr.hierarchyEnd - schemeMgr.hierarchyStart - baseLevel) || (schemeMgr.hierarchyEnd == schemeMgr.hierarchyStart)) {
						parent = adaptedLevel > 0 ? hierarchy.get(adaptedLevel - 1) : null;
					}
				}
				// error robustness
				catch (IndexOutOfBoundsException e) {
				}

				// generate the new line wrapper
				line = new LineWrapper(parent, tm, i);
				// fill its fields
				populateFields(line, fields);

				// no match if the level is too high -> mark as suspect
				if ((level > schemeMgr.hierarchyEnd - schemeMgr.hierarchyStart - baseLevel) && schemeMgr.hierarchyEnd != schemeMgr.hierarchyStart) {
					line.suspect = true;
					// getLevel found no filled hierarchy column for this line, so the value an
					// earlier line stored is cleared.
					ColumnSegment.hierarchyValue = "";
				}
				// otherwise connect it to the structure
				else {
					// if no parent is ready, the element is a root element
					if (parent == null) {
						// Lines without a parent are added to rootElements, whatever their
						// level.
						rootElements.add(line);
					}
					// if a line wrapper is generated add it to the corresponding level in the hierarchy (if a type
					// mapping is present only!)
					if (tm != null && !result.filterDoesNotMatch) {
						// resize hierarchy
						for (int ii = hierarchy.size(); ii <= level; ii++) {
							// Missing levels are padded with null so that set(level) is in range.
							// For example, a first line at level 2 gives the entries null, null,
							// line.
							hierarchy.add(null);
						}
						// sets the new line in the hierarchy structure
						hierarchy.set(level, line);
					}
				}
			}
			// in this case the root element is just the first parent in the list of child elements
			else {
				// Without a cascading child rule, the parent is the newest line of a parent type
				// named in the child rules.
				parent = getParentFromChildRules(tm);

				// generate the new line wrapper
				line = new LineWrapper(parent, tm, i);
				// fill its fields
				populateFields(line, fields);

				// if no parent is ready, the element is a root element
				if (parent == null) {
					rootElements.add(line);
				}

				// update the structure only if a type mapping is given for this line
				if (tm != null && !result.filterDoesNotMatch) {
					TypeDefinition td = tm.getType();
					// and only if a model type is connected to this row (which enables hierarchy access)
					if (td != null) {
						// hierarchyMap keeps the newest line per type, and hierarchyFifo moves the
						// type to the front, so index 0 is always the type imported last.
						hierarchyMap.put(td, line);
						hierarchyFifo.remove(td);
						hierarchyFifo.add(0, td);
					}
				}
			}

			// mark filter does not match situation
			line.typeFilterDoesNotMatch = result.filterDoesNotMatch;
		}
	}

	/**
	 * gets the level the import is assigned to by analyzing the content of <code>fields</code>.
	 * 
	 * @param fields
	 *            a content of a line read in the import process
	 * @return the level this line belongs to
	 */
	private int getLevel(List<String> fields) {
		// default is level zero
		int level = 0;
		// shortcuts: start/end of hierarchyRow
		int hierarchyStart = schemeMgr.hierarchyStart;
		int hierarchyEnd = schemeMgr.hierarchyEnd;

		// no hierarchy rule is set (at all -> default)
		if (hierarchyStart == -1) {
			// A hierarchyStart of -1 means no hierarchy rule: every line is level 0, and baseLevel
			// is not touched.
			return 0;
		}
		// we have a level row
		if (hierarchyStart != hierarchyEnd) {
			// search for the first not-empty column incrementing the level
			for (int i = hierarchyStart; i <= hierarchyEnd; i++) {
				// the short circuit is necessary to exclude out of hierarchy columns (e.g. lines shorter than the
				// hierarchy end)
				if (i < fields.size() && !"".equals(fields.get(i))) {
					// store the value of the read hierarchy column in the global variable hierarchyValue
					ColumnSegment.hierarchyValue = fields.get(i);
					// ColumnSegment.hierarchyValue keeps the text of the first filled column; it
					// is left as it was when no column is filled.
					break;
				}
				// The level counts the empty hierarchy columns before the first filled one.
				// Example: hierarchyStart 2, hierarchyEnd 4 and the fields a, b, "", x give level
				// 1. Columns beyond a short row count as empty. A line with no filled column gets
				// hierarchyEnd minus hierarchyStart plus one.
				level++;
			}
		}
		// single hierarchy column containing the level as number
		else {
			try {
				// A single hierarchy column holds the level as an integer; text, an empty cell or
				// a missing column count as level 0.
				level = Integer.parseInt(fields.get(hierarchyStart));
			} catch (NumberFormatException e) {
				// do nothing here - no digit or empty data -> level zero
				level = 0;
			} catch (IndexOutOfBoundsException e) {
				// robust against to short rows, ...
				level = 0;
			}
		}

		// update the base level
		if (baseLevel < 0) {
			// The first line that gets here fixes baseLevel, and all levels are taken relative to
			// it. baseLevel is only assigned here, so it keeps that value for later imports on
			// this manager. A negative first level is stored but replaced by the next line, since
			// the check is for a negative value.
			baseLevel = level;
		}
		// shall not be negative in any case
		level -= baseLevel;
		// Levels below the base are clamped to 0. Example: baseLevel 2 with a cell holding 3 gives
		// level 1, and a cell holding 1 gives 0.
		return level >= 0 ? level : 0;
	}

	/**
	 * Build the relation for different kinds of types not depending on the hierarchy column.
	 * 
	 * @param tm
	 *            the currently processed <code>TypeMapping</code>
	 * @return the parent for a given <code>TypeMapping</code>
	 */
	private LineWrapper getParentFromChildRules(TypeMapping tm) {
		// the most fitting parent
		TypeDefinition closestParentType = null;
		// the index of the most fitting parent in the relevant list
		int index = -1;
		// get the base types of parent types from all child rules valid for this
		for (TypeDefinition baseType : schemeMgr.getChildBaseTypes(tm)) {
			// and check whether they reach the fifo, if they do - check whether this is a better fit
			int i = 0;
			// The local index hides the field of the same name. For each base type, its position
			// in hierarchyFifo is looked up, and the smallest position wins, which is the type
			// imported most recently. Example: hierarchyFifo B, A with base types A and B selects
			// B.
			for (TypeDefinition stepper : hierarchyFifo) {
				if (stepper != baseType) {
					i++;
					continue;
				}
				// we found a better fit or the first fit
				if (index == -1 || i < index) {
					// keep track of the new element's index
					index = i;
					closestParentType = baseType;
				}
				break;
			}
			// fall back to the first base type if none has been found in hierarchyFifo yet
			if (closestParentType == null) {
				// A base type not yet in hierarchyFifo is only kept until a found one replaces it.
				// hierarchyMap and hierarchyFifo are filled together, so it yields null and the
				// line becomes a root.
				closestParentType = baseType;
			}
		}
		// gets the line
		return hierarchyMap.get(closestParentType);
	}

	/**
	 * Find the correct <code>TypeMapping</code> for a given <code>LineWrapper</code> (or better:
	 * <code>fields</code>). If no correct <code>TypeMapping</code> was found, the first one without condition is used.
	 * 
	 * @param fields
	 *            the imported data
	 * @return a pair of a <code>TypeMapping</code> and a flag indicating whether a type filter was violated
	 */
	private LineTypeResult findLineType(ImportedFields fields) {
		// prepare the result
		LineTypeResult result = new LineTypeResult();

		// variable to recognize the first type mapping without condition
		boolean firstTime = true;
		// a list of valid TypeMapping instances for the current scheme
		List<TypeMapping> tMappings = schemeMgr.getTypeMappings();
		// iterate through all TypeMappings in the current scheme
		for (TypeMapping tm : tMappings) {
			// should not happen
			if (tm == null)
				continue;

			// the first result will be hold as backup solution (both in case the type has no filter, but also if no type
			// mapping matches)
			if (tm.condition == null) {
				// The first mapping without a condition is the fallback. Mappings are tried in
				// scheme order, and the first conditional one with any true result wins, even if
				// an unconditional one came earlier.
				if (firstTime) {
					result.tm = tm;
					firstTime = false;
				}
				continue;
			}

			// get the condition path to test against each column in the system
			IOperand path = tm.condition.getCorrectPath();

			// only consider imported mappings
			if (path != null) {
				// if any field gets accepted by the current TypeMapping then return it
				try {
					// The condition gives one result per element, and one true result is enough.
					// An EvaluationException skips this mapping without notice.
					for (IElement good : Evaluator.evaluateElement(fields, path, ctx)) {
						// we found the type mapping!
						if (good.getBooleanValue()) {
							result.tm = tm;
							return result;
						}
						// if only one type mapping is given, accept it if a type filter fails
						else if (tMappings.size() == 1) {
							result.tm = tm;
							result.filterDoesNotMatch = true;
						}
					}
				} catch (EvaluationException e) {
					// if there is an exception (e.g. a cast exception) ignore the given rule. Do not warn the user now,
					// because this is the way e.g. parametrical filters can become deactivated.
				}
			}
		}

		// tm stays null when no condition matched and no mapping without a condition exists.
		return result;
	}

	/**
	 * Populate the row represented by <code>ImportedFields fields</code> to the <code>LineWrapper line</code>. It
	 * updates the number of columns in the scheme and the matching <code>CellWrapper</code> for this column.
	 * 
	 * @param line
	 *            a generated <code>LineWrapper</code>
	 * @param fields
	 *            the data to be connected to <code>line</code>
	 */
	private void populateFields(LineWrapper line, ImportedFields fields) {
		// get the number of columns in the scheme
		for (int columnNum = 0; columnNum < fields.size(); columnNum++) {
			// Column mappings are created on demand per field index, so a row wider than the
			// scheme adds columns, and the list is read again after creation. Each mapping at an
			// index gets its own cell.
			List<ColumnMapping> columns = schemeMgr.getColumns(columnNum);
			// create new columns if missing
			if (columns == null || columns.isEmpty()) {
				// ctx must be set before the structure is built; both importData methods make sure
				// of this.
				schemeMgr.createNewColumn(columnNum, ctx.validationCtx);
			}

			// get all columns for the current index
			columns = schemeMgr.getColumns(columnNum);
			for (ColumnMapping cm : columns) {
				// get the specific import field for this property mapping
				IElement imported = cm.getImportFieldElement(fields, ctx);

				// set this property mapping as value
				CellWrapper cell = new CellWrapper(line, cm, imported, ctx);
				line.addCell(cm, cell);
			}
		}
	}

	/**
	 * A shortcut to initialize the first step of the assignment process. Finds all valid elements for all existing
	 * lines in the system.
	 * 
	 * @param task
	 *            a task to report to the user
	 * @throws EvaluationException
	 *             if an expected exception occurs during the assignment process (too many elements matching)
	 */
	private void findAllValidElements(Task task) throws EvaluationException {
		// report to the user
		task.startProgressTask(I18NKeys.findElements, getNumberOfElements(rootElements));
		// clear mapping and element caches
		cache.clear();
		// adapt the merge caching entries to the given scheme
		adaptPCache();

		// find valid elements for each element in the current list
		for (LineWrapper line : rootElements) {
			if (stopped) {
				break;
			}
			findValidElements(line, task);
		}
	}

	/**
	 * Removes the cache entries of merge criteria that are deleted or no longer in the scheme.
	 */
	private void adaptPCache() {
		// discard deleted cache entries
		Iterator<MergeCriterion> it = pCache.keySet().iterator();
		// Entries are kept between refreshes. Only those of criteria no longer in the scheme or
		// marked deleted are dropped, while the element cache was cleared completely just before.
		while (it.hasNext()) {
			MergeCriterion mc = it.next();
			// delete elements missing in current scheme or deleted ones
			if (!schemeMgr.scheme.mergeCriteria.contains(mc) || mc.isDeleted()) {
				it.remove();
			}
		}
	}

	/**
	 * Finds valid elements for all children of <code>line</code> (including the element itself).
	 * 
	 * @param line
	 *            the current line under examination
	 * @param task
	 *            a task to report to the user
	 * @throws EvaluationException
	 *             if all found elements unintentionally get deleted
	 */
	private void findValidElements(LineWrapper line, Task task) throws EvaluationException {
		// in case of interrupts break the loop
		if (stopped) {
			return;
		}
		// report to the task
		task.stepProgress();
		// find all elements for the current line
		findValidElementsInternal(line);
		// recursively update all children of the current line
		for (LineWrapper child : line.getChildren()) {
			findValidElements(child, task);
		}
	}

	/**
	 * Internal call to find the valid elements for this line.
	 * 
	 * @param line
	 *            a <code>LineWrapper</code> whose valid and validRaw are to be filled
	 * @throws EvaluationException
	 *             if all found elements unintentionally get deleted
	 */
	public void findValidElementsInternal(LineWrapper line) throws EvaluationException {
		// some situations makes the refresh skipped
		if (line.suspect) {
			return;
		}

		// update the most matching merge criterion for the valid behavior
		TypeMapping tm = line.getTM();
		// includes the complicated behavior if the filter of the type match failed
		TypeDefinition baseTd = tm.getType();
		// When the type filter failed, the base wrapper is created early to find the merge
		// criterion. Without one, the line becomes suspect and is no longer treated as a filter
		// mismatch.
		if (line.typeFilterDoesNotMatch && baseTd != null) {
			line.base = new ImportElementWrapper(baseTd);
			line.base.segment.lineContext = new EvaluationContext(ctx, ctx.validationCtx);
			if (setMostMatchingMergeMapping(line, line.base) == null) {
				line.suspect = true;
				line.typeFilterDoesNotMatch = false;
				return;
			}
		}

		// reset the old valid and validRaw mappings
		line.valid.clear();
		// Valid candidates are rebuilt from scratch for every merge criterion of the type mapping.
		line.validRaw.clear();
		for (MergeCriterion mc : schemeMgr.getMergeMappings(tm)) {
			prepareValidElements(line, mc);
		}

	}

	/**
	 * Prepares the cache entry and test value for <code>mc</code> and finds the valid candidates for <code>line</code>.
	 * 
	 * @see ImportDataManager#findValidCandidates(LineWrapper, MergeCriterion, Object[])
	 * @param line
	 * @param mc
	 */
	public void prepareValidElements(LineWrapper line, MergeCriterion mc) {
		if (mc == null || mc.isDeleted()) {
			return;
		}

		try {
			// The cache entry holds: at 0, the filter-free path or a Key of such paths, used for
			// lookup; at 1, the full path or paths, used for checking; at 2, the test value of the
			// line being examined; at 3, the single property mapping. Index 2 is overwritten for
			// every line, so calls for different lines must not overlap.
			Object[] arr = pCache.get(mc);
			// initialize the cache if it hasn't happened before
			if (arr == null) {
				arr = prepareMappingCache(mc);
			}

			// now update the test value
			arr[2] = prepareTestValue(line, mc);

			// now the the candidates are found using the real start point for path evaluation
			findValidCandidates(line, mc, arr);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * This method initializes the test value for the current <code>LineWrapper</code> instance. In principle it reads
	 * and returns the value of the corresponding cell to be imported. If <code>mc</code> is <code>null</code> or
	 * deleted it will return <code>null</code>.
	 * 
	 * @param line
	 *            a <code>LineWrapper</code> instance
	 * @param mc
	 *            a test <code>MergeCriterion</code>
	 * @return the value of the test value for <code>line</code> or <code>null</code> if <code>mc</code> is
	 *         <code>null</code>
	 */
	private Object prepareTestValue(LineWrapper line, MergeCriterion mc) {
		// skip deleted criteria
		if (mc == null || mc.isDeleted()) {
			return null;
		}

		// true only if more than one property has to be matched
		if (mc.propertyMappings.size() > 1) {
			// With several mappings, the test values go into a Key in the order of
			// mc.propertyMappings. prepareMappingCache uses the same order for the paths, so
			// element i of both belong together.
			Key key = new Key();

			for (PropertyMapping pm : mc.propertyMappings) {
				key.elements.add(getTestValue(line, pm));
			}

			// add this key to the cache
			return key;
		}
		// regular one-mapping mc
		else if (mc.propertyMappings.size() == 1) {
			PropertyMapping pm = mc.propertyMappings.iterator().next();
			// add this key to the cache
			return getTestValue(line, pm);
		}

		// A criterion without property mappings has no test value.
		return null;
	}

	/**
	 * Creates and registers the cache entry for <code>mc</code>: the raw path(s) at index 0, the full path(s) at index
	 * 1 and, for a single property mapping, the mapping itself at index 3. Index 2 is left for the test value.
	 * 
	 * @param mc
	 *            a merge criterion
	 * @return the new cache entry
	 */
	private Object[] prepareMappingCache(MergeCriterion mc) {
		// prepare cache entry
		Object[] arr = new Object[4];
		pCache.put(mc, arr);

		// true only if more than one property has to be matched
		if (mc.propertyMappings.size() > 1) {
			// initialize key for this line
			Key key = new Key();

			for (PropertyMapping pm : mc.propertyMappings) {
				// The raw paths have no filter and serve as lookup keys; the full paths keep the
				// filters and are used to check candidates.
				IOperand path = getRawPath(pm, mc);
				// add path to key
				key.elements.add(path);
			}

			// add this key to the cache
			arr[0] = key;

			// the key of the full paths
			key = new Key();
			for (PropertyMapping pm : mc.propertyMappings) {
				IOperand path = getFullPath(pm, mc);
				// add path to key
				key.elements.add(path);
			}

			// store the regular path for matching more weird elements
			arr[1] = key;
		}
		// regular one-mapping mc
		else if (mc.propertyMappings.size() == 1) {
			PropertyMapping pm = mc.propertyMappings.iterator().next();
			IOperand path = getRawPath(pm, mc);
			// add this key to the cache
			arr[0] = path;
			// again a secondary path is added (same behavior as above)
			arr[1] = getFullPath(pm, mc);
			// and also the mapping will be held as cache entry
			arr[3] = pm;
		}

		return arr;
	}

	/**
	 * Finds all valid elements for a given line and a current <code>MergeCriterion</code>. Multiple valid elements may
	 * be found.
	 * 
	 * @param line
	 *            a line in the current structure
	 * @param mc
	 *            a <code>MergeCriterion</code> to be tested
	 * @param arr
	 *            the prepared cache entry
	 */
	private void findValidCandidates(LineWrapper line, MergeCriterion mc, Object[] arr) {
		// recognizes whether path composition query should be performed
		boolean toMany = false;

		// get the valid raw candidates for this merge criterion ...
		List<IElement> matchingRawElements = new ArrayList<IElement>();

		// get the caching data Java Map contained in the cache
		Map<Object, List<TypedElement>> cache2 = cache.get(arr[0]);
		// generates the cache to be used if necessary
		if (cache2 == null) {
			// The element index is shared by all criteria with the same raw path and is rebuilt on
			// each refresh, since cache is cleared beforehand.
			cache.put(arr[0], cache2 = buildCache(mc, arr[0]));
		}

		// a little complicated case: the operand a path evaluating a many relation
		if (arr[0] instanceof IOperand) {
			IOperand path = (IOperand) arr[0];
			// A to-many path holds several comma-separated values in one cell, and each part is
			// looked up on its own. Example: "A, B,,C" gives the parts A, B and C. A part with no
			// known element is kept as its StringElement.
			if (path.isToManyRelationPath()) {
				toMany = true;

				// test each comma separated value
				for (IElement element : splitInput((IElement) arr[2])) {

					// check if this value matches one of the elements in the data base
					List<TypedElement> list = cache2.get(element);

					// take the first cached element for this value
					if (list != null) {
						// Only the first element indexed for that value is taken.
						matchingRawElements.add(list.get(0));
					}
					// otherwise keep the raw value itself
					else {
						matchingRawElements.add(element);
					}
				}
			}
		}

		if (!toMany) {
			List<TypedElement> list = cache2.get(arr[2]);
			if (list != null) {
				matchingRawElements.addAll(list);
			}
		}

		// store the raw candidates if they may differ from the fully matching ones
		if ((!arr[1].equals(arr[0]) || line.typeFilterDoesNotMatch) && !matchingRawElements.isEmpty()) {
			line.validRaw.put(mc, matchingRawElements);
		}

		// manage the special case with the type filter
		if (line.typeFilterDoesNotMatch && mc.getMergeType() == line.getTM().getType() && matchingRawElements.isEmpty()) {
			line.suspect = true;
			line.typeFilterDoesNotMatch = false;
		}

		// create a list for testing elements
		List<IElement> fullyMatchingElements = new ArrayList<IElement>();

		// decide once per merge criterion whether the raw candidates have to be checked against the full paths
		if (mc.considerFilters == null) {
			boolean considerFilters = false;
			if (line.typeFilterDoesNotMatch && mc.getMergeType() == line.getTM().getType()) {
				considerFilters = true;
			}

			for (PropertyMapping pm : mc.propertyMappings) {
				IOperand path = pm.getPath();
				// only test properties for which the path differs from the path
				// for which the key has been built
				if (path != null && !path.isToManyRelationPath()) {
					// the second cache value represents the path for which the mapping has been build
					considerFilters |= !arr[1].equals(arr[0]);
				}
			}

			mc.considerFilters = considerFilters;
		}

		// check the raw candidates against the full paths
		if (mc.considerFilters) {
			// A candidate is kept only if every full path yields exactly its test value; at the
			// first mismatch the label moves on to the next candidate.
			next: for (IElement te : matchingRawElements) {
				// if the evaluation result of one path does not match the test value, skip the candidate
				if (arr[1] instanceof Key) {
					// now check for each path the matching test value
					for (int i = 0; i < ((Key) arr[1]).elements.size(); i++) {
						IOperand path = (IOperand) ((Key) arr[1]).elements.get(i);
						IElement testElement = (IElement) ((Key) arr[2]).elements.get(i);

						if (!checkElement(path, (TypedElement) te, testElement)) {

							continue next;
						}
					}
				}
				// easier workflow if only one value has to be matched
				else {
					if (!checkElement((IOperand) arr[1], (TypedElement) te, (IElement) arr[2])) {
						continue;
					}
				}

				fullyMatchingElements.add(te);
			}

			if (!fullyMatchingElements.isEmpty()) {
				line.valid.put(mc, fullyMatchingElements);
			}
		} else {
			// Without filters to check, the raw candidates are the valid ones.
			if (!matchingRawElements.isEmpty()) {
				line.valid.put(mc, matchingRawElements);
			}
		}
	}

	/**
	 * Builds an index from path values to the existing elements of the merge type that have them.
	 */
	private Map<Object, List<TypedElement>> buildCache(MergeCriterion mc, Object key) {
		Map<Object, List<TypedElement>> cache2 = new HashMap<Object, List<TypedElement>>();

		if (key instanceof Key) {
			// add each element of the merge type to the cache for the values of all paths in the key
			for (TypedElement te : getKernelManager().getTypeManager(mc.getMergeType()).getElements()) {
				try {
					EvaluationResultSegment segment = new EvaluationResultSegment(te);

					// initialize the pathKey to use for caching its values
					Key key2 = new Key();

					for (Object o : ((Key) key).elements) {
						IOperand path = (IOperand) o;

						// only consider not-null observations
						if (path != null) {
							List<IElement> current = Evaluator.evaluateElement(segment, path, ctx);
							IElement c1 = null;

							// A path with no result or several results counts as no value.
							if (current.size() == 1) {
								c1 = current.get(0);

								if (c1 instanceof EvaluationResultSegment) {
									c1 = ((EvaluationResultSegment) c1).getElement();
								}
							}

							// neglect default values
							if (path.getResultingType().isBaseType() && (c1 == null || c1.isDefault())) {
								c1 = null;
							}

							key2.elements.add(c1);
						}
					}

					List<TypedElement> list = cache2.get(key2);
					if (list == null) {
						cache2.put(key2, list = new ArrayList<TypedElement>());
					}

					list.add(te);
				} catch (Exception e) {
					// An element whose evaluation fails is left out of the index.
					e.printStackTrace();
				}
			}
		} else {
			IOperand path = (IOperand) key;

			if (path != null) {

				for (TypedElement te : getKernelManager().getTypeManager(mc.getMergeType()).getElements()) {
					try {
						EvaluationResultSegment segment = new EvaluationResultSegment(te);

						List<IElement> current = Evaluator.evaluateElement(segment, path, ctx);
						IElement c1 = null;

						if (current.size() == 1) {
							c1 = current.get(0);

							if (c1 instanceof EvaluationResultSegment) {
								c1 = ((EvaluationResultSegment) c1).getElement();
							}

							// Elements whose single value is an empty string are not indexed, so
							// an empty test value finds no candidate here.
							if (!c1.getStringValue().isEmpty()) {
								// get the list of elements for this value
								List<TypedElement> list = cache2.get(c1);
								if (list == null) {
									// empty default list (filled later)
									cache2.put(c1, list = new ArrayList<TypedElement>());
								}

								list.add(te);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return cache2;
	}

	/**
	 * Checks whether the evaluation of <code>path</code> on <code>te</code> yields exactly one value equal to
	 * <code>testValue</code>.
	 * 
	 * @param path
	 *            the path according to the property in this list
	 * @param te
	 *            an element from the system
	 * @param testValue
	 *            the expected observation of the evaluation result segment according to te
	 * @return <code>true</code> if the single evaluation result equals the given <code>testValue</code>
	 */
	private boolean checkElement(IOperand path, TypedElement te, IElement testValue) {
		if (path != null) {
			try {
				// A missing test value is compared as an empty string.
				if (testValue == null) {
					testValue = new StringElement("");
				}

				EvaluationResultSegment segment = new EvaluationResultSegment(te);

				// get the current observation of the evaluation result segment and compare it with the parameter
				List<IElement> current = Evaluator.evaluateElement(segment, path, ctx);

				// No result, or several results, never match.
				if (current.size() != 1) {

					return false;
				}

				IElement c1 = current.get(0);
				if (c1 instanceof EvaluationResultSegment) {
					c1 = ((EvaluationResultSegment) c1).getElement();
				}

				return c1.equals(testValue);
			} catch (EvaluationException e) {
				e.printStackTrace();
				// this fails
				return false;
			}
		}
		return false;
	}

	/**
	 * Calculates the <code>IOperand</code> that will yield the value to create a new <code>TypedElement</code> of type
	 * <code>td</code> for the given <code>path</code>. Push-through functions are stepped over while going from the
	 * last segment towards the start of the path.
	 * 
	 * @param path
	 *            the complicated <code>IOperand</code> to be converted
	 * @param td
	 *            A <code>TypeDefinition</code> instance representing the current type definition or <code>null</code>
	 *            if this information can be omitted.
	 * @return <code>null</code> if path is <code>null</code>, otherwise the found segment
	 */
	IOperand calculatePath(IOperand path, TypeDefinition td) {
		if (path == null) {
			return null;
		}

		// jump to the last segment
		while (path.getNextSegment() != null) {
			path = path.getNextSegment();
		}

		// now iterate all the way down
		while (path != null && path.getParent() != null) {
			// Going from the last segment back towards the start, push-through functions at the
			// end of the path and segments directly below one are stepped over.
			if (path instanceof AbstractPushThroughFunction && path.getNextRegularSegment() == null) {
				path = path.getParent();
				continue;
			}

			if (path.getParent() instanceof AbstractPushThroughFunction) {
				path = path.getParent();
				continue;
			}

			// stop loop if the relevant type segment becomes relevant
			if (path.getParent().getThisOrNextRelevantSegment() == path.getParent() && path.getBaseType() == td) {
				break;
			}

			// continue process: get the parent of the current segment
			path = path.getParent();
		}

		return path;
	}

	/**
	 * Gets the path to be matched to the test value of the cache of a given <code>PropertyMapping pm</code> and the
	 * given <code>MergeCriterion mc</code>. The path is re-parsed, shortened and stripped of its filter; the result is
	 * stored in <code>pm</code>.
	 * 
	 * @param pm
	 *            a <code>PropertyMapping</code>
	 * @param mc
	 *            the 'owning' <code>MergeCriterion</code> of pm
	 * @return the path to be matched to the test value of the cache
	 */
	private IOperand getRawPath(PropertyMapping pm, MergeCriterion mc) {
		// get path from relevant mergeKey
		IOperand path = pm.getRawPath(mc);
		// The result is cached per merge criterion on pm; a null result is computed again on each
		// call.
		if (path == null) {
			path = pm.getPath();
			if (path != null) {
				// simply re-fill this property mapping
				String rule = path.toString();
				// initialize the parser for this rule
				Parser parser = new Parser(ctx.validationCtx, path.getBaseType());

				// parse the path again to get a separate copy
				ParsedRule parsed = parser.parseAndTest(rule);
				// Parsing the rule text again gives an operand tree separate from pm.getPath(), so
				// removing the filter below leaves the mapping's own path as it is.
				path = parsed.getCorrectPath();

				// With a null or deleted criterion, no type stops the walk.
				path = calculatePath(path, mc != null && !mc.isDeleted() ? mc.getMergeType() : null);
			}
			// A leading filter function is replaced by the segment after it.
			if (path instanceof FilterFunction) {
				path = path.getNextRegularSegment();
			}
			// never return a path with a filter
			if (path != null) {
				path.setFilter(null);
			}

			pm.setRawPath(mc, path);
		}

		return path;
	}

	/**
	 * Gets the path to be matched to the test value of the cache of a given <code>PropertyMapping pm</code> and the
	 * given <code>MergeCriterion mc</code>. This method returns the complete <code>PropertyMapping</code> path saved for
	 * <code>pm</code>.
	 * 
	 * @param pm
	 *            a <code>PropertyMapping</code>
	 * @param mc
	 *            the 'owning' <code>MergeCriterion</code> of pm
	 * @return the path to be matched to the test value of the cache
	 */
	private IOperand getFullPath(PropertyMapping pm, MergeCriterion mc) {
		// get path from relevant mergeKey
		IOperand path = pm.getFullPath(mc);
		// Unlike the raw path, this is the mapping's own path shortened by calculatePath, with
		// filters kept; mc must not be null.
		if (path == null) {
			path = pm.getPath();
			if (path != null) {
				// store and return the calculated path
				path = pm.setFullPath(mc, calculatePath(path, mc.getMergeType()));
			}
		}

		return path;
	}

	/**
	 * Gets the test value for <code>pm</code> in <code>line</code>. Returns <code>null</code> if <code>pm</code> has no
	 * path or if the path leads to a base type and the value is blank.
	 * 
	 * @param line
	 *            a line in the structure
	 * @param pm
	 *            a <code>PropertyMapping</code>
	 * 
	 * @return the value to be imported for this cell
	 */
	IElement getTestValue(LineWrapper line, PropertyMapping pm) {
		IElement value = null;
		IOperand path = pm.getPath();

		value = line.getCurrentConverted(pm.column);

		// For paths to non-base types, the converted value is returned even when it is null or
		// blank. For base-type paths, a blank value yields null.
		if (path != null && (!path.getResultingType().isBaseType() || value != null && !value.getStringValue().isBlank())) {
			return value;
		} else {
			return null;
		}
	}

	// --- methods for the assignment of the structure ---

	/**
	 * Assigns the base elements of all root lines and their children.
	 * 
	 * @param task
	 *            a task to report to the user, may be <code>null</code>
	 * @param reset
	 *            if set <code>true</code> the assignment does not make any considerations about existing assignments (and
	 *            does therefore change all assignments). Otherwise assignments will be updated with only minimal changes
	 * @throws EvaluationException
	 *             if all elements of one mergeKey are to be unassigned
	 */
	private void assignAllElements(Task task, boolean reset) throws EvaluationException {
		if (task != null) {
			// report to the user
			task.startProgressTask(I18NKeys.assignElements, getNumberOfElements(rootElements));
		}

		// Within one run, an existing element goes to one root line only, unless the scheme reuses
		// line elements.
		Set<TypedElement> assigned = new HashSet<TypedElement>();

		// Registrations of new elements start empty on every run, so merge keys are only shared
		// between lines of the same run.
		newElementsCache.clear();
		newLineCache.clear();

		// iterate through all root elements and iterate to their children
		for (LineWrapper line : rootElements) {
			// in case of interrupts break the loop
			if (stopped) {
				return;
			}

			if (task != null) {
				// report to the task
				task.stepProgress();
			}
			// Children are assigned only below lines that got a base wrapper.
			if (assignElementInternal(line, assigned, reset)) {
				assignChildren(line, task, reset);
			}
		}

	}

	/**
	 * Assigns the base element of <code>line</code>.
	 * 
	 * @param line
	 * @param assigned
	 * @param reset
	 * @return if this is true than assign the children too
	 * @throws EvaluationException
	 */
	private boolean assignElementInternal(LineWrapper line, Set<TypedElement> assigned, boolean reset) throws EvaluationException {
		// A reset drops the base wrapper and all cell cascades and restores the deleted flag from
		// wasDeleted.
		if (reset) {
			line.base = null;
			line.deleted = line.wasDeleted;

			// eliminate all connections of the cells
			for (CellWrapper cell : line.getAllCellWrappers()) {
				cell.setCascade(null);
			}
		}

		// some situations makes the refresh skipped
		if (line.suspect || line.deleted) {
			// Suspect and deleted lines get no assignment, and their children are skipped.
			return false;
		}

		// get the type of this line
		TypeDefinition td = line.getTM().getType();

		// create the wrapper for base if missing
		if (line.base == null && td != null) {
			line.base = new ImportElementWrapper(td);
			line.base.segment.lineContext = new EvaluationContext(ctx, ctx.validationCtx);
		}

		// cannot get base (no model type connected to this TypeMapping)
		if (line.base == null) {
			return false;
		}

		// The criterion is kept on line.base.mergeCriterion for later calls.
		MergeCriterion baseMergeCriterion = setMostMatchingMergeMapping(line, line.base);

		List<IElement> candidates = line.getValidsIfNotUnassigned(line.base);

		// this assignment resets
		if (!reset && candidates.isEmpty()) {
			line.base.setElement(null);
		}
		for (IElement te : candidates) {
			// Raw values kept for unknown to-many parts are not elements and are skipped.
			if (!(te instanceof TypedElement)) {
				continue;
			}

			// we have to differentiate between a reuse of the valids that already have been recognized
			if (schemeMgr.isReuseLineElement()) {
				line.base.setElement(te);
				if (assigned.contains(te)) {
					line.base.setAutoAssigned(true);
				}
				break;
			} else {
				if (!assigned.contains(te)) {
					line.base.setElement(te);
					assigned.add((TypedElement) te);
					break;
				}
			}
		}

		// we found an exact fit
		if (line.base != null && line.base.hasElement()) {
			line.base.unsetAssignedToNew();
		}
		// no perfect fit is possible: register a new element for the merge key
		else {
			// Without an element, a new one is registered under the merge key, and lines with the
			// same key share it.
			if (baseMergeCriterion != null && !baseMergeCriterion.isDeleted()) {
				String mergeKey = createNewElementKey(line, baseMergeCriterion);

				if (registerMergeKey(line.base, mergeKey)) {
					// we do connect the corresponding lineWrapper if the options is set to reuse the element
					boolean reuse = schemeMgr.isReuseLineElement();
					// With reuse, the line is linked to the line stored for that key.
					if (reuse) {
						line.orig = newLineCache.get(mergeKey);
					}
					line.base.setAssignedToNew(reuse);

				} else {
					// remember the line that registered this merge key
					if (lineNewElementsCache.contains(mergeKey)) {
						newLineCache.put(mergeKey, line);
					}

					line.base.unsetAssignedToNew();
				}

				// lineNewElementsCache only ever holds the keys of the line being processed.
				lineNewElementsCache.clear();
			}
		}
		return true;
	}

	/**
	 * Assigns the child lines of <code>line</code> and, recursively, of its children.
	 * 
	 * @throws EvaluationException
	 *             if all elements of one mergeKey are to be unassigned
	 */
	private void assignChildren(LineWrapper line, Task task, boolean reset) throws EvaluationException {
		// in case of interrupts break the loop
		if (stopped) {
			return;
		}
		if (task != null) {
			// report to the task
			task.stepProgress();
		}

		assignChildrenInternal(line, reset);

		// iterate through all children
		for (LineWrapper childLine : line.getChildren()) {
			if (!childLine.deleted) {
				assignChildren(childLine, task, reset);
			}
		}

	}

	private void assignChildrenInternal(LineWrapper line, boolean reset) throws EvaluationException {
		// will make no assignment refresh
		if (line.suspect || line.base == null) {
			return;
		}

		// Children are taken from a copy. Each child path claims the children of its target type,
		// and children left over fit no child path and become suspect at the end.
		List<LineWrapper> temp = new ArrayList<LineWrapper>();
		temp.addAll(line.getChildren());
		// run through all child paths of this line
		for (IOperand childPath : schemeMgr.getChildPaths(line.getTM().getType())) {
			// shortcut path to type paths one level up
			if (childPath != null && childPath.isTypeSegment()) {
				// A child path starting with a type segment is read from the segment after it.
				childPath = childPath.getNextSegment();
			}

			if (childPath == null) {
				continue;
			}

			// selects the target TypeDefinition this is group of lines represents
			TypeDefinition target = childPath.getResultingType();

			// get all children with the same type (but of course without the same type filters!)
			List<LineWrapper> childLines = new ArrayList<LineWrapper>();
			Iterator<LineWrapper> it = temp.iterator();
			while (it.hasNext()) {
				LineWrapper childLine = it.next();
				if (childLine.getTM().getType() == target) {
					it.remove();
					childLines.add(childLine);
				}
			}

			// will get filled with the old existing wrappers
			List<TypedElement> tempTEs = new ArrayList<TypedElement>();
			// Existing elements are read once per child path, through the first child's wrapper.
			boolean existingAssigned = false;
			for (LineWrapper childLine : childLines) {
				// reset the deleted mark in case we do care about the current assignment
				if (reset) {
					childLine.deleted = childLine.wasDeleted;
				}

				// get the prepared ImportElementWrapper or create it now
				ImportElementWrapper wrapper = null;
				// The wrapper is rebuilt on reset or when missing; otherwise the earlier one is
				// kept with its assignment.
				if (reset || childLine.base == null) {
					// finds the ImportElementWrapper from the cell wrappers (i.e. the following property mappings) if
					// available
					wrapper = extendElementWrapper(line, childPath);

					wrapper.segment.lineContext = new EvaluationContext(ctx, ctx.validationCtx);
				} else {
					wrapper = childLine.base;
				}

				// fill this line with missing objects
				fillIntermediateSegments(wrapper, childLine, true);

				// only once we do check for the as yet belonging existing TypedElements
				if (!existingAssigned) {
					tempTEs.addAll(wrapper.getExisting(ctx));
					existingAssigned = true;
				}

				// remove deleted lines
				if (childLine.deleted) {
					// delete elements that are part of defined lines (continuous)
					if (childLine.related != null) {
						// A deleted child with related set keeps its line. Its element is taken
						// off tempTEs so no second deleted line is made for it.
						tempTEs.remove(childLine.base.getElement());
					}
					// remove lines not defined in the scheme
					else {
						// A deleted child without related is removed from its parent.
						line.removeChild(childLine);
					}
				}
				// assign this wrapper to the current
				else {
					if (childLine.related == null) {
						// Elements matched by child lines are removed, so only existing elements
						// missing from the import stay in tempTEs.
						childLine.base = wrapper;

						tempTEs.remove(childLine.base.getElement());
					}
				}
			}

			// no child line given: read the existing elements directly from the base
			if (!existingAssigned) {
				try {
					// Without child lines, the existing elements are read straight from the base
					// segment, using its line context when it has one. Evaluation errors leave the
					// list empty.
					EvaluationContext ctx2 = line.base.segment != null && line.base.segment.lineContext != null ? line.base.segment.lineContext : ctx;
					List<IElement> existing = Evaluator.evaluateElement(line.base.segment, childPath, ctx2);
					for (IElement tew : existing) {
						if (!(tew instanceof EvaluationResultSegment)) {
							continue;
						}
						TypedElement te = ((EvaluationResultSegment) tew).getTypedElement();
						if (te != null) {
							tempTEs.add(te);
						}
					}
				} catch (EvaluationException e) {
				}
			}

			// existing elements not contained in the import are represented by deleted lines
			if (!schemeMgr.isKeepMissing()) {
				// Unless missing elements are kept, each remaining existing element gets a deleted
				// line below the parent.
				for (TypedElement oldTE : tempTEs) {
					createDeletedWrapper(line, childPath, oldTE);
				}
			}
		}

		// mark all remaining children which fit no child path as suspect
		for (LineWrapper childLine : temp) {
			childLine.suspect = true;
		}
	}

	/**
	 * Create a correct <code>ImportElementWrapper</code> chain through the scheme for <code>line</code> and
	 * <code>path</code>.
	 * 
	 * @param line
	 *            a currently processed <code>LineWrapper</code> instance
	 * @param path
	 *            a path for which all elements are to be read
	 * @return the proper cascade of <code>ImportElementWrapper</code>s for <code>line</code> and <code>path</code>
	 */
	ImportElementWrapper extendElementWrapper(LineWrapper line, IOperand path) {
		ImportElementWrapper base = line.base;
		// Returns null when the line has no base; an evaluation error returns the base.
		if (base == null || path == null) {
			return null;
		}

		EvaluationResultSegment cascade = null;
		try {
			cascade = Evaluator.extendElementCascade(base.segment, path, ctx);
		} catch (EvaluationException e) {
			// robust code
			return base;
		}

		LinkedList<EvaluationResultSegment> segments = new LinkedList<EvaluationResultSegment>();
		// The cascade is walked from the target back to the base segment, and addFirst puts the
		// segments in order from base to target.
		while (cascade != null && cascade != base.segment) {
			// reverse the segment list
			segments.addFirst(cascade);

			// get the new cascade
			cascade = cascade.getParent();
		}

		// get the stepper (i.e. base) with the new segments to be added
		ImportElementWrapper stepper = base;

		// now find according ImportElementWrappers in the system
		next: for (EvaluationResultSegment segment : segments) {
			for (CellWrapper cell : line.getAllCellWrappers()) {
				ImportElementWrapper wrapper = cell.getCascade();
				while (wrapper != null) {
					// we have found what we are searching for: an ImportElementWrapper for the operand
					if (wrapper.segment.operand.equals(segment.operand) && stepper == wrapper.parent) {
						stepper = wrapper;
						continue next;
					}

					wrapper = wrapper.parent;
				}
			}

			// no matching importElementWrapper has been found: create one
			stepper = new ImportElementWrapper(stepper, segment);
		}

		return stepper;
	}

	/**
	 * Retrieve existing elements for chained property mappings from a given <code>ImportElementWrapper cell</code> and
	 * the corresponding <code>line</code>, registering new elements where needed.
	 * 
	 * @param cascade
	 *            an <code>ImportElementWrapper</code> instance for the resulting <code>IOperand</code> of a property
	 *            mapping in <code>line</code>
	 * @param line
	 *            the current line instance
	 * @param forLines
	 *            <code>true</code> if called for child lines instead of cells
	 * @throws EvaluationException
	 *             if error occurs during the buildup of new connections
	 */
	private void fillIntermediateSegments(ImportElementWrapper cascade, LineWrapper line, boolean forLines) throws EvaluationException {
		LinkedList<ImportElementWrapper> wrappers = new LinkedList<ImportElementWrapper>();
		Set<TypeDefinition> used = new HashSet<TypeDefinition>();
		// page up to the first element of the base
		boolean first = true;
		// The walk starts at the given wrapper even if it is a line base. It stops at the next
		// line base, at the root, at a base-type segment whose parent was already checked, or at a
		// type already collected. Only non-base types are collected, each once, ordered from top
		// to bottom.
		while (cascade != null && (first || !cascade.segment.isLineBase())) {
			first = false;

			// only add elements with different types (simply because of multiple element possibilities)
			TypeDefinition td = cascade.segment.getType();

			boolean isBaseType = td.isBaseType();
			if (cascade.parent == null || (isBaseType && cascade.parent.existingChecked) || (!isBaseType && used.contains(td))) {
				break;
			}

			// a new element for a given type in the mapping has been found
			if (!isBaseType) {
				wrappers.addFirst(cascade);
				used.add(td);
			}

			cascade = cascade.parent;
		}

		// now go on to get a potential existing element
		for (ImportElementWrapper wrapper : wrappers) {
			// guess the kind of Criterion merging we do
			MergeCriterion mc = setMostMatchingMergeMapping(line, wrapper);

			// compute the actual property def
			PropertyDefinition pd = wrapper.getOperand().getSegmentPropDef();

			// cells leading over to many relations (or without property) only keep the keepMissing setting
			if (!forLines && (pd == null || pd.isToMany())) {
				// Cells leading over a to-many relation or without a property only take the
				// keepMissing setting; child lines go on.
				wrapper.keepMissing = schemeMgr.isKeepMissing();
				continue;
			}

			wrapper.mergeKey = null;

			boolean exists = false;
			// check first for some (possibly already existing) valid elements:
			boolean stillValid = line.checkStillValid(wrapper, ctx);

			// it is only deemed to be valid if this segment is connected (we would loose information if we
			// skipped it)
			if (stillValid && !wrapper.isNotConnected()) {
				// A wrapper that still holds a valid element and is connected keeps it.
				continue;
			}

			String mergeKey = createNewElementKey(line, wrapper.mergeCriterion);

			List<IElement> valids = line.getValidsIfNotUnassigned(wrapper);

			wrapper.setAutoAssigned(false);
			for (TypedElement te : wrapper.getExisting(ctx)) {
				// for the empty mergeKey case all results are valid

				if ("EMPTY_RELATION".equals(mergeKey)) {
					// set the merge key to indicate presence of an empty relation
					wrapper.mergeKey = mergeKey;
					// set the element that is the only key in the one-element-empty-value
					wrapper.setElement(te);

					// With EMPTY_RELATION, the first existing element is taken whatever the valid
					// candidates are.
					exists = true;
					break;
				}
				// we can only stop if the element matches the assignment
				else if (valids.contains(te)) {
					// Otherwise, an existing element is kept only if it is a valid candidate.
					wrapper.setElement(te);
					exists = true;
					break;
				}
			}

			// no existing element has been picked
			if (!exists) {
				// without merge key no element can be assigned
				if (mergeKey == null) {
					// Without a merge key, the wrapper is unassigned.
					wrapper.setElement(null);
				}
				// try to assign a valid element or register a new one for this mergeKey
				else {
					// set if a property mapping is only shown (no new element may be created)
					boolean noNew = false;

					if (mc != null && !mc.isDeleted()) {
						// the merge criterion of the line base
						MergeCriterion baseMC = line.base != null ? line.base.mergeCriterion : null;
						for (PropertyMapping pm : mc.propertyMappings) {
							if (pm.onlyShow) {
								// An onlyShow mapping forbids creating a new element. If it
								// belongs to the base criterion and no valid element exists, the
								// line becomes suspect and its remaining wrappers are left as they
								// are. The exception is a failed type filter with raw candidates.
								noNew = true;

								// mark the line as suspect if the base criterion contains this mapping and no valid
								// element exists
								if (baseMC != null && !baseMC.isDeleted() && baseMC.propertyMappings.contains(pm) && valids.isEmpty() && (!line.typeFilterDoesNotMatch || line.getRawCandidates().isEmpty())) {
									line.suspect = true;

									return;
								}
							}
						}
					}
					// With joinUnique, a single valid element is joined, and the auto-assigned
					// flag keeps it from being created new.
					if (!stillValid && valids.size() == 1 && schemeMgr.isJoinUnique()) {
						wrapper.setElement(valids.get(0));

						// this will prevent the element from being created as new...
						wrapper.setAutoAssigned(true);

						continue;
					}

					// get the attached element
					IElement element = wrapper.getElement();
					// unassign the element if it is no longer valid
					if (element != null && !valids.contains(element)) {
						// An element that is no longer a valid candidate is removed.
						wrapper.setElement(null);
					}

					if (valids.isEmpty() && !noNew) {
						// When another wrapper already registered the key, this one shares its new
						// element, and joinUnique decides whether it is marked automatically.
						if (registerMergeKey(wrapper, mergeKey)) {
							// another wrapper already registered the new element for this mergeKey
							boolean autoAssign = schemeMgr.isJoinUnique();

							if (element != null) {
								// this will prevent the element from being created as new...
								wrapper.setAutoAssigned(autoAssign);
							} else {
								// set to an assignment to a new element
								wrapper.setAssignedToNew(autoAssign);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the most matching mapping for the <code>ImportElementWrapper wrapper</code> connected to <code>line</code>.
	 * 
	 * @param line
	 * @param wrapper
	 * @return the initialized merge criterion
	 * @throws EvaluationException
	 *             if the current data set leads to two fitting merge criteria in the scheme
	 */
	private MergeCriterion setMostMatchingMergeMapping(LineWrapper line, ImportElementWrapper wrapper) throws EvaluationException {
		if (wrapper == null) {
			return null;
		} else if (wrapper.mergeCriterion != null && !wrapper.mergeCriterion.isDeleted()) {
			return wrapper.mergeCriterion;
		}

		MergeCriterion candidate = null;

		// the type the merge criterion has to fit
		TypeDefinition requiredType = wrapper.segment.getType();

		// Only criteria of the segment's type are considered, in scheme order. Two matching
		// criteria without path matching raise doubleMergeCriteria. A matching criterion with path
		// matching ends the search and replaces an earlier candidate. Example: with A without and
		// B with path matching, both matching, B wins in either order; A and C both without path
		// matching raise the error.
		for (MergeCriterion mc : schemeMgr.getMergeMappings(line.getTM())) {
			if (mc.isDeleted() || mc.getMergeType() != requiredType) {
				continue;
			}

			// without required path matching only one merge criterion may match
			if (!mc.isPathMatchingRequired()) {
				if (mc.matches(wrapper)) {
					if (candidate == null) {
						candidate = mc;
					} else {
						// two fitting merge criteria
						throw new EvaluationException(I18NKeys.doubleMergeCriteria);
					}
				}
			}
			// the first matching criterion with path matching is taken
			else if (mc.matches(wrapper)) {
				candidate = mc;
				break;
			}
		}

		// sets the new found candidate
		wrapper.mergeCriterion = candidate;

		// A null result is stored too, so the search runs again on the next call.
		return candidate;
	}

	/**
	 * If possible, try to implement a new element from the <code>mergeCriterion</code> of <code>wrapper</code> as
	 * unassigned element in regard to <code>line</code>. If the new element already exists (i.e. has already been
	 * assigned to a new <code>LineWrapper</code> instance) it returns <code>true</code>.
	 * 
	 * @param line
	 *            the current line where <code>wrapper</code> instances has grown
	 * @param wrapper
	 *            a <code>ImportElementWrapper</code> instance belonging to <code>this mergeCriterion</code>
	 * @return <code>true</code> only if a new element could not be assigned (because it already exists, e.g. in another
	 *         line of the same parameters)
	 */
	public boolean requestNewElement(LineWrapper line, ImportElementWrapper wrapper) {
		// produces a new mergeKey
		String mergeKey = createNewElementKey(line, wrapper.mergeCriterion);
		// As in assignElementInternal, only the line that registered the key is stored for it.
		boolean reused = registerMergeKey(wrapper, mergeKey);

		// remember the line that registered this merge key
		if (lineNewElementsCache.contains(mergeKey)) {
			newLineCache.put(mergeKey, line);
		}

		lineNewElementsCache.clear();

		return reused;
	}

	/**
	 * Registers the given <code>mergeKey</code> if no already collecting <code>ImportElementWrapper</code> instance is
	 * assigned to the new element represented by <code>mergeKey</code>.
	 * 
	 * @param wrapper
	 *            a wrapper for the new element
	 * @param mergeKey
	 *            a <code>String</code> merge key collecting the general value of the new element to be created (used as
	 *            ID)
	 * @return <code>true</code> only if a new element could not be set for <code>wrapper</code> (since another element
	 *         is already assigned to this new element)
	 */
	private boolean registerMergeKey(ImportElementWrapper wrapper, String mergeKey) {
		// The key is stored on the wrapper in every case.
		wrapper.mergeKey = mergeKey;

		// null and EMPTY_RELATION are never registered or shared.
		if (mergeKey != null && !"EMPTY_RELATION".equals(mergeKey)) {
			ImportElementWrapper candidate = newElementsCache.get(mergeKey);
			if (candidate != null) {
				// another wrapper already registered this new element
				if (candidate != wrapper) {
					// true only when a different wrapper registered the key first; the same
					// wrapper registering again gets false.
					return true;
				}
			} else {
				// The first wrapper for a key owns it. The key is also noted for the current line
				// so it can be withdrawn if the line becomes suspect.
				newElementsCache.put(mergeKey, wrapper);
				lineNewElementsCache.add(mergeKey);
			}

			return false;
		}
		return false;
	}

	/**
	 * Returns the new element key for <code>line</code> and <code>mc</code>.
	 * 
	 * @param mc
	 *            a <code>MergeCriterion</code>
	 * 
	 * @return <code>null</code> if <code>mc</code> is <code>null</code> or deleted, <code>"EMPTY_RELATION"</code> if
	 *         the only property mapping has no test value, otherwise the merge type name followed by the test values
	 */
	private String createNewElementKey(LineWrapper line, MergeCriterion mc) {
		if (mc == null || mc.isDeleted()) {
			return null;
		} else {
			// The key is the merge type name followed by a comma, then each test value followed by
			// a comma; a missing value leaves an empty slot. Example: type Person with Smith and a
			// blank cell gives "Person,Smith,,". A single mapping without a value gives
			// EMPTY_RELATION instead.
			StringBuilder sb = new StringBuilder(mc.getMergeType().getName()).append(',');

			for (PropertyMapping pm : mc.propertyMappings) {
				IElement txt = getTestValue(line, pm);

				if (txt == null) {
					// a single mapping without value is an empty relation
					if (mc.propertyMappings.size() == 1) {
						return "EMPTY_RELATION";
					}

					sb.append(',');
				} else {
					sb.append(txt.getStringValue()).append(',');
				}
			}

			return sb.toString();
		}
	}

	/**
	 * This call fetches all existing relation segments to be overwritten by new properties read (if this collides with
	 * the merge criterion is obviously up to the user).
	 * 
	 * @param task
	 *            a task to report to the user
	 * @throws EvaluationException
	 *             if exception occurs during token recreation
	 */
	private void findAllExistingRelatedElements(Task task) throws EvaluationException {
		if (task != null) {
			// report to the user
			task.startProgressTask(I18NKeys.assignRelations, getNumberOfElements(rootElements));
		}

		// find valid elements for each element in the current list
		for (LineWrapper line : rootElements) {
			// the current task has been canceled therefore there is no sense in continue
			if (stopped) {
				return;
			}

			findExistingRelatedElements(line, task);
		}
	}

	/**
	 * Fetches all existing related elements to all children of line (and <code>line</code> itself!) to be overwritten by
	 * new properties read (if this collides with the merge criterion is obviously up to the user).
	 * 
	 * @param line
	 *            the current line under examination
	 * @param task
	 *            a task to report to the user
	 * @throws EvaluationException
	 *             if problems occur during token regeneration
	 */
	private void findExistingRelatedElements(LineWrapper line, Task task) throws EvaluationException {
		if (task != null) {
			// report to the task
			task.stepProgress();
		}

		// in case of interrupts break the loop
		if (stopped) {
			return;
		}

		findExistingRelatedElementsInternal(line);

		// recursively update all children of the current line
		for (LineWrapper child : line.getChildren()) {
			findExistingRelatedElements(child, task);
		}
	}

	/**
	 * Internal call for this method.
	 * 
	 * @param line
	 *            the <code>LineWrapper</code> to be updated
	 * @throws EvaluationException
	 *             if the evaluation fails
	 */
	public void findExistingRelatedElementsInternal(LineWrapper line) throws EvaluationException {
		// Only lines that got a base in the assignment phase are handled.
		if (line.deleted || line.suspect || line.base == null) {
			return;
		}

		// fill all properties for this line
		for (CellWrapper cell : line.getAllCellWrappers()) {
			// get the PropertyMapping for this cell
			PropertyMapping pm = cell.getPropertyMapping();

			IOperand path = pm != null ? pm.getPath() : null;

			// update only necessary cells
			if (path != null) {
				// A cell gets its wrapper chain on first use; after that only its value is filled
				// again.
				if (cell.getCascade() == null) {
					cell.setCascade(extendElementWrapper(line, path));
				} else {
					fillValue(cell);
				}

				fillIntermediateSegments(cell.getCascade(), line, false);
			} else {
				// Cells without a path lose their cascade.
				cell.setCascade(null);
			}

			cell.commitChanges();
		}

		// forget the new elements of a suspect line
		if (line.suspect) {
			// A line that became suspect while its cells were handled withdraws the new-element
			// keys it registered, so no other line shares them.
			if (!lineNewElementsCache.isEmpty()) {
				for (String mergeKey : lineNewElementsCache) {
					newElementsCache.remove(mergeKey);
				}
			}
		}

		// The set is cleared per line, so it only names the keys of one line.
		lineNewElementsCache.clear();
	}

	/**
	 * Fills the value of the cascade of <code>cell</code>.
	 * 
	 * @param cell
	 *            the cell to be updated
	 */
	public void fillValue(CellWrapper cell) {
		cell.getCascade().fillValue(ctx);
	}

	// --- helper and cleanup methods ---

	/**
	 * Gets the number of <code>LineWrapper</code>s in the given <code>List</code> including all children
	 * recursively.
	 * 
	 * @param elements
	 *            a <code>List</code> of <code>LineWrapper</code>s whose children counts
	 * @return the number of elements returned
	 */
	public int getNumberOfElements(List<LineWrapper> elements) {
		// Counts lines and all their descendants. A root with two children, one of which has a
		// child, counts 4; used as the progress total.
		int size = 0;

		for (LineWrapper iElement : elements) {
			size++;
			size += getNumberOfElements(iElement.getChildren());
		}

		return size;
	}

	// --- refreshing methods and structures ---

	/**
	 * Stops any refresh process that is currently running.
	 */
	public void cancelRefresh() {
		// stops all currently running refresh tasks
		stopped = true;
	}

	public void refreshMappingAssignment(Task task, boolean reset) throws EvaluationException {
		// The check and the setting of refreshing happen under one lock, so only one refresh runs
		// at a time. A request that arrives during an import or a running refresh sets stopped,
		// which makes the loops of the running refresh quit. It also sets again, which makes that
		// run start a new one when it ends.
		synchronized (this) {
			if (importing || refreshing.get()) {
				// flag us to do the same again after the current run has been finished
				again = true;

				// meanwhile stop the current run
				stopped = true;

				return;
			}

			refreshing.set(true);
			// stopped and again are cleared because this run already covers any earlier request.
			stopped = false;
			again = false;
		}

		try {
			// With reset, the type mapping of each root line is found again from its fields and its
			// cells are read again; child lines keep their mappings. A root line that now matches no
			// mapping becomes suspect only when a scheme is active.
			if (reset) {
				// first re-set the LineType to and update the status
				for (LineWrapper line : rootElements) {
					LineTypeResult result = findLineType(line.fields);
					TypeMapping tm = result.tm;

					if (tm != null) {
						// update the Type mapping
						line.setTypeMapping(tm);
						// update the type filter does match flag
						line.typeFilterDoesNotMatch = result.filterDoesNotMatch;

						for (CellWrapper cell : line.getAllCellWrappers()) {
							cell.updateCurrent();
						}
					} else if (!schemeMgr.isEmpty()) {
						line.suspect = true;
					}
				}

			}

			task.resetProgress();
			// first find all valid elements to be suggested
			findAllValidElements(task);
			if (ImportModelMerger.PEFORMANCE_TEST) {
				System.out.println("valid elements found after " + (System.currentTimeMillis() - start) + " ms. ");
			}

			task.resetProgress();
			// second assign only the root elements (i.e. parents in the model)
			assignAllElements(task, reset);
			if (ImportModelMerger.PEFORMANCE_TEST) {
				System.out.println("root elements assigned after " + (System.currentTimeMillis() - start) + " ms. ");
			}

			task.resetProgress();
			// finally find the existing related elements of all lines
			findAllExistingRelatedElements(task);
			if (ImportModelMerger.PEFORMANCE_TEST) {
				System.out.println("existing related elements found after " + (System.currentTimeMillis() - start) + " ms. ");
			}

			updateStatus();
		} finally {
			refreshing.set(false);
		}

		// refreshing is already false here, so a later request starts its own run. A request that
		// came in during this run is repeated once on a new thread.
		final boolean doitAgain = again;
		again = false;
		if (doitAgain) {
			// The repeated run gets the reset flag of this run, not that of the request that
			// interrupted it.
			final boolean keepInvalid = reset;
			ExecutionEngine.runInNewThread(new Task(null, true) {
				@Override
				public void execute() {
					try {
						refreshMappingAssignment(this, keepInvalid);
					} catch (EvaluationException e) {
						e.printStackTrace();
					}
				}

			});
		}
	}

	/**
	 * Updates the status across all <code>LineWrapper</code>s of the system.
	 */
	private void updateStatus() {
		// isRefreshing stays set while lines are queued, so workers that find the queue used up
		// wait for more instead of ending.
		isRefreshing = true;

		// the status is updated asynchronously by queuing the lines
		queueRefreshCells(rootElements);

		isRefreshing = false;
	}

	/**
	 * Updates the status of all cell wrappers of <code>line</code>.
	 */
	private void updateStatus(LineWrapper line) {
		for (CellWrapper cell : line.getAllCellWrappers()) {
			cell.updateStatus();
		}
	}

	/**
	 * Queues <code>lines</code> for a status update and starts or wakes the update tasks.
	 * 
	 * @param lines
	 *            the <code>LineWrapper</code> instances to be updated as soon as possible
	 */
	public void queueRefreshCells(List<LineWrapper> lines) {
		// An empty list neither creates the queue nor starts a worker.
		if (lines.isEmpty()) {
			return;
		}

		synchronized (this) {
			// A null fifo means no worker is alive, and index is reset along with the new queue.
			if (fifo == null) {
				// reset the fifo
				fifo = new ArrayList<LineWrapper>();
				fifoSet = new HashSet<LineWrapper>();
				index = 0;
			}

			// The workers also lock fifoSet when they remove a line, so additions and removals do
			// not interleave.
			synchronized (fifoSet) {
				fifoSet.addAll(lines);
				fifo.addAll(lines);
			}

			// With no worker running, a first one is started; otherwise waiting workers are woken
			// to take the new lines.
			if (tasks.isEmpty()) {
				checkStartingNewTask();
			} else {
				notifyAll();
			}
		}
	}

	/**
	 * Checks if a new task is to be started to speed up the refreshing of elements.
	 */
	private void checkStartingNewTask() {
		// A worker is added only while fewer than five run and the pending set holds more than
		// 1000 times the square of the running count. With 0 workers any pending line starts one,
		// with 1 it takes more than 1000, with 2 more than 4000, with 3 more than 9000 and with 4
		// more than 16000. Callers hold the monitor of this manager, and fifoSet must not be null.
		if (fifoSet.size() > 1000 * tasks.size() * tasks.size() && tasks.size() < 5) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// start is static, so every worker overwrites the timer used by the
					// performance output.
					start = System.currentTimeMillis();

					try {
						while (true) {
							LineWrapper line = null;
							synchronized (ImportDataManager.this) {
								// Each worker checks the thresholds again for every line, so more
								// workers start while a large queue is still being worked off.
								checkStartingNewTask();

								if (index >= fifo.size()) {
									// While updateStatus is still queueing lines, a worker that
									// has caught up waits for the notifyAll in queueRefreshCells
									// instead of ending.
									if (isRefreshing) {
										// wait for refresh process to provide more tasks
										ImportDataManager.this.wait();
									}

									// The index is tested again after the wait because lines may
									// have been added meanwhile.
									if (index >= fifo.size()) {
										// the last task deletes the fifo
										if (tasks.size() <= 1) {
											fifo = null;
											fifoSet = null;
										}

										tasks.remove(this);
										return;
									}
								}

								// The index is moved on under the lock, so each queue position
								// goes to exactly one worker.
								line = fifo.get(index++);
							}

							if (stopped) {
								synchronized (ImportDataManager.this) {
									// the last task deletes the fifo
									if (tasks.size() <= 1) {
										fifo = null;
										fifoSet = null;
									}

									tasks.remove(this);
								}
								return;
							}

							// update the cell to avoid data loss
							synchronized (line) {
								// fifo may hold the same line several times, but fifoSet holds it
								// once. The first worker to reach the line removes it from fifoSet
								// and updates it. Later copies are skipped unless the line was
								// queued again in between. Locking the line keeps two workers from
								// updating it at the same time.
								if (fifoSet.contains(line)) {
									synchronized (fifoSet) {
										fifoSet.remove(line);
									}

									// get all cells to be updated and update them
									updateStatus(line);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			tasks.add(task);
			notifyAll();

			ExecutionEngine.runInNewThread(task);
		}
	}

	public void reevaluateLine(LineWrapper line) throws EvaluationException {
		findValidElementsInternal(line);

		// A root line is reassigned together with all roots, so the new-element registrations are
		// rebuilt as a whole. A child line is reassigned with its siblings below the same parent.
		if (line.getParent() == null) {
			assignAllElements(null, false);
			// existingChecked is reset so the walk in fillIntermediateSegments does not stop at
			// wrappers checked before.
			line.resetExistingChecked();
			findAllExistingRelatedElements(null);
		} else {
			assignChildren(line.getParent(), null, false);
			line.resetExistingChecked();
			findExistingRelatedElements(line, null);
		}
	}

	/**
	 * Propagates the chosen assignment to the children of this line.
	 * 
	 * @param line
	 * @throws EvaluationException
	 */
	public void reassignChildren(LineWrapper line) throws EvaluationException {
		assignChildren(line, null, false);
		line.resetExistingChecked();
		findExistingRelatedElements(line, null);
		updateStatus(line);
	}

	/**
	 * This method creates wrappers for all existing children connected to <code>line</code> via its child paths.
	 * 
	 * @param line
	 *            a <code>LineWrapper</code> instance that already exists in the current assignment
	 */
	public void createDeletedChildren(LineWrapper line) {
		// run through all child paths
		for (IOperand childPath : schemeMgr.getChildPaths(line.getTM().getType())) {
			// shortcut path to type paths one level up
			if (childPath != null && childPath.isTypeSegment()) {
				childPath = childPath.getNextSegment();
			}

			// omit null paths
			if (childPath == null) {
				continue;
			}

			ImportElementWrapper wrapper = extendElementWrapper(line, childPath);

			// now iterate through all existing assignments
			for (TypedElement oldTE : wrapper.getExisting(ctx)) {
				// create a wrapper representing the existing, but not imported element
				LineWrapper child = createDeletedWrapper(line, childPath, oldTE);
				// Lines created here show existing children and are marked not deleted.
				child.deleted = false;
			}
		}
	}

	/**
	 * Creates a new deleted wrapper for <code>oldTE</code> below <code>parent</code>.
	 * 
	 * @param parent
	 *            a <code>LineWrapper</code> instance
	 * @param path
	 *            the path to reach the given <code>TypedElement oldTE</code>
	 * @param oldTE
	 *            an old <code>TypedElement</code> connected to the base of <code>parent</code> via <code>path</code>
	 * @return a deleted <code>LineWrapper</code> representing the existing oldTE
	 */
	private LineWrapper createDeletedWrapper(LineWrapper parent, IOperand path, TypedElement oldTE) {
		// get the corresponding mapping
		TypeMapping tm = schemeMgr.getTypeMapping(oldTE.getType());

		// create a new deleted line
		LineWrapper dLine = new LineWrapper(parent, tm, true);
		// The base wrapper points to oldTE, reached from the parent's base through path.
		dLine.base = new ImportElementWrapper(parent.base, new EvaluationResultSegment(parent.base.segment, path, oldTE));

		// Cells are made only for column mappings with a property mapping for oldTE's type, and
		// their imported value is null.
		for (ColumnMapping cm : schemeMgr.getNonEmptyMappings()) {
			// get the matching property mapping for this line
			PropertyMapping pm = cm.getPropertyMapping(tm);

			if (pm == null) {
				continue;
			}

			// now create the cell
			CellWrapper cell = new CellWrapper(dLine, cm, null, ctx);

			// extend the revealed path in the immediate parent line
			ImportElementWrapper wrapper = extendElementWrapper(dLine, pm.getPath());

			// A cascade is set only if the mapping's path leads beyond the base.
			if (wrapper != dLine.base) {
				cell.setCascade(wrapper);
			}

			dLine.addCell(cm, cell);
		}

		return dLine;
	}

	/**
	 * Removes merge criteria from the unassigned ones of <code>line</code>: for a relation cell all criteria containing
	 * its property mapping, otherwise the merge criterion of the line base.
	 * 
	 * @param line
	 *            a line under examination
	 * @param cell
	 *            a cell to be scanned
	 */
	public void deleteUnassignedMergeCriteria(LineWrapper line, CellWrapper cell) {
		// For a relation cell, every criterion containing its mapping is dropped; otherwise only
		// the base criterion, which needs line.base to be set.
		if (cell != null && cell.isRelation()) {
			for (MergeCriterion mc : schemeMgr.getMergeMappings(line.getTM())) {
				PropertyMapping pm = cell.getPropertyMapping();

				if (pm != null && !mc.isDeleted() && mc.propertyMappings.contains(pm)) {
					line.unassigned.remove(mc);
				}
			}
		} else {
			line.unassigned.remove(line.base.mergeCriterion);
		}
	}

	/**
	 * Splits a given <code>IElement input</code> at commas and trims the parts; empty parts are skipped.
	 * 
	 * @param input
	 * @return a list of values of the imported element
	 */
	List<IElement> splitInput(IElement input) {
		// Example: " a, ,b " gives a and b; an empty string gives an empty list.
		String[] parts = input.getStringValue().split(",");
		
		List<IElement> elements = new ArrayList<IElement>();
		
		for (String part : parts) {
			if (!part.trim().isEmpty())
			elements.add(new StringElement(part.trim()));
		}

		return elements;
	}

	// --- internal classes ---

	private class LineTypeResult {
		/**
		 * null when nothing matched and no mapping without a condition exists.
		 */
		TypeMapping tm;
		/**
		 * Set only when the scheme has a single mapping and its condition was false.
		 */
		boolean filterDoesNotMatch;
	}
}
