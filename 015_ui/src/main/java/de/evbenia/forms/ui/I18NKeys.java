/*
 * Maps each report-screen text to its key in the application's string repository and hands out one
 * observable string per key. Every constant carries a dotted key built from an area, an item and a
 * kind (Tooltip, Msg, Label or Text); the key is kept in the name field and returned by getKey().
 * That key is a different value from the constant's own identifier, which Enum.name() still
 * returns. Because enum constants are singletons, the StringProperty behind text() is created once
 * per constant and then shared by every caller.
 */
package de.evbenia.forms.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public enum I18NKeys implements II18nMsg {

	// Display Report Dialog Texts
	
	newReport("ReportExplorer.newReport.Tooltip"),
	copyReport("ReportExplorer.copyReport.Tooltip"),
	deleteReport("ReportExplorer.deleteReport.Tooltip"),

	// Edit Report Dialog Texts
	
	keepChangesQuestion("ReportView.keepChangesQuestion.Msg"),
	otherUserChanged("ReportView.otherUserChanged.Msg"),
	
	/** Design Pane */
	
	// Labels
	
	rootPathLabel("ReportDesignerPane.rootPath.Label"),
	sizeLabel("ReportDesignerPane.size.Label"),
	sizePortraitLabel("ReportDesignerPane.sizePortrait.Label"),
	sizeLandscapeLabel("ReportDesignerPane.sizeLandscape.Label"),
	sizeFromPrinterLabel("ReportDesignerPane.sizeFromPrinter.Label"),
	sizeFullWindowLabel("ReportDesignerPane.sizeFullWindow.Label"),
	
	// Tooltips
	
	openPropertyDialog("ReportDesignerPane.openPropertyDialog.Tooltip"),
	groupFigures("ReportDesignerPane.groupFigures.Tooltip"),
	ungroupFigures("ReportDesignerPane.ungroupFigures.Tooltip"),
	deleteFigures("ReportDesignerPane.deleteFigures.Tooltip"),

	/**
	 * Unlike the tooltip entries around them, these four keys end in Text.
	 */
	defaultLabelText("ReportDesignerPane.defaultLabelText.Text"),
	defaultRuledLabelText("ReportDesignerPane.defaultRuledLabelText.Text"),
	defaultSectionRuleText("ReportDesignerPane.defaultSectionRuleText.Text"),
	defaultTextText("ReportDesignerPane.defaultTextText.Text"),

	// Toolbox Icons Tooltips
	
	labelTooltip("Toolbox.label.Tooltip"),
	imageTooltip("Toolbox.image.Tooltip"),
	ruledLabelTooltip("Toolbox.ruledLabel.Tooltip"),
	sectionTooltip("Toolbox.section.Tooltip"),
	textSinglelineTooltip("Toolbox.textSingleline.Tooltip"),
	textMultilineTooltip("Toolbox.textMultiline.Tooltip"),
	spacerTooltip("Toolbox.spacer.Tooltip"),
	rectangleTooltip("Toolbox.rectangle.Tooltip"),
	separatorTooltip("Toolbox.separator.Tooltip"),
	alignerTooltip("Toolbox.aligner.Tooltip"),
	groupTooltip("Toolbox.group.Tooltip"),
	gridToolTip("Toolbox.grid.Tooltip"),
	
	/** Property Pane */

	propertyBoxTextLabel("PropertyBox.text.Label"),
	propertyBoxSectionRuleLabel("PropertyBox.sectionRule.Label"),
	propertyBoxXLabel("PropertyBox.x.Label"),
	propertyBoxYLabel("PropertyBox.y.Label"),
	propertyBoxWLabel("PropertyBox.w.Label"),
	propertyBoxHLabel("PropertyBox.h.Label"),
	propertyBoxHoriLabel("PropertyBox.hori.Label"),
	propertyBoxVertLabel("PropertyBox.vert.Label"),
	propertyBoxRatioLabel("PropertyBox.ratio.Label"),
	propertyBoxVerticalLabel("PropertyBox.vertical.Label"),
	propertyBoxDynamicLabel("PropertyBox.dynamic.Label"),
	
	/** General Figure Requests */
	
	// Alignment
	
	alignTop("FigureAlignment.alignTop.Tooltip"),
	alignMiddle("FigureAlignment.alignMiddle.Tooltip"),
	alignBottom("FigureAlignment.alignBottom.Tooltip"),
	alignLeft("FigureAlignment.alignLeft.Tooltip"),
	alignCenter("FigureAlignment.alignCenter.Tooltip"),
	alignRight("FigureAlignment.alignRight.Tooltip"),

	// Grid
	
	addColumn("Grid.addColumn.Tooltip"),
	deleteColumn("Grid.deleteColumn.Tooltip"),
	lockColumn("Grid.lockColumn.Tooltip"),
	unlockColumn("Grid.unlockColumn.Tooltip"),
	addLine("Grid.addLine.Tooltip"),
	deleteLine("Grid.deleteLine.Tooltip"),
	lockLine("Grid.lockLine.Tooltip"),
	unlockLine("Grid.unlockLine.Tooltip"),
	spanCells("Grid.spanCells.Tooltip"),
	clearCellSpan("Grid.clearCellSpan.Tooltip"),
	setLineRule("Grid.setLineRule.Tooltip"),
	setColumnRule("Grid.setColumnRule.Tooltip"),
	setLineVars("Grid.setLineVars.Tooltip"),
	setColumnVars("Grid.setColumnVars.Tooltip"),
	
	// Figure Layering
	
	setBehind("FigureLayering.setBehind.Tooltip"),
	setLast("FigureLayering.setLast.Tooltip"),
	setBefore("FigureLayering.setBefore.Tooltip"),
	setFront("FigureLayering.setFront.Tooltip"),
	
	/** Label Format Editor */

	bold("LabelFormat.bold.Tooltip"),
	italic("LabelFormat.italic.Tooltip"),
	increaseHeight("LabelFormat.increaseHeight.Tooltip"),
	decreaseHeight("LabelFormat.decreaseHeight.Tooltip"),

	/** Report Display Pane */
	
	pageLabel("ReportDisplayPane.page.Label"),
	pageDown("ReportDisplayPane.pageDown.Tooltip"),
	/**
	 * The semicolon closes the constant list; a new key goes before it, written in the same dotted
	 * form.
	 */
	pageUp("ReportDisplayPane.pageUp.Tooltip");

	
	/**
	 * Holds the repository key, e.g. "ReportExplorer.newReport.Tooltip". The field does not clash
	 * with the final Enum.name() method, which for the same constant returns "newReport".
	 */
	public final String name;
	/**
	 * Stays null until text() is first called, so a constant whose text is never requested creates
	 * no property.
	 */
	private StringProperty text;

	/**
	 * An enum constructor is implicitly private and runs exactly once per constant when the enum
	 * class is initialized.
	 */
	I18NKeys(String name) {
		this.name=name;
	}

	/**
	 * Yields the key to access the string in the applications string repository.
	 */
	public String getKey() {
		// Returns the field, not Enum.name(); for gridToolTip the result is
		// "Toolbox.grid.Tooltip".
		return this.name;
	}

	@Override
	public StringProperty text() {
		// Created on first access and filled through refresh(), so bindings stay attached.
		if (text == null) {
			// refresh() runs only on this branch, so later calls return the same property instance
			// without calling refresh() again.
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
 }
