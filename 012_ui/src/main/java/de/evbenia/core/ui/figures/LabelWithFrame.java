package de.evbenia.core.ui.figures;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.core.ui.figures.frames.SimpleFrame;

/**
 * Label with a thin gray line around it and a small margin inside; long lines are broken at
 * blanks.
 */
public class LabelWithFrame extends Label {

	public LabelWithFrame() {
		wrap = true;
		opaque = true;
		addFrame(new SimpleFrame(new RGB(160, 160, 160)));
		addFrame(new MarginFrame(2, 3, 2, 3));
	}
}
