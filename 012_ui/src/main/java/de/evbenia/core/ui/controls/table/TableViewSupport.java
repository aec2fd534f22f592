package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.INewLineList;
import de.evbenia.core.bindings.ProposalConverter;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.RelateElementJob;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.ICellEditor;
import de.evbenia.core.ui.controls.ProposingEditor;
import de.evbenia.core.ui.jobsupport.ButtonSupport;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.ChangeTrigger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 * Support for initializing rows and columns in table views and factories for
 * creating cells.
 *
 */
public class TableViewSupport {

	public static final String OPTIMAL_SIZE_LISTENER = "OPTIMAL_SIZE_LISTENER";

	/**
	 * Converters are cached per row element and column so the cell value factory returns the same
	 * converter on every call. startEdit and sendValue fetch it again by the same key. Both maps
	 * are static and shared by all tables.
	 */
	public static Map<ConverterKey<?>, FixValueConverter<?>> converters = new HashMap<>();
	public static Map<ConverterKey<?>, ProposalConverter<?>> proposalConverters = new HashMap<>();

	/**
	 * Prepares a row factory.
	 *
	 * @param table the table
	 */
	public static <R> void prepareRowFactory(TableView<R> table) {
		prepareRowFactory(table, null);
	}

	/**
	 * Prepares a row factory by using default labels.
	 *
	 * @param table the table
	 * @param otherSettings callback for other settings
	 */
	@SuppressWarnings("unchecked")
	public static <R> void prepareRowFactory(TableView<R> table, Consumer<TableRow<R>> otherSettings) {
		EntryContribution lineContribution = ContributionManager.getDefault().newLines.get(table.getId());
		NewLineSupport<R> newLineSupport;
		// New-line handling needs both a contribution for the table id and an items list that
		// implements INewLineList.
		if (lineContribution == null || !(table.getItems() instanceof INewLineList)) {
			newLineSupport = null; }
		else {
			newLineSupport = new NewLineSupport<>(new I18NContributedKey(lineContribution.key), ((INewLineList)table.getItems()).newElementProperty());
		}

		String placeholderKey = ContributionManager.getDefault().placeholderKeys.get(table.getId());
		if (placeholderKey != null) {
			final Label placeholder = new Label();
			placeholder.getStyleClass().add("table-placeholder-label");
			placeholder.textProperty().bind(new FxWrapper<>(new I18NContributedKey(placeholderKey).text()));
			// The placeholder is set later through FXRunner.
			FXRunner.runLater(() -> table.setPlaceholder(placeholder));
		}

		// The cells leave the line of a new element blank; once it is used, they are drawn again.
		ChangeTrigger.Listener<Void> usedListener = t -> FXRunner.runLater(table::refresh);
		table.setRowFactory((rowTable) -> {
			TableRow<R> row = new TableRow<R>() {
				@Override
				protected void updateItem(Object item,
					boolean empty) {
					super.updateItem((R)item, empty);

					// This runs after the default update on every item change, including updates
					// for empty rows.
					if (newLineSupport != null)
						newLineSupport.adaptNewLine(this);
					if (item instanceof ManagedElement && ((ManagedElement)item).isNew())
						((ManagedElement)item).usedTrigger.addWeakListener(usedListener);
				}
			};

			EntryContribution clickContribution = CommandManager.getDefault().clicks.get(rowTable.getId());
			EntryContribution dblClickContribution = CommandManager.getDefault().dblClicks.get(rowTable.getId());

			if (clickContribution != null || dblClickContribution != null) {
				row.setOnMouseReleased((event) -> {
					MouseEvent e = event;
					// One click runs the click command and two or more run the double-click
					// command. Both require the primary button, a non-empty row and no movement
					// since the press. The event is consumed even when no command is configured
					// for that click count.
					if (e.getClickCount() == 1 && !row.isEmpty() && e.isStillSincePress() && e.getButton() == MouseButton.PRIMARY) {
						CommandWithParams cmd = clickContribution != null ? clickContribution.getCommand() : null;
						if (cmd != null) {
							JobContext ctx = JobContextProvider.getContext(table);
							ctx.anchor = row;
							ctx.event = e;
							cmd.execute(ctx);
						}
						e.consume();
					}
					else if (e.getClickCount() > 1 && !row.isEmpty() && e.isStillSincePress() && e.getButton() == MouseButton.PRIMARY) {
						CommandWithParams cmd = dblClickContribution != null ? dblClickContribution.getCommand() : null;
						if (cmd != null) {
							JobContext ctx = JobContextProvider.getContext(table);
							ctx.anchor = row;
							ctx.event = e;
							cmd.execute(ctx);
						}
						e.consume();
					}
				});
            }

			DndContribution rowDnd = ContributionManager.getDefault().dnds.get(rowTable.getId());
			if (rowDnd != null) {
				String[] types = rowDnd.getTypes();
				// Dragging and dropping over a row is allowed when ReorderJob is enabled for the
				// row's item. onDrag is passed in as the text parameter.
				DropContext.AllowedPredicate<DropContext> allowed = (t, onDrag) -> {
					JobContext ctx = new JobContext(row.getItem());
					ctx.anchor = rowTable;
					ctx.params = "" + onDrag;
					ReorderJob.COMMAND.initializeContext(ctx);
					return ctx.isEnabled();
				};
				// The contribution's first type is used for dragging and the second for dropping,
				// so getTypes must return at least two entries.
				DNDSupport.addDragSupport(row, types[0], (id, df) -> new DropContext(row.getTableView()),
							rowTable, allowed);
				DNDSupport.addDropSupport(row, rowTable, types[1], getLineDropConsumer(rowTable, row, rowDnd.getCommand()), allowed);
			}

			ContextIconMenuSupport.addContextMenuHandler(row, rowTable.getId());

			List<EntryContribution> buttonContributions = CommandManager.getDefault().buttons.get(rowTable.getId());
			if (buttonContributions != null && !buttonContributions.isEmpty()) {
				ButtonSupport.getDefault().addButtonColumn(rowTable, row, buttonContributions); }

			// Called last, so callers can override anything set above.
			if (otherSettings != null)
				otherSettings.accept(row);
			return row;
		});

		DndContribution dndContribution = ContributionManager.getDefault().dnds.get(table.getId());
		if (dndContribution != null) {
			String[] types = dndContribution.getTypes();
			// prepare drop into an empty table
			DropContext.AllowedPredicate<DropContext> allowed = (t, onDrag) -> {
				return !onDrag && table.getItems().isEmpty(); };

			DNDSupport.addDropSupport(table, table, types[1], getLineDropConsumer(table, null, dndContribution.getCommand()), allowed);
		}
	}

	/**
	 * Returns DropConsumer for dropping full lines.
	 *
	 * @param row target row
	 * @param cmd optional command for dropping on line
	 * @return drop consumer
	 */
	@SuppressWarnings("unchecked")
	private static <R> DNDSupport.DropConsumer getLineDropConsumer(TableView<R> table, TableRow<R> row, CommandWithParams cmd) {
		return (ref, ctx) -> {
			// elements to drop
			List<Object> sourceCells = ctx.getSourceLineElements();
			if (sourceCells.isEmpty())
				return;

			// For a drop on the table itself there is no row, and the target item is null.
			R item = row != null ? row.getItem() : null;
			ctx.setTargetNode(table, item);
			ctx.sameTable = ref == table;

			// A contributed command takes precedence. Without one, a drop from the same table
			// reorders, and a drop from another table relates the elements and then selects the
			// result.
			if (cmd != null)
				cmd.execute(ctx);
			else if (ref == table) {
				ctx.reorder(); }
			else {
				RelateElementJob.COMMAND.execute(ctx);
				Utils.selectElements(table, ctx.getElementsToSelect());
			}
		};
	}

	/**
	 * Prepares a column for displaying a free text. The text is
	 * returned by the supplier. It uses a double click editor to edit text an sets
	 * the new text into the object property.
	 *
	 * @param column the column for the data
	 * @param property string property for each element
	 * @param msg message for setting new value
	 */
	@SuppressWarnings("unchecked")
	public static <R> void prepareColumnForFreeText(TableColumn<R, String> column, Function<R, StringProperty> property, II18nMsg msg) {
		column.setCellValueFactory(cellData -> property.apply(cellData.getValue()));
		column.setCellFactory(TableViewSupport.<R, String>forFreeTextEditor(null, null, msg));
	}

	/**
	 * Prepares a column for displaying a free text. The text is
	 * returned by the supplier. It uses a double click editor to edit text an sets
	 * the new text into the object property of the cell.
	 *
	 * @param column the column for the data
	 * @param cellElement returns the cell element
	 * @param property string property for each element
	 * @param msg message for setting new value
	 */
	@SuppressWarnings("unchecked")
	public static <R, C> void prepareColumnForFreeTextCellBased(TableColumn<R, C> column, Function<R, ObservableValue<C>> cellElement,
			Function<C, Property<String>> property, II18nMsg msg) {
		column.setCellValueFactory(cellData -> cellElement.apply(cellData.getValue()));
		column.setCellFactory(TableViewSupport.<R, C>forFreeTextEditor(null, property, msg));
	}

	/**
	 * Creates cell factory for a free text editor
	 *
	 * @param updater for updating cell from item, or <code>null</code>
	 * @param msg message for setting new value
	 * @return factory creating text editors
	 */
	@SuppressWarnings("unchecked")
	private static <R, C> Callback<TableColumn<R, C>, TableCell<R, C>> forFreeTextEditor(Consumer<TableCell<R, C>> updater,
			Function<C, Property<String>> property, II18nMsg msg) {
		return (column) -> getCell(column, () -> new TableCell<R, C>() {
			Point2D lastClick;

			{
				addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
					lastClick = new Point2D(e.getScreenX(), e.getScreenY());
				});
			}

			@Override
			protected void updateItem(Object item,
					boolean empty) {
				super.updateItem((C) item, empty);

				if (updater != null)
					updater.accept(this);
				else if (item != null && !empty) {
					TableRow<R> row = getTableRow();
					Object element = row != null ? row.getItem() : null;
					// A row whose element is a new managed element shows an empty cell.
					if (element instanceof IManaged && ((IManaged)element).isNew())
						setText("");
					else if (property != null)
						setText(property.apply((C) item).getValue());
					else
						setText(item.toString());
				}
				else
					setText(null);
			}

			@Override
			public void startEdit() {
				// A second startEdit while already editing is ignored, so no second editor is
				// shown.
				if (isEditing())
					return;

				// initialize editing
				JobContext ctx = JobContextProvider.getContext(getTableView());
				SetValueJob.COMMAND.initializeContext(ctx);
				if (!ctx.isEnabled())
					return;

				super.startEdit();

				FreeTextEditor editor = new FreeTextEditor();
				editor.setOnCommit(text -> {
					// The editing check drops commits that arrive after the edit has already
					// ended.
					if (isEditing()) {
						// Without a cell property, the row item is changed through the column's
						// observable value. With one, the cell item is changed through its string
						// property.
						Object item = property == null ? ((TableRow<Object>)getTableRow()).getItem() : getItem();
						ObservableValue<?> prop = property == null ? getTableColumn().getCellObservableValue(getIndex()) : property.apply((C)item);
						sendValue(item, prop, text);
						// The committed cell value is the property's current value, or the cell
						// item itself when a cell property is used.
						commitEdit((C)(property == null ? prop.getValue() : item));
					}});
				// Hiding the editor without a commit cancels the edit.
				editor.setOnHide(o -> cancelEdit());
				editor.show(this, getText(), lastClick);
			}
			private void sendValue(Object item, ObservableValue<?> prop, Object txt) {
				// A null text is sent as an empty string. Values that are not strings are never
				// sent.
				if (txt == null)
					txt = "";
				if (txt instanceof String) {
					SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext(item);
					ctx.prop = prop;
					ctx.value = (String)txt;
					ctx.msg = new I18NMessage(msg, txt);
					ctx.anchor = this;
					SetValueJob.COMMAND.execute(ctx);
				}
			}
		});
	}

	/**
	 * Prepares a column for displaying elements selected from
	 * a list. The editor uses a double click editor with a scrollable list for selection.
	 * If new value must be converted to an observable value, a via converter
	 * is used.
	 *
	 * @param column the column for the data
	 * @param property property for each element
	 * @param labels labels instead toString() for list display
	 * @param msg message for setting new value
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R, String> column,
			Function<R, Property<C>> property, II18nMsg[] labels, II18nMsg msg) {
		prepareColumnForFixValues(column, property, null, null, labels, msg);
	}

	/**
	 * Prepares a column for displaying elements selected from
	 * a list. The editor uses a double click editor with a scrollable list for selection.
	 * If new value must be converted to an observable value, a via converter
	 * is used.
	 *
	 * @param column the column for the data
	 * @param property property for each element
	 * @param values selectable values
	 * @param labels labels instead toString() for list display
	 * @param msg message for setting new value
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R, String> column,
			Function<R, Property<C>> property, List<C> values, II18nMsg[] labels, II18nMsg msg) {
		prepareColumnForFixValues(column, property, null, values, labels, msg);
	}

	/**
	 * Prepares a column for displaying elements selected from
	 * a list. The editor uses a double click editor with a scrollable list for selection.
	 * If new value must be converted to an observable value, a via converter
	 * is used.
	 *
	 * @param column the column for the data
	 * @param property property for each element
	 * @param filteredValues provides selectable values or <code>null</code> for all values
	 * @param values selectable values
	 * @param labels labels instead toString() for list display
	 * @param msg message for setting new value
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R, String> column,
			Function<R, Property<C>> property, Function<R, List<C>> filteredValues, List<C> values, II18nMsg[] labels, II18nMsg msg) {

		// A converter is created once per element and column and then returned on every call, so
		// display and editing share one instance.
		column.setCellValueFactory(cellData -> {
			ConverterKey<R> hash = getConverterKey(cellData.getValue(), cellData.getTableColumn());
			FixValueConverter<?> converter = converters.get(hash);
			if (converter == null) {
				converter = new FixValueConverter<>(property.apply(cellData.getValue()), values, labels);
				converters.put(hash, converter); }
			return (ObservableValue<String>)converter;
		});

		column.setCellFactory(forFixValueEditor(property, filteredValues, values, labels, null, msg));
	}

	/**
	 * Prepares a column for displaying elements selected from
	 * a list. The editor uses a double click editor with a scrollable list for selection.
	 * If new value must be converted to an observable value, a via converter
	 * is used.
	 *
	 * @param column the column for the data
	 * @param property property for each element
	 * @param values selectable values
	 * @param formatter for values
	 * @param msg message for setting new value
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R, String> column,
			Function<R, Property<C>> property, List<C> values,
			Function<C, Object> formatter, II18nMsg msg) {
		prepareColumnForFixValues(column, property, null, values, formatter, msg);
	}

	/**
	 * Prepares a column for displaying elements selected from
	 * a list. The editor uses a double click editor with a scrollable list for selection.
	 * If new value must be converted to an observable value, a via converter
	 * is used.
	 *
	 * @param column the column for the data
	 * @param property property for each element
	 * @param filteredValues provides selectable values or <code>null</code> for all values
	 * @param values selectable values
	 * @param formatter for values
	 * @param msg message for setting new value
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R, String> column,
			Function<R, Property<C>> property, Function<R, List<C>> filteredValues, List<C> values,
			Function<C, Object> formatter, II18nMsg msg) {

		column.setCellValueFactory(cellData -> {
			ConverterKey<R> key = getConverterKey(cellData.getValue(), cellData.getTableColumn());
			FixValueConverter<?> converter = converters.get(key);
			if (converter == null) {
				converter = new FixValueConverter<>(property.apply(cellData.getValue()), values, formatter);
				converters.put(key, converter); }
			return (ObservableValue<String>)converter;
		});

		column.setCellFactory(forFixValueEditor(property, filteredValues, values, null, formatter, msg));
	}

	/**
	 * Value for converter lookup.
	 */
	private static class ConverterKey<R> {
		private R element;
		private TableColumn<R, String> column;

		public ConverterKey(R element, TableColumn<R, String> column) {
			this.element = element;
			this.column = column;
		}

		public int hashCode() {
			return element.hashCode() << 32 + column.hashCode();
		}

		public boolean equals(Object o) {
			if (!(o instanceof ConverterKey))
				return false;

			@SuppressWarnings("unchecked")
			ConverterKey<R> s = (ConverterKey<R>)o;
			return this.element == s.element && this.column == s.column;
		}
	}

	/**
	 * Returns key for converter lookup.
	 *
	 * @param element cell element
	 * @param column cell column
	 * @return unique key
	 */
	private static <R> ConverterKey<R> getConverterKey(R element, TableColumn<R, String> column) {
		return new ConverterKey<>(element, column);
	}

	/**
	 * Creates cell factory using a {@link FixValueEditor}.
	 *
	 * @param property property for element
	 * @param filteredValues provides selectable values
	 * @param values selectable values
	 * @param labels possible labels as array
	 * @param formatter possible label provider
	 * @param msg message for setting new value
	 * @return cell factory
	 */
	@SuppressWarnings("unchecked")
	private static <R, C> Callback<TableColumn<R, String>, TableCell<R, String>>
	forFixValueEditor(Function<R, Property<C>> property, Function<R, List<C>> filteredValues, List<C> values, II18nMsg[] labels,
			Function<C, Object> formatter, II18nMsg msg) {

		// There is one FixValueEditor per column, created on the first edit and then reused. Its
		// commit and hide handlers are reassigned on each edit so they act on the cell currently
		// being edited.
		Map<TableColumn<R, String>, FixValueEditor<R, C>> editors = new HashMap<>();
		return (column) -> getCell(column,  () -> new TableCell<R, String>() {
			@Override
			public void updateIndex(int newIndex) {
				try {
					if (newIndex < 0) {
						// drop the converter of a cell that is no longer used
						if (converters.remove(getConverterKey(getTableRow().getItem(), column)) != null)
							System.out.println("converter removed for column: " + column.getText());
					}
				}
				catch (Exception e) {
					if (!(e instanceof NullPointerException))
						e.printStackTrace();
				}

				super.updateIndex(newIndex);
			}

			@Override
			protected void updateItem(String item,
					boolean empty) {
				super.updateItem(item, empty);

				TableRow<R> row = getTableRow();
				Object element = row != null ? row.getItem() : null;
				if (element instanceof IManaged && ((IManaged)element).isNew())
					setText("");
				else
					setText(item != null && !empty ? item : "");
			}

			@Override
			public void startEdit() {
				if (isEditing())
					return;

				// initialize editing
				JobContext ctx = JobContextProvider.getContext(getTableView());
				SetValueJob.COMMAND.initializeContext(ctx);
				if (!ctx.isEnabled())
					return;

				FixValueEditor<R, C> editor = editors.get(column);
				if (editor == null) {
					if (labels != null)
						editor = new FixValueEditor<R, C>(filteredValues, values, labels);
					else if (formatter != null)
						editor = new FixValueEditor<R, C>(filteredValues, values, formatter);
					// Without labels or a formatter there is no editor, and the cell never enters
					// editing.
					if (editor == null)
						return;
					editors.put(column, editor);
				}

				// Editing state is entered only once an editor exists, so every return above
				// leaves the cell unedited.
				super.startEdit();

				editor.onCommit = (newValue) -> sendValue(getTableRow().getItem(), newValue);
				editor.onHide = o -> cancelEdit();
				Object value = getTableRow().getItem();

				// This relies on the cell value factory having already stored a converter for this
				// row and column.
				FixValueConverter<?> converter = converters.get(getConverterKey((R)value, column));
				// if instead of combo a selector is used and the selector was canceled, we
				// cancel this edit, too
				if (!editor.show(this, (R)value, (C)converter.getElement()))
					cancelEdit();
			}

			@SuppressWarnings("unused")
			private void sendValue(Object item, Object value) {
				SetValueJob.SetValueContext<C> ctx =
						new SetValueJob.SetValueContext<>((C)item);
				FixValueConverter<?> converter = converters.get(getConverterKey((R)item, column));
				ctx.prop = converter;
				ctx.value = (C)value;
				ctx.msg = new I18NMessage(msg, formatter != null ? formatter.apply((C)value) : value);
				ctx.anchor = this;
				SetValueJob.COMMAND.execute(ctx);
			}
		});
	}

	/**
	 * Prepares a column for displaying elements selected from
	 * a list. The editor uses a double click editor with a scrollable list for selection.
	 * If new value must be converted to an observable value, a via converter
	 * is used.
	 *
	 * @param column the column for the data
	 * @param property property for each row element
	 * @param proposals provider for proposal list
	 * @param creator proposal creator
	 * @param formatter for values
	 */
	public static <R, C extends Comparable<? super C>> void prepareColumnForProposalEditor(TableColumn<R, String> column,
			Function<R, Property<C>> property,
			Function<R, List<C>> proposals,
			Function<R, Function<String, C>> creator,
			Function<C, Object> formatter) {

		// Proposal converters are cached in proposalConverters the same way. The creator supplies the
		// conversion for the row element.
		column.setCellValueFactory(cellData -> {
			R element = cellData.getValue();
			ConverterKey<R> hash = getConverterKey(element, cellData.getTableColumn());
			ProposalConverter<?> converter = proposalConverters.get(hash);
			if (converter == null) {
				converter = new ProposalConverter<>(property.apply(element), creator.apply(element), formatter);
				proposalConverters.put(hash, converter); }
			return (ObservableValue<String>)converter;
		});

		column.setCellFactory(forProposalEditor(property, proposals, formatter));
	}

	/**
	 * Creates cell factory using a {@link ProposingEditor}.
	 *
	 * @param property property for element
	 * @param proposals provider for proposal list
	 * @param formatter possible label provider
	 * @return cell factory
	 */
	@SuppressWarnings("unchecked")
	private static <R, C extends Comparable<? super C>> Callback<TableColumn<R, String>, TableCell<R, String>>
	forProposalEditor(Function<R, Property<C>> property, Function<R, List<C>> proposals, Function<C, Object> formatter) {

		return (column) -> getCell(column, () -> new TableCell<R, String>() {
			Point2D lastClick;

			{
				addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
					lastClick = new Point2D(e.getScreenX(), e.getScreenY());
				});
			}

			@Override
			public void updateIndex(int newIndex) {
				// A negative index means the cell is no longer bound to a row. A
				// NullPointerException, for example from a missing row, is ignored silently.
				try {
					if (newIndex < 0) {
						// drop the converter of a cell that is no longer used
						if (proposalConverters.remove(getConverterKey(getTableRow().getItem(), column)) != null)
							System.out.println("converter removed for column: " + column.getText());
					}
				}
				catch (Exception e) {
					if (!(e instanceof NullPointerException))
						e.printStackTrace();
				}

				super.updateIndex(newIndex);
			}

			@Override
			protected void updateItem(String item,
					boolean empty) {
				super.updateItem(item, empty);
				setText(item != null && !empty ? item : "");
			}

			@Override
			public void startEdit() {
				if (isEditing())
					return;

				// initialize editing
				JobContext ctx = JobContextProvider.getContext(getTableView());
				SetValueJob.COMMAND.initializeContext(ctx);
				if (!ctx.isEnabled())
					return;

				super.startEdit();

				@SuppressWarnings("rawtypes")
				ProposingEditor editor = new ProposingEditor(formatter);
				// Proposals are computed from the row item each time editing starts.
				editor.setOnCommit(value -> sendValue(getTableRow().getItem(), value));
				editor.setProposals(proposals.apply(getTableRow().getItem()));
				
				editor.show(this, getText(), lastClick);
			}

			@SuppressWarnings("unused")
			private void sendValue(Object item, Object value) {
				// The edit is closed before the value is sent. The converter receives the chosen
				// value first, and its getSelected result, not the raw value, is what gets sent.
				cancelEdit();
				SetValueJob.SetValueContext<C> ctx =
						new SetValueJob.SetValueContext<>(item);
				ProposalConverter<C> converter = (ProposalConverter<C>)proposalConverters.get(getConverterKey((R)item, column));
				ctx.prop = converter;
				converter.valueSelected((C)value);
				ctx.value = converter.getSelected();
				ctx.anchor = this;
				SetValueJob.COMMAND.execute(ctx);
			}
		});
	}

	/**
	 * Creates cell factory using a template. Templates of emptied cells are
	 * cached and reused.
	 *
	 * @param templateFactory template factory for a cell with commit handler param
	 * @return cell factory
	 */
	public static <R, C> Callback<TableColumn<R, C>, TableCell<R, C>>
	forTemplate(Function<C, ICellTemplate<C>> templateFactory) {
		return forTemplate(templateFactory, null, null);
	}

	/**
	 * Creates cell factory using a template. Templates of emptied cells are
	 * cached and reused.
	 *
	 * @param templateFactory template factory for a cell with commit handler param
	 * @param property string property for each cell element
	 * @param msg message for setting new value
	 * @return cell factory
	 */
	@SuppressWarnings("unchecked")
	public static <R, C> Callback<TableColumn<R, C>, TableCell<R, C>>
	forTemplate(Function<C, ICellTemplate<C>> templateFactory, Function<C, Property<String>> property, II18nMsg msg) {

		Set<ICellTemplate<C>> cache = new HashSet<>();
		return (Callback<TableColumn<R, C>, TableCell<R, C>>)(column) -> getCell(column, () -> new TableCell<R, C>() {
			@Override
			protected void updateItem(Object item,
					boolean empty) {
				super.updateItem((C)item, empty);

				if (item != null && !empty) {
					Node node = getGraphic();
					if (node == null) {
						try {
							ICellTemplate<C> template;

							// Templates released by emptied cells are reused first. Only freshly
							// created templates get their contributions adapted, and only once.
							if (cache == null || cache.isEmpty()) {
								template = templateFactory.apply((C)item);

								new ContributionAdapter(template.getNode()).adaptContributions();
							}
							else {
								Iterator<ICellTemplate<C>> it = cache.iterator();
								template = it.next();
								it.remove();
							}
							template.setItem((C)item);
							node = template.getNode();
							// The template is kept in the node properties so later updates and
							// startEdit can find it from the graphic.
							node.getProperties().put(ICellTemplate.class, template);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
						((ICellTemplate<C>)node.getProperties().get(ICellTemplate.class)).setItem(getItem());
					setGraphic(node);
				}
				else {
					Node node = getGraphic();
					if (node != null) {
						// An emptied cell returns its template to the cache for the next cell that
						// needs one.
						cache.add((ICellTemplate<C>)node.getProperties().get(ICellTemplate.class));
					}
					setGraphic(null);
				}
			}

			@Override
			public void startEdit() {
				// Editing assumes the cell currently shows a template graphic.
				ICellTemplate<C> tmpl = ((ICellTemplate<C>)getGraphic().getProperties().get(ICellTemplate.class));
				ICellEditor editor = tmpl.getCellEditor();

				if (editor != null && !isEditing()) {
					// initialize editing
					JobContext ctx = JobContextProvider.getContext(getTableView());
					SetValueJob.COMMAND.initializeContext(ctx);
					if (!ctx.isEnabled())
						return;

					super.startEdit();

					editor.setOnCommit(text -> {
						if (isEditing()) {
						Object item = property == null ? ((TableRow<Object>)getTableRow()).getItem() : getItem();
						ObservableValue<?> prop = property == null ? getTableColumn().getCellObservableValue(getIndex()) : property.apply((C)item);
						sendValue(item, prop, text);
						// The value goes through SetValueJob, so the edit is cancelled rather than
						// committed.
						cancelEdit();
						}});
					editor.setOnHide(o -> cancelEdit());
					editor.show(this, getText(), tmpl.getLastClick());
				}
			}

			@SuppressWarnings("unused")
			private void sendValue(Object item, ObservableValue<?> prop, Object txt) {
				if (txt == null)
					txt = "";
				if (txt instanceof String) {
					SetValueJob.SetValueContext<String> ctx =
							new SetValueJob.SetValueContext(item);
					ctx.prop = prop;
					ctx.value = (String)txt;
					ctx.msg = new I18NMessage(msg, txt);
					ctx.anchor = this;
					SetValueJob.COMMAND.execute(ctx);
				}
			}
		});
	}

	/**
	 * Creates cell factory without editor using a formatter to format the text.
	 *
	 * @param formatter formatter
	 * @return cell factory
	 */
	@SuppressWarnings("unchecked")
	public static <R, C> Callback<TableColumn<R, C>, TableCell<R, C>>
	forFormatter(Function<R, String> formatter) {
		return (Callback<TableColumn<R, C>, TableCell<R, C>>)(column) -> getCell(column, () -> new TableCell<R, C>() {
			@Override
			protected void updateItem(Object item,
					boolean empty) {
				super.updateItem((C)item, empty);

				if (item != null && !empty) {
					TableRow<R> row = getTableRow();
					Object rowItem = row != null ? row.getItem() : null;
					setText(rowItem != null ? formatter.apply((R)rowItem) : "");
				}
				else
					setText(null);
			}
		});
	}

	/**
	 * Returns the context for selected row or cell. If more cells are selected,
	 * the values of all cells are delivered, the focused cell first.
	 *
	 * @return context for all selected cells
	 */
	public static JobContext getContext(TableView<?> table) {
		// For example, selected cells A, B and C with B focused give [B, A, C].
		List<TablePosition> cells = table.getSelectionModel().getSelectedCells();
		@SuppressWarnings("rawtypes")
		TablePosition<?, ?> focused = table.getFocusModel().getFocusedCell();
		List<Object> elements = new LinkedList<>();
		for (@SuppressWarnings("rawtypes")
		TablePosition pos : cells) {
			// pos.getColumn() is an index into the visible leaf columns.
			TableColumn<?, ?> column = table.getVisibleLeafColumn(pos.getColumn());
			Object cellValue = column != null ? column.getCellObservableValue(pos.getRow()).getValue() : table.getItems().get(pos.getRow());
			if (pos.equals(focused))
				elements.add(0, cellValue); 
			else
				elements.add(cellValue);
		}

		return new JobContext(elements);
	}

	/**
	 * Returns a cell preparing drag/drop support.
	 *
	 * @param column cell's column
	 * @param creator creates the new cell
	 * @return the cell
	 */
	private static <R, C> TableCell<R, C> getCell(TableColumn<R, C> column, Supplier<TableCell<R, C>> creator) {
		TableCell<R, C> cell = creator.get();
		DndContribution dndContribution = ContributionManager.getDefault().dnds.get(column.getId());
		if (dndContribution != null) {
			String[] types = dndContribution.getTypes();
			DNDSupport.addDragSupport(cell, types[0], (id, df) -> new DropContext(cell.getTableView()),
						column.getTableView());
			DNDSupport.addDropSupport(cell, column.getTableView(), types[1],
						getColumnDropConsumer(cell, dndContribution.getCommand()));
		}

		return cell;
	}

	/**
	 * Returns a drop consumer for a cell.
	 *
	 * @param cell column cell
	 * @param cmd command
	 * @return consumer
	 */
	@SuppressWarnings("unchecked")
	private static <R, C> DNDSupport.DropConsumer getColumnDropConsumer(TableCell<R, C> cell, @SuppressWarnings("rawtypes") CommandWithParams cmd) {
		return (ref, ctx) -> {
			// elements to drop
			List<Object> sourceCells = ctx.getSourceElements();
			// Nothing happens when the drag carries no elements.
			if (sourceCells.isEmpty()) {
				return; }
            ctx.setTargetNode(cell.getTableView(), cell.getItem());
            TableView<R> table = cell.getTableView();
			// The target cell becomes the only selection before the command runs.
			table.getSelectionModel().clearAndSelect(cell.getTableRow().getIndex(), cell.getTableColumn());

			if (cmd != null) {
				ctx.sameTable = ref == table;
				cmd.execute(ctx);
            }
        };
	}

	/**
	 * Adds a listener updates the table size to fit its height optimally.
	 *
	 * @param table table
	 * @param columns columns to set the optimal width
	 * @param doWidth adjust the width
	 * @param doHeight adjust the height
	 */
	@SuppressWarnings("ChangeListenerShouldDescribeGeneric")
	public static void addSizeFitter(@SuppressWarnings("rawtypes") TableView table, List<TableColumn> columns, boolean doWidth, boolean doHeight) {
		@SuppressWarnings("unchecked")
		ChangeListener<ObservableList> listener = (ChangeListener<ObservableList>)table.getProperties().get("ITEMSLIST_LISTENER");

		// The listener is stored in the table properties, so repeated calls install it only once.
		// The columns and flags from the first call stay in effect.
		if (listener == null) {
			table.getProperties().put("ITEMSLIST_LISTENER", listener = new ChangeListener<ObservableList>() {
				@Override
				public void changed(ObservableValue<? extends ObservableList> observable,
						ObservableList oldItems,
						ObservableList itemsList) {
					// When the items list is replaced, the size listener moves from the old list
					// to the new one. Each table reuses a single listener instance.
					ListChangeListener optimalListener = (ListChangeListener)table.getProperties().get(OPTIMAL_SIZE_LISTENER);
					// prepare cleanup listener
					if (oldItems != null && optimalListener != null)
						oldItems.removeListener(optimalListener);
					// prepare new listener
					if (itemsList != null) {
						if (optimalListener == null) {
							table.getProperties().put(OPTIMAL_SIZE_LISTENER, optimalListener = new ListChangeListener() {
								private final Runnable runnable = () ->
									setOptimalSize(table, columns, doWidth, doHeight, 1);

								@Override
								public void onChanged(Change c) {
									c.next();
									// run only if pause of 200ms elapsed
									ExecutionEngine.runCollectively(200L, runnable);
								}});
						}

						BindUtils.addAndRunListener(itemsList, optimalListener);
					}
				}});
			BindUtils.addAndRunListener(table.itemsProperty(), listener);
		}
	}

	/**
	 * Sets the optimal size. The size is set later, if flow does not exists.
	 * @param table table
	 * @param columns columns to set the optimal width
	 * @param doWidth also fit the width
	 * @param doHeight also fit the height
	 * @param counter for repeat count
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setOptimalSize(TableView table, List<TableColumn> columns, boolean doWidth, boolean doHeight, int counter) {
		FXRunner.runLater(() -> {
			// The item count, skin and first visible row are read inside FXRunner.runLater.
			// Measuring needs a row that already has a skin.
			int lCount = table.getItems().size();
			TableViewSkin<?> skin = (TableViewSkin<?>)table.getSkin();
			VirtualFlow<TableRow> flow = skin != null ? (VirtualFlow<TableRow>)skin.getNode().lookup("#virtual-flow") : null;
			TableRow<?> row = flow != null ? flow.getFirstVisibleCell() : null;
			SkinBase<?> rowSkin = row != null ? (SkinBase<?>)row.getSkin() : null;
			// The counter starts at 1, so an empty list gets at most 5 attempts and a non-empty
			// list at most 10, each retried 100 ms later. After the last attempt the sizing goes
			// on with whatever is available.
			if (rowSkin == null && (counter < 5 || (lCount > 0 && counter < 10))) {
				// try again if not yet available; 10 times if list not empty
				ExecutionEngine.runInNewThread(100L, () -> setOptimalSize(table, columns, doWidth, doHeight, counter + 1));
				return;
			}

			if (doHeight) {
				// All rows are taken to be as tall as the first visible one. For example, 24 px
				// and 10 items give 240 px, before the scroll bar, headers and insets are added.
				double height = lCount > 0 && row != null ? row.prefHeight(row.getWidth()) * lCount : 25; // 25: fixed value for empty case
				// The horizontal scroll bar is considered only when the table is wider than the
				// flow. The labeled break stops at the first horizontal bar, and its height counts
				// only if it is visible.
				loop:
				if (table.getWidth() > flow.getWidth()) {
					// plus optional scrollbar
					for (Node node : flow.lookupAll(".scroll-bar")) {
						if (((ScrollBar)node).getOrientation() == Orientation.HORIZONTAL) {
							if (node.isVisible()) {
								height += node.prefHeight(-1);
							}
							break loop;
						}
					}
				}
				// plus headers
				for (Object child : skin.getChildren()) {
					if (child instanceof TableHeaderRow) {
						height += ((TableHeaderRow)child).getHeight();
					}
				}
				// plus insets
				height += table.getInsets().getTop() + table.getInsets().getBottom();

				table.setPrefHeight(height);
				((WorkbenchWindow)table.getScene().getRoot().getProperties().get(WorkbenchWindow.class)).fitOptimalSize();
			}

			if (doWidth)
				ExecutionEngine.runInNewThread(100L, () -> FXRunner.runLater(() -> setOptimalWidth(table, columns)));
		});
	}

	/**
	 * Sets the optimal width for a list of columns. It is assumed that all items of
	 * the list are set in the table view.
	 *
	 * @param table table
	 * @param columns list of columns to resize
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <R> void setOptimalWidth(TableView table, List<TableColumn> columns) {
		TableViewSkin<?> skin = (TableViewSkin<?>)table.getSkin();
		// find list items
		VirtualFlow<TableRow<?>> flow = (VirtualFlow<TableRow<?>>)skin.getNode().lookup("#virtual-flow");
		// All items are assumed to be set in the table. Each visible leaf column's width starts at
		// 0.
		int lCount = table.getItems().size();
		// columns in cells
		List<TableColumn> allColumns = table.getVisibleLeafColumns();
		// widths of cells
		double widths[] = new double[allColumns.size()];

		// check widths through all cells
		for (int i = 0; i < lCount; i++) {
			// Only rows the flow has realized have a skin. Items outside the rendered range add
			// nothing, so widths reflect the rendered rows only.
			TableRow<?> row = flow != null ? flow.getVisibleCell(i) : null;
			SkinBase<?> rowSkin = row != null ? (SkinBase<?>)row.getSkin() : null;
			if (rowSkin != null) {
				// Cells are counted in the order the row skin holds them, so j is used as the
				// index into the visible leaf columns. widths[j] and allColumns.get(j) stay paired
				// only through that order.
				int j = 0;
				for (Object child : rowSkin.getChildren()) {
					if (!(child instanceof TableCell))
						continue;

					TableCell<R, ?> cell = (TableCell<R, ?>)child;
					TableColumn<R, ?> tableColumn = (TableColumn<R, ?>)cell.getTableColumn();
					boolean isConstrained = columns.contains(tableColumn);
					if (isConstrained) {
						double w = computePrefWidth(cell, cell.snappedRightInset() + cell.snappedLeftInset());
						widths[j] = Math.max(widths[j], w);
					}
					j++;
				}
			}
		}

		double width = 0;
		if (!columns.isEmpty()) {
			// map to find columns headers
			Map<TableColumnBase, TableColumnHeader> map = new HashMap<TableColumnBase, TableColumnHeader>();
			TableHeaderRow headerRow;
			for (Object child : skin.getChildren()) {
				if (child instanceof TableHeaderRow) {
					headerRow = (TableHeaderRow)child;
					Set<Node> headers = headerRow.lookupAll(".column-header");
					for (Node headerNode : headers) {
						TableColumnHeader header = (TableColumnHeader)headerNode;
						TableColumnBase col = header.getTableColumn();
						if (columns.contains(col))
							map.put(col, header);
					}
					// Only the first header row is searched.
					break;
				}
			}

			for (int j = 0; j < allColumns.size(); j++) {
				TableColumn column = allColumns.get(j);
				double w = widths[j];

				TableColumnHeader header = map.get(column);
				if (header != null) {
					// set width to larger header size
					Label label = (Label)header.lookup("Label");
					double headerTextWidth = computePrefWidth(label, 0);
					Node graphic = label.getGraphic();
					double headerGraphicWidth = graphic == null ? 0 : (graphic.prefWidth(-1) + label.getGraphicTextGap());
					// Header width is text width, plus graphic and gap, plus 10 px, plus header
					// insets. For example, 60 px of text, no graphic and insets of 4 and 4 give 78
					// px.
					double headerWidth = headerTextWidth + headerGraphicWidth + 10 + header.snappedLeftInset() + header.snappedRightInset();
					w = Math.max(w, headerWidth);
				}

				// A measured column is fixed to w as both minimum and preferred width. An
				// unmeasured column adds its current width, and since its w is 0, the sum below
				// adds nothing more for it.
				if (w > 0) {
					column.setMinWidth(w);
					column.setPrefWidth(w);
				}
				else
					width += column.getWidth();

				width += w;
			}

			// A zero total means no column was measured and none had a width, so the preferred
			// table width is left unchanged.
			if (width != 0) {
				width += table.getInsets().getLeft() + table.getInsets().getRight();
				// Room for a visible vertical scroll bar is added, taken from the first vertical
				// bar found.
				for (Node node : flow.lookupAll(".scroll-bar")) {
					if (((ScrollBar)node).getOrientation() == Orientation.VERTICAL) {
						if (node.isVisible())
							width += node.prefWidth(-1);
						break;
					}
				}

				table.setPrefWidth(width);
			}
			else if (lCount > 0)
				System.out.println("setOptimalWidth: still no cells to take width from (for " + lCount + " items)");
			((WorkbenchWindow)table.getScene().getRoot().getProperties().get(WorkbenchWindow.class)).fitOptimalSize();
		}

		// expand last column to size of table
		double diff = table.getWidth() - table.getPrefWidth();
		if (diff > 0.0) {
			List<TableColumn> tableColumns = table.getColumns();
			TableColumn last = tableColumns.get(tableColumns.size() - 1);
			last.setPrefWidth(last.getPrefWidth() + diff);
		}
	}

	/**
	 * Returns preferred width of labeled.
	 *
	 * @param labeled labeled
	 * @param widthPadding graphic extra padding
	 * @return width
	 */
	public static double computePrefWidth(Labeled labeled, double widthPadding) {
        final Font font = labeled.getFont();
        String string = labeled.getText();
        final boolean emptyText = string == null || string.isEmpty();
        final boolean ignoreText = string == null || string.equals("") || labeled
                .getContentDisplay() == ContentDisplay.GRAPHIC_ONLY;
        final Node graphic = labeled.getGraphic();
        final boolean ignoreGraphic = graphic == null || !graphic.isManaged()
                || labeled.getContentDisplay() == ContentDisplay.TEXT_ONLY;

        // Label padding counts only when text is measured.
        if (!ignoreText) {
            widthPadding += labeled.getLabelPadding().getLeft() +
                labeled.getLabelPadding().getRight();
        }

        double textWidth = 0.0F;

        if (!emptyText) {
            // with mnemonic parsing, the first mnemonic character _ is not displayed
            if (labeled.isMnemonicParsing() && string.contains("_") && string.indexOf("_") != string.length() - 1) {
                string = string.replaceFirst("_", "");
            }

	        Text text = new Text(string);
	        text.setFont(font);
	        textWidth = text.prefWidth(-1);
        }

        double min = graphic == null ? 0 : graphic.minWidth(-1);
        // The graphic width is its preferred width clamped between its minimum and maximum. A
        // maximum below the minimum yields the minimum.
        double graphicWidth = graphic == null ? 0 : Math.min(Math.max(graphic.prefWidth(-1), min), Math.max(min, graphic.maxWidth(-1)));

        // The cases are text only, graphic only, side by side with the gap between them, or
        // stacked, where the wider part wins.
        if (ignoreGraphic) {
            return textWidth + widthPadding;
        } else if (ignoreText) {
            return graphicWidth + widthPadding;
        } else if (labeled.getContentDisplay() == ContentDisplay.LEFT || labeled.getContentDisplay() == ContentDisplay.RIGHT) {
            return textWidth + labeled.getGraphicTextGap() + graphicWidth + widthPadding;
        } else {
            return Math.max(textWidth, graphicWidth) + widthPadding;
        }
    }
}
