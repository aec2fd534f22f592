package de.evbenia.importing.ui.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.tabbedviews.view.IViewArea;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.process.ImportDataManager;
import de.evbenia.importing.process.ImportModelMerger;
import de.evbenia.importing.process.ImportSchemeManager;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.facades.ColumnMappingFacade;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.facades.TypeMappingFacade;
import de.evbenia.importing.ui.transactions.SwitchFirstRowHeadingJob;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.entities.transactions.ImportTransaction;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.RelationFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.model.ui.transactions.CreateNewMMTypeTransaction;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.jobs.CreateMergerViewJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Controller for import edit windows.<br>
 * Supports Undo and Redo for all non model changes. Metamodel changes are committed to Model, and will firstly have to be undone/redone there
 */
public class ImportController extends UndoManager{
	
	/* Global services */
	
	private ImportSchemeManager schemeMgr;
	
	private ImportDataManager dataMgr;
	
	private ImportModelMerger modelMerger;
	
	private Environment env;

	private ListBinding<LineWrapper, TreeItem<LineWrapper>> lineBinding;
	
	private ListBinding<ColumnMapping, ColumnMappingFacade> clmnBinding;
	

	/** ====================
	 *  File import section
	 *  ==================== */

	public final static String EXCEL = ".xlsx";
	public final static String TEXT = ".txt";

	/** File that corresponds to the data to import */
	public final ObjectProperty<File> fileToImport = new SimpleObjectProperty<>();

	/** excel file converted into WorkBook object */
	private Workbook excelToImport;
	
	/** Text data that comes from clipboard */
	private String cbDataToImport;
	
	/** 
	 * Contains the Excel file from which data has been read last, {@code null} after a text import.
	 */
	protected File lastFile;

	/** ===================
	 *  Schema import section
	 *  =================== */

	/** Schema that containes configuration data from import */
	public final ObjectProperty<ImportScheme> schemeProp = new SimpleObjectProperty<>();
	
	/** Listener that refreshes mapping elements whenever linked scheme changes */
	private ChangeListener<ImportScheme> refreshListener;
	
	/** Whether the user wants to save over own view after import */
	public final BooleanProperty saveAsView = new SimpleBooleanProperty();

	/** {@link ImportScheme#typeMappings}, adapted to facades */
	public final TransactionalList<TypeMappingFacade> typeMappings = new TransactionalList<>();

	/** {@link ImportSchemeManager#columns}, adapted to facades */
	public final TransactionalList<ColumnMappingFacade> columns = new TransactionalList<>();

	/** Whether multiple values in {@link #fileToImport} shall be aggregated to unique entries */
	public final BooleanProperty joinUnique = new SimpleBooleanProperty();
	
	/** Schema specification chosen by the user */
	public final ObjectProperty<File> schemeFile = new SimpleObjectProperty<>();


	/** ====================
	 *  Data import section
	 *  ==================== */

	/** Collection of data that corresponds to lines in {@link #fileToImport} */
	public TreeItem<LineWrapper> root = new TreeItem<>(null);
	
	/** 
	 * True if the user has already imported data, but not yet committed them to model.
	 */
	public final MappingBooleanBinding dataPending = new MappingBooleanBinding(this, "dataPending", true);
	
	/** collects the transactions added by {@link #addMMTransaction(ITransaction)}; handed to the model history by {@link #applyToModel(Task)} */
	private ImportTransaction tr;
	
	/** is activated / deactivated by {@link #applyToModel(Task)} */
	public final BooleanProperty dataProcessed = new SimpleBooleanProperty();

	/**
	 * {@link LineWrapper} that contains the column headers, if required.<br>
	 * this element is kept outside {@link #root}
	 */
	public LineWrapper firstRow;

	/** guards {@link #clearScheme()} against repeated invocation while clearing is running */
	private boolean clearing;

	/* Meta model helper objects - their purpose is to collect all metamodel changes that are made on the fly during config and data import */

	/** 
	 * container for all transactions that have been executed while initializing the scheme.
	 */
	private CreateMMElementsCollector schemeInitCollector;

	/** 
	 * collector for transactions that create new base type on the fly
	 */
	private CreateMMElementsCollector baseTypeCollector;

	/** 
	 * currently registered collector that receives new metamodel elements after {@link #startMMTransaction(CreateMMElementsCollector)} is invoked<br>
	 * it will be used by {@link #initializeAndTestScheme()}, and {@link #createNewPathElements(PropertyMapping, TypeDefinition)}<br>
	 * is reset to {@code null} with every invocation of {@link #endMMTransaction()}
	 */
	private CreateMMElementsCollector mmElementsCollector;

	/**
	 * Contains all types that have been created by this controller
	 */
	public final Set<TypeDefinition> newTypes = new HashSet<>();

	/* Globals for changes assigned to the undo/redo pipeline */

	/** contains connected {@link ITransaction}s that are either passed on to Model step or shall be removed from undo history.<br>
	 * In the latter case, the {@link TransactionWrapper#deleted} flag gets set.
	 */
	private List<TransactionWrapper> undoShadow = new LinkedList<>();

	/**
	 * size of the undo list of {@link MMEditorController} when this controller was initialized
	 */
	private int earlierSetMMElementsSize;

	/** is active as long as {@link #transferMMChanges()} is running */
	private boolean transferring;

	/**
	 * is active as long as {@link #applyToModel(Task)} is running. A refresh of the assignment that
	 * comes due meanwhile (e.g. requested when saving the meta model resets the formatters of the
	 * mapped properties) is left out, as it would rebuild the element wrappers the merge works on
	 * and lose their adaptations.
	 */
	private volatile boolean applying;

	
	/** Reacts on add/remove of transactions at the undo list of {@link MMEditorController} */
	ListChangeListener<ITransaction> undoListener =
			change -> {
				// The listener ignores changes while transferMMChanges rewrites the editor's undo
				// list itself, so the transferred operations are not recorded a second time.
				if (transferring) { return; }
				while (change.next()) {
					// A collector is removed from the editor list when endMMTransaction
					// deregisters it. If it holds operations, it is kept in undoShadow for the
					// later transfer. Any other removed transaction was undone in the editor and
					// is only flagged as deleted.
					for (ITransaction tr : change.getRemoved()) {
						if (tr instanceof CreateMMElementsCollector) { // such a transaction might receive more operations when handling other properties
							if (tr.hasOperations()) {
								undoShadow.add(new TransactionWrapper(tr));
							}
						}
						else {
							TransactionWrapper w = getShadowElement(tr);
	
							if (w != null) {
								w.deleted = true;
							}
						}
					}
					// Added collectors are skipped because they are recorded when they are
					// removed. Other transactions are either redone, which clears their deleted
					// flag, or new, which appends them in editor order.
					for (ITransaction tr : change.getAddedSubList()) {
						if (!(tr instanceof CreateMMElementsCollector)) {
							// see whether this element was deleted before
							TransactionWrapper w = getShadowElement(tr);
	
							if (w != null) {
								w.deleted = false;
							}
							else {
								undoShadow.add(new TransactionWrapper(tr));
							}
						}
					}
				}
			};

	/** connects MM facades to the listeners registered on them */
	private Map<TypeFacade, ChangeListener<String>> typeNameListeners = new HashMap<>();
	
	private Map<PropertyFacade, ChangeListener<String>> propNameListeners = new HashMap<>();

	private Map<PropertyFacade, ChangeListener<Boolean>> propDeleteListeners = new HashMap<>();

	/** list of X/Y coordinates used to position the new types on canvas (if created new during import) */
	private static List<double[]> positions = Arrays.asList(new double[][]{{140, 0}, {-210, 0}, {0, 140}, {0, -210}});

	/** counts the new types {@link #createNewType(String)} has positioned; selects the next entry of {@link #positions} */
	private static int newTypeCount = 0;
	
	/** bounding box of the metamodel diagram, used to position new types */
	private Rectangle bbox;
	
	/** {@code true} if the first row of the data is used as headings */
	public final BooleanProperty firstRowHasHeadings = new SimpleBooleanProperty();

	
	
	/* functional implementation of mapping functions for data instance structure JavaFX binding and provide mapping functions for data columns */
	
	private BiFunction<LineWrapper, TreeItem<LineWrapper>, Boolean> itemMapper = (e, i) -> e == i.getValue();
	
	private Function<LineWrapper,TreeItem<LineWrapper>> itemFactory = new Function<LineWrapper, TreeItem<LineWrapper>>() {

		@Override
		public TreeItem<LineWrapper> apply(LineWrapper line) {
			// Each line item is expanded, and its children are bound recursively through the same
			// factory, so nested lines appear at any depth.
			TreeItem<LineWrapper> item = new TreeItem<>(line);
			item.setExpanded(true);
			ListBinding.bindFx(line.getChildren(), item.getChildren(), itemFactory, itemMapper);
			return item;
		}
		
	};
	
	
	/* type mapping factory */
	
	private Function<TypeMapping, TypeMappingFacade> typeFactory;
	
	
	/* column mapping factory */
	
	private Function<ColumnMapping, ColumnMappingFacade> columnFactory;
	
	/** Bi-predicate that evaluates if a ColumnMappingFacade shall correspond to a ColumnMapping */
	private BiFunction<ColumnMapping, ColumnMappingFacade, Boolean> columnMapper = (m, f) -> m == f.mapping; 

	/**
	 * Runnable that when executed collects all currently available {@link PropertyMappingFacade}s and reassigns {@link IElement}s accordingly 
	 */
	private Task refreshMappingsTaskUndo = getRefreshMappingsTask(false);
	
	private Task refreshMappingsTaskReset = getRefreshMappingsTask(true);

	
	public boolean reuseLineElement;
	
	/** first column index of the hierarchy columns, starting from 0; -1 if not set */
	transient private int hierarchyStart = -1;
	
	/** last index, starting from {@link #hierarchyStart} */
	transient private int hierarchyEnd = -1;

	/** separator to split text data from {@link #fileToImport} or the clipboard into columns. 
	 * It will be "TAB" by default
	 */
	public String colSeparator = "TAB";

	/** views found by {@link #hasReferenceViews(CellStatus)} */
	public List<IViewArea> treeViews;

	
	
	/* Constructor */
	
	/**
	 * Will be initialized with all data necessary to process import
	 * @param env global environment
	 */
	public ImportController(Environment env) {
		// dataPending is true while the preview has lines or the current scheme reports non-empty
		// content. The old scheme's entry is removed when the scheme is replaced.
		dataPending.add(Bindings.isNotEmpty(root.getChildren()));

		// adjusts importScheme at this facade class when schemeProp is set
		schemeProp.addListener((observable, oldScheme, scheme) -> {
			if (oldScheme != null) {
				dataPending.remove(oldScheme);
				schemeFile.unbind();
			}
			if (scheme != null) {
				dataPending.put(scheme, scheme.notEmpty);
				// schemeFile follows the file of whichever scheme is current.
				schemeFile.bind(scheme.fileProp);
			}
		});

		tr = new ImportTransaction();

		this.env = env;
	}
	
	public ValidationContext getValidationCtx() {
		VariablesManager varMgr = ((VariablesManager)env.getComponent("VariablesManager"));
		return varMgr.globalContext.validationCtx;
	}
	
	public MetaModelManager getMmm() {
		return (MetaModelManager) env.getComponent("MetaModelManager");
	}
	
	public MMEditorController getMMEditorController() {
		return ((ModelApplicationComponent)env.getComponent(ModelApplicationComponent.class.getSimpleName())).getMMEditorController();
	}
	
	private RepositoryPersistor getPersistor() {
		return ((RepositoryPersistor)env.getComponent("RepositoryPersistor"));
	}
	
	private ModelHistoryManager getHistoryManager() {
		return ((ModelHistoryManager)env.getComponent("HistoryManager"));
	}
	
	/**
	 * @return {@code true} if the associated {@link ImportDataManager} holds imported data
	 */
	public boolean hasData() {
		if (dataMgr != null && dataMgr.hasData()) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * provides access to first line readable outside the controller
	 * @return first (header) line for data. Does not necessarily correspond to the first data line
	 */
	public LineWrapper getFirstRow() {
		return (dataMgr != null) ? dataMgr.getFirstRow() : null;
	}
	
	/**
	 * Returns the first row to the data lines and marks that there are no headings.
	 */
	public void resetFirstLine() {
		dataMgr.resetFirstLine(firstRow);
		firstRowHasHeadings.set(false);
	}

	/**
	 * Uses the first data line as heading row.
	 */
	public void useFirstLineAsHeadline() {
		// The heading row is kept in firstRow, so resetFirstLine can return it to the data lines.
		firstRow = dataMgr.useFirstLineAsHeadline();
		firstRowHasHeadings.set(true);
	}
	
	/**
	 * @return name of the imported worksheet
	 */
	public String getWorksheetName() {
		return dataMgr.getWorksheetName();
	}
	
	/*
	 * 
	 * start of methods delegating to the data manager
	 * 
	 */

	public void prepareValidElements(LineWrapper line, MergeCriterion mm) {
		dataMgr.prepareValidElements(line, mm);
	}
	
	public void fillValue(CellWrapper cell) {
		dataMgr.fillValue(cell);
	}
	
	public void deleteUnassignedMergeCriteria(LineWrapper line, CellWrapper cell) {
		dataMgr.deleteUnassignedMergeCriteria(line, cell);
	}
	
	public void reassignChildren(LineWrapper line) throws EvaluationException {
		dataMgr.reassignChildren(line);
	}

	public void requestNewElement(LineWrapper line, ImportElementWrapper wrapper) {
		dataMgr.requestNewElement(line, wrapper);
	}
	
	public void reevaluateLine(LineWrapper line) throws EvaluationException {
		dataMgr.reevaluateLine(line);
	}
	
	/*
	 * 
	 * start of methods that serve for ImportScheme initialization before data import
	 * 
	 */
	
	/** 
	 * Prepares everything for usage of {@link #schemeProp}.
	 */
	public void initialize() {
		// The refresh listener is registered only once, even when initialize runs again.
		if (refreshListener==null) {
			schemeProp.addListener(refreshListener = (observable, oldScheme, scheme2) -> refresh(scheme2));
		}

		ImportScheme scheme = getScheme();

		// Without a scheme, an empty one is set, and the listener above refreshes it. An existing
		// scheme with a file is rebuilt from that file and refreshed directly, followed by a data
		// reload.
		if (scheme == null) {
			scheme = new ImportScheme(null);
			setScheme(scheme);
		} else {
			File file = scheme.getFile();
			if(file!=null) {
			    scheme = new ImportScheme(file);
			}
			
			refresh(scheme);
			loadData();
		}
		
		MMEditorController mmController = getMMEditorController();
		mmController.dontSaveOnClose = true;
		mmController.undoList.addListener(undoListener);
		// The editor's undo list size is recorded here; transferMMChanges uses it as the boundary
		// of the editor transactions added during this import.
		earlierSetMMElementsSize = mmController.undoList.size();
		// Switching joinUnique writes the value into the scheme and triggers a resetting refresh
		// of the mapping assignment.
		joinUnique.addListener((observable, oldValue, join)->{
			getScheme().joinUnique = join;
			refreshMappingAssignment(true);
		});

		// A new model gets a view after import by default.
		saveAsView.set(getMmm().isNew); // if the model is new, a view is created after import by default
	}
	
	public void clearScheme() {
		// The flag prevents a second clearing from starting while one is running on the other
		// thread.
		if(!clearing) {
			clearing=true;
			ExecutionEngine.runInNewThread(()->{
				setSchemeAndLoad(new ImportScheme(null));
				clearing = false;
			});
		}
	}

	/**
	 * recreates {@link #dataMgr} and rebinds {@link #root} to its root elements
	 */
	private void initDataManager() {
		dataMgr = new ImportDataManager(schemeMgr);
		// The old binding is released, so lines of a discarded data manager no longer feed root.
		if(lineBinding!=null) {
			lineBinding.unbind();
		}
		lineBinding = ListBinding.bindFx(dataMgr.getRootElements(), root.getChildren(), itemFactory, itemMapper);
		// This clears the explicit false value that applyToModel sets once data have been merged.
		dataPending.setSelf(null);
	}
	
	/**
	 * Will be invoked by Top component when the import view is closed.<br>
	 * Must clean up all non-undo operations, that would corrupt the model.
	 */
	public void closed() {
		// Unless data were merged, every metamodel element and transaction created by this
		// controller is rolled back.
		if(!isDataProcessed()) {
			cleanupOldSchemeSettings(true);
		}
		MMEditorController editor = getMMEditorController();
		editor.dontSaveOnClose = false;
		editor.keepActive = false;
		editor.setActive(false, false);
		closeExcelToImport();
	}
	
	/** 
	 * @return the currently used scheme
	 */
	public ImportScheme getScheme() {
			return schemeProp.get();
		}
	
	/**
	 * Saves the current scheme into the given file and registers it in the locations list
	 * @param file file to save into
	 */
	public void saveScheme(File file) {
		ImportScheme scheme = getScheme();
		scheme.firstRowHasHeadings = firstRowHasHeadings.get();
		scheme.save(file);
		ImportSchemeManager.addToLocationsList(scheme);
	}

	public void setSchemeAndLoad(ImportScheme scheme) {
		cleanupOldSchemeSettings(true);
		setScheme(scheme);
		// A file to import takes precedence over earlier clipboard data. Blank clipboard text is
		// not reloaded.
		if (fileToImport.get() != null) {
			loadData();
		} else if (cbDataToImport != null && !cbDataToImport.isBlank()) {
			reloadClipboardData();
		}
	}

	/**
	 * sets a new value for {@link #schemeProp} and triggers chain of actions initiated by this operation
	 * The change must not be undoable. The changes in mapping specifications must be.
	 * @param scheme
	 * 		the scheme to use
	 */
	private void setScheme(ImportScheme scheme) {
		// Setting the same scheme again neither triggers a refresh nor registers it once more.
		if(scheme!=getScheme()) {
			ImportSchemeManager.addToLocationsList(scheme);
			schemeProp.set(scheme);
		}
		
	}

	private void refresh(ImportScheme scheme) {
		schemeMgr = new ImportSchemeManager(env, scheme);
		
		// The scheme is loaded after the scheme manager is created, and before its joinUnique and
		// firstRowHasHeadings values are copied into the properties.
		scheme.load();
		joinUnique.set(scheme.joinUnique);
		firstRowHasHeadings.set(scheme.firstRowHasHeadings);

		// Collectors from an earlier scheme are undone before the new scheme creates its own
		// elements. The data and the bindings are kept.
		cleanupOldSchemeSettings(false);

		List<Object> newElements = initializeAndTestScheme();
		
		// A null result means the user refused the metamodel update. The scheme is replaced by an
		// empty one on another thread, and no mappings are bound.
		if(newElements==null) { // metamodel update has been denied
			clearScheme();
			return;
		}

		schemeMgr.initializeMappings();

		ListBinding.fill(scheme.typeMappings, typeMappings, getTypesFactory());
		if(clmnBinding!=null) {
			clmnBinding.unbind();
		}
		clmnBinding = ListBinding.bind(schemeMgr.columns, columns, getColumnFactory(), columnMapper);
		
		// wires newly created metamodel facades to the property mappings that refer to them
		if(!newElements.isEmpty()) {
			for (TypeMappingFacade tmf : typeMappings) {
				for (PropertyMappingFacade facade : tmf.container.mappings) {
					for(Iterator<Object> it = newElements.iterator(); it.hasNext();) {
						Object o = it.next();
						if(o instanceof PropertyFacade) {
							PropertyDefinition pd = ((PropertyFacade)o).pd;
							IOperand path = facade.pm.getPath();
							if (path != null && path.getResultingPropDef()==pd) {
								facade.setNewProp((PropertyFacade)o);
								it.remove();
							}
							continue;
						}
						if(o instanceof TypeFacade) {
							TypeDefinition td = ((TypeFacade)o).td;
							IOperand path = facade.pm.getPath();
							while(path!=null) {
								if(path.getSegmentType() == td) {
									facade.newlyCreatedType = (TypeFacade)o;
									it.remove();
									break;
								}
								path = path.getNextRegularSegment();
							}
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Initializes everything necessary to interact with {@link #schemeMgr}.<br>
	 * Is called by {@link #refresh(ImportScheme)} after the scheme was loaded.
	 * @return {@code null}, if the operation is abandoned by the user, or a list of newly created {@link PropertyFacade}s and {@link TypeFacade}s.
	 * If empty, nothing needs to be done, but the initialization was successful.
	 */
	private List<Object> initializeAndTestScheme() {
		List<Object> newElements = new LinkedList<>();

		/* 
		 * Approach: now, basically all mapping paths and types are known.
		 * If there are gaps in the MetaModel as dictated 
		 * by the mapping paths, then the paths must be healed and new elements must be created.
		 */ 
		boolean mmIsEditEnabled = startMMTransaction(schemeInitCollector);

		try {
			boolean hasNewMMElements = false;
			List<TypeMapping> newTMs = schemeMgr.initializeTypeMappings();

			if(!newTMs.isEmpty() && mmIsEditEnabled) { // metamodel can be changed by this operation
				// The user is asked at most once: either here for new types, or below for new
				// properties. If the user declines, the method returns null, and refresh replaces
				// the scheme with an empty one.
				if(!confirmMMUpdate()) {
					return null;
				}
				hasNewMMElements = true;
				for(TypeMapping tm : newTMs) {
					String tdName = tm.getTdName();
					TypeFacade facade = renameOrCreateNewType(tdName);
						if(facade!=null) {
							tm.setType(facade.td);
						}
						else {
							// If a type cannot be provided, the remaining new type mappings stay
							// without a type.
							break;
						}
				}
			}
			
			List<PropertyMapping> newPMs = schemeMgr.initializePropertyMappings();
			
			if(!newPMs.isEmpty() && mmIsEditEnabled) {
				if(!hasNewMMElements) {
					if(!confirmMMUpdate()) {
						return null;
					}
				}
				for(PropertyMapping pm : newPMs) {
					newElements.addAll(createNewPathElements(pm, null)); // plays on collector that is already known to MMEditorController
				}
			}
			
			schemeMgr.initializeMergeCriteria();
			// If editing is disabled, the missing elements cannot be created; the editor is only
			// asked to check concurrent users.
			if(!mmIsEditEnabled) {
				if(!newTMs.isEmpty() || !newPMs.isEmpty()) {
					getMMEditorController().checkMultiUser();
				}
			}
		}
		finally {
			// The finally block closes the collector even when the user declines. The returned
			// collector, or null, replaces schemeInitCollector.
			if(mmIsEditEnabled) {
				schemeInitCollector = endMMTransaction();
			}
		}
		return newElements;
	}

	private boolean confirmMMUpdate() {
		// For a new metamodel no confirmation is asked.
		if(!getMmm().isNew && !Logger.logMessage(Message.createConfirmMessage(I18NKeys.confirmMMUpdateFromScheme))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Registers a new collector with the metamodel editor, if editing is enabled
	 * @param collector if this param is not {@code null}, it is undone first 
	 * @return {@code true} if {@link #mmElementsCollector} has been initialized
	 */
	public boolean startMMTransaction(CreateMMElementsCollector collector) {
		// Undoing the previous collector first means a repeated initialization replaces the
		// earlier metamodel elements rather than adding to them.
		if(collector!=null) { // then the old transaction deregisters itself
			collector.undo();
		}
		MMEditorController editor = getMMEditorController();
		// The editor is activated and kept active, so metamodel elements can be created through
		// it; closed() resets these flags.
		if(!editor.isActive()) {
			editor.keepActive = true;
			editor.setActive(true, false);
		}
		boolean editEnabled = editor.isEditEnabled();
		// A collector is registered only when editing is enabled. Otherwise mmElementsCollector
		// stays null, and the create methods produce nothing.
		if(editEnabled) {
			editor.addTransaction(mmElementsCollector = new CreateMMElementsCollector());
		}
		return editEnabled;
	}
	
	/**
	 * Commits the current collector, removes it from the metamodel editor and remembers its new types.
	 * @return collector that has been used by this controller, if it has operations; {@code null} otherwise
	 */
	public CreateMMElementsCollector endMMTransaction() {
		CreateMMElementsCollector collector = null;
		if(mmElementsCollector!=null) {
			MMEditorController editor = getMMEditorController();
			editor.commitTransaction();
			editor.removeTransaction(mmElementsCollector);

			// A collector without operations is discarded, so later cleanup has nothing to undo
			// for it.
			if(mmElementsCollector.hasOperations()) {
				newTypes.addAll(mmElementsCollector.types);
				collector = mmElementsCollector;
			}
			mmElementsCollector = null;
		}
		
		return collector;
	}

	public void cleanupOldSchemeSettings(boolean clearData) {

		// Each collector is undone and its undoShadow entry is dropped, so its elements are
		// neither kept in the metamodel nor transferred later.
		clearCollector(baseTypeCollector);
		baseTypeCollector = null;
		clearCollector(schemeInitCollector);
		schemeInitCollector = null;

		for (TypeMappingFacade tm : typeMappings) {
			tm.dispose();
		}
		// A full cleanup also rolls back every local transaction and releases both managers and
		// bindings, so the import must be loaded again afterwards.
		if(clearData) { // clears both schema and data
			/* cleanup the import view. Points:
				* - remove all created metamodel elements
			 * - remove all transactions including import ones
			 * - clear data objects
			*/
			rollBackAll();
			
			if(lineBinding!=null) {
				lineBinding.unbind();
			}
			lineBinding = null;
			if(clmnBinding!=null) {
				clmnBinding.unbind();
			}
			clmnBinding = null;
			dataMgr = null;
			schemeMgr = null;
		}
	}

	public boolean isNewType(TypeDefinition type) {
		return newTypes.contains(type);
	}
	
	private TransactionWrapper getShadowElement(ITransaction tr) {
		for(TransactionWrapper w : undoShadow) {
			if(w.tr==tr) {
				return w;
			}
		}
		
		return null;
	}
	
	private void clearCollector(CreateMMElementsCollector tr) {
		if(tr!=null) {	
			tr.undo();
			
			TransactionWrapper w = getShadowElement(tr);
			undoShadow.remove(w);
		}
	}
	
	
	/**
	 * Performs a complete rollback for this controller.
	 */
	public void rollBackAll() {
		// Each popped transaction is undone. The shadow entries of its collectors, including those
		// nested in a heading switch, are dropped, so nothing of them reaches the metamodel.
		while(!undoList.isEmpty()) {
			ITransaction tr = undoList.pop();
			
			tr.undo();
			if(tr instanceof IMMEditOnTheFlyJob) {
				CreateMMElementsCollector tr2 = ((IMMEditOnTheFlyJob)tr).getMMElementsCollector();

				TransactionWrapper w = getShadowElement(tr2);
				undoShadow.remove(w);
			}
			else if(tr instanceof SwitchFirstRowHeadingJob) {
				for(IChangeOperation op : ((SwitchFirstRowHeadingJob)tr).getOperations()) {
					if(op instanceof IMMEditOnTheFlyJob) {
						CreateMMElementsCollector tr2 = ((IMMEditOnTheFlyJob)op).getMMElementsCollector();

						TransactionWrapper w = getShadowElement(tr2);
						undoShadow.remove(w);
					}
				}
				
			}
		}
		// Redo transactions are already undone; only their collectors' shadow entries are dropped.
		while(!redoList.isEmpty()) {
			ITransaction tr = redoList.remove(0);
			
			if(tr instanceof IMMEditOnTheFlyJob) {
				CreateMMElementsCollector tr2 = ((IMMEditOnTheFlyJob)tr).getMMElementsCollector();
					
				TransactionWrapper w = getShadowElement(tr2);
				undoShadow.remove(w);
			}
			else if(tr instanceof SwitchFirstRowHeadingJob) {
				for(IChangeOperation op : ((SwitchFirstRowHeadingJob)tr).getOperations()) {
					if(op instanceof IMMEditOnTheFlyJob) {
						CreateMMElementsCollector tr2 = ((IMMEditOnTheFlyJob)op).getMMElementsCollector();

						TransactionWrapper w = getShadowElement(tr2);
						undoShadow.remove(w);
					}
				}
				
			}
		}
		
		undoListChanged();
	}
	
	private void addNameListener(TypeFacade facade) {
		if(typeNameListeners.containsKey(facade)) {
			return;
		}
		
		ChangeListener<String> listener = (observable, oldName, newName) -> {
			facade.td.setName(newName);
		};
		
		BindUtils.addAndRunListener(facade.name, listener);
		
		// put after registration
		typeNameListeners.put(facade, listener);
	}

	private void addNameListener(PropertyFacade facade) {
		if(propNameListeners.containsKey(facade)) {
			return;
		}
		
		ChangeListener<String> listener = (observable, oldName, newName) -> {
			if(facade.pd!=null) { // the propDef may also be deleted by user
				facade.pd.setName(newName);
			}
		};
		
		facade.name.addListener(listener);
		
		// put after registration
		propNameListeners.put(facade, listener);
	}

	private void addDeletedListener(PropertyFacade facade) {
		
		ChangeListener<Boolean> listener = (observable, oldDeleted, deleted) -> {
			if(facade.pd!=null) { // the propDef may also be deleted by user
				facade.pd.setDeleted(deleted);
			}
		};
		
		facade.deletedProp().addListener(listener);
		
		// put after registration
		propDeleteListeners.put(facade, listener);
	}
	
	private void clearNameListeners() {
		for(Map.Entry<TypeFacade, ChangeListener<String>> e : typeNameListeners.entrySet()) {
			e.getKey().name.removeListener(e.getValue());
		}
		typeNameListeners.clear();
		
		for(Map.Entry<PropertyFacade, ChangeListener<String>> e : propNameListeners.entrySet()) {
			e.getKey().name.removeListener(e.getValue());
		}
		propNameListeners.clear();
		
		for(Map.Entry<PropertyFacade, ChangeListener<Boolean>> e : propDeleteListeners.entrySet()) {
			e.getKey().deletedProp().removeListener(e.getValue());
		}
		propDeleteListeners.clear();
	}

	/**
	 * Adds all transactions registered with {@link #undoShadow} to {@link MMEditorController}.
	 * @return {@code true} if transfer was positive, {@code false} if the user declined saving and the metamodel changes were rolled back
	 */
	private boolean transferMMChanges() {
		clearNameListeners();
		List<IChangeOperation> list = new LinkedList<>();
		for(TransactionWrapper w : undoShadow) {
			if(!w.deleted) {
				if(w.tr instanceof CreateMMElementsCollector) {
					CreateMMElementsCollector tr = (CreateMMElementsCollector) w.tr;
					if(!tr.undone) {
						list.addAll(tr.getOperations());
					}
				}
				else {
					list.add(w.tr);
				}
			}
		}
		
		if(!list.isEmpty()) {
			MMEditorController editor = getMMEditorController();
			boolean wasNew = editor.mmm.isNew;
			editor.mmm.isNew = false;
			// While this flag is set, undoListener ignores the edits to the editor's undo list
			// made below.
			transferring = true;
			
			List<ITransaction> mmlist = editor.undoList;
			// discard editor transactions added since initialization; they are replaced by the collected operations
			if(mmlist.size()>earlierSetMMElementsSize) {
				mmlist.subList(earlierSetMMElementsSize, mmlist.size()).clear();
			}

			for (IChangeOperation op : list) mmlist.add((ITransaction) op);
			editor.clearRedoList();
			clearUndoList();
			if(editor.analyseMMChanges()) {
				if(wasNew || Logger.logMessage(Message.createConfirmMessage(I18NKeys.confirmMMSaving))) { // if the persistence addressed by the controller is empty, save by default
					editor.keepActive = false;
					getPersistor().doSaveData(ExecutionEngine.getActualTask());
					editor.setActive(false, false);
				}
				else {
					editor.rollBackAll();
					return false;
				}
			}
		}
		return true;
	}
	
	public void addMMTransaction(ITransaction tr2) {
		// The transaction is recorded in tr, so applyToModel can pass it to the model history. It
		// is also committed locally, so it can be undone until then.
		tr.add(tr2);
		super.addAndCommitTransaction(tr2);
	}
	
	
	
	/** 
	 * creates a new {@link TypeDefinition} in the metamodel and returns its {@link TypeFacade}.
	 * @param name string that will be interpreted as element Name
	 * @return if {@link #mmElementsCollector} is {@code null}, aborts operation. Otherwise, returns the facade for a newly created type
	 */
	public TypeFacade createNewType(String name) {
		// Without an open collector no type is created, and the caller receives null.
		MMEditorController editor = getMMEditorController();
		if(mmElementsCollector!=null) {
			JobContext ctx = new JobContext(null);
			ctx.properties.put(IElementManager.class, editor);
			// Only the first four new types get a preset position: 140 or -210 to the side, or 140
			// or -210 vertically, shifted down by half the diagram height plus 125. With a
			// bounding box height of 200, the first type lands at (140, 225) and the third at (0,
			// 365). Later types get no clicked point.
			if(newTypeCount<positions.size()) {
				// The bounding box is read once, when the first type is positioned, and is reused
				// for all later types of this controller.
				if(bbox==null) {
					bbox = editor.getBoundingBox();
				}
				double[] pos = positions.get(newTypeCount++);
				ctx.setClickedAt(new Point2D(pos[0], pos[1]+bbox.height/2+105.0+20.0));
			}
			ctx.params = name;
			CreateNewMMTypeTransaction.COMMAND.execute(ctx);
			// The facade read via peek is taken as the type the command just created.
			TypeFacade facade2 = editor.allTypes.peek();
			MetaModel mm = getMmm().getMetaModel();
			mm.addType(facade2.td);
			
			// The listener keeps the definition's name in line with the facade name, and the
			// collector records the type so that endMMTransaction can add it to newTypes.
			addNameListener(facade2);
			mmElementsCollector.addType(facade2.td);
			mmElementsCollector.mm = mm;
			
			return facade2;
		}
		
		return null;
	}
	
	/**
	 * Deletes a temporarily created type via the metamodel editor.
	 * @param facade
	 * 		a freshly created facade that is to be deleted
	 */
	public void deleteTempType(TypeFacade facade) {
		JobContext ctx = new JobContext(facade);
		// The deletion is queued rather than committed immediately.
		ctx.queue = true;

		ctx.properties.put(IElementManager.class, getMMEditorController());
		
		DeleteElementJob.COMMAND.execute(ctx);
	}
	
	/** 
	 * Renames TypeDefinition lying within TypeFacade argument
	 * @param facade
	 * 		TypeFacade wrapping the TypeDefinition that is to be renamed
	 * @param name
	 * 		new name, may imply changes in whole application
	 */
	public void renameType(TypeFacade facade, String name) {
		SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(facade);
		ctx.prop = facade.name;
		ctx.value = name;
		ctx.msg = new I18NMessage(TypeChangeEvent.nameChanged, name);
		ctx.properties.put(IElementManager.class, getMMEditorController());
		addNameListener(facade);

		SetValueJob.COMMAND.execute(ctx);
	}
	
	/** 
	 * Renames {@link PropertyDefinition} lying within PropFacade argument.
	 * @param facade
	 * 		target PropFacade that is to be renamed
	 * @param name
	 * 		new value for this PropFacade
	 * @return 
	 * 		new name of the {@link PropertyFacade}, may differ from the argument
	 */
	public String renameProperty(PropertyFacade facade, String name) {
		SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(facade);
		ctx.prop = facade.name;
		ctx.value = name;
		ctx.msg = new I18NMessage(PropertyChangeEvent.nameChanged, name);
		ctx.properties.put(IElementManager.class, getMMEditorController());

		SetValueJob.COMMAND.execute(ctx);
		
		// The name is read back after the job has run, so it may differ from the argument.
		return facade.getName();
	}
	
	/**
	 * deletes propFacade
	 * @param facade
	 * 		property facade that is to be deleted
	 */
	public void deleteProperty(PropertyFacade facade) {
		JobContext ctx = new JobContext(facade);
		getMMEditorController().addAndCommitTransaction((ITransaction)DeleteElementJob.COMMAND.execute(ctx));
	}

	/**
	 * Deletes the given relation via the metamodel editor
	 * @param facade relation to be deleted
	 */
	public void deleteRelation(RelationFacade facade) {
		JobContext ctx = new JobContext(facade);
		getMMEditorController().addAndCommitTransaction((ITransaction)DeleteElementJob.COMMAND.execute(ctx));
	}
	
	
	/**
	 * Creates the metamodel elements missing for the property path of the given mapping.
	 * Segments before the last one are resolved to (possibly new) related types, the last segment to a (possibly new) property.
	 * Afterwards the mapping's rule text is updated with the adapted names.
	 * @param pm the PropertyMapping that transports information about current property path
	 * @param propType type to be assigned to a newly created property, or {@code null}
	 * @return either an empty list, if any problem with making the path occurred, or the newly created elements
	 */ 
	public List<Object> createNewPathElements(PropertyMapping pm, TypeDefinition propType) {
		String propertyPath = pm.getPropertyPath();
		// Dots may carry surrounding whitespace. For example, "author . writings" gives ["author",
		// "writings"]. Every segment but the last names a related type; the last one names a
		// property.
		String segments[] = propertyPath.split("\\s*\\.\\s*");
		List<Object> newElements = new LinkedList<>();
		// A blank path creates nothing, and the rule text is left unchanged.
		if(propertyPath.isBlank()) {
			return newElements;
		}
		TypeDefinition td = pm.tMapping.getType();
		int i=-1;
		for(String segment : segments) {
			i++;
			PropertyDefinition pd = td.getPropDef(segment);
			if(pd!=null) { // then property is an existing one. It may be a relation stub or a full property
				td = pd.getType();
			}
			else {
				// This is an identity comparison, so only the last array slot matches, even if an
				// earlier segment has the same text.
				if(segment==segments[segments.length-1]) { // is property segment
				    PropertyFacade newProp = createNewProperty(td, segment, propType);
					if(newProp!=null) {
						newElements.add(newProp);
						// The adapted name replaces the segment, so the rule text joined below
						// refers to the property as it was actually created.
						segments[i] = newProp.getName();
					}
					else { // if some errors in naming occurred
						// If any segment fails, an empty list is returned and the rule text is not
						// touched. Elements created for earlier segments remain in the collector.
						return Collections.emptyList();
					}
				}
				else { // it is a related type
					// The lookup happens before createNewRelation, because afterwards the type
					// exists either way. Only a type created by this call is reported back.
					boolean isNew = getMMEditorController().getTypeFacade(segment)==null;
					TypeFacade relType = createNewRelation(td, segment); // will automatically keep the type registered
					if(relType!=null) {
					    if(isNew) {
							newElements.add(relType);
						}
					    td = relType.td;
					}
					else { // if some errors in naming occurred
						return Collections.emptyList();
					}
				}
			}
		}
		
		// The adapted segments are joined with a plain "." and no whitespace.
		String adapted = StringUtil.join(segments, ".");
		
		/*
		 * New properties may have received adapted names, so the rule text is refreshed.
		 */
		pm.getRuleManager().setInitialText(adapted);
		pm.getRuleManager().refresh();
		return newElements;
	}
	
	/**
	 * called by {@link #createNewPathElements(PropertyMapping, TypeDefinition)} to support expressions similar to {@code "author.writings"}.<br>
	 * These expressions imply creation of a new relation between {@code author} and a type that is named by the segment.<br>
	 * Skips cases where a relation between both types already exists
	 * @param td type at which the segment starts
	 * @param segment segment, that does not correspond to any property
	 * @return relation {@link TypeFacade}, if any suitable one has been found or created
	 */
	public TypeFacade createNewRelation(TypeDefinition td, String segment) {
		// Without an open collector nothing is created. The result is then the existing type named
		// by the segment, or null.
		MMEditorController editor = getMMEditorController();
		TypeFacade base = editor.getTypeFacade(td);
		TypeFacade type = editor.getTypeFacade(segment);
		
		if(mmElementsCollector!=null) {
			if(type==null) { // it must be a reference to a new type
				// The new type name gets an upper-case first letter, so the segment "writings"
				// yields the type "Writings".
				type = createNewType(StringUtil.firstUpperCase(segment));
			}
			// A new relation is only created when base and type are not related yet. Both of its
			// property definitions go into the collector, so they are transferred or undone
			// together with the type.
			if(editor.getRelation(base, type)==null) { // create new relation
					RelationFacade rel = type.createNewRelation(base);
				if(rel!=null) {
					rel.createNewRelations();
						mmElementsCollector.addProperty(rel.getPd1());
						mmElementsCollector.addProperty(rel.getPd2());
				}
				else {
					Logger.logInternalError(this, "When does it happen? No relation created between "+base+" and "+type, null);
				}
			}
		}
		
		return type;
	}
	
	
	
	/**
	 * Finds or creates a {@link PropertyFacade} for the given name at the given type and registers the new property definition.
	 * @param td type definition to that the {@link PropertyDefinition} to be created will be assigned
	 * @param name name of property as appeared in import column name (path)
	 * @param propType type to be assigned to the new property, or {@code null}  
	 * @return 
	 * 		the found or created property facade
	 */
	private PropertyFacade createNewProperty(TypeDefinition td, String name, TypeDefinition propType) {
		MMEditorController editor = getMMEditorController();
		TypeFacade type = editor.getTypeFacade(td);
		// A property found under the raw name, or later under the adapted name, is reused without
		// a new definition. It only gets a name listener.
		PropertyFacade prop = type.getPropFacade(name);
		
		if(prop!=null) {
			addNameListener(prop);
			return prop;
		}
		
		if(mmElementsCollector!=null) {
			String adapted = type.controller.adaptPropertyName(name, type, null);
			prop = type.getPropFacade(adapted);
			if(prop != null) { // the normalized string is already stored
				addNameListener(prop);
				return prop;
			}
			
			// The name listener is registered before a PropertyDefinition exists. So
			// setPropertyName does not reach any pd, and the definition takes its name from
			// prop.getName() below.
			prop = type.props.getNewElement();
			
				addNameListener(prop);
			setPropertyName(prop, adapted);
			// When the adapted name differs from the column name, the column name is kept as the
			// default heading.
			if(!name.equals(prop.getName())) { // keep the original name as heading
				setHeadingText(prop, name);
			}
			
			// A string target type is not set explicitly; any other given type is set on the
			// facade before its definition is built.
			if(propType!=null && propType!=BaseTypeFactory.getStringType()) {
				setPropertyType(prop, propType);
			}
			
			// now create PropDef accordingly!
			TypeDefinition ptype = prop.getTargetType();
			
			prop.pd = new PropertyDefinition(prop.type.td, prop.getName(), ptype);
			addDeletedListener(prop);
			mmElementsCollector.addProperty(prop.pd);
		}
		return prop;
	}

	/** 
	 * writes name into prop object
	 * @param prop property facade that is to be renamed
	 * @param name new name of the facade
	 */
	private void setPropertyName(PropertyFacade prop, String name) {
		SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(prop);
		ctx.prop = prop.name;
		ctx.value = name;
		ctx.msg = new I18NMessage(PropertyChangeEvent.created, ctx.value);
		
		ctx.properties.put(IElementManager.class, getMMEditorController());
		
		SetValueJob.COMMAND.execute(ctx);
	}
	
	/** writes the default heading into prop object
	 * @param prop property facade whose default heading is to be set
	 * @param name new default heading
	 */
	private void setHeadingText(PropertyFacade prop, String name) {
		SetValueJob.SetValueContext<String> ctx2 = new SetValueJob.SetValueContext<>(prop);
		ctx2.prop = prop.defltHeading;
		ctx2.value = name;
		ctx2.msg = new I18NMessage(PropertyChangeEvent.displayChanged, ctx2.value);
		
		ctx2.properties.put(IElementManager.class, getMMEditorController());
		
		SetValueJob.COMMAND.execute(ctx2);
	}

	/**
	 * Sets the target type of the given property facade
	 * @param prop the property, whose type is to be set
	 * @param type the new target type
	 */
	public void setPropertyType(PropertyFacade prop, TypeDefinition type) {
		SetValueJob.SetValueContext<TypeDefinition> ctx3 = new SetValueJob.SetValueContext<>(prop);
		ctx3.prop = prop.targetType;
		ctx3.value = type;
		ctx3.msg = new I18NMessage(PropertyChangeEvent.typeChanged, ctx3.value);
		
		ctx3.properties.put(IElementManager.class, getMMEditorController());
		
		SetValueJob.COMMAND.execute(ctx3);
	}
	
	
	/*
	 * 
	 * start of methods that serve for data import from imported fileToImport
	 * 
	 */
	
	
	/**
	 * Takes new file into {@link #fileToImport} and loads its data, if it differs from the previous file
	 * and pending data may be overridden.
	 * @param file to be read
	 * 
	 */
	public void setFileToImport(File file) {

		// A file equal to the current one is ignored. While data is still pending, the user must
		// confirm that the preview may be overwritten; if the user declines, nothing changes.
		if(file!=null && !file.equals(fileToImport.get()) 
				&& (!dataPending.get() || Logger.logMessage(Message.createConfirmMessage(I18NKeys.overridePreview)))) {
			// The previous workbook is closed and set to null, so loadData opens the new file
			// instead of reusing the old workbook.
			closeExcelToImport();
			fileToImport.set(file);
			loadData();
		}
	}	

	private void closeExcelToImport() {
		if(excelToImport!=null) {
			try {
				excelToImport.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		excelToImport = null;
	}
	
	/**
	 * Begins to load data from file within new task.
	 */
	public void loadData() {
		final File file = fileToImport.get();
		
		// While a load is running, further requests are ignored.
		if(file!=null && !isLoading()) {
			
			ExecutionEngine.runInNewThread(new Task(I18NKeys.loadData, true) {
				
				@Override
				public void execute() {
					
					// A new data manager is created for every load, so no lines from the previous
					// load remain.
					initDataManager();

					if(ImportModelMerger.PEFORMANCE_TEST) {
						ImportDataManager.start = System.currentTimeMillis();
					}
					try {
						// Only a lower-case ".xlsx" suffix is read as a workbook. Every other file
						// is read as text and split with colSeparator.
						if (file.toString().endsWith(EXCEL)) {
							/* 
							 * Excel part
							 */
							
							if(excelToImport==null) {
							
								try {
									// The workbook is opened read-only and without a password. It
									// is kept open for later reloads until another file is chosen.
									excelToImport = WorkbookFactory.create(file, null, true);
								} catch (FileNotFoundException e) {
									Logger.showMessage(de.evbenia.importing.I18NKeys.cannotOpenFile, e);
									return;
								}
							}
							
							// The base type is established before the data are imported, so the
							// first type mapping has a type to map the lines to.
							establishBaseType();
							dataMgr.importData(excelToImport, this);
							
							// lastFile records only Excel sources; a text file sets it to null.
							lastFile = file;
						} else {
							/*
							 * Text part
							 */
							lastFile = null;
							String data = FileUtil.read(new FileInputStream(file));
							if(ImportModelMerger.PEFORMANCE_TEST) {
								System.out.println("data from clipboard received after "+(System.currentTimeMillis()-ImportDataManager.start)+" ms. ");
							}
							establishBaseType();
							dataMgr.importData(data, colSeparator, this);
						}
						
						// apply headings for both Excel and text data; after an earlier load the heading switch
						// stays applied, so the new data's first line becomes the heading row
						if(firstRowHasHeadings.get() && undoList.stream().anyMatch(SwitchFirstRowHeadingJob.class::isInstance)) {
							useFirstLineAsHeadline();
						}
						else if(firstRowHasHeadings.get()) {
							JobContext ctx = new JobContext(null);
							ctx.properties.put(ImportController.class, ImportController.this);
							SwitchFirstRowHeadingJob.COMMAND.execute(ctx);
						}
					}
					catch (Exception e) {
						Logger.showError(this, de.evbenia.importing.I18NKeys.importFailed, e);
					}
				}		
			});
		}

	}
	
	public void loadClipboardData() {
		
		ExecutionEngine.runInNewThread(new Task(I18NKeys.loadData, true) {
			
			@Override
			public void execute() {
				try {
					// The system clipboard is read on the JavaFX thread.
					FXRunner.run(()->cbDataToImport=Clipboard.getSystemClipboard().getString());
					if(cbDataToImport==null || cbDataToImport.isBlank()) {
						Logger.showMessage(I18NKeys.noData);
						return;
					}

					// Confirmation is only needed when data already exist; during a running load,
					// the request is dropped.
					if (!isLoading() && (!hasData() || Logger.logMessage(Message.createConfirmMessage(I18NKeys.overridePreview)))) {
						initDataManager();
						if (ImportModelMerger.PEFORMANCE_TEST) {
							ImportDataManager.start = System.currentTimeMillis();
						}
						establishBaseType();
						doLoadClipboardData(this);
					}
				}
				catch (Exception e) {
					Logger.showError(this, de.evbenia.importing.I18NKeys.importFailed, e);
				}
			}		
		});
	}
	
	/**
	 * Reloads data from clipboard into a new data manager
	 */
	private void reloadClipboardData() {
		// Unlike loadClipboardData, this neither asks for confirmation nor establishes a base
		// type. It reuses the clipboard text that was read last.
		ExecutionEngine.runInNewThread(new Task(I18NKeys.loadData, true) {

			@Override
			public void execute() {
				try {
					initDataManager();
					if (ImportModelMerger.PEFORMANCE_TEST) {
						ImportDataManager.start = System.currentTimeMillis();
					}
					doLoadClipboardData(this);
				} catch (Exception e) {
					Logger.showError(this, de.evbenia.importing.I18NKeys.importFailed, e);
				}
			}
		});
	}
	
	private void doLoadClipboardData(Task task) throws EvaluationException {
		dataMgr.importData(cbDataToImport, colSeparator, task);

		if(firstRowHasHeadings.get() && undoList.stream().anyMatch(SwitchFirstRowHeadingJob.class::isInstance)) {
			useFirstLineAsHeadline();
		}
		else if(firstRowHasHeadings.get()) {
			JobContext ctx = new JobContext(null);
			ctx.properties.put(ImportController.class, ImportController.this);
			SwitchFirstRowHeadingJob.COMMAND.execute(ctx);
		}
	}
	
	/**
	 * Applies the imported data to the model.<br>
	 * Transfers the metamodel changes, hands the import transaction to the model history and merges the data; optionally creates a view afterwards
	 * @param task from Ui invoked. Will be handed further down
	 */
	public void applyToModel(Task task) {
		
		// The metamodel changes must be in place before the data is merged. If the user declines
		// saving, the history and the data stay untouched.
		applying = true;
		if(!transferMMChanges()) {
			applying = false;
			return;
		}
		
		ModelHistoryManager hMgr = getHistoryManager();
		// The operations collected in tr leave the local undo list here, because the model history
		// owns them from now on.
		for(IChangeOperation op : tr.getOperations()) { // remove everything registered to #tr from local undo because its operations were exported to model
			removeTransaction((ITransaction)op);
		}
		// The history manager is registered before tr is added and committed or rolled back,
		// according to whether the merge was canceled.
		UndoService.getDefault().registerUndoManager(hMgr);
		hMgr.addTransaction(tr);
		
		modelMerger = new ImportModelMerger(dataMgr, 
				env);			
		modelMerger.applyToModel(dataMgr.getRootElements(), task);

		dataProcessed.set(!modelMerger.canceled);

		if(modelMerger.canceled) {
			hMgr.rollbackCurrentTransaction();
		}
		else {
			hMgr.commitTransaction();
		}
		
		dataPending.setSelf(false);
		applying = false;

		if(saveAsView.get()) {
			// Creating the view assumes at least one type mapping. Only mappings with a non-blank
			// full path become view columns.
			TypeMappingFacade tm = this.typeMappings.get(0);
			JobContext ctx = new JobContext(tm.getType());
			for(PropertyMappingFacade pm : tm.container.mappings) {
				String fullPath = pm.getFullPath();
				if(fullPath != null && !fullPath.isBlank()) {
					ctx.add(fullPath);
				}
			}
			CreateMergerViewJob.COMMAND.execute(ctx);
		}
	}

	public void cancelImport() {
		if(modelMerger != null) {
			modelMerger.canceled = true;
		}
	}
	
	/**
	 * @return {@link #dataProcessed} flag
	 */
	public boolean isDataProcessed() {
		return dataProcessed.get();
	}
	
	/*
	 * 
	 * Helper section
	 * 
	 */
	
	/**
	 * @return types of the current metamodel 
	 */
	public List<TypeDefinition> getTypes() {
		return getMmm().getMetaModel().types;
	}
	
	/**
	 * @return function that wraps a type mapping into a {@link TypeMappingFacade}
	 */
	private Function<TypeMapping, TypeMappingFacade> getTypesFactory() {
		if(typeFactory==null) {
			typeFactory = tm -> new TypeMappingFacade(this, tm);
		}
		return typeFactory;
	}

	/**
	 * If the first type mapping has no type and the scheme is empty, assigns a type named like the first Excel worksheet.
	 * If no such type exists, a temporary one is renamed or created.
	 */
	private void establishBaseType() {
		TypeMappingFacade tm = typeMappings.get(0);
		if(tm!=null && tm.getType() == null) {
			if(schemeMgr.isEmpty() && tm.getTempTypeFacade()==null) {
				boolean mmIsEditEnabled = startMMTransaction(baseTypeCollector);
				// For text and clipboard data the name is null, so no existing type matches. A
				// lone type with the default name is then taken over without renaming.
				String name = excelToImport!=null ? excelToImport.getSheetAt(0).getSheetName() : null;
				boolean found = false;
				for(TypeFacade facade : getMMEditorController().allTypes) {
						if(facade.getName().equals(name)) {
							tm.setType(facade.getElement());
							found = true;
							break;
						}
					}
				// A new or renamed type is created only when editing is enabled. It is stored as a
				// temporary type, not as the mapping's type.
				if(!found && mmIsEditEnabled) {
						TypeFacade newType = renameOrCreateNewType(name);
						tm.setTempTypeFacade(newType);
				}
				
				baseTypeCollector = endMMTransaction();
			}
		}
	}
	
	/**
	 * if the {@link MetaModel} has only one type that still carries the default first type name, that type is renamed
	 * (unless name is {@code null}) and returned. Otherwise {@link #createNewType(String)} is executed
	 * @param name new name of the type
	 */
	private TypeFacade renameOrCreateNewType(String name) {
		MMEditorController editor = getMMEditorController();

		// Only a metamodel whose single type still carries the default first type name is reused;
		// in every other case a new type is created.
		if(editor.allTypes.size()==1) {
				TypeFacade facade = editor.allTypes.get(0);
				if(facade.getName().equals(de.evbenia.model.I18NKeys.firstType.getText())) {
					if(name!=null) {
						addNameListener(facade);
						renameType(facade, name);
					}
					return facade;
				}
			}
			
			return createNewType(name);
	}
	
	/**
	 * @return {@link ColumnMapping} to {@link ColumnMappingFacade} binding function
	 */
	private Function<ColumnMapping, ColumnMappingFacade> getColumnFactory() {
		if(columnFactory==null) {
			columnFactory = cm -> new ColumnMappingFacade(this, cm);
		}
		return columnFactory;
	}
	
	/**
	 * Use this method to retrieve existing or to create new {@link MergeCriterion}.
	 * @param pm mapping used by the criterion to be either found or created
	 * @return merge criterion
	 */
	public MergeCriterion getOrCreateMergeCriterion(PropertyMapping pm) {
		return schemeMgr.getOrCreateMergeCriterion(pm);
	}
	
	private Task getRefreshMappingsTask(boolean reset){
		return new Task(null, true) {
			
			@Override
			public void execute() {
				try {
					// dataMgr is read once into a local variable, because cleanup may set the
					// field to null meanwhile.
					ImportDataManager mgr = dataMgr;
					if(mgr!=null && !applying) {
						mgr.refreshMappingAssignment(this, reset);
					}
				} catch (EvaluationException e) {
					e.printStackTrace();
					Logger.showError(this, de.evbenia.importing.I18NKeys.importFailed, e);
				}
			}
		};
	}
	
	/**
	 * Refreshes mapping assignment collectively via {@link ExecutionEngine#runCollectively(long, Task)}.
	 * @param reset selects the refresh task that resets the assignment
	 */
	public void refreshMappingAssignment(boolean reset) {
		if(dataMgr!=null) {
			if(reset) {
				if(refreshMappingsTaskReset == null) {
					refreshMappingsTaskReset = getRefreshMappingsTask(true);
				}
				// Calls arriving within 500 ms are collected into one run. Resetting and
				// non-resetting refreshes use separate tasks, so each is collected on its own.
				ExecutionEngine.runCollectively(500L, refreshMappingsTaskReset);
			}
			else {
				if(refreshMappingsTaskUndo == null) {
					refreshMappingsTaskUndo = getRefreshMappingsTask(false);
				}
				ExecutionEngine.runCollectively(500L, refreshMappingsTaskUndo);
			}
		}
	}
	
	public void cancelRefresh() {
		if(dataMgr!=null) {
			dataMgr.cancelRefresh();
		}
	}

	public void cellTextChanged(CellWrapper cell, String newText) {
		ExecutionEngine.runInNewThread(()->{
			cell.setText(newText);
			adaptRelationCells(cell.line, cell, false);
		});
	}
	
	/**
	 * For a cell with direct merge criteria, recomputes the valid elements of its merge criterion and assigns the element,
	 * if exactly one is found; cells depending on the same wrapper are refilled.
	 * @param line target line
	 * @param cell origin cell that might have been modified or assigned
	 * @param resetAutoAssigned {@code true}, if an element that already exists for the wrapper shall not be marked as auto assigned
	 */
	public void adaptRelationCells(LineWrapper line, CellWrapper cell, boolean resetAutoAssigned) {
		if(!cell.hasDirectMergeCriteria()) {
			return;
		}
		ImportElementWrapper wrapper = cell.getElementWrapper();
		MergeCriterion mm = wrapper.mergeCriterion;
		// The cached candidate lists for this criterion are dropped, so prepareValidElements
		// computes them anew from the changed cell.
		line.valid.remove(mm);
		line.validRaw.remove(mm);
		prepareValidElements(line, mm);

		List<IElement> list = line.valid.get(mm);
		// An element is assigned only when exactly one candidate remains. No candidate, or
		// several, clears the assignment.
		if(list!=null && list.size()==1) {
			IElement value = list.get(0);
			// With resetAutoAssigned false, the element is always marked as auto assigned. With
			// true, it is marked only if it is not already among the wrapper's existing elements.
			wrapper.setAutoAssigned(!resetAutoAssigned || !wrapper.getExisting(dataMgr.ctx).contains(value));
			setElement(wrapper, value);
			// A wrapper marked as an empty relation is switched to WAS_EMPTY_RELATION, and the
			// dependent cells are not refilled. Once the candidate is lost again, it returns to
			// EMPTY_RELATION and keeps its element.
			if(!"EMPTY_RELATION".equals(wrapper.mergeKey)) {
				for(CellWrapper cell2 : line.getAllCellWrappers()) {
					if(cell2.getElementWrapper()==wrapper) {
						fillValue(cell2);
						cell2.updateStatus();
					}
				}
			}
			else {
				wrapper.mergeKey = "WAS_EMPTY_RELATION";
			}
		}
		else {
			if("WAS_EMPTY_RELATION".equals(wrapper.mergeKey)) {
				wrapper.mergeKey = "EMPTY_RELATION";
			}
			else {
				setElement(wrapper, null);
				wrapper.setAutoAssigned(false);
			}
		}

		cell.updateStatus();
	}
	
	private void setElement(ImportElementWrapper wrapper, IElement value) {
		try {
			wrapper.setElement(value);
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * method is executed when property mappings change their sorting
	 * @param moved moved mapping
	 * @param ref reference mapping
	 * @return currently always {@code false}
	 */
	public boolean propertyMappingMoved(PropertyMapping moved, PropertyMapping ref) {

		boolean moveRight = false;

		return moveRight;
	}
	
	

	
	public void updateTypes(boolean remove) {}

	/**
	 * Splits input of the form {@code <start>-<end>} into the first and last hierarchy column
	 * @param text either a single column, or two columns separated by '-'  
	 * @return the normalized hierarchy column string, see {@link #getHierarchyColumnsString()} 
	 */
	
	public String setHierarchyColumns(String text) {
		String colNums[] = text.split("-");
		
		// Without a '-' the start column is also the end column. An end before the start is raised
		// to the start.
		hierarchyStart = ImportUtil.decodeIndex(colNums[0]);
		hierarchyEnd = colNums.length > 1 ? ImportUtil.decodeIndex(colNums[1]) : hierarchyStart;
		
		if(hierarchyEnd < hierarchyStart) {
			hierarchyEnd = hierarchyStart;
		}
		
		return getHierarchyColumnsString();
	}
	
	
	/**
	 * for compatibility with {@link #setHierarchyColumns(String)}, returns a pretty string {@link #hierarchyStart} and {@link #hierarchyEnd}
	 */
	public String getHierarchyColumnsString() {
		// -1 means no hierarchy columns are set, shown as an empty string. A range is shown as
		// "start - end".
		if(hierarchyStart==-1)
			return "";
		if(hierarchyStart==hierarchyEnd)
			return ImportUtil.encodeIndex(hierarchyStart);
		else 
			return ImportUtil.encodeIndex(hierarchyStart)+" - "+ImportUtil.encodeIndex(hierarchyEnd);
	}

	/** sets {@link #reuseLineElement} */
	public void setReuseLineElement(boolean reuseLineElement) {
		this.reuseLineElement = reuseLineElement;
	}
	
	/** sets the column separator; "TAB" if text is empty */
	public String setColSeparator(String text) {
		// Null or empty text restores "TAB". Any other text, including whitespace, is used as it
		// stands.
		if(text==null || text.isEmpty()) {
			colSeparator = "TAB";
		}
		else {
			colSeparator = text;
		}
		
		return colSeparator;
		
	}
	
	
	public void handleRuleDrop(TypeDefinition td, ColumnMappingFacade cm, List<PropertyDefinition> pds) {

		if(pds.isEmpty()) {
			return;
		}
		
		handlePropertyDrop(td, cm, pds);
	}

	private void handlePropertyDrop(TypeDefinition td, ColumnMappingFacade cm, List<PropertyDefinition> pds) {
	}

	private void updatePaths() {
		boolean isAffected = false;
	}
	
	/** 
	 * Looks up views able to show the type of the given status, if the status is ready for action or has an assignment state,
	 * and stores them in {@link #treeViews}.
	 * @param status describes current spot at the data preview
	 * @return {@code true} if there is at least one such view
	 */
	public boolean hasReferenceViews(CellStatus status) {
		
		// Views are looked up only for a cell that either has an element and a line that is ready
		// for action, or has a non-zero assignment state. Otherwise the views from the previous
		// call remain in treeViews.
		if((status.isReadyForAction() && status.isLineNotSuspectOrToBeIgnored() && status.hasElement()) || status.getAssignmentState()!=CellStatus.NO_CANDIDATE) {
			treeViews = ViewWindowsManager.getDefault().findViewsThatShow(status.getType());
		}
		
		if(treeViews == null || treeViews.isEmpty()) {
			return false;
		}
		
		return true;
	}
	
	public void createDeletedChildren(LineWrapper line) {
	}

	public boolean isLoading() {
		if(dataMgr!=null && dataMgr.isLoading()) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Controllers are equal when their import files are equal, including when both have none.
		if(!(obj instanceof ImportController)) {
			return false;
		}
		
		ImportController other = (ImportController) obj;
		
		File file1 = fileToImport.get();
		File file2 = other.fileToImport.get();
		
		return Objects.equals(file1, file2);
	}
	
	/**
	 * Interface to be used by the specific transactions that support new MM element creation on the fly<br>
	 * Is used by {@link ImportController#rollBackAll()} to drop their collectors from {@link ImportController#undoShadow}
	 */
	public interface IMMEditOnTheFlyJob {
		
		CreateMMElementsCollector getMMElementsCollector();
		
	}
	
	/**
	 * Is registered as element of {@link de.evbenia.importing.ui.control.ImportController#undoShadow}
	 */
	private class TransactionWrapper {
		
		boolean deleted;
		
		ITransaction tr;
		
		public TransactionWrapper(ITransaction tr) {
			this.tr = tr;
		}
		

	}
}
