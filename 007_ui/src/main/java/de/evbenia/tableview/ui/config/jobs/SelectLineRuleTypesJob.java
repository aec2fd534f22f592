/*
 * Toggles a pop-up FixValueEditor for choosing the type or relation of a line's rule. execute
 * finds the line from a rule field's presenter, the primary element or the clicked row. It hides
 * the editor if one is showing and otherwise opens one at the anchor. The offered names depend on
 * the line's parent types, and a committed text goes to the line's rule manager.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.layout.Region;

public class SelectLineRuleTypesJob extends Job {

	public static final CommandType COMMAND = new CommandType(SelectLineRuleTypesJob.class);
	
	/**
	 * Shared by every execution, so a second execute while the editor shows closes it.
	 */
	public static FixValueEditor<Void, String> editor;

	public void execute(JobContext ctx) {
		Node node = ctx.anchor;
		Object presenter = node.getProperties().get(IPresenter.class);
		// From a rule field the line is the field's; from the dialog's icon bar it is the selected line.
		Object facade = presenter instanceof NavRuleField<?> ? ((NavRuleField<?>) presenter).facade : ctx.getPrimaryElement();
		// From the curtain's own menu the line is the first one of the clicked row's type.
		List<LineFacade> rowLines = facade instanceof LineFacade ? null : ConfigViewJobSupport.linesOfClickedRow(ctx);
		if (rowLines != null) {
			// An empty row yields null, and then nothing opens.
			facade = rowLines.isEmpty() ? null : rowLines.get(0);
		}
		if (facade instanceof LineFacade) {
			if (editor!=null && editor.isShowing()) {
				if (editor!=null && editor.isShowing())
					FXRunner.run(()->editor.hide());
			} else
				openFixValueEditor((Region) node,(LineFacade)facade);
		}
	}

	private void openFixValueEditor(Region region, LineFacade facade) {
		List<TypeDefinition> parents = facade.getParentTypes();
		List<String> paths = null;
		// With parent types, the options are the relation names that lead to a type outside the
		// parents. For example, with parents [Car, Engine], Car's relation to Engine is skipped
		// but one to Person is offered.
		if (!parents.isEmpty()) {
			paths = new ArrayList<>();
			for (int i=0;i<parents.size();i++) {
				TypeDefinition td = parents.get(i);
				for (PropertyDefinition rel : td.getRelations()) {
					if (!parents.contains(rel.getType()))
						paths.add(rel.getPropName());
				}
			}
		} else
			paths = facade.getRuleManager().getContext().getMmm().getMetaModel()
						.types.stream().map(type->type.getName()).collect(Collectors.toList());
		// The options are copied into a variable that is not reassigned so the lambda can capture
		// them.
		List<String> options = paths;
		editor = new FixValueEditor<Void, String>(v->options,null);
		editor.onCommit = text -> facade.getRuleManager().applyText(text);
		IOperand path = facade.getPath();
		// The current path's resulting type name is preselected, or null when the line has no
		// path.
		TypeDefinition current = path!=null ? path.getResultingType() : null;
		String name = current!=null ? current.getName() : null;
		FXRunner.run(()->editor.show(region,null,name));
	}
	
}
