/*
 * Configuration controller for one sub view, extending TableConfigController with a name and a
 * "based on" navigation rule kept by a NavRuleManager. Both the rule and the root line are
 * resolved against the type of the connector's container. refresh loads the name and saved path
 * from the SubTableDescription, and commitChanges writes them back. Rule changes and sub-view
 * edits are recorded as ViewConfigurationEvents. Every rule change recomputes dontShow through
 * access control and notifies BASED_ON_CHANGED.
 */
package de.evbenia.tableview.ui.config.control;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigurationEvent;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.views.table.entities.SubTableDescription;

public class SubTableDescriptionController extends TableConfigController {

    public final EventType BASED_ON_CHANGED = new EventType();
    private SubTableDescriptionConnector connector;
    /**
     * Working copy of the name, written to the description only by commitChanges.
     */
    private String name = "";
    public NavRuleManager ruleMgr;
    /**
     * True when access control refuses to show the current based-on path.
     */
    public boolean dontShow;
    private LineFacade newLine;
    /**
     * Set by a rename and cleared by commitChanges, so refresh does not overwrite an uncommitted
     * name with the stored one.
     */
    private boolean nameChanged;

    public SubTableDescriptionController(SubTableDescription desc, SubTableDescriptionConnector connector,
                    ValidationContext ctx) {
        // A null description is replaced by a new, empty SubTableDescription.
        super(desc != null ? desc : new SubTableDescription());
        this.connector = connector;
        initialize(ctx);
    }

    public String getBasedOn() {
        return ruleMgr.getText();
    }

    public IOperand getBasedOnRule() {
        // Null when there is no manager or no parsed rule; otherwise it is the parsed rule's path.
        ParsedRule rule = ruleMgr != null ? ruleMgr.getParsedRule() : null;
        if (rule != null) {
            return rule.getCorrectPath();
        }
        return null;
    }

    /** Returns the type of the columns container this sub view belongs to.
     * @return The type of the connector's container.
     */
    public TypeDefinition getBaseTd() {
        return connector.container.getTd();
    }

    @Override
    protected void refresh() {
        if (!nameChanged) {
            name = desc.getName();
        }
        // The manager is created only once. Its listener passes the previous text to setRule,
        // which records it for undo.
        if (ruleMgr == null) {
            ruleMgr = new NavRuleManager(ctx);
            ruleMgr.addListener(new IChangeListener() {
                @Override
                public void applyEdit(String old, String current) {
                    setRule(old);
                }
            });
        }
        // Every refresh re-applies the container's type as base and the description's saved path
        // as text.
        ruleMgr.setBaseType(getBaseTd());
        ruleMgr.setInitialText(((SubTableDescription)desc).path);
        super.refresh();
    }

    @Override
    protected void refreshRootLine(LineFacade line) {
        // The root line is based on the container's type before it loads the stored root line.
        line.setBaseType(getBaseTd());
        line.refresh(desc.rootLine);
    }

    @Override
    public void refreshLineRulesInViewContext() {
        // The container's type goes to the first line rule or, when there are none, to the new
        // line; once rules exist, the new line's base type is cleared.
        if (lineRules.isEmpty()) {
            if (newLine != null) {
                newLine.setBaseType(getBaseTd());
            }
        } else {
            lineRules.get(0).setBaseType(getBaseTd());
            if (newLine != null) {
                newLine.setBaseType(null);
            }
        }
        super.refreshLineRulesInViewContext();
    }

    /**
     * A null old text records nothing. Otherwise a basedOnChanged event holding the old text is
     * added and committed before dontShow is recomputed.
     */
    public synchronized void setRule(String old) {
        if (old != null) {
            addAndCommitTransaction(new ViewConfigurationEvent(this, ViewConfigUndoEventKey.basedOnChanged, old));
        }
        IOperand path = getBasedOnRule();
        dontShow = !AccessControlObservables.canShow(path);
        Notifier.notify(BASED_ON_CHANGED);
    }

    /** Reset Rule Display.
     *
     * @param old Old rule to apply.
     */
    public synchronized void resetRule(String old) {
        // Same as setRule except that no event is recorded; only the text is replaced and the
        // display state recomputed.
        ruleMgr.setInitialText(old);
        IOperand path = getBasedOnRule();
        dontShow = !AccessControlObservables.canShow(path);
        Notifier.notify(BASED_ON_CHANGED);
    }

    /** Sub view was deleted.
     *
     * @param container Affected container facade.
     */
    public void deleted(ColumnsContainerFacade container) {
        // Records the deletion, then sends the same SUBVIEW_CREATE_UNDONE notice that
        // uncreateSubView sends.
        addAndCommitTransaction(new ViewConfigurationEvent(this, ViewConfigUndoEventKey.subviewDeleted, null));
        registerUndoManager();
        Notifier.notify(connector.SUBVIEW_CREATE_UNDONE, this);
    }

    public void subViewNameChanged(ColumnsContainerFacade container, String name, boolean isNew) {
        // The old name is captured before setName so the name-change event can restore it.
        String old = this.name;
        setName(name.trim());
        nameChanged = true;
        if (isNew) {
            // For a new sub view, a creation event is added ahead of the name-change event, and
            // commitTransaction follows it.
            addTransaction(new ViewConfigurationEvent(this, ViewConfigUndoEventKey.subviewCreated, null));
        }
        addAndCommitTransaction(new ViewConfigurationEvent(this, ViewConfigUndoEventKey.subviewNameChanged, old));
        if (isNew) {
            commitTransaction();
        }
        registerUndoManager();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void uncreateSubView() {
        Notifier.notify(connector.SUBVIEW_CREATE_UNDONE, this);
    }

    public void recreateSubView() {
        Notifier.notify(connector.SUBVIEW_CREATE_REDONE, this);
    }

    @Override
    public boolean commitChanges() {
        ((SubTableDescription)desc).setName(name);
        nameChanged = false;
        ((SubTableDescription)desc).path = ruleMgr != null ? ruleMgr.getTextForSave() : "";
        return super.commitChanges();
    }
}
