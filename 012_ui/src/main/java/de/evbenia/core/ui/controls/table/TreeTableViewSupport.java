/*
 * Sets up JavaFX TreeTableViews. It wires contributed click, double-click, button, drop and
 * context-menu commands into rows, and installs cell value factories and cell factories for
 * free-text, fixed-value, proposal, template and formatter columns. Editing cells first ask
 * SetValueJob.COMMAND whether it is enabled for the table's job context, then open a popup editor,
 * and most send the chosen value through that command. Fixed-value and proposal columns share
 * static converter maps keyed by element and column identity: the value factory creates a
 * converter on first use, the editing cell reads it back, and cells drop it when their index goes
 * negative. Size fitting follows root and expanded-count changes, polls until a row skin exists,
 * then sets the table's preferred height and, after a delay, its column widths.
 */
package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.ProposalConverter;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.commands.jobs.SetValueJob.SetValueContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.ProposingEditor;
import de.evbenia.core.ui.jobsupport.ButtonSupport;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeItem.TreeModificationEvent;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TreeTableRowSkin;
import javafx.scene.control.skin.TreeTableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class TreeTableViewSupport {
	/**
	 * Converters for fixed-value columns, shared by all tables and keyed by (row element, column)
	 * identity. Entries are added by the value factory and removed only when a fixed-value cell
	 * moves to a negative index.
	 */
	public static Map<ConverterKey<?>,FixValueConverter<?>> converters = new HashMap<>();

	/**
	 * Same scheme as converters, for proposal columns.
	 */
	private static Map<ConverterKey<?>,ProposalConverter<?>> proposalConverters = new HashMap<>();

	/**
	 * Same as the two-argument form, with no extra per-row settings.
	 */
	public static <R> void prepareRowFactory(TreeTableView<R> table) {
		prepareRowFactory(table, null);
	}

	public static <R> void prepareRowFactory(TreeTableView<R> table, Consumer<TreeTableRow<R>> otherSettings) {
		// A placeholder is installed only when a placeholder key is contributed for this table's
		// id; its text is bound to the translated message, and the label is set later through
		// FXRunner.runLater.
		String placeholderKey = ContributionManager.getDefault().placeholderKeys.get(table.getId());
		if (placeholderKey != null) {
			Label placeholder = new Label();
			placeholder.getStyleClass().add("table-placeholder-label");
			placeholder.textProperty().bind(new FxWrapper<>(new I18NContributedKey(placeholderKey).text()));
			FXRunner.runLater(() -> table.setPlaceholder(placeholder));
		}
		
		// Contributions are looked up by the view id each time a row is created, so every new row
		// uses the contributions current at that moment.
		table.setRowFactory(view -> {
			TreeTableRow<R> row = new TreeTableRow<>();

			EntryContribution clickContrib = CommandManager.getDefault().clicks.get(view.getId());
			EntryContribution doubleClickContrib = CommandManager.getDefault().dblClicks.get(view.getId());
			// The release handler exists only if a click or double-click contribution is present;
			// without one, rows get no mouse handler here.
			if (clickContrib != null || doubleClickContrib != null) {
				row.setOnMouseReleased(e -> {
					// Single click: primary button, non-empty row, mouse not moved since the
					// press. A double click delivers a release with count 1 first, so the click
					// command runs before the double-click command. The event is consumed even
					// when the contribution has no command.
					if (e.getClickCount() == 1 && !row.isEmpty() && e.isStillSincePress()
							&& (e.getButton() == MouseButton.PRIMARY)) {
						CommandWithParams cmd = clickContrib != null ? clickContrib.getCommand() : null;
						if (cmd != null) {
							// The command receives the row's item as context, the row as anchor
							// for positioning, and the original mouse event.
							JobContext ctx = new JobContext(row.getItem());
							ctx.anchor = row;
							ctx.event = e;
							cmd.execute(ctx);
						}
						e.consume();
					}
					// Any count above one qualifies, so a triple click runs the double-click
					// command again.
					if (e.getClickCount() > 1 && !row.isEmpty() && e.isStillSincePress()
							&& (e.getButton() == MouseButton.PRIMARY)) {
						CommandWithParams cmd = doubleClickContrib != null ? doubleClickContrib.getCommand() : null;
						if (cmd != null) {
							JobContext ctx = new JobContext(row.getItem());
							ctx.anchor = row;
							ctx.event = e;
							cmd.execute(ctx);
						}
						e.consume();
					}
				});
			}

			List<EntryContribution> buttonContribs = CommandManager.getDefault().buttons.get(view.getId());
			if (buttonContribs != null && !buttonContribs.isEmpty()) {
				// Each row gets its own button column cells built from the contributed entries.
				ButtonSupport.getDefault().addButtonColumn(view, row, buttonContribs);
			}

			// Runs after all contribution wiring, on every row the factory creates.
			if (otherSettings != null)
				otherSettings.accept(row);
			return row;
		});

		DndContribution dndContrib = ContributionManager.getDefault().dnds.get(table.getId());
		if (dndContrib != null) {
			// The second entry of the contributed types is used as the accepted drop type, so the
			// array needs at least two entries.
			String[] types = dndContrib.getTypes() ; 

			// No row is passed, so drops target the table as a whole with a null item.
			DNDSupport.addDropSupport(table, table, types[1], getDropConsumer(table, null, dndContrib.getCommand()));
		}

		ContextIconMenuSupport.addContextMenuHandler(table, table.getId());
	}

	/**
	 * Builds the drop handler: drops with no source elements are ignored; otherwise the target is
	 * set to the table and the row's item (null when no row), and the command runs if one was
	 * given.
	 */
	private static <R> DNDSupport.DropConsumer getDropConsumer(TreeTableView<R> table, TreeTableRow<R> row,
			CommandWithParams cmd) {
		return (ref, ctx) -> {
			List<Object> sourceCells = ctx.getSourceElements();
			if (sourceCells.isEmpty()) {
				return;
			}
	
			R item = row != null ? row.getItem() : null;
	
			ctx.setTargetNode(table, item);
	
			if (cmd != null)
				cmd.execute(ctx);
		};
	}

	public static <R> void prepareColumnForFreeText(TreeTableColumn<R, String> column, Function<R, StringProperty> property) {
		// The value factory maps each tree item's value to its StringProperty; cells get no
		// updater, so they show item.toString() or nothing.
		column.setCellValueFactory(cellData -> property.apply(cellData.getValue().getValue()));
		column.setCellFactory(forFreeTextEditor(null));
	}

	public static <R> void prepareColumnForFreeText(TreeTableColumn<R, String> column, Function<R, StringExpression> property, Function<R, String> idProvider) {
		column.setCellValueFactory(cellData -> property.apply(cellData.getValue().getValue()));
		// Runs on every item update, including empty cells, where both the cell item and the row
		// item are null; idProvider must therefore accept null. The old value is ignored.
		BiConsumer<TreeTableCell<R, String>,String> updater = (cell,old) -> {
			R element = cell.getTreeTableRow().getItem();

			String item = cell.getItem();

			if ( item != null ) {
				cell.setText(item);
			} else {
				cell.setText(null);
			}
			cell.setId(idProvider.apply(element));
		}; 

		column.setCellFactory(forFreeTextEditor(updater));
	}

	/**
	 * Cell factory for free-text editing. Each cell remembers the screen position of its last
	 * mouse press so that the popup editor opens there; it stays null if editing starts without a
	 * press.
	 */
	public static <R,C> Callback<TreeTableColumn<R, C>, TreeTableCell<R, C>> forFreeTextEditor(BiConsumer<TreeTableCell<R, C>,C> updater) {
		return column -> {
			TreeTableCell<R, C> cell = new TreeTableCell<R, C>() {
				Point2D lastClick;
				{
					addEventHandler(MouseEvent.MOUSE_PRESSED, e -> lastClick = new Point2D(e.getScreenX(),e.getScreenY()));
				}

				@Override
				protected void updateItem(C item, boolean empty) {
					// The previous item is read before super.updateItem replaces it, so the
					// updater can compare old and new.
					C oldItem = getItem();

					super.updateItem(item, empty);

					if (updater != null) {
						updater.accept(this, oldItem);
					} else if (item != null && !empty) {
						setText(item.toString());
					} else {
						setText(null);
					}
				}

				@Override
				public void startEdit() {
					// A second startEdit while editing would open a second popup.
					if (isEditing())
						return;
	
					// The table's job context is initialized for SetValueJob.COMMAND; if the
					// command is disabled, the method returns before super.startEdit, so the cell
					// never enters editing.
					JobContext ctx = JobContextProvider.getContext(getTreeTableView());
					SetValueJob.COMMAND.initializeContext(ctx);
					if (!ctx.isEnabled())
						return;
	
					super.startEdit();
	
					FreeTextEditor editor = new FreeTextEditor();
					// A commit is applied only while the cell is still editing. It ends with
					// cancelEdit rather than commitEdit, because the value is written by the job
					// and not by the column's edit-commit handler.
					editor.setOnCommit(text -> {
						if (isEditing()) {
							sendValue(getTreeTableRow().getItem(), text);
							cancelEdit();
						}
					});
					// Closing the popup without a commit leaves editing mode.
					editor.setOnHide((o) -> cancelEdit());
	
					editor.show(this, getText(), lastClick);
				}

				// A null text is sent as an empty string; values that are not Strings are dropped.
				private void sendValue(Object item, Object txt) {
					if (txt == null)
						txt = "";

					if (txt instanceof String) {
						SetValueContext<String> ctx = new SetValueContext<>(item);
						// The job gets the column's observable value for this cell's index as the
						// property to write, with an unchecked cast to String.
						ctx.prop = (ObservableValue<String>)getTableColumn().getCellObservableValue(getIndex());
						ctx.value = (String) txt;
						ctx.anchor = this;
						SetValueJob.COMMAND.execute(ctx);
					}
				}

			};

			// Each cell gets the table's context menu, keyed by the table id.
			ContextIconMenuSupport.addContextMenuHandler(cell, column.getTreeTableView().getId());

			return cell;
		};
	}

	/**
	 * Like the one-argument form, but a commit goes to editConsumer instead of SetValueJob.
	 */
	public static <R,C> Callback<TreeTableColumn<R, C>, TreeTableCell<R, C>> forFreeTextEditor(BiConsumer<TreeTableCell<R, C>,C> updater, BiConsumer<C,String> editConsumer) {
		return column -> {
			TreeTableCell<R, C> cell = new TreeTableCell<R, C>() {
				Point2D lastClick;
				{
					addEventHandler(MouseEvent.MOUSE_PRESSED, e -> lastClick = new Point2D(e.getScreenX(),e.getScreenY()));
				}

				@Override
				protected void updateItem(C item, boolean empty) {
					C oldItem = getItem();

					super.updateItem(item, empty);

					if (updater != null) {
						updater.accept(this, oldItem);
					} else if ( item != null && ! empty ) {
						setText(item.toString());
					} else {
						setText(null);
					}
				}

				@Override
				public void startEdit() {
					if ( isEditing() )
						return;

					JobContext ctx = JobContextProvider.getContext(getTreeTableView());
					SetValueJob.COMMAND.initializeContext(ctx);
					if ( ! ctx.isEnabled() )
						return;

					super.startEdit();

					FreeTextEditor editor = new FreeTextEditor();
					// The item is captured when editing starts, so the commit applies to it even
					// if the cell is updated in between.
					C item = getItem();
					editor.setOnCommit(text -> {
						if ( isEditing() ) {
							// The edit is cancelled only after editConsumer has run; with a null
							// item or non-String text, a commit does nothing.
							if ( item != null && text instanceof String ) {
								editConsumer.accept(item, (String)text);
								cancelEdit();
							}
						}
					});
					editor.setOnHide((o) -> cancelEdit());

					editor.show(this, getText(), lastClick);
				}

			};

			ContextIconMenuSupport.addContextMenuHandler(cell, column.getTreeTableView().getId());

			return cell;
		};
	}

	/**
	 * Delegates with no per-row filter and no value list.
	 */
	public static <R,C> void prepareColumnForFixValues(TreeTableColumn<R, String> column, Function<R, Property<C>> property, II18nMsg[] labels) {
		prepareColumnForFixValues(column, property, null,null, labels);
	}

	/**
	 * Delegates with no per-row filter.
	 */
	public static <R,C> void prepareColumnForFixValues(TreeTableColumn<R, String> column, Function<R, Property<C>> property, List<C> values, II18nMsg[] labels) {
		prepareColumnForFixValues(column, property, null, values, labels);
	}

	public static <R,C> void prepareColumnForFixValues(TreeTableColumn<R, String> column, Function<R, Property<C>> property, Function<R,List<C>> filteredValues, List<C> values, II18nMsg[] labels) {
		// The first request for an (element, column) pair builds a FixValueConverter around the
		// element's property and stores it; later requests return the same instance. The cast
		// assumes the converter is an ObservableValue of String.
		column.setCellValueFactory(cellData -> {
			ConverterKey<R> hash = getConverterHash(cellData.getValue().getValue(), column);
			FixValueConverter<?> converter = converters.get(hash);

			if (converter == null) {

				converter = new FixValueConverter<>(property.apply(cellData.getValue().getValue()), values, labels);
				converters.put(hash, converter);
			}

			return (ObservableValue<String>) converter;
		});

		// The formatter is null here, so the editor is built with labels.
		column.setCellFactory(forFixValueEditor(property, filteredValues, values, labels, null));
	}
	
	
	public static <R,C> void prepareColumnForFixValues(TreeTableColumn<R, String> column, Function<R, Property<C>> property, List<C> values, Function<C,Object> formatter) {
		prepareColumnForFixValues(column, property, null, values, formatter);
	}

	/**
	 * Same as the labels variant, but display text comes from formatter.
	 */
	public static <R,C> void prepareColumnForFixValues(TreeTableColumn<R, String> column, Function<R, Property<C>> property, Function<R,List<C>> filteredValues, List<C> values, Function<C,Object> formatter) {
		column.setCellValueFactory(cellData -> {
			ConverterKey<R> key = getConverterHash(cellData.getValue().getValue(), column);
			FixValueConverter<?> converter = converters.get(key);

			if (converter == null) {
				converter = new FixValueConverter<>(property.apply(cellData.getValue().getValue()), values, formatter);
				converters.put(key, converter);
			}

			return (ObservableValue<String>) converter;
		});

		column.setCellFactory(forFixValueEditor(property, filteredValues, values, null, formatter));
	}

	/**
	 * The key compares element and column by identity, so equal but distinct elements get separate
	 * converters.
	 */
	private static <R> ConverterKey<R> getConverterHash(R element, TreeTableColumn<R, String> column) {
		return new ConverterKey<>(element, column);
	}

	private static <R,C> Callback<TreeTableColumn<R, String>, TreeTableCell<R, String>> forFixValueEditor(Function<R, Property<C>> property, Function<R,List<C>> filteredValues, List<C> values, II18nMsg[] labels, Function<C,Object> formatter) {
		// One editor per column, shared by every cell the returned factory creates for that
		// column.
		Map<TreeTableColumn<R, String>,FixValueEditor<R,C>> editors = new HashMap<>();

		return column -> {
			TreeTableCell<R, String> cell = new TreeTableCell<R, String>() {

				@Override
				public void updateIndex(int newIndex) {
					// A negative index means the cell no longer shows a row. The converter for the
					// current row item is removed before super.updateIndex clears it. With a null
					// item, key hashing throws a NullPointerException, which is ignored silently;
					// other exceptions are only printed.
					if ( newIndex < 0 ) {
						try {
							converters.remove(getConverterHash( getTreeTableRow().getItem(), column));							
						} catch (Exception e) {
							if ( !(e instanceof NullPointerException) )
								e.printStackTrace();
						}
					}
					super.updateIndex(newIndex);
				}

				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					// Empty or null cells show an empty string instead of null text.
					setText(( (item != null) && ! empty ) ? item : "");
				}

				@Override
				public void startEdit() {
					if (isEditing())
						return;

					JobContext ctx = JobContextProvider.getContext(getTreeTableView());
					SetValueJob.COMMAND.initializeContext(ctx);
					if (!ctx.isEnabled())
						return;

					FixValueEditor<R,C> editor = editors.get(column);
					if (editor == null) {
						// Labels take precedence over formatter. With both null no editor exists,
						// and the method returns before super.startEdit, so editing never starts.
						if ( labels != null )
							editor = new FixValueEditor<R, C>(filteredValues, values, labels);
						else if ( formatter != null)
							editor = new FixValueEditor<R, C>(filteredValues, values, formatter);
						
						if ( editor == null )
							return;
						
						editors.put(column, editor);
					}

					super.startEdit();

					// The callbacks are reassigned on each edit because the editor is shared, so
					// they always point at the cell currently editing.
					editor.onCommit = selected -> sendValue(getTreeTableRow().getItem(), selected);
					editor.onHide = (e) -> cancelEdit();
					
					R value = getTreeTableRow().getItem();
					
					// The current value comes from the converter the value factory stored for this
					// row and column. If show returns false, the edit is cancelled at once.
					FixValueConverter converter = converters.get(getConverterHash(value, column));
					if ( ! editor.show(this, value, (C)converter.getElement()) ) 
						cancelEdit();
				}

				// The converter itself is passed as the property, so SetValueJob writes through it
				// rather than through the element's raw property.
				private void sendValue(R item, C value) {
					SetValueContext<C> ctx = new SetValueContext<>(item);
					FixValueConverter<?> converter = converters.get(getConverterHash(item, column));
					ctx.prop = converter;
					ctx.value = value;
					ctx.anchor = this;
					SetValueJob.COMMAND.execute(ctx);
				}
			};

			return cell;
		};
	}

	/**
	 * Proposal column: each element gets a ProposalConverter built from its property, a creator
	 * bound to that element for turning text into a value, and the formatter. It is cached in
	 * proposalConverters the same way as fixed-value converters.
	 */
	public static <R, C extends Comparable<? super C>> void prepareColumnForProposalEditor(TreeTableColumn<R, String> column, Function<R,Property<C>> property, Function<R,List<C>> proposals, Function<R,Function<String,C>> creator, Function<C,Object> formatter) {
		column.setCellValueFactory(cellData -> {
			R element = cellData.getValue().getValue();
			ConverterKey<R> hash = getConverterHash(element, column);
			ProposalConverter<C> converter = (ProposalConverter<C>) proposalConverters.get(hash);

			if (converter == null) {
				converter = new ProposalConverter<>(property.apply(element), creator.apply(element), formatter);
				proposalConverters.put(hash, converter);
			}

			return converter;
		});

		column.setCellFactory(forProposalEditor(property, proposals, formatter));
	}

	private static <R, C extends Comparable<? super C>> Callback<TreeTableColumn<R, String>, TreeTableCell<R, String>> forProposalEditor(Function<R,Property<C>> property, Function<R,List<C>> proposals, Function<C,Object> formatter) {
		// One ProposingEditor per column, built with the formatter and reused by every cell of
		// that column.
		Map<TreeTableColumn<R, String>,ProposingEditor<C>> editors = new HashMap<>();

		return column -> {
			TreeTableCell<R, String> cell = new TreeTableCell<R, String>() {
				Point2D lastClick;
				{
					addEventHandler(MouseEvent.MOUSE_PRESSED, e -> lastClick = new Point2D(e.getScreenX(),e.getScreenY()));
				}

				@Override
				public void updateIndex(int newIndex) {
					// Same cleanup as the fixed-value cells, against proposalConverters.
					if ( newIndex < 0 ) {
						try {
							proposalConverters.remove(getConverterHash( getTreeTableRow().getItem(), column));							
						} catch (Exception e) {
							if ( !(e instanceof NullPointerException) )
								e.printStackTrace();
						}
					}
					super.updateIndex(newIndex);
				}

				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					setText(( (item != null) && ! empty ) ? item : "");
				}

				@Override
				public void startEdit() {
					if (isEditing())
						return;

					JobContext ctx = JobContextProvider.getContext(getTreeTableView());
					SetValueJob.COMMAND.initializeContext(ctx);
					if (!ctx.isEnabled())
						return;

					super.startEdit();

					// Unlike the fixed-value editor, this one is created only after
					// super.startEdit, so the cell is already editing when the popup opens.
					ProposingEditor<C> editor = editors.get(column);
					if (editor == null)
						editors.put(column, editor = new ProposingEditor<>(formatter));

					editor.setOnCommit(value -> {
						sendValue(getTreeTableRow().getItem(), (C) value);
					});

					// Proposals are recomputed from the row item on every edit.
					editor.setProposals(proposals.apply(getTreeTableRow().getItem()));

					editor.show(this, getText(), lastClick);
				}

				// Editing is cancelled first, then the selection is handed to the converter. The
				// job receives what the converter reports as selected after valueSelected, not the
				// raw committed value.
				private void sendValue(R item, C value) {
					cancelEdit();
					SetValueContext<C> ctx = new SetValueContext<>(item);
					ProposalConverter<C> converter = (ProposalConverter<C>) proposalConverters.get(getConverterHash(item, column));
					ctx.prop = converter;
					converter.valueSelected(value);
					ctx.value = converter.getSelected();
					ctx.anchor = this;
					SetValueJob.COMMAND.execute(ctx);
				
				}
			};

			return cell;
		};
	}

	/**
	 * Template cells reuse one graphic per cell. The first non-empty item creates a template
	 * through creator and stores it in the node's properties under ICellTemplate.class, and later
	 * items only call setItem on it. An empty update hands the template to releaser and clears the
	 * graphic, so the next item creates a new one. If creator throws, the error is printed and the
	 * cell shows no graphic.
	 */
	public static <R,C> Callback<TreeTableColumn<R, C>, TreeTableCell<R, C>> forTemplate(Function<C, ICellTemplate<C>> creator, Consumer<ICellTemplate<C>> releaser) {
		return column -> {
			TreeTableCell<R, C> cell = new TreeTableCell<R, C>() {

				
				@Override
				protected void updateItem(C item, boolean empty) {
					super.updateItem(item, empty);

					if ( (item != null) && ! empty ) {
						Node node = getGraphic();
						if ( node == null ) {
							try {
								ICellTemplate<C> template = creator.apply(item);
								node = template.getNode();
								node.getProperties().put(ICellTemplate.class, template);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							((ICellTemplate<C>)node.getProperties().get(ICellTemplate.class)).setItem(getItem());
						}
						setGraphic(node);
					} else {
						Node node = getGraphic();
						if ( node != null )
							releaser.accept((ICellTemplate<C>)node.getProperties().get(ICellTemplate.class));

						setGraphic(null);
					}
				}

			};

			return cell;
		};
	}

	/**
	 * Map key pairing a row element with a column.
	 */
	private static class ConverterKey<R> {
		private R element;

		private TreeTableColumn<R, String> column;

		public ConverterKey(R element, TreeTableColumn<R, String> column) {
			this.element = element;
			this.column = column;
		}

		@Override
		public int hashCode() {
			return element.hashCode() << 32 + column.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			// Equality uses reference comparison on both parts.
			if (!(o instanceof ConverterKey<?>))
				return false;

			ConverterKey<R> other = (ConverterKey<R>) o;
			if (element != other.element || column != other.column)
				return false;

			return true;
		}

	}

	/**
	 * The text comes from formatter applied to the row item, not from the cell value; the cell
	 * value only decides between filled and empty. A filled cell whose row has no item shows an
	 * empty string, and empty cells show null text.
	 */
	public static <R,C> Callback<TreeTableColumn<R, C>, TreeTableCell<R, C>> forFormatter(Function<R,String> formatter) {
		return column -> {
			TreeTableCell<R, C> cell = new TreeTableCell<R, C>() {

				@Override
				protected void updateItem(C item, boolean empty) {
					super.updateItem(item, empty);

					if ( (item != null) && ! empty ) {
						TreeTableRow<R> row = getTreeTableRow();
						R rowItem = row != null ? row.getItem() : null;
						setText(rowItem != null ? formatter.apply(rowItem) : "");
					} else {
						setText(null);
					}
				}

			};

			return cell;
		};
	}

	/**
	 * The root listener is stored in the table's properties, so a second call on the same table
	 * does nothing and its columns and flags are ignored. Nothing is installed when both flags are
	 * false. On each root change, the size handler is moved from the old root to the new one and
	 * run once.
	 */
	public static void addSizeFitter(final TreeTableView table, final List<TreeTableColumn> columns, final boolean doWidth, final boolean doHeight) {
		ChangeListener<TreeItem> listener = (ChangeListener<TreeItem>)table.getProperties().get("ITEMSLIST_LISTENER");
		if ( (listener == null) && (doWidth || doHeight ) ) {
			table.getProperties().put("ITEMSLIST_LISTENER", listener = (observable, old, root) -> {
				EventHandler<TreeModificationEvent> sizeListener = (EventHandler<TreeModificationEvent>)table.getProperties().get("OPTIMAL_SIZE_LISTENER");

				if (old != null && sizeListener != null)
					old.removeEventHandler(TreeItem.expandedItemCountChangeEvent(), sizeListener);

				// The expanded-count handler is created and stored under OPTIMAL_SIZE_LISTENER
				// only while none is stored yet, and is attached to every new root.
				if (sizeListener == null && root != null) {
					table.getProperties().put("OPTIMAL_SIZE_LISTENER", sizeListener = new EventHandler<TreeModificationEvent>() {
						// One-element array so the anonymous handler can keep the last applied row
						// count across calls; -1 means no size has been applied yet.
						int[] lastSize = { -1 };

						@Override
						public void handle(TreeModificationEvent e) {
							setOptimalSize(table, columns, doWidth, doHeight, 1, lastSize);
						}
					});
				}

				if (root != null) {
					root.addEventHandler(TreeItem.expandedItemCountChangeEvent(), sizeListener);
					sizeListener.handle(null); // set initial size
				}
			});

			BindUtils.addAndRunListener(table.rootProperty(), listener);
		}
	}


	/**
	 * Runs on the FX thread. It finds the virtual flow by its id and the first visible row's skin.
	 * Without a skin it retries every 100 ms: up to five attempts with no items (counters 1 to 5),
	 * or up to ten when items exist. Once attempts run out it falls through, and does nothing if
	 * no row was found.
	 */
	private static void setOptimalSize(final TreeTableView table, final List<TreeTableColumn> columns, final boolean doWidth, final boolean doHeight, final int counter, final int[] lastSize) {
		FXRunner.runLater( () -> {
			int lCount = table.getExpandedItemCount();
			TreeTableViewSkin<?> skin = (TreeTableViewSkin<?>)table.getSkin();
			VirtualFlow<TreeTableRow> flow = (VirtualFlow<TreeTableRow>)(skin != null ? skin.getNode().lookup("#virtual-flow") : null);
			TreeTableRow<?> row = flow != null ? flow.getFirstVisibleCell() : null;
			SkinBase rowSkin = row != null ? (SkinBase) row.getSkin() : null;
			if ( (rowSkin == null) && ( (counter < 5) || (lCount > 0 && counter < 10)) ) {
				ExecutionEngine.runInNewThread(100, () -> setOptimalSize(table, columns, doWidth, doHeight, counter + 1, lastSize));
				return;
			}


			// Sizes are applied only when the expanded count differs from the last applied count.
			// Example: the first run with 7 items sets lastSize to 7, and a later event still at 7
			// is skipped.
			if ( row != null && lCount > 0 && ((lastSize[0] < 0) || (lCount != lastSize[0])) ) {
				lastSize[0] = lCount;

				if ( doHeight ) {
					// All rows are assumed as tall as the first visible one. Example: a 24 px row
					// and 7 items give 168, plus a visible horizontal scroll bar's height when the
					// table is wider than the flow, plus the top and bottom insets.
					double height = row.prefHeight(row.getWidth()) * lCount;


					if ( table.getWidth() > flow.getWidth() ) {
						for ( Node node : flow.lookupAll(".scroll-bar") ) {
							if ( ((ScrollBar)node).getOrientation() != Orientation.HORIZONTAL ) 
								continue;

							if ( node.isVisible() )
								height += node.prefHeight(-1);
							break;
						}
					}

					height += table.getInsets().getTop() + table.getInsets().getBottom();

					table.setPrefHeight(height);

					// fit the table view size after height has been changed
					((WorkbenchWindow)table.getScene().getRoot().getProperties().get(WorkbenchWindow.class)).fitOptimalSize();
				}

				if ( doWidth ) {
					// Column widths are set 100 ms later, back on the FX thread.
					ExecutionEngine.runInNewThread(100,() -> FXRunner.runLater(() -> setOptimalWidth(table, columns)));
				}
			}

		});
	}


	/**
	 * Measures cells of the realized rows. getVisibleCell returns null for rows with no cell,
	 * which are skipped. The counter j indexes visible leaf columns in cell order, so it assumes a
	 * row's cells follow that order. Only columns in the given list are measured; all others stay
	 * at 0.
	 */
	private static <R> void setOptimalWidth(final TreeTableView table, final List<TreeTableColumn> columns) {
		TreeTableViewSkin<?> skin = (TreeTableViewSkin<?>) table.getSkin();
		VirtualFlow<TreeTableRow<R>> flow = (VirtualFlow<TreeTableRow<R>>)skin.getNode().lookup("#virtual-flow");
		int lCount = table.getExpandedItemCount();
		List<TreeTableColumn> allColumns = table.getVisibleLeafColumns();

		double[] widths = new double[allColumns.size()];

		// Without an explicit tree column, the first visible leaf column takes that role.
		TreeTableColumn treeColumn = table.getTreeColumn();
		if ( treeColumn == null )
			treeColumn = table.getVisibleLeafColumn(0);
		// -1 marks the tree indent as not yet computed.
		double indentWidth = -1d;
		for (int i = 0; i < lCount; ++i) {
			TreeTableRow<R> row = flow.getVisibleCell(i);
			SkinBase rowSkin = row != null ? (SkinBase) row.getSkin() : null;

			if (rowSkin != null) {
				int j = 0;
				for (Object child : rowSkin.getChildren()) {
					if (!(child instanceof TreeTableCell))
						continue;

					TreeTableCell cell = (TreeTableCell) child;

					TreeTableColumn tableColumn = cell.getTableColumn();
					boolean isConstrained = columns.contains(tableColumn);
					if (isConstrained) {
						// The tree column's indent is computed once, from the first realized row
						// that has a cell in that column. From the -1 start, level 2 with an
						// indent of 10 and no graphic gives -1 + 20 + 20 = 39. The same
						// indentWidth is then passed only for the tree column's cells.
						if ( (tableColumn == treeColumn) && (indentWidth < 0d) ) {
							TreeItem treeItem = row.getTreeItem();
							int nodeLevel = table.getTreeItemLevel(treeItem);
							// With the root hidden, every level is one lower, clamped at 0.
							if (!table.isShowRoot())
								nodeLevel--;
							nodeLevel = Math.max(0, nodeLevel);
							double indentPerLevel = 10;
							indentPerLevel = ((TreeTableRowSkin<?>)rowSkin).getIndent();
							indentWidth = indentWidth + nodeLevel * indentPerLevel;
							indentWidth += 20;
							Node graphic = treeItem != null ? treeItem.getGraphic() : null;
							indentWidth += (graphic == null ? 0 : graphic.prefWidth(-1));
						}
						// The measured width includes the cell's horizontal insets and, for the
						// tree column only, the indent.
						double w = TableViewSupport.computePrefWidth(cell, cell.snappedRightInset() + cell.snappedLeftInset() + (tableColumn == treeColumn ? indentWidth : 0d));
						widths[j] = Math.max(widths[j], w);
					}
					j++;
				}

			}
		}


		if (!columns.isEmpty()) {
			Map<TableColumnBase, TableColumnHeader> map = new HashMap<>();

			// Only the first TableHeaderRow child is searched; constrained columns are mapped to
			// their header nodes.
			for (Object headerRow : skin.getChildren()) {
				if (headerRow instanceof TableHeaderRow) {
					Set<Node> headers = ((TableHeaderRow) headerRow).lookupAll(".column-header");
					for (Object headerNode : headers) {
						TableColumnHeader header = (TableColumnHeader) headerNode;
						TableColumnBase col = header.getTableColumn();
						if (columns.contains(col)) {
							map.put(col, header);
						}

					}
					break;
				}
			}

			double width = 0d;
			for ( int j = 0; j < allColumns.size(); ++j ) {
				TreeTableColumn column = allColumns.get(j);
				double w = widths[j];
				TableColumnHeader header = map.get(column);
				if ( header != null ) {
					Label label = (Label)header.lookup("Label");
					double headerTextWidth = TableViewSupport.computePrefWidth(label, 0d);
					Node graphic = label.getGraphic();
					double headerGraphicWidth = graphic == null ? 0 : graphic.prefWidth(-1) + label.getGraphicTextGap();
					// Header width is the text width plus the graphic and its gap, plus 10 and the
					// header insets. Example: 60 px of text, no graphic, and insets of 4 and 4
					// give 78, which beats a widest cell of 50.
					double headerWidth = headerTextWidth + headerGraphicWidth + 10 + header.snappedLeftInset() + header.snappedRightInset();
					w = Math.max(w, headerWidth);

				}
				// Measured columns get that value as min and preferred width; unmeasured ones add
				// their current width instead. Example: 78 and an unmeasured 100 px column sum to
				// 178 before the table insets and a visible vertical scroll bar.
				if ( w > 0 ) {
					column.setMinWidth(w);
					column.setPrefWidth(w);
				} else
					width += column.getWidth();
				width += w;
			}
			// The sum stays zero only when no column was measured and every visible column has
			// zero width.
			if ( width != 0d ) {
				width += table.getInsets().getLeft() + table.getInsets().getRight();

				for ( Node node : flow.lookupAll(".scroll-bar") ) {
					if ( ((ScrollBar)node).getOrientation() != Orientation.VERTICAL ) 
						continue;

					if ( node.isVisible() )
						width += node.prefWidth(-1);
					break;
				}



				table.setPrefWidth(width);
			} else if ( lCount > 0 )
				System.out.println("setOptimalWidth: still no cells to take width from (for " + lCount + " items)");


			// fit the table view size immediately after width has been changed
			((WorkbenchWindow)table.getScene().getRoot().getProperties().get(WorkbenchWindow.class)).fitOptimalSize();
			
		}


		// Any surplus of the table's width over its preferred width goes to the last top-level
		// column. Example: width 300 and preferred width 250 add 50 to that column.
		double diff = table.getWidth() - table.getPrefWidth();
		if (diff > 0) {
			List<TreeTableColumn> topLevelColumns = table.getColumns();
			TreeTableColumn last = topLevelColumns.get(topLevelColumns.size() - 1);
			last.setPrefWidth(last.getPrefWidth() + diff);
		}
	}

}
