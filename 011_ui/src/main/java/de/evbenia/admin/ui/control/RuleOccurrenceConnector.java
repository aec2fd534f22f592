/*
 * Builds a tree of the table rules that contain a given rule text and, optionally, a given operand
 * path. setElement walks every view from the view manager and turns each table view into a node.
 * collectContainingRules hangs that table's matching line and column rules under the node, and
 * views with no match are dropped. A match needs a cheap substring test and then a recursive
 * comparison of the parsed path in checkSegment. The results replace the children of a lazily
 * created shared root on the FX thread.
 */
package de.evbenia.admin.ui.control;

import de.evbenia.admin.ui.I18NKeys;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.TableConfigControllersManager;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.table.entities.TableDescription;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

/**
 * Connector to display a tree containing the found occurrences of the
 * currently checked rule.
 */
public class RuleOccurrenceConnector {

	private Environment env;
	private TreeItem<AbstractElement> root;

	public RuleOccurrenceConnector(Environment env) {
		this.env = env;
	}

	/**
	 *  Set element for the Overview Tree view. Searches all {@link IViewDescription}s objects
	 *  for rules and subrules matching the parsed Rule. Then creates the Elements to display
	 *  the path from the rules to the Views.
	 * @param rule
	 *
	 */
	public void setElement(IOperand path, String rule) {
		// Collected apart from the root, so the visible tree changes only once, in the runLater
		// call at the end.
		List<TreeItem<AbstractElement>> views = new LinkedList<>();

		ViewDescriptionsManager viewsManager = (ViewDescriptionsManager) env.getComponent("ViewsManager");

		for (IViewDescription view : viewsManager.getAllViews()) {
			ViewElement viewElement = new ViewElement(view);

			// Only table views are searched; other view types add no node.
			if (view instanceof TableDescription) {
				TreeItem<AbstractElement> item = new TreeItem<AbstractElement>(viewElement);
				item.setExpanded(true);
				// The controllers manager is taken from the environment held by StartUpManager,
				// not from the env passed to the constructor.
				Environment env = StartUpManager.getDefault().getEnv();
				TableConfigControllersManager controllersManager = (TableConfigControllersManager) env
						.getComponent(TableConfigControllersManager.class.getSimpleName());
				TableConfigController controller = controllersManager.getOrCreateController((TableDescription) view);

				collectContainingRules(item, controller, rule, path, views);

				// A table node is kept only if at least one line or column rule matched.
				if (!item.getChildren().isEmpty()) {
					views.add(item);
				}
			}
		}

		// Replaces all earlier results in one step on the FX thread; an empty list clears the
		// tree.
		FXRunner.runLater(() -> getRoot().getChildren().setAll(views));
	}

	private void collectContainingRules(TreeItem<AbstractElement> parent, TableConfigController controller,
			String rule, IOperand path, List<TreeItem<AbstractElement>> views) {

		List<TreeItem<AbstractElement>> container = parent.getChildren();

		// collect LineRule occurrences
		for (LineFacade line : controller.lineRules.getElementsWithoutNew()) {
			if (checkContainingRule(line.getRuleManager(), rule, path)) {
				TreeItem<AbstractElement> item = new TreeItem<AbstractElement>(
						new RuleElement(I18NKeys.lineRule, line.getText()));
				item.setExpanded(true);
				container.add(item);
			}
		}

		// collect ColumnRuleOccurrences
		for (ColumnsContainerFacade colContainer : controller.containers) {
			if (colContainer == null) {
				continue;
			}
			// Each headline is paired with this container to find its column; a column whose rule
			// does not match maps to null instead of a node.
			container.addAll(CollectionsUtil.map(controller.headlines, hl -> {
				ColumnFacade column = controller.getColumn(colContainer.getTd(), hl);
				I18NMessage colName = new I18NMessage(I18NKeys.columnRule,
						new Object[] { hl.getName(), colContainer.getTd() });
				NavRuleManager mgr = column.getRuleManager();
				if (checkContainingRule(mgr, rule, path)) {
					TreeItem<AbstractElement> columnItem = new TreeItem<AbstractElement>(
							new RuleElement(colName, mgr.getOneLineText()));
					columnItem.setExpanded(true);
					return columnItem;
				}
				return null;
			}));
		}
	}

	/**
	 * True when the candidate's one-line text contains the search text and, if a path is given and
	 * the candidate parses without errors, checkSegment also finds that path in the parsed one. A
	 * rule with parse errors therefore matches on the substring alone.
	 */
	private boolean checkContainingRule(NavRuleManager ruleMgr, String rule, IOperand path) {
		// includes simple check for substring first
		String candidateRule = ruleMgr.getOneLineText();
		if (!candidateRule.contains(rule)) {
			return false; // skip
		}
		// continue with heavy parsing afterwards
		ParsedRule parsedCandidate = ruleMgr.getParsedRule();
		if (!parsedCandidate.hasErrors() && path != null) {
			if (!checkSegment(parsedCandidate.getCorrectPath(), path)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Looks for path at segment or at any later point of segment's chain. When the two segments
	 * are equal, filters, following segments and multi-operand members must match as well;
	 * otherwise the search moves to segment's next segment, or into the members of a
	 * multi-operand. Example: for candidate A.B.C and path B.C, A differs from B, so B is tried; B
	 * equals B, then C is compared with C, giving true.
	 */
	private boolean checkSegment(IOperand segment, IOperand path) {
		if (segment != null && segment.equalsSegment(path)) {
			if (path.hasFilter()) {
				if (!checkSegment(segment.getFilter().condition, path.getFilter().condition)) {
					return false;
				}
			}
			if (path.getNextSegment() != null) {
				if (!checkSegment(segment.getNextSegment(), path.getNextSegment())) {
					return false;
				}
			}
			// Members are compared by index, so path is cast to MultiOperand and must have at
			// least as many operands as segment.
			if (segment instanceof MultiOperand) {
				for (int i = 0; i < ((MultiOperand) segment).operands.size(); i++) {
					IOperand member = ((MultiOperand) segment).operands.get(i);
					IOperand pathMember = ((MultiOperand) path).operands.get(i);
					if (!checkSegment(member, pathMember)) {
						return false;
					}
				}
			}

			return true;
		} else {
			if (segment != null && segment.getNextSegment() != null) {
				return checkSegment(segment.getNextSegment(), path);
			} else if (segment instanceof MultiOperand) {
				for (IOperand member : ((MultiOperand) segment).operands) {
					if (checkSegment(member, path)) {
						return true;
					}
				}

				return false;
			} else {
				return false;
			}
		}
	}


	/**
	 * Synchronized so that every caller gets the same root; it is created expanded on first use.
	 */
	public synchronized TreeItem<AbstractElement> getRoot() {
		if (root == null) {
			root = new TreeItem<>();
			root.setExpanded(true);
		}

		return root;
	}

	/**
	 * Row model for the tree: desc is the label and rule the rule text, which stays empty for view
	 * nodes.
	 */
	public static abstract class AbstractElement {
		public StringProperty desc = new SimpleStringProperty();
		public StringProperty rule = new SimpleStringProperty("");
	}

	class ViewElement extends AbstractElement {
		public ViewElement(IViewDescription view) {
			desc.set(view.toString());
		}
	}

	class SubViewElement extends AbstractElement {
		public SubViewElement(AbstractElement parent, String name) {
			this.desc.set(parent.desc.get() + " ---> " + name);
		}
	}

	public class RuleElement extends AbstractElement {
		public RuleElement(II18nMsg ruleType, String rule) {
			// Bound, so the label follows the message's text, and desc can no longer be set
			// directly.
			desc.bind(ruleType.text());
			this.rule.set(rule);
		}
	}
}
