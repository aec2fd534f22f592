package de.evbenia.startup.environment;

/**
 * <p>
 * 	All available components that implement the {@link IApplicationComponent} interface, 
 * 	i.e.&nbsp;which are managed and used by the {@link Environment} are listed here for 
 *  internal access.
 * </p>
 * <p>
 *  Additional components has to be declared in this interface.
 * </p>
 *
 */
public interface ComponentIds {

	/********************* DataLayer ***********************/
	/** The core of the data layer. */
	String PERSISTOR = "RepositoryPersistor"; //$NON-NLS-1$
	
	/********************* Core ***********************/
	/** Contains all loaded and extracted modules within the
	 * 	application. */
	String KERNEL_MGR = "KernelManager"; //$NON-NLS-1$
	/** Offers the entire available meta model to all components. */
	String METAMODEL_MGR = "MetaModelManager";	 //$NON-NLS-1$
	/** Supports the meta model manager by adding type specific
	 *  information to all controlled path types. */
	String CPATH_MGR = "ControlledPathTypeManager"; //$NON-NLS-1$
	/** Responsible for editable history commands, i.e. undo/redo commands. */
	String HISTORY_MGR = "HistoryManager"; //$NON-NLS-1$
	/** Handles cacheing of changes to all elements and performs updates to all
	 * effected base elements. */
	String EDITOR_MGR = "ElementEditor"; //$NON-NLS-1$
	/** Organizes all available views. */
	String VIEWS_MGR = "ViewsManager"; //$NON-NLS-1$
	/** Extends the available TableViewer support of 
	 * SWT&nbsp;JFace. */
	String TABLEVIEWS_MGR = "TableViewsManager"; //$NON-NLS-1$
	/** Connects loaded forms with their diplomated class instances. */
	String FORMS_MGR = "FormsManager"; //$NON-NLS-1$
	/** Holds information for the authenticated user. */
	String CU_MGR = "CurrentUserManager";	 //$NON-NLS-1$
	/** Handles the update and processing of 'future' users entering the application. */
	String ACC_MGR = "AccessControlManager";	 //$NON-NLS-1$
	/** Manages the storing of sessions and also reloading in one of the recent sessions. */
	String SESSION_MGR = "SessionManager";	 //$NON-NLS-1$
	/** Connects all present parametric filters ({@link de.evbenia.session.ParametricFilter 
	 * 	Parametric Filter Definitions}) to their diplomated class instance. */
	String PARAM_FILTERS_MGR = "ParametricFiltersManager"; //$NON-NLS-1$
	/** Handles all table filters. */
	String TABLE_FILTERS_MGR = "TableFiltersManager";	 //$NON-NLS-1$
	/** Allows flexible variable management within {@linkplain de.evbenia.session.ParametricFilter filters} 
	 * 	per {@linkplain de.evbenia.persistence.entities.ElementInterface Base&nbsp;Element.} */
	String VARIABLES_MGR = "VariablesManager";
	/** Handles the section specific control used for all views related to kernel configurations. It is 
	 * 	used to deal with the selection and editing of all corresponding support objects. */
	String ADMIN_VIEW_CTRL = "AdminViewController";
	/** Allows for execution of the backup and restore routines. */
	String BACKUP_MGR = "BackupManager"; //$NON-NLS-1$
	/** Allows for storage of image data used by a variable management. */
	String IMAGE_MGR = "ImageManager"; //$NON-NLS-1$

}; // ~ ComponentIds
