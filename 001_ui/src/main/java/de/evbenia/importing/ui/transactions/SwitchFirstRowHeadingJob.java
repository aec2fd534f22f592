package de.evbenia.importing.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.facades.TypeMappingFacade;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.metamodel.process.PathFinder;

import java.util.ListIterator;

/**
 * This job is used to switch the import of the first line as a source table heading.
 * These heading, if inserted, correspond to the already specified properties. By using
 * this command, the import can ignore the first line or use it to set and possible 
 * create the properties.
 * This command currently only supports one type mapping, which limits the {@link ImportController}:
 * <ul>
 * <li> it can only cope with one open source table at a time.
 * <li> only one (prospective and existing) type can be inserted for an import.
 * </ul>
 *
 */
public class SwitchFirstRowHeadingJob extends Transaction {

	public SwitchFirstRowHeadingJob() {
		sameThread = false;
		msg = I18NKeys.useFirstRowHeadings;
	}
	
	static public final CommandType COMMAND = new CommandType(SwitchFirstRowHeadingJob.class);

	
	private ImportController controller;
	private II18nMsg msg;

	synchronized public void execute(JobContext ctx) {
		controller = (ImportController)PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
		if( controller == null )
			controller = (ImportController)ctx.properties.get(ImportController.class);
		
		// Only exactly one type mapping is supported. With any other count, or while loading,
		// nothing happens.
		if( controller == null || controller.typeMappings.size() != 1 )
			return;

		if( controller.isLoading())
			return;

		//Check for previous similar jobs first ...
		int i=0;
		// i counts transactions newer than the latest switch job. For undo list [A, Switch, B, C],
		// i is 2, so chainUndo(controller, 3) undoes C, B and the switch. If no switch is found, i
		// equals the list size.
		ListIterator<ITransaction> it = controller.undoList.listIterator(controller.undoList.size());
		while( it.hasPrevious()) {
			ITransaction tr = it.previous();
			if( tr instanceof SwitchFirstRowHeadingJob )
				break;
			i++;
		}
		if( i < controller.undoList.size()) {
			UndoService.getDefault().chainUndo(controller, i+1);
			return;
		}
		i=0;
		it = controller.redoList.listIterator(controller.redoList.size());
		while( it.hasPrevious()) {
			ITransaction tr = it.previous();
			if( tr instanceof SwitchFirstRowHeadingJob )
				break;
			i++;
		}
		if( i < controller.redoList.size()) {
			UndoService.getDefault().chainRedo(controller, i+1);
			return;
		}
		
		//OK, no previous job ... set properties accordingly
		if( controller.hasData()) {
			// The job is registered before the headline is applied and the property jobs run, and
			// it is committed after the loop.
			controller.addTransaction(this);
			
			TypeMappingFacade tm = controller.typeMappings.get(0);
			controller.useFirstLineAsHeadline();
			
			//Set the property paths
			for( PropertyMappingFacade pm : tm.container.mappings ) {
				if( pm.getPath() == null ) {
					CellWrapper cell = controller.firstRow.getCell(pm.column.mapping);
					// A missing cell counts as blank text, and its mapping is skipped.
					String text = (cell != null)?cell.getText():"";
					
					if( ! text.isBlank()) {
					
						JobContext ctx2 = new JobContext(pm);
						// Holds the rule text from before the setText below.
						ctx2.params = pm.getRuleManager().getText();

						//In case we found a property with the right type, use this as path we can then
						//finetune the property name with our chosen creation routine
						pm.setText( text );
						// Rejected text of the form Type.rest becomes the path from the base type
						// to Type, followed by .rest. Otherwise the name is adapted.
						if( pm.getRuleManager().hasError()) {
							boolean good = false;
							int pos = text.indexOf(".");
							if( pos >= 0 ) {
								String typeName = text.substring(0, pos);
								TypeDefinition td = controller.getMmm().getType(typeName);
								if( td != null ) {
									PathFinder finder = new PathFinder();
									String path = finder.findPath(pm.getBaseTd(), td);
									if( path != null ) {
										pm.setText(path+text.substring(pos));
										good = true;
									}
								}
							}
							if( ! good )
								pm.setText(MetaModelManager.adaptName(text));	
						}
						
						SetOrCreatePropertyJob.COMMAND.execute(ctx2);
					}
				}
			}

			controller.commitTransaction();
		}
	}

	@Override
	public void undo() {
		// Undo reverses the order of execute by undoing the property changes first, then the
		// heading row. Redo applies the heading row first.
		super.undo();
		controller.resetFirstLine();
	}
	
	@Override
	public void redo() {
		controller.useFirstLineAsHeadline();
		super.redo();
	}
	
	public II18nMsg getMsg() {
		return msg;
	}

}
