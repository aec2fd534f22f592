package de.evbenia.core.ui.figures;

import de.evbenia.core.logging.II18nMsg;

/**
 * Check box: a switchable box image followed by a label.
 */
public class Checkbox extends FigureBar {

	private final SwitchableImageFigure box;
	private final Label label;

	/**
	 * @param msg text of the label
	 * @param checked initial state
	 */
	public Checkbox(II18nMsg msg, boolean checked) {
		super(0, 5, true);
		add(box = new SwitchableImageFigure("checkbox_checked", "checkbox_unchecked", checked));
		add(label = new Label(msg));
		label.alignment = Label.LEFT | Label.MIDDLE;
	}

	public void addListener(SwitchableImageFigure.ISwitchImageListener listener) {
		box.addListener(listener);
	}

	public boolean isChecked() {
		return box.isOn();
	}

	@Override
	public String getText() {
		return label.getText();
	}
}
