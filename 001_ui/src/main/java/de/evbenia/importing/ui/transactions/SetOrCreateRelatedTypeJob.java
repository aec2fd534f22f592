package de.evbenia.importing.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.CreateMMElementsCollector;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.PathFinder;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.RelationFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Sets, creates or renames the type assigned to a column. Property jobs collected during execute
 * run inside this transaction before it is committed.
 */
public class SetOrCreateRelatedTypeJob extends Transaction implements ImportController.IMMEditOnTheFlyJob {

	public static CommandType COMMAND = new CommandType(SetOrCreateRelatedTypeJob.class);

	private II18nMsg msg;
	private CreateMMElementsCollector mmElements;
	
	private PropertyMappingFacade facade;
	
	private TypeDefinition oldType;
	private TypeFacade toRename; // rename this type and update name in rules
	private TypeFacade newlyCreated;
	
	private Boolean isTheChampionColumn;
	
	private PropertyFacade oldProp;
	private boolean becameChampion;
	
	public void execute(JobContext ctx) {

		facade = (PropertyMappingFacade) ctx.getPrimaryElement();
		ImportController controller = facade.getController();
		TypeDefinition baseTd = facade.getBaseTd();
			
		String name = ctx.params;
		// The previous name is kept to detect the on-the-fly placeholder entries.
		String previous = facade.nameToSet;
		facade.nameToSet = name;
		
		oldType = facade.getType();
		
		// For an unchanged name, the placeholder is restored. If the column already has a champion
		// state, the method returns without recording a transaction.
		if (name.equals(oldType != null ? oldType.getName() : "")) {
			// unchanged propMapping?
			if (I18NKeys.newTypeOnTheFly.getText().equals(previous)
					|| I18NKeys.renameTypeOnTheFly.getText().equals(previous))
				facade.nameToSet = previous;
			if (facade.isChampion() != null)
				return;
		}
		
		// Choosing a placeholder entry only switches the column to the text editor, with no
		// metamodel change.
		if (I18NKeys.newTypeOnTheFly.getText().equals(name) 
				|| I18NKeys.renameTypeOnTheFly.getText().equals(name)) {
			facade.useTypeTextEditor.set(true);
			return;
		}
		this.facade.useTypeTextEditor.set(false);
		
		
		MMEditorController editor = 
				controller
				.getMMEditorController();

		boolean mmIsEditEnabled = controller.startMMTransaction(null);

		List<JobContext> propJobs = new LinkedList<>();
		
		try {
			TypeDefinition td = editor.mmm.getType(name); // existing type

			isTheChampionColumn = facade.isChampion();
			// A null champion state is treated as champion.
			if (isTheChampionColumn == null) isTheChampionColumn = true; // new type is always champion

			if (td != null) { // existing type selected in dialog
				TypeFacade tempType = facade.getTempTypeFacade();
				
				if (isTheChampionColumn)
				{
				
					// insert new type as champion for column,
					//	 delete property chain if column is champion,
					//	 delete temp type,
					boolean sameName =
							tempType != null && name.equals(tempType.getName())
							|| 
							baseTd != null && name.equals(baseTd.getName());
							// next can only happen from UI if deleted base type is selected
					if (!sameName) {
						// Records the siblings whose type differs from the old base before the
						// base is replaced. They are reattached below and reapplied by redo.
						for (PropertyMappingFacade sibling: facade.getSiblingList())
							if (sibling != facade && sibling.getType() != baseTd) // forward
								relations.add(new AbstractMap.SimpleEntry<>(sibling, sibling.getType()));
					}

					this.facade.setNewBaseType(td);

					// msg is set before returning, so the finally block still records this job.
					if (sameName) {  // new name equals  
							// user wants to keep temp type

							msg = new I18NMessage(I18NKeys.confirmType, name);
							return;
					}

					if (tempType != null && mmIsEditEnabled)
						controller.deleteTempType(tempType);

					for (Map.Entry<PropertyMappingFacade, TypeDefinition> e: relations) {
						PropertyMappingFacade sibling = e.getKey();
						TypeDefinition sTd = e.getValue();
						// Only new sibling types get a relation from the selected type, and only
						// if none exists yet.
						if (sTd != null && controller.isNewType(sTd) && PathFinder.getRelation(td, sTd) == null)
							controller.createNewRelation(td, sTd.getName());
						sibling.setType(sTd);
					}
					msg = new I18NMessage(I18NKeys.replaceType, name);
					return;
				}
				
					// update forward in square (champ to column T=t) and children's T=t 
					if (baseTd != td
							&& PathFinder.getRelation(baseTd, td) == null
							&& mmIsEditEnabled) { 
						
					// relate name instead of baseTd, remove if unnecessary
					// e.g. [= t.p1, = t.p2, = t.p3] -> [= T.t.p1]
						if (controller.isNewType(td) || controller.isNewType(baseTd)) { 
							// else would create invalid edge between two existing types in the metamodel
							
							TypeDefinition currentType = facade.getType();

							// The relation from the old base to the current type is deleted only
							// when no other sibling still uses that type.
							if (currentType != baseTd) {
								if (controller.isNewType(baseTd)) { // remove relation from baseTd to currentType
									{

										
										boolean stillNeeded = false;
										for (PropertyMappingFacade sibling: facade.getSiblingList())
											if (sibling != facade 
													&& sibling.getType() == currentType) { // has old relation 
												stillNeeded = true; // currentType still needed
												break;
											}
										if (!stillNeeded && currentType != null) { 
											// unsolved problem: relation args should stay the same
											// else currently slated relations may break after deleting others
											// CheckModel does not catch such temporary invalid states.
											TypeFacade tf1 = editor.getTypeFacade( baseTd.getName());
											TypeFacade tf2 = editor.getTypeFacade(currentType.getName());
											RelationFacade rel = editor.getRelation(tf1, tf2);
											if (rel != null) rel.deleteRelation();
										} 
									}

								}
							}

							controller
								.createNewRelation(baseTd, name);
						} else {
							// msg is still null on this path, so the finally block records no
							// transaction.
							Logger.showMessage(
									I18NKeys.cannotRelateExistingTypes
									);
							return;
						}
					}

				this.facade.setType(td);

				// Runs after setType so that the reapplied local rule resolves against the new
				// type.
				JobContext propJob = moveProperty();
				if (propJob != null)
					propJobs.add(propJob);
				msg = new I18NMessage(I18NKeys.setType, name);
				
			} else {
				// && binds tighter than ||, so the type is renamed after an earlier rename
				// placeholder, or for a champion column whose type is new.
				if (I18NKeys.renameTypeOnTheFly.getText().equals(previous)
							||
						isTheChampionColumn 
							// updates the champion pd.getType, if it equals oldName
						&& facade.isNewType()) {
					// 1st case: top []-row gets another name
					// renaming new instance, did not come from dialog	

					
					if (facade.getType() != null) {
						toRename = editor.getTypeFacade(
								facade.getType().getName());

						msg = new I18NMessage(I18NKeys.renameType,
								name);
					}
					if (toRename == null) { // there is no champion
						toRename = facade.getTempTypeFacade();
						msg = new I18NMessage(I18NKeys.newType, name);
					}

					if (toRename != null && !toRename.isDeleted()) {
						// The adapted name, not the requested one, is used for the rename and for
						// the relation names.
						name = editor.adaptTypeName(name, toRename);
						
						controller.renameType(toRename, name); // do rename
					}
					
					if (toRename != null && isTheChampionColumn != null && isTheChampionColumn) {
						facade.setNewBaseType(toRename.td);
					} else if (toRename != null) {
						// update this type in relations
						List<PropertyDefinition> rels = 
								toRename.td.getRelations();

						for (PropertyDefinition rel: rels) {
							RelationFacade typeRel = editor.getRelation(toRename,
									editor.getTypeFacade(rel.getType())				
									); 
							// The second argument tells which end of the relation this definition
							// is.
							typeRel.renameRelation(name, typeRel.getPd1() == rel);
						}
						updateRuleTexts();
					}
				} else {
					
					// 2nd case: name of child temp type; there is a base type
					// relate to former type if existing, then create new type & relation to oldType...
					// set champion and new type as col's type, register champion, delete temp, 
					// move assigned property if existing, ...
						// rename relation if temp type has siblings
					// oldProp: delete or merge rule
					// MergeCriteria?
					if (isTheChampionColumn) {
						newlyCreated = controller.createNewType(name);
						this.facade.setType(newlyCreated.td);
						this.facade.setNewBaseType(newlyCreated.td);

						// create jobs to adapt paths
						for (PropertyMappingFacade sibling: facade.getSiblingList()) {
							// Siblings with a blank full path are skipped. The job parameter is
							// the sibling's local rule text, which the property job treats as the
							// previous rule.
							String text = sibling.pm.getRuleManager().getText();
							
							if (text.isBlank()) continue;
							
							JobContext propJob = new JobContext(sibling);
							propJob.params = sibling.getRuleManager().getText();
							propJobs.add(propJob);
						}

					} else {
						
						TypeFacade tempType = this.facade.getTempTypeFacade(); 
						if (tempType != null) { // update C=T between tempType and type 
							td = this.facade.getType();
							if (td != null) { 
								TypeFacade tf = editor.getTypeFacade(td);
								RelationFacade rel = editor.getRelation(tempType, tf);
								// The old relation from the temp type to the column's type is
								// removed before the new relation is created.
								if (rel != null) controller.deleteRelation(rel);
							}
						}
						
						newlyCreated = controller
								.createNewRelation(baseTd, name);
						if (newlyCreated != null) {
							facade.registerNewType(newlyCreated);
							// actual change; property will remain in base type..
							JobContext propJob = moveProperty();
							if (propJob != null)
								propJobs.add(propJob);

						}
							
					}
					msg = new I18NMessage(I18NKeys.newType, name);
				}
			}
		} finally {
			// This runs on every return, so champion registration and closing the metamodel
			// transaction always happen. The job is recorded only when msg is set.
			becameChampion = facade.registerAsChampion();
			mmElements = controller.endMMTransaction();
			if (msg != null) {
				controller.addTransaction(this);
				
				for (JobContext propJob: propJobs) {
					// These run between addTransaction and commitTransaction, so their changes are
					// part of this transaction.
					SetOrCreatePropertyJob.COMMAND.execute(propJob);
				}

				controller.commitTransaction();
				controller.refreshMappingAssignment(true);	
			}
		}
	}

	/**
	 * Creates a job to check propMap's assigned property, 
	 * combines localName with oldProp's name and reassigns it if necessary. 
	 * Has to use relation chain, e.g. to recreate oldProp's 
	 * relations on harmonization or merge
	 * @return
	 */
	private JobContext moveProperty() {
		// Deletes the old property and clears the selection, then returns a job that reapplies the
		// local rule. Returns null when the local rule is blank, or when there is no old property
		// and the column type is not the newly created type.
		ImportController controller = facade.getController();
		String localRule = facade.getRuleManager().getText();
		oldProp = facade.getNewProp();
		if (!localRule.isBlank() && (
				oldProp != null
				||
				newlyCreated != null && newlyCreated.td == facade.getType())) {
			// renew rule (text only) if depending on new Type
			controller.deleteProperty(oldProp); // might add relations (also created!) to rule
			facade.setNewProp(null);
						
			JobContext propJob = new JobContext(facade);
			propJob.params = localRule;
			
			return propJob;
		}
		return null;
	}

	/**
	 * After a relation rename the mappings' rule texts still name the relation as before; they are
	 * rewritten from their paths, which follow the rename.
	 */
	private void updateRuleTexts() {
		if (toRename != null && !isTheChampionColumn)
			for (PropertyMappingFacade sibling: facade.getSiblingList())
				sibling.pm.getRuleManager().takeOverActivatedIndentString();
	}

	public II18nMsg getMsg() {
		return msg;
	}

	@Override
	public CreateMMElementsCollector getMMElementsCollector() {
		return mmElements;
	}

	/**
	 * Filled only on the champion path for an existing type. Redo reads it to reapply the sibling
	 * types.
	 */
	private List<Map.Entry<PropertyMappingFacade, TypeDefinition>> relations = new LinkedList<>();
	
	@Override
	public void undo() {
		super.undo();
		
		if (mmElements != null)
			mmElements.undo();
		updateRuleTexts();
		if (becameChampion)
			facade.tm.champion = null;
		
		TypeDefinition old = oldType;
		TypeDefinition t = facade.getType();
		if (oldProp != null) { // change of new property in col
			facade.setNewProp(oldProp);
		}
		if (newlyCreated != null) {
			facade.setType(oldType);
			// Removed from the controller's new types. Redo adds it back.
			facade.getController().newTypes.remove(newlyCreated.td);
			
		} else if (toRename == null) {
			facade.setType(oldType);
			
		}
		
		// The current type is swapped into oldType so that redo can reapply it.
		oldType = t;
		
		if (isTheChampionColumn != null && isTheChampionColumn)
		facade.setNewBaseType(old);
		
		facade.getController().refreshMappingAssignment(true);	
	}

	@Override
	public void redo() {
		if (mmElements != null)
			mmElements.redo();
		updateRuleTexts();

		TypeDefinition t = facade.getType();
		if (oldProp != null) {
			facade.setNewProp(null);
		}
		
		if (isTheChampionColumn != null && isTheChampionColumn)
		facade.setNewBaseType(oldType);
		
		if (newlyCreated != null) {
			facade.getController().newTypes.add(newlyCreated.td);
			facade.setType(newlyCreated.td);
			
		} else if (toRename == null) {
			facade.setType(oldType);
			
		}
		oldType = t;

		if (becameChampion)
			facade.registerAsChampion();

		for (Map.Entry<PropertyMappingFacade /*sibling*/, TypeDefinition> e: relations) {
			PropertyMappingFacade sibling = e.getKey();
			TypeDefinition sTd = e.getValue();
			sibling.setType(sTd);
		}

		super.redo();
		facade.getController().refreshMappingAssignment(true);
	}
	
}
