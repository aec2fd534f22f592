package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.ClippedContainer;
import de.evbenia.model.ruleparsing.entities.MMComponentProposal;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;

import javafx.animation.Transition;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ListCell;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;
import javafx.util.Duration;

/**
 * Used to process a selected navigation path chain proposal. Proposals can be a name, a function,
 * but also a simple String/number/etc. The item's text is then used to extend or replace the existing
 * segment, or add it, if the current text is empty.
 *
 */
public class ProcessNavPathProposalJob extends BaseNavPathChangeJob {
	
	public ProcessNavPathProposalJob() {
		sameThread = false;
	}

	public static final CommandType COMMAND = new CommandType(ProcessNavPathProposalJob.class);

	@Override
	public void execute(JobContext ctx) {
		super.execute(ctx);
		MMComponentProposal proposal = null;
		Node cell = ctx.anchor;
		
		if (cell instanceof ListCell) {
			// Cell items are assumed to be MMComponentProposal. These casts are unchecked.
			proposal = ((ListCell<MMComponentProposal>)cell).getItem();
		} else if (cell instanceof TreeCell) {
			proposal = ((TreeCell<MMComponentProposal>)cell).getTreeItem().getValue();
		}
		
		if ((proposal != null) && (proposal.text != null)) {	
			// The flight animation runs on the FX thread, independently of the edit below.
			FXRunner.run(()->fly(cell, board.getSelected()));
			// proposal is reassigned above and cannot be captured by the lambda, so an effectively
			// final copy is used.
			MMComponentProposal chosen = proposal; 

			// wait for animation to be completed (done in separate thread)
			ExecutionEngine.runInNewThread(200L, () -> {
				processPropertyProposal(chosen, ctx);
				controller.addAndCommitTransaction(this);
			});
		}
	}
	
	private void processPropertyProposal(MMComponentProposal proposal, JobContext ctx) {
		controller.proposalToBeAbsorbed = true;

		RuleElement selected = controller.getSelected();
		board.proposalFilterText.setText("");
		
		// If the rule was empty, the proposal text becomes the whole rule and no element is
		// needed.
		if (controller.setTextIfEmpty(proposal.text)) {
			// nothing to do here, since initial text was set
			return;
		}
		
		if (selected == null) {
			// since we have no element for insertion, we premature end here
			return;
		}
		
		// names and fix values are replaced by names or extended by functions with a leading point;
		// with control pressed, the element is wrapped as parameter of the function
		
		if (selected instanceof Placeholder) {
			setText(selected, proposal.getText());
		} else {
			ITokens type = selected.getType();
			if ((type == Tokens.NAME) || (Tokens.fixValueTokens.contains(type))) {
				if (proposal.isName) {
					setText(selected, proposal.text);
					selected.nextSegment = null;
				} else if ((proposal.function != null)){
					if ((ctx.event instanceof MouseEvent) && ((MouseEvent) ctx.event).isControlDown()) {
						// wrap the selected element as parameter of the function
						setText(selected, new StringBuilder(String.valueOf(proposal.text.substring(0, proposal.text.length()-1))).append(selected.toString()).append(")").toString());
						selected.nextSegment = null;
					} else {
						appendText(selected, new StringBuilder(".").append(proposal.text).toString());
					}
				}
			} else if (type == Tokens.FUNCTION) {	
				// A function marked for appending gets the proposal chained with a leading point
				// instead of being replaced.
				if (selected.forAppending) {
					appendText(selected, new StringBuilder(".").append(proposal.text).toString());
				} else if ((proposal.function != null)){
					// The last character is dropped: "g()" becomes "g(".
					setText(selected, proposal.text.substring(0, proposal.text.length()-1));
				} else if (proposal.isName) {
					setText(selected, proposal.text);
					// A name takes no parameters, so any brackets are dropped.
					selected.inBrackets = null;
				}
			}
		}
		
		controller.updateRuleFromTree();
	}
	
	// animates a snapshot of the cell flying to the selected segment
	private void fly(Node cell, Node selected) {	
		// localToScreen returns null for a node not shown in a window. In that case no popup is
		// created.
		Point2D start = cell.localToScreen(0,0);
		ImageView view = new ImageView(cell.snapshot(new SnapshotParameters(), null));
		Point2D target =  selected.localToScreen(0,0);
		
		if ((start == null) || (target == null)) {
			return;
		}

		Popup popup = new Popup();
		((Pane)popup.getScene().getRoot()).getChildren().setAll(new ClippedContainer(view));
		
		popup.show(cell, start.getX(), start.getY());

		// Moves linearly over 400 ms, and the popup hides at the end. For example, from (100,50)
		// to (300,150) it is at (200,100) at frac 0.5.
		double x0 = start.getX();
		double dx = target.getX() - x0;
		double y0 = start.getY();
		double dy = target.getY() - y0;

		Transition t = new Transition() {
			{
				setCycleDuration(Duration.millis(400));
			}
			
			@Override
			protected void interpolate(double frac) {
				popup.setX(x0 + dx * frac);
				popup.setY(y0 + dy * frac);
			}
		};
		
		t.setOnFinished(e -> popup.hide());
		
		t.play();
	}
	
	@Override
	public void undo() {
		// The proposal filter text is cleared on undo as well.
		super.undo();
		board.proposalFilterText.setText("");
	}
}
