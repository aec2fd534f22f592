/*
 * Keeps table and form descriptions grouped in sections and derives from them what the explorer
 * shows. Every section lives in allSections, and a binding built in the constructor filters these
 * into visibleSections. A listener on allSections watches each section's allEntries and mirrors
 * them into the allViews set, which the lookup, id and history methods search. initialize
 * registers the loader and saver with the repository persistor, and isAllowed decides which
 * commands a user may run on a section or view. The *FromCR methods apply changes that arrive from
 * elsewhere and then reset dirty flags, while commitDirtyElements tidies sections and assigns ids
 * before changes are collected.
 */
package de.evbenia.views.process;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.actions.ActionDistributor;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.CopyElementJob;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.ISetValueTrigger;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.explorer.IExplorerContentManager;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.actions.GetJSONfromTableAction;
import de.evbenia.views.actions.GetTableNamesAction;
import de.evbenia.views.entities.Section;
import de.evbenia.views.forms.entities.FormDescription;
import de.evbenia.views.history.ViewHistoryAnalyser;
import de.evbenia.views.history.ViewHistoryDataRecord;
import de.evbenia.views.jobs.NewViewElementJob;
import de.evbenia.views.persistence.IDescriptionExporter;
import de.evbenia.views.persistence.IDescriptionImporter;
import de.evbenia.views.persistence.ViewDescriptionsLoader;
import de.evbenia.views.persistence.ViewDescriptionsSaver;
import de.evbenia.views.persistence.ViewExplorerMemento;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.persistence.TableDescriptionChangeItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableSet;

/**
 * Stores the Table- and FormDescriptions grouped in sections. Please register a sub-class of {@link ViewManagerBase}
 * instance for each of the supported descriptions.
 *
 */
public class ViewDescriptionsManager implements IApplicationComponent, IExplorerContentManager, IElementManager {

   public static final int VIEW_TYPE = 1;
   public final ChangeTrigger<Void> sectionsLoaded = new ChangeTrigger<>();
   public final ChangeTrigger<IViewDescription> viewCreated = new ChangeTrigger<>();
   /**
    * Holds every section, including empty ones; visibleSections is derived from this list, so
    * structural edits go here rather than to getSections().
    */
   public final TransactionalList<Section> allSections = new TransactionalList<>();
   private TransactionalList<Section> visibleSections = new TransactionalList<>();
   /**
    * Filled only by viewListener from the sections' allEntries lists; as a set it holds a
    * description once even if two sections list it.
    */
   public final ObservableSet<IViewDescription> allViews = FXCollections.observableSet(new HashSet<>());
   /**
    * Sections made by newSection in this session; they stay visible while empty until
    * commitDirtyElements clears the set.
    */
   private final Set<Section> newSections = new HashSet<>();
   private ViewDescriptionsSaver saver;
   public final List<IDescriptionImporter> loaders = new LinkedList<>();
   public final List<IDescriptionExporter> savers = new LinkedList<>();
   /**
    * Keyed by exact runtime class, because copyElement looks up getClass(); a subclass with no
    * registration of its own finds no manager.
    */
   private final Map<Class<? extends IViewDescription>,ViewManagerBase<? extends IViewDescription>> viewManagers = new HashMap<>();
   public ViewExplorerMemento memento;
   public ViewHistoryAnalyser analyzer;
   public final ViewDescriptionsUndoManager undoMgr = new ViewDescriptionsUndoManager(this);
   public TableDescription newDesc;
   public boolean finalDirty;

   /**
    * Within each change chunk, removals are applied before additions, so a set() that replaces one
    * view with another leaves only the new view in allViews.
    */
   private ListChangeListener<IViewDescription> viewListener = c -> {
      while (c.next()) {
         for (IViewDescription view : c.getRemoved()) {
            allViews.remove(view);
         }
         for (IViewDescription view : c.getAddedSubList()) {
            allViews.add(view);
         }
      }
   };

   public ViewDescriptionsManager() {
      // A section passes the filter into visibleSections if it has entries or is in newSections,
      // so a freshly created empty section shows while an emptied old one is hidden.
      ListBinding.bind(allSections,visibleSections,section -> {
         if (section.entries.isEmpty() && !newSections.contains(section)){
            return false;
         } else {
            return true;
         }
      }, section -> section.entries.empty());
      // For each added section the shared viewListener is attached and run, so its entries reach
      // allViews; removed sections lose the listener so later edits to them no longer touch
      // allViews.
      allSections.addListener((ListChangeListener.Change<? extends Section> c) -> {
         while (c.next()) {
            for (Section section : c.getRemoved()) {
               section.allEntries.removeListener(viewListener);
            }
            for (Section section : c.getAddedSubList()) {
               BindUtils.addAndRunListener(section.allEntries,viewListener);
               section.addVisibleViewsListener();
            }
         }
      });
   }

   @Override
   public String getId() {
      return "ViewsManager";
   }

   @Override
   public double getPriorityLevel() {
      return 6.4;
   }

   @Override
   public void initialize(Environment env) {
      // If no RepositoryPersistor is registered, the loader and saver are created but never
      // registered and analyzer stays null.
      RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
      memento = new ViewExplorerMemento(this);
      ViewDescriptionsLoader loader = new ViewDescriptionsLoader(this);
      saver = new ViewDescriptionsSaver(this);
      if (pers != null) {
         pers.registerDataLoader(loader);
         pers.registerDataSaver(saver);
         analyzer = new ViewHistoryAnalyser(this,pers);
      }
      ActionDistributor.getDefault().registerAction(new GetJSONfromTableAction());
      ActionDistributor.getDefault().registerAction(new GetTableNamesAction());
   }

   @Override
   public void start() {

   }

   @Override
   public void dispose() {

   }

   @Override
   public UndoManager getUndoManager() {
      return undoMgr;
   }

   @Override
   public boolean isAllowed(CommandType commandType, JobContext ctx) {
      Object element = ctx.getPrimaryElement();
      // Unregistered users are refused every command before the command type is examined.
      if (!AccessControlObservables.isRegisteredUser()) {
         return false;
      } else if (commandType == NewViewElementJob.COMMAND) {
         if (element instanceof Section) {
            return true;
         } else return (element == null || element instanceof IViewDescription) && ("View".equals(ctx.params) || "Form".equals(ctx.params));
      } else if (commandType == DeleteElementJob.COMMAND && isRequiredType(element,ctx)) {
         // A section can be deleted only when allEntries is empty, hidden entries included; a view
         // is deletable unless it has a protector that denies deletion, and having no protector
         // counts as allowed.
         if (element instanceof Section) {
            return ((Section) element).allEntries.isEmpty();
         } else if (element instanceof IViewDescription) {
            IProtector p = ((IViewDescription) element).getProtector();
            if (p != null && !p.isDeleteEnabled()) {
               return false;
            } else return true;
         }
      } else if (commandType == CopyElementJob.COMMAND && isRequiredType(element, ctx)) {
         return element instanceof IViewDescription;
      } else if (ISetValueTrigger.class.isAssignableFrom(commandType.clazz) && isRequiredType(element, ctx)) {
         if (element instanceof Section) {
            return ((Section) element).isEditable();
         } else if (element instanceof IViewDescription) {
            IProtector p = ((IViewDescription) element).getProtector();
            if (p != null && !p.isEditEnabled()) {
               return false;
            } else return true;
         }
      } else if (commandType == ReorderJob.COMMAND) {
         // Boolean.parseBoolean yields false for null or anything but "true", so a missing
         // parameter takes the non-drag branch, where every view may be reordered; isRequiredType
         // is not consulted for reordering.
         boolean onDrag = Boolean.parseBoolean(ctx.params);
         if (onDrag) {
            if (element instanceof Section) {
               return ((Section) element).isEditable();
            } else if (element instanceof IViewDescription) {
               IProtector p = ((IViewDescription) element).getProtector();
               if (p != null && !p.isEditEnabled()) {
                  return false;
               } else return true;
            }
         } else {
            if (element instanceof Section) {
               return ((Section)element).isEditable();
            } else if (element instanceof IViewDescription) {
               return true;
            }
         }
      }
      return false;
   }

   private boolean isRequiredType(Object element,JobContext ctx) {
      // A null parameter matches any element; otherwise the parameter must name the element's
      // kind, so "Form" with a TableDescription gives false.
      return ctx.params == null ||
            ((element instanceof TableDescription) && "View".equals(ctx.params)) ||
            ((element instanceof FormDescription) && "Form".equals(ctx.params)) ||
            ((element instanceof Section) && ("Section".equals(ctx.params)));
   }

   public void registerViewManager(Class<? extends IViewDescription> clazz, ViewManagerBase<? extends IViewDescription> mgr) {
      viewManagers.put(clazz,mgr);
   }

   @SuppressWarnings("unchecked")
   @Override
   public IManaged copyElement(IManaged element) {
      // Returns null for non-views and for views whose class has no registered manager.
      if (element instanceof IViewDescription) {
         ViewManagerBase<IViewDescription> mgr = (ViewManagerBase<IViewDescription>) viewManagers.get(((IViewDescription) element).getClass());
         if (mgr != null)
            return mgr.copyViewDescription((IViewDescription) element);
      }
      return null;
   }

   public List<TableDescriptionChangeItem> commitDirtyElements() {
      // Empty sections are dropped first, then newSections is cleared so new empty sections are no
      // longer kept visible, and ids are assigned before the undo manager collects the changes.
      removeEmptySections();
      newSections.clear();
      assignIds();
      return undoMgr.collectOverallChanges();
   }

   public void saveViewList(long lastModified) {
      saver.saveViewList(lastModified);
      finalDirty = true;
   }

   private void removeEmptySections(){
      allSections.startTransaction();
      Iterator<Section> it = allSections.iterator();
      while (it.hasNext()){
         Section section = it.next();
         // Tests allEntries rather than entries, so a section whose entries are all hidden is
         // kept.
         if (section.allEntries.isEmpty()){
            it.remove();
         }
      }
      allSections.commitTransaction();
   }

   /**
    * Clears the undo list and the change tracking of every section's entries and of the section
    * list itself.
    */
   public void clearChanges() {
      undoMgr.clearUndoList();
      for (Section section : allSections) {
         section.allEntries.clearChanges();
      }
      allSections.clearChanges();
   }

   public void assignIds() {
      Set<IViewDescription> elements = getAllViews();
      Set<Integer> ids = new HashSet<>();
      // Existing non-zero ids are gathered first so freshly drawn ids cannot collide with them;
      // duplicate ids already present are left as they are.
      for (IViewDescription desc : elements) {
         if (desc.getID() != 0) {
            ids.add(desc.getID());
         }
      }
      for (IViewDescription desc : elements) {
         // Draws random ids from 0 to 9999 until one is free and non-zero; for example, if 1234 is
         // already taken a draw of 1234 is discarded and the loop draws again.
         while (desc.getID() == 0) {
            int id = (int) (Math.random() * 10000);
            if (!ids.contains(id) && id != 0) { // 0 marks a description without id
               ids.add(id);
               desc.setID(id);
            }
         }
      }
   }

   public IViewDescription getViewDescription(int id) {
      // Linear search over a hash set, so if two views share an id the one returned depends on
      // iteration order.
      for (IViewDescription desc : allViews) {
         if (desc.getID() == id) {
            return desc;
         }
      }
      return null;
   }

   public IViewDescription getViewDescription(String name) {
      if (name != null) {
         for (IViewDescription desc : allViews) {
            if (name.equals(desc.getName())) {
               return desc;
            }
         }
      }
      return null;
   }

   @Override
   public ChangeTrigger<Void> structureLoadedTrigger() {
      return sectionsLoaded;
   }

   @Override
   public ChangeTrigger<? extends IExplorerEntry> elementCreatedTrigger() {
      return viewCreated;
   }

   public TransactionalList<Section> getSections(){
      return visibleSections;
   }

   public Set<IViewDescription> getAllViews() {
      return allViews;
   }

   /**
    * Collects only the entries lists of visible sections, in section order, keeping
    * TableDescriptions and dropping other view kinds.
    */
   public List<TableDescription> getAllVisibleTableViews() {
      List<TableDescription> result = new LinkedList<>();
      visibleSections.stream().forEach(section -> result.addAll(
         section.entries.stream()
            .map(entry -> (entry instanceof TableDescription) ? (TableDescription)entry : null)
            .filter(e -> e != null)
            .collect(Collectors.toList())));
      return result;
   }

   public Section getSection(IViewDescription desc) {
      for (Section section : allSections) {
         if (section.allEntries.contains(desc)) {
            return section;
         }
      }
      return null;
   }

   public Section getSection(String name) {
      for (Section section : allSections) {
         // Matches against getOrigName, not necessarily the current name.
         if (section.getOrigName().equals(name)) {
            return section;
         }
      }
      return null;
   }

   public Section getLastVisibleSection(){
      return (!visibleSections.isEmpty()) ?
            visibleSections.peek() : null;
   }

   /**
    * Numbers the explorer rows flatly, each visible section taking one row before its entries.
    * With sections A (two entries) and B, the second entry of B is found at 0+2, then 3, plus 1+1,
    * giving 5.
    */
   public int getIndex(IExplorerEntry entry) {
      Section ref = getSection((IViewDescription)entry);
      int index = -1;
      for (Section section : visibleSections) {
         index++;
         if (section == ref) {
            index += ((ref.entries.indexOf(entry)) + 1);
            return index;
         } else {
            index += section.entries.size();
         }
      }
      // Also reached when the entry's section is not visible or the entry has no section.
      return -1;
   }

   public Section newSection(Section ref){
      if (AccessControlObservables.isRegisteredUser()) {
         // sectionsLoaded fires when the first section is created, and that first section gets the
         // default name instead of the new-section name.
         if (allSections.isEmpty()) sectionsLoaded.changed();
         String name = I18NMessages.getMessage(allSections.isEmpty() ? I18NKeys.defltSectionName : I18NKeys.newSectionName);
         Section section = doCreateNewSection(name);
         // Added to newSections before insertion so the visibility filter already keeps it while
         // it is empty.
         newSections.add(section);
         CollectionsUtil.add(allSections, section, ref, true);
         return section;
      } else {
         return null;
      }
   }

   public Section doCreateNewSection(String name) {
      Section section = new Section();
      section.setManager(this);
      section.setName(name);
      section.allEntries.getDeletedEntries();
      return section;
   }

   public void newSectionFromCR(String name, int index) {
      // Sections created from incoming changes are not put into newSections, so they are hidden
      // while empty, and their dirty flag is reset after insertion.
      Section section = doCreateNewSection(name);
      allSections.add(index,section);
      section.resetDirty();
   }

   public void moveSectionFromCR(String name, int index) {
      Section section = getSection(name);
      CollectionsUtil.addUnique(allSections, index, section);
      section.resetDirty();
   }

   public void renameSectionFromCR(String oldName, String newName) {
      Section section = getSection(oldName);
      if (section != null) {
         section.setName(newName);
         section.resetDirty();
      }
   }

   public void deleteTableDescriptionFromCR(Section section, IViewDescription desc){
      // The view is only flagged deleted and marked clean; it stays in its section's lists, and
      // the section argument is not used.
      desc.setDeleted(true);
      desc.resetDirty();
   }

   public String renameTableDescriptionFromCR(IViewDescription desc, String newName){
      String oldName = desc.getName();
      desc.setName(newName);
      return oldName;
   }

   public void moveDescFromCR(IViewDescription desc, Section oldSection, Section newSection, int index){
      // Removing before inserting means that when both sections are the same, index refers to the
      // list without the view.
      oldSection.allEntries.remove(desc);
      newSection.allEntries.add(index, desc);
      desc.resetDirty();
   }

   @SuppressWarnings("unchecked")
   public void exchangeDescription(IViewDescription newDesc, IViewDescription oldDesc) {
      // Does nothing if oldDesc is in no section; otherwise the new view takes the old one's
      // position and protector, and the set() makes viewListener swap them in allViews.
      Section section = getSection(oldDesc);
      if (section != null) {
         int pos = section.allEntries.indexOf(oldDesc);
         newDesc.exchangeProtector((IViewProtector)oldDesc.getProtector());
         section.allEntries.set(pos,newDesc);
      }
   }

   /**
    * Checks whether the given history record may be published: section creations follow the section,
    * view changes are public unless the view is personal.
    * @param record The record to check
    * @return true if the record is public
    */
   public boolean isPublic(ViewHistoryDataRecord record) {
      // A section or view that cannot be found makes getSection or getViewDescription return null;
      // the resulting exception is caught and the record is treated as not public.
      try {
         switch (record.key) {
            case sectionCreated:
               return getSection(record.newName).isPublic();
            case viewCreated:
            case viewRenamed:
            case viewMoved:
            case lineRuleChanged:
            case columnRuleChanged:
            case variablesChanged:
            case layoutChanged:
               return !getViewDescription(record.viewId).isPersonal();
            default:
               return false;
         }
      } catch (Exception e) {
         return false;
      }
   }
}
