/*
 * Shows an activity's image as a clickable button: pressing it runs the activity, and the
 * activity's change trigger repaints it. refresh attaches an activity, moving the change listener
 * from the previous activity to the new one. Both the size and the painting take the image from
 * getImage, which prefers the disabled image while the activity is disabled.
 */
package de.evbenia.core.ui.menu.view;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.images.ImageProvider;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.scene.image.Image;

/**
 * Button showing the image of an {@link Activity}, which it runs when clicked. A selected toggle
 * activity is shown on a highlighted background.
 */
public class Icon extends Figure {

	/** Size of an icon without image */
	private static final int SIZE = 24;
	private static final RGB SELECTED_COLOR = new RGB(200, 210, 150);

	/** The activity shown */
	public Activity activity;

	/**
	 * Kept in a field so that refresh can remove this same instance from the previous activity.
	 */
	private final ChangeTrigger.Listener<Activity> changeListener = t -> repaint();

	public Icon() {
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (activity != null)
					activity.execute(new ActivityContext(Icon.this));
				// Consumed even without an activity, so no further listener receives the press.
				me.consume();
			}
		});
	}

	/**
	 * Shows the activity.
	 */
	public void refresh(Activity activity) {
		if (this.activity != null)
			this.activity.changed.removeListener(changeListener);
		this.activity = activity;
		activity.changed.addListener(changeListener);
		revalidateAndPaint();
	}

	private Image getImage() {
		if (activity == null)
			return null;
		Image image = !activity.enabled && activity.disabledImage != null ? ImageProvider.getImage(activity.disabledImage)
				: null;
		// Falls back to the normal image when the disabled image is absent or cannot be loaded.
		return image != null ? image : ImageProvider.getImage(activity.image);
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Image image = getImage();
		// Without an image, this is 24 by 24 grown by the insets.
		return (image != null ? new Dimension(image.getWidth(), image.getHeight()) : new Dimension(SIZE, SIZE))
				.expand(getInsets().getDimension());
	}

	@Override
	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		if (activity == null)
			return;
		if (activity.toggle && activity.selected) {
			g.setBackground(SELECTED_COLOR);
			g.fillRectangle(bounds);
		}
		// Alpha 100 of 255 dims the image of a disabled activity.
		if (!activity.enabled)
			g.setAlpha(100);
		g.drawImage(getImage(), bounds.getShrinked(getInsets()));
	}
}
