package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ui.rule.view.NavRuleField;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * This job is called when the user selected the property section. For a new type the
 * {@link FreeTextEditor} is opened directly, otherwise a proposal list is shown that may also contain a choice
 * guiding the user to the {@link FreeTextEditor}, where free text can be entered as new property.
 */
public class SelectOrCreatePropertyJob extends Job {

	/** Where this job has to be executed. */
	public static final CommandType COMMAND = new CommandType(SelectOrCreatePropertyJob.class);

	@Override
	public void execute(final JobContext ctx) {
		final Node node = ctx.anchor;
		// The presenter is looked up in the anchor node's properties. Anchors whose presenter is
		// not a NavRuleField are ignored, and then the job does nothing.
		final Object presenter = node.getProperties().get(IPresenter.class);
		if (presenter instanceof NavRuleField) {
			final NavRuleField<?> field = (NavRuleField<?>) presenter;
			final IRuleFacade facade = field.facade;

			// For a new type the proposal list is skipped, and free text is asked for at the
			// clicked position.
			if (facade.isNewType()) openFreeTextEditor(field, facade, ctx.getClickedAt());
			else openFixValueEditor(field, facade);
		}
	}

	/**
	 * This method displays the {@link FreeTextEditor} for the provided field. If it is opened from a choice
	 * of the {@link FixValueEditor}, the provided clickedAt will be {@code null}.
	 * 
	 * @param field being the field that was edited recently
	 * @param facade being the connected {@link IRuleFacade}
	 * @param clickedAt the position that was clicked - can be null
	 */
	private void openFreeTextEditor(final NavRuleField<?> field, final IRuleFacade facade, final Point2D clickedAt) {
		final FreeTextEditor editor = new FreeTextEditor();
		// A null commit becomes an empty string, and surrounding whitespace is trimmed before the
		// text reaches the rule manager.
		editor.setOnCommit(text -> facade.getRuleManager().applyText(Objects.toString(text, "").trim()));
		editor.show(field.getRegion(), facade.getRuleManager().getText(), clickedAt);
	}

	/**
	 * Default way to query property names. If the property creating choice was selected, this method will open
	 * {@link FreeTextEditor}. Otherwise the selected string is applied to the rule manager.
	 * 
	 * @param field the connected {@link NavRuleField}
	 * @param facade being the linked {@link IRuleFacade}
	 */
	private void openFixValueEditor(final NavRuleField<?> field, final IRuleFacade facade) {
		final Function<Void, List<String>> elementSupplier = x -> facade.getPropertyProposals();
		final FixValueEditor<Void, String> editor = new FixValueEditor<>(elementSupplier, null);
		editor.onCommit = proposal -> {
			// The property-creating choice is never applied as text. It reopens input as free text
			// with a null position, because the choice comes from the list rather than a click.
			if (facade.isPropCreatingChoice(proposal)) openFreeTextEditor(field, facade, null);
			else facade.getRuleManager().applyText(proposal);
		};
		final IOperand path = facade.getPath();
		// A missing path, or a path without a resulting property definition, leaves name null. The
		// list is then shown with a null current name.
		final PropertyDefinition current = path != null ? path.getResultingPropDef() : null;
		final String name = current != null ? current.getName() : null;
		// Only the showing goes through FXRunner.run. The editor and its commit handler are set up
		// on the calling thread.
		FXRunner.run(() -> {
			editor.show(field.getRegion(), null, name);
		});

	}
}
