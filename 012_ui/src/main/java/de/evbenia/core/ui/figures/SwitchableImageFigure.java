package de.evbenia.core.ui.figures;

import de.evbenia.core.ui.images.ImageProvider;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Image switching between an "on" and an "off" image when clicked, if its listeners agree.
 */
public class SwitchableImageFigure extends ImageFigure {

	/**
	 * Asked before the image switches.
	 */
	public interface ISwitchImageListener {

		/**
		 * @return false to keep the current image
		 */
		boolean imageAboutToSwitch();

		/**
		 * Listener agreeing to every switch; override what is needed.
		 */
		class Stub implements ISwitchImageListener {
			@Override
			public boolean imageAboutToSwitch() {
				return true;
			}
		}
	}

	private final String onImage, offImage;
	private boolean on;
	private final List<ISwitchImageListener> listeners = new CopyOnWriteArrayList<>();

	public SwitchableImageFigure(String onImage, String offImage, boolean on) {
		super(on ? onImage : offImage);
		this.onImage = onImage;
		this.offImage = offImage;
		this.on = on;
		addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				switchImage();
				me.consume();
			}
		});
	}

	public void addListener(ISwitchImageListener listener) {
		listeners.add(listener);
	}

	public boolean isOn() {
		return on;
	}

	/**
	 * Switches to the other image unless a listener refuses.
	 */
	public void switchImage() {
		for (ISwitchImageListener l : listeners)
			if (!l.imageAboutToSwitch())
				return;
		on = !on;
		setImage(ImageProvider.getImage(on ? onImage : offImage));
	}
}
