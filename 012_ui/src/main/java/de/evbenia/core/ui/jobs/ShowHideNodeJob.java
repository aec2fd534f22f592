/*
 * Shows or hides a Region, named by the job parameter, by animating its maximum height between
 * zero and its preferred height, then refits the layout around it. execute reads the expand and
 * animation flags from the window contribution of the presenter stored on the anchor's scene root.
 * The context's toggle state picks the direction, and it is flipped after each call.
 */
package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.WindowContribution;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.utils.PropertyUtil;

import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Shows or hides a node specified as parameter. 
 */
public class ShowHideNodeJob extends Job {
	
	public static final CommandType COMMAND = new CommandType(ShowHideNodeJob.class);
	
	/**
	 * Animation length in milliseconds: 300 when the window contribution animates, 0 when it does
	 * not. It keeps its previous value when the contribution lookup throws.
	 */
	private double duration;
	
	@Override
	public synchronized void execute(JobContext ctx) {
		boolean expandable = false;
		try {
			String contrib = ContributionManager.getDefault()
				.getWindowId((ctx.anchor.getScene().getRoot().getProperties().get(IPresenter.class).getClass()));
			WindowContribution windowContribution = ContributionManager.getDefault().windows.get(contrib);
			expandable = windowContribution.expandable;
			duration = windowContribution.animate ? 300 : 0; 
		} catch (Exception ex) {
			// noop; properties may not be filled
		}
		Node node = PropertyUtil.getNode(ctx.params, ctx.anchor);
		
		if (node instanceof Region) {
			// An untoggled context opens the node, and the toggle then records the new state for
			// the next call.
			animate((Region) node, !ctx.isToggled(), expandable);
			ctx.setToggled(!ctx.isToggled());
		}
	}

	private void animate(Region node, boolean open, boolean sizeToScene) {
		if (open) {
			node.setManaged(true);
			node.setVisible(true);
			node.setMinHeight(0.0);
		}
		
		// This is measured after the node is made visible and before its max height is forced to
		// zero, so h is the full open height that the animation grows toward or shrinks from.
		final double h = node.prefHeight(-1);
		((Region) node.getScene().getRoot()).setPrefHeight(Region.USE_COMPUTED_SIZE);
		
		if (open) {
			node.setMaxHeight(0.0);
		}
		
		Transition t = new Transition() {
			{
				setCycleDuration(Duration.millis(duration));
			}

			@Override
			protected void interpolate(double frac) {
				// For h = 120 and frac = 0.25, this gives a height of 30 when opening and 90 when
				// closing.
				double newHeight = open ? frac * h : h - frac * h;
				node.setMaxHeight(newHeight);
				AbstractPresenter.fitToPreferredSize(node, false);
			}	
		};
		t.setOnFinished(event -> {
			// Once the node is open, the height cap is lifted so it can follow later content
			// changes. A closed node stays at zero and also drops out of the layout.
			node.setMaxHeight(open ? Region.USE_COMPUTED_SIZE :0);
			if (!open) {
				node.setManaged(false);
				node.setVisible(false);
			}
			AbstractPresenter.fitToPreferredSize(node, sizeToScene);
		});
		t.play();
	}
}
