package de.evbenia.core.ui.presentation;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;

import java.util.function.Consumer;

import javafx.animation.Transition;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Utility class for common animation tasks.
 *
 */
public class Animations {

	private static final double NON_LINEAR = 4.;


	/**
	 * Modify the scroll bar of the provided {@link ScrollPane}, so that the given x-value is completely visible.
	 * The scrolling is animated.
	 * @param scrollPane Targeted {@link ScrollPane}
	 * @param origX Original scroll bar value.
	 * @param newX X value that should become visible.
	 * @param duration Duration of the animation in milliseconds.
	 */
	public static void makeVisible(final ScrollPane scrollPane, int origX, int newX, double duration){
		// refW is the scrollable width in pixels, assuming Hvalue runs from 0 to 1. Content 1000
		// and pane 400 give 600. With old 0.5 (offset 300), origX 500 and newX 400, the result is
		// (300+100)/600 ≈ 0.67.
		double refW = ((Region)scrollPane.getContent()).getWidth()-scrollPane.getWidth();
		if (refW <= 0) return;

		/* Shift the scroll value by the distance between origX and newX,
		 * snapping to the ends when close to them.
		 */
		double old = scrollPane.getHvalue();
		double hValue = Math.max(0,Math.min(1,(refW*old+(origX-newX))/refW));
		// Values within 5% of either end snap to that end.
		if (hValue <0.05) hValue = 0;
		if (hValue>0.95) hValue = 1;

		// hx is the total change; each frame sets old plus a linear share of it.
		final double hx = hValue-old;
		FXRunner.run(() -> {
			Transition t = new Transition(){

				{ setCycleDuration(Duration.millis(duration)); }

				@Override
				protected void interpolate(double frac) {
					scrollPane.setHvalue(old+hx*frac);
				}
			};
			t.play();
		});
	}

	/**
	 * Provide an animation which expands or shrinks a node and relocates it.
	 * @param expand Expand the node or shrink it (beginning with the current dimensions).
	 * @param node {@link Region} to modify within the animation. The original height and width is always used to provide
	 * proper proportions.
	 * @param start Start location and size where the expansion takes place (node is centered), or the shrinking ends.
	 * @param y Target y location of the node (plus a small offset) when it is fully expanded.
	 * @param duration Duration of the animation.
	 * @param finisher Event that is performed when the animation has finished. Can be <code>null</code>.
	 */
	public static void expand(final boolean expand, final Region node, final Rectangle start, final double y,
			final double duration, final Consumer<Void> finisher){
		final double targetW = node.getWidth();
		final double targetH = node.getHeight();
		// Centers the node's full width on the start rectangle, clamped so x never goes below 0.
		final double x = Math.max(0,start.getCenter().x-targetW/2);
		// The final y sits 2 pixels below the requested y.
		final double dy = y+2-start.y;
		final double scaleW = start.width/targetW;
		final double scaleH = start.height/targetH;
		Transition t = new Transition(){

			{ setCycleDuration(Duration.millis(duration)); }

			@Override
			protected void interpolate(double frac) {
				// Width uses frac^4 when expanding and frac^(1/4) when shrinking, while height is
				// linear. At frac 0.5 an expanding width has covered only 6.25% of its change.
				final double sw = expand ? (1-scaleW)*Math.pow(frac,NON_LINEAR)+scaleW : 1-(1-scaleW)*Math.pow(frac,1/NON_LINEAR);
				final double sh = expand ? (1-scaleH)*frac+scaleH : 1-(1-scaleH)*frac;
				final double y = expand ? (start.y+dy*frac) : (start.y+(1.-frac)*dy);  // linear translation
				node.setScaleX(sw);
				node.setScaleY(sh);
				node.relocate(x, y);
			}
		};
		// Scales are reset to 1 so the node ends at its natural size whatever the last frame was.
		// The finisher receives null.
		t.setOnFinished(eh -> { 
			node.setScaleX(1); 
			node.setScaleY(1);
			if (finisher != null)
				finisher.accept(null);
		});
		t.play();
	}

}
