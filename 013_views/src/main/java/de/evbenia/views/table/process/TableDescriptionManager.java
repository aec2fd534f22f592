/*
 * Keeps the table view descriptions and creates new ones. initialize fetches the ViewsManager
 * component, makes a table loader and saver, and registers both with it; when a
 * RepositoryPersistor component exists, it also registers them there and builds the history
 * analyser. The creation methods each build or take a description, add it to a section, publish it
 * through the views manager's events, and mark it dirty. vMgr, loader, saver and dirties are used
 * here but not declared here, so they come from ViewManagerBase.
 */
package de.evbenia.views.table.process;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.process.ViewManagerBase;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.history.TableViewHistoryAnalyser;
import de.evbenia.views.table.persistence.TableDescriptionLoader;
import de.evbenia.views.table.persistence.TableDescriptionSaver;

import java.util.List;

public class TableDescriptionManager
extends ViewManagerBase<TableDescription> {
	
	/**
	 * Stays null when no RepositoryPersistor component exists, since it is only created in the
	 * pers != null branch.
	 */
	public TableViewHistoryAnalyser analyzer;
	
	
	@Override
	public String getId() {
		return "TableViewsManager"; //$NON-NLS-1$
	}

	@Override
	public double getPriorityLevel() {
		return 6.5;
	}
	
	@Override
	public void initialize(Environment env) {
		// pers may be null; the loader and saver still join the views manager, and only the
		// persistor registration and the analyser are skipped.
		RepositoryPersistor pers = 
			(RepositoryPersistor)env.getComponent("RepositoryPersistor"); //$NON-NLS-1$
		
		vMgr = (ViewDescriptionsManager)env.getComponent("ViewsManager"); //$NON-NLS-1$
		
		loader = new TableDescriptionLoader(this);
		vMgr.loaders.add(loader);
		
		saver = new TableDescriptionSaver(this);
		vMgr.savers.add(saver);
		
		vMgr.registerViewManager(TableDescription.class, this);
		

		if (pers != null) {
			pers.registerDataLoader(loader);
			pers.registerDataSaver(saver);
			analyzer = new TableViewHistoryAnalyser(this, pers);
		}
		
		addDirtyListener();
		
	}

	
// Aktionen von Ausserhalb	
	
	public void newImportedTableDescription(Section section, IViewDescription ref, TableDescription desc) {
		// A given section gets desc at index 0. Otherwise the section is looked up from ref; if
		// none is found, desc goes into no section but is still marked loaded, announced and made
		// dirty.
		if (section != null)
			section.allEntries.add(0, desc);
		else {
			section = vMgr.getSection(ref);
			if (section != null)
				CollectionsUtil.add(section.allEntries, desc, ref, true);
		}
			
		desc.state = IViewDescription.LOADED;
		vMgr.assignIds();
		vMgr.viewCreated.changed(desc);
		// Marks the description dirty directly through the dirties map with a null value, not
		// through registerDirtyView.
		dirties.put(desc, null);
		dirty.invalidate();
	}

	///////////////////////////////////////////////////////////////
	// Ende Aktionen von Ausserhalb
	///////////////////////////////////////////////////////////////

	
	public TableDescription createInitialView(Environment env) {

		// Acts only while no section exists; otherwise nothing is created and null is returned.
		if (vMgr.allSections.isEmpty()) {
			
			Section section = vMgr.newSection(null);
			
			MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager"); //$NON-NLS-1$
			// Uses the first type of the metamodel; an empty types list makes get(0) throw
			// IndexOutOfBoundsException.
			TypeDefinition td = mmm.getMetaModel().types.get(0);
	
			TableDescription desc = newViewDescription(section, false);
			desc.setName(I18NMessages.getMessage(I18NKeys.firstView));
			desc.state = IViewDescription.LOADED;
			desc.rootLine.isEditEnabled = true;
			desc.rootLine.path = td.getName();
			ColumnContainer cc = new ColumnContainer();
			cc.typeName = td.getName();
			// Adds one headline and one editable column per simple property, in the same order, so
			// headline i titles column i of the single container. For example, properties name and
			// age give headlines "name" and "age" and column paths "name" and "age".
			for (PropertyDefinition pd : td.getSimpleProperties()) {
				HeadlineDescription hld = new HeadlineDescription();
				hld.title = (pd.getName());
				desc.headlines.add(hld);
				ColumnDescription cd = new ColumnDescription();
				cd.path = pd.getName();
				cd.isEditEnabled = true;
				cc.columns.add(cd);
			}
			desc.columns.add(cc);
			
			vMgr.newDesc = desc;
			
			vMgr.sectionsLoaded.changed();
			
			registerDirtyView(null, desc);
			// Unlike createMergerView, this also saves the view list at once, so the view needs its
			// id first; the list entry is how the view file is found when loading.
			vMgr.assignIds();
			vMgr.saveViewList(0);
			
			// Returns vMgr.newDesc rather than desc, so the result differs from desc only if a
			// sectionsLoaded listener replaced newDesc.
			return vMgr.newDesc;
			
		}
		
		return null;
	}	
	

	
	public TableDescription createMergerView(Environment env, TypeDefinition td, List<String> cols) {
		// Reuses the first section if one exists, else creates one.
		Section section = 
			vMgr.allSections.isEmpty() ? vMgr.newSection(null) :	
				vMgr.getSections().get(0);
		
		TableDescription desc = newViewDescription(section, false);
		desc.setName(I18NMessages.getMessage(I18NKeys.importedData));
		desc.state = IViewDescription.LOADED;
		desc.rootLine.isEditEnabled = true;
		desc.rootLine.path = td.getName();
		ColumnContainer cc = new ColumnContainer();
		cc.typeName = td.getName();
		// The headline title is the last dot-separated segment of the path, while the column keeps
		// the full path. For example, "address.city" gives the headline "city" and the column path
		// "address.city"; a path without dots is used whole.
		for (String path : cols) {
			HeadlineDescription hld = new HeadlineDescription();
			String[] parts = path.split("\\."); //$NON-NLS-1$
			hld.title = parts[parts.length - 1];
			desc.headlines.add(hld);
			ColumnDescription cd = new ColumnDescription();
			cd.path = path;
			cd.isEditEnabled = true;
			cc.columns.add(cd);
		}
		desc.columns.add(cc);
			
		vMgr.newDesc = desc;
			
		vMgr.sectionsLoaded.changed();
			
		registerDirtyView(null, desc);
			
		return desc;
	}
	
	
	
	
	
	
	// Client API
	
	public static String getNewDescHeadlineName() {
		return I18NMessages.getMessage(I18NKeys.newHeadline);
	}	
	

	

	@Override
	public TableDescription doNewViewDescription() {
		return new TableDescription();
	}
	
	@Override
	protected void adaptNewView(TableDescription desc) {
		// Gives each new table a default localized name and makes its root line editable.
		desc.setName(I18NMessages.getMessage(I18NKeys.newTableName));
		desc.rootLine.isEditEnabled = true;		
	}	
	
	
	@Override
	public TableDescription copyViewDescription(TableDescription desc) {
		// Relies on loader being the TableDescriptionLoader set in initialize; the cast fails for
		// any other loader type. The copy is then adjusted against the original.
		TableDescription copy = 
			((TableDescriptionLoader)loader).copyTableDescription(desc);
		adaptCopiedViewDescription(copy, desc);
		return copy;
	}	
	
	
}
