package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.tableview.ui.I18NKeys;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Used to represent statistics of a TreeTableView.
 *
 */
public class TableStatistics {

	/** Current count of visible lines. */
	private LongProperty visibleLines = new SimpleLongProperty();
	
	/** Current count of total lines. */
	private LongProperty totalLines = new SimpleLongProperty();
	
	/** Used to pass a new value to the total lines property, no calculation with that preliminary value should be done. */
	private volatile long pendingTotalLines = -1;
	
	/** Current count of selected lines. */
	private IntegerProperty selectedLines = new SimpleIntegerProperty();
	
	/** Current selected element. */
	private StringProperty selectedElement = new SimpleStringProperty();
	
	/** String based statistics text as combination of the other values. */
	private StringProperty text;
	
	/**
	 * Resets all statistic values.
	 * @return this instance for chaining.
	 */
	public TableStatistics reset() {
		// All updates are queued on the FX thread, so the properties change later.
		setVisibleLines(0);
		setTotalLines(0);
		setSelectedLines(0, null);
		return this;
	}
	
	/**
	 * @return a combined UTF-8 based property of all statistic values as text.
	 */
	public StringExpression getTextProperty() {
		// Created on first use; the text follows the four properties it is built from.
		if (text == null) {
			text = new I18NMessage(I18NKeys.statusText, totalLines, visibleLines, selectedLines, selectedElement).text();
		}
		return text;
	}
	
	/**
	 * Updates a new value for the statistics property.
	 * @param visibleLines
	 */
	public void setVisibleLines(long visibleLines) {
		FXRunner.runLater(() -> this.visibleLines.set(visibleLines));
	}
	
	/**
	 * @return the total amount of currently loaded lines or, if a new value is set, this new one.
	 */
	public long getTotalLines() {
		// A value set from any thread is returned here until the FX thread has applied it; -1
		// means none is pending.
		if (pendingTotalLines >= 0) {
			return pendingTotalLines;
		}
		return totalLines.get();
	}
	
	/**
	 * Updates a new value for the statistics property.
	 * @param totalLines
	 */
	public void setTotalLines(long totalLines) {
		synchronized (this) {
			this.pendingTotalLines = totalLines;
		}
		FXRunner.runLater(() -> {
			this.totalLines.set(totalLines);
			synchronized (this) {
				if (this.pendingTotalLines == totalLines) {
					this.pendingTotalLines = -1;
				}
			}
		});
	}
	
	/**
	 * Updates a new value for the statistics property.
	 * @param selectedLines
	 * @param element
	 */
	public void setSelectedLines(int selectedLines, String element) {
		FXRunner.runLater(() -> {
			this.selectedLines.set(selectedLines);
			this.selectedElement.set(element);
		});
	}
}
