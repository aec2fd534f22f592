/*
 * Shows an image taken from an ImageFacade and keeps the figure's shape tied to the image's aspect
 * ratio. Until the facade supplies a loaded image, a placeholder is shown and an asynchronous load
 * is requested; when the load completes, imageLoaded runs refresh again. Editing opens a file
 * dialog in a task, and setImagePath loads the chosen file and resizes the figure to the image's
 * pixel size. Plain moves snap the bounds to the image's ratio. After a resize or a bounds
 * animation, ignoreRatio records whether the bounds still match that ratio within 0.05.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.figures.ImageFigure;
import de.evbenia.core.ui.images.ImageProvider;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.ui.FileDialog;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.facades.ImageFacade;
import de.evbenia.workbench.ui.images.IImageTarget;
import de.evbenia.workbench.ui.images.ImageWrapper;

import java.io.IOException;

/**
 * Figure containing an image.
 */
public class ImageDesignerFigure extends AbstractDesignerFigure implements IEditableFigure, IImageTarget {

	/** image to display */
	public ImageFigure image;

	/**
	 * Set only at the end of a successful setImagePath; it is not read back from the facade.
	 */
	public String imagePath;

	/**
	 * True when the bounds ratio differs from the image ratio by more than 0.05; isProportional
	 * returns its inverse.
	 */
	private boolean ignoreRatio;

	public ImageDesignerFigure(ImageFacade facade) {
		super(facade);
		add(image = new ImageFigure(ImageProvider.getImage("welcome_vogel")));
	}

	@Override
	public AbstractDesignerFigure getCopy() {
		// The copy gets a copy of the facade, or a fresh one if there is no facade, and only this
		// figure's size is carried over.
		ImageFacade copiedFacade = facade != null ? (ImageFacade) facade.getCopy() : new ImageFacade(null, null);
		ImageDesignerFigure figure = new ImageDesignerFigure(copiedFacade);
		figure.setSize(bounds.getSize());
		return figure;
	}

	@Override
	public I18NKeys getDescription() {
		return I18NKeys.imageTooltip;
	}

	@Override
	public boolean isProportional() {
		return !ignoreRatio;
	}

	@Override
	public String[] getPropertyList() {
		return new String[] { "X", "Y", "W", "H", "Locked ratio" };
	}

	public String getImagePath() {
		return imagePath;
	}

	@Override
	public void refresh() {
		ImageWrapper wrapper = ((ImageFacade) facade).getImage();
		// A wrapper without a loaded image shows the placeholder and asks the wrapper to load it
		// with this figure as the target.
		if (wrapper != null && wrapper.image != null) {
			image.setImage(wrapper.image);
		} else {
			image.setImage(ImageProvider.getImage("welcome_vogel"));
			if (wrapper != null) {
				wrapper.requestImage(this);
			}
		}
		super.refresh();
	}

	/**
	 * updates the ratio flag after the bounds animation finished
	 */
	@Override
	protected void setBoundsAnimationFinished() {
		checkIgnoreRatio();
	}

	private Rectangle getAdaptedBounds() {
		Rectangle bnds = bounds.getCopy();
		Dimension size = image.getOriginalSize();

		double bProp = (double) bnds.width / bnds.height;
		double iProp = (double) size.width / size.height;

		// Worked example: bounds of 200x100 (ratio 2.0) with a 100x100 image (ratio 1.0) become
		// 100x100 by narrowing; bounds of 100x200 become 100x100 by shortening. The location stays
		// the same.
		if (bProp > iProp) {
			// bounds are wider than image
			bnds.width = (int) Math.round(bnds.height * iProp);
		} else {
			// bounds are taller than image
			bnds.height = (int) Math.round(bnds.width / iProp);
		}

		return bnds;
	}

	@Override
	public void imageLoaded() {
		refresh();
	}

	@Override
	public void layout() {
		// The image is stretched over the full bounds, so its ratio is kept only through the
		// bounds themselves.
		image.setSize(bounds.getSize());
	}

	@Override
	public void enableEdit(MouseEvent me) {
		ExecutionEngine.execute(new Task() {

			@Override
			public void execute() {
				FileDialog dialog = FileDialog.getDefault();
				// With no default file dialog the edit does nothing.
				if (dialog == null) {
					return;
				}

				dialog.addExtension("png");
				dialog.addExtension("gif");
				String fname = null;
				try {
					// If opening fails, the error is shown and fname stays null, so setImagePath
					// returns at once.
					fname = dialog.open("jpg", de.evbenia.forms.I18NKeys.imagesFileDesc, false);
				} catch (IOException e) {
					Logger.showError(this, de.evbenia.workbench.I18NKeys.imageManagerRegisterProblem, e);
				}

				setImagePath(fname);
			}
		});
	}

	/**
	 * loads a new image into the facade and resizes this figure to it
	 * 
	 * @param path new path
	 */
	public void setImagePath(String path) {
		if (path == null) {
			return;
		}

		((ImageFacade) facade).newImage(path);
		ImageWrapper wrapper = ((ImageFacade) facade).getImage();
		// With no wrapper, the displayed image and the size stay as they were, although newImage
		// has already run.
		if (wrapper == null) {
			return;
		}
		image.setImage(wrapper.image);
		// The figure takes the image's original pixel size and reports it to its facade, as a
		// resize does.
		setSize(image.getOriginalSize());
		// Passing resizing = true only rechecks the ratio; since the bounds now equal the original
		// size, the difference is 0 and ignoreRatio becomes false.
		registerMove(false, true);

		revalidateAndPaint();

		imagePath = path;
	}

	@Override
	public Rectangle getStartBounds() {
		return getAdaptedBounds();
	}

	@Override
	public boolean registerMove(boolean follower, boolean resizing) {
		// A resize may leave the ratio and only updates the flag, while any other move first snaps
		// the bounds to the image ratio before super registers it.
		if (resizing) {
			checkIgnoreRatio();
		} else {
			setBounds(getAdaptedBounds());
		}
		return super.registerMove(follower, resizing);
	}

	private void checkIgnoreRatio() {
		Rectangle bnds = bounds.getCopy();
		Dimension size = image.getOriginalSize();

		double bRatio = (double) bnds.width / bnds.height;
		double oRatio = (double) size.width / size.height;

		// Worked example: bounds of 210x100 against a 200x100 image give 2.1 vs 2.0, a difference
		// of 0.1 that sets the flag; 204x100 gives 0.04, which clears it.
		ignoreRatio = Math.abs(bRatio - oRatio) > 0.05;
	}

	@Override
	public void addEditListener(EditListener editListener) {
	}
	@Override
	public void removeEditListener(EditListener editListener) {
	}
}
