/*
 * Manages form descriptions on top of the generic view manager base. It hooks a form loader and
 * saver into the shared views manager and, when present, into the repository persistor. It
 * supplies what is specific to forms: the default XML content of a new form, its default name and
 * the copying of content. Newly imported forms are flagged dirty at once.
 */
package de.evbenia.views.forms.process;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.entities.FormDescription;
import de.evbenia.views.forms.persistence.FormDescriptionLoader;
import de.evbenia.views.forms.persistence.FormDescriptionSaver;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.process.ViewManagerBase;

/** This class manages forms descriptions.
 *
 */
public class FormDescriptionManager extends ViewManagerBase<FormDescription> {

	public String getId() {
		return "FormsManager";
	}

	public double getPriorityLevel() {
		return 6.55;
	}

	/**
	 * The views manager is used without a null check, so the environment must provide it. The
	 * repository persistor is optional and only receives the loader and saver when found. The
	 * dirty listener is added after all registrations.
	 */
	public void initialize(Environment env) {
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		vMgr = (ViewDescriptionsManager) env.getComponent("ViewsManager");
		loader = new FormDescriptionLoader(this);
		vMgr.loaders.add(loader);
		saver = new FormDescriptionSaver(this);
		vMgr.savers.add(saver);
		vMgr.registerViewManager(FormDescription.class, this);
		
		if (pers!=null) {
			pers.registerDataLoader(loader);				
			pers.registerDataSaver(saver);
		}
		
		addDirtyListener();
	}
	
	public FormDescription newImportedFormDescription(Section section, IViewDescription ref) {
		// A reference view takes precedence; the section is used only when ref is null.
		FormDescription desc = ref!=null?newViewDescription(ref, false):newViewDescription(section, false);

		// Storing the description in dirties and invalidating dirty marks the imported form as
		// unsaved.
		dirties.put(desc, null);
		dirty.invalidate();
		return desc;
	}
	
	@Override
	public FormDescription doNewViewDescription() {
		FormDescription desc = new FormDescription();
		// Every new form starts as an XML document whose single root element is an empty
		// RuledAnchorPane.
		desc.content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
				"<?import de.evbenia.forms.ui.controls.RuledAnchorPane?>\r\n" + 
				"<RuledAnchorPane/>";
		return desc;
	}
	
	@Override
	protected void adaptNewView(FormDescription desc) {
		desc.setName(I18NMessages.getMessage(I18NKeys.newFormName));
	}
	
	@Override
	public FormDescription copyViewDescription(FormDescription desc) {
		// The copy starts from a fresh description, so only content is taken over here; any
		// further copying is left to adaptCopiedViewDescription.
		FormDescription copy = doNewViewDescription();
		copy.content = desc.content;
		adaptCopiedViewDescription(copy, desc);
		return copy;
	}
}
