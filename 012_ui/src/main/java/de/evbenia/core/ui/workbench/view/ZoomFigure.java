package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.figures.FigureBar;
import de.evbenia.core.ui.figures.SelectionListFigure;

import java.util.ArrayList;
import java.util.List;

/**
 * Status line entry choosing the scale of the active view in percent. Listeners of the field's
 * {@link SelectionListFigure#VALUE_CHANGED} are told when the user chooses another scale.
 */
public class ZoomFigure extends FigureBar {

	private static final int[] PERCENTS = { 25, 50, 75, 100, 125, 150, 200, 300, 400 };

	/** Field showing and choosing the scale */
	public final SelectionListFigure zoom = new SelectionListFigure(true);

	public ZoomFigure() {
		super(0, 5, true);
		List<II18nMsg> labels = new ArrayList<>();
		for (int percent : PERCENTS)
			labels.add(new I18NWrapper(percent + "%"));
		zoom.setLabels(labels);
		add(zoom);
		setScale(100);
	}

	/**
	 * Shows the scale without telling the listeners.
	 */
	public void setScale(int percent) {
		zoom.setMsg(new I18NWrapper(percent + "%"));
	}

	/**
	 * @return the scale shown in percent; 100 if the text is no number
	 */
	public int getIntegerScale() {
		II18nMsg msg = zoom.getMsg();
		String text = msg != null ? msg.getText().replace("%", "").trim() : "";
		try {
			return Math.max(1, Integer.parseInt(text));
		} catch (NumberFormatException e) {
			return 100;
		}
	}
}
