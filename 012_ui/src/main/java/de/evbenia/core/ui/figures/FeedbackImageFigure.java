package de.evbenia.core.ui.figures;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.images.ImageProvider;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;

/**
 * Image button: shows one image normally, another while the pointer is over it, a third while it
 * is pressed and a fourth while it is disabled. A disabled button passes no mouse events on.
 */
public class FeedbackImageFigure extends ImageFigure {

	private final String normal, hover, pressed;
	private String inactive;
	private boolean enabled = true;
	private boolean over;

	/** Description of the button */
	public final II18nMsg toolTip;

	public FeedbackImageFigure(String normal, String hover, String pressed, II18nMsg toolTip) {
		super(normal);
		this.normal = normal;
		this.hover = hover;
		this.pressed = pressed;
		this.toolTip = toolTip;
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				show(FeedbackImageFigure.this.pressed);
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				show(over ? FeedbackImageFigure.this.hover : FeedbackImageFigure.this.normal);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				over = true;
				show(FeedbackImageFigure.this.hover);
			}

			@Override
			public void mouseExited(MouseEvent me) {
				over = false;
				show(FeedbackImageFigure.this.normal);
			}
		});
	}

	/**
	 * @param name image shown while disabled
	 */
	public void setInactive(String name) {
		inactive = name;
		if (!enabled)
			setImage(ImageProvider.getImage(inactive != null ? inactive : normal));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		setImage(ImageProvider.getImage(enabled ? normal : inactive != null ? inactive : normal));
	}

	public boolean isEnabled() {
		return enabled;
	}

	private void show(String name) {
		if (enabled)
			setImage(ImageProvider.getImage(name));
	}

	@Override
	public void handleMousePressed(MouseEvent me) {
		if (enabled)
			super.handleMousePressed(me);
	}

	@Override
	public void handleMouseReleased(MouseEvent me) {
		if (enabled)
			super.handleMouseReleased(me);
	}
}
