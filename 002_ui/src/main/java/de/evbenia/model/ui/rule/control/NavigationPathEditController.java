/*
 * Connects a rule-editing view to a NavRuleManager and owns a NavigationPathProposalProvider that
 * calculates the proposals. It passes rule text, the rule chain, the error state and the filter
 * text between them, and acts as its own undo manager. Each bind method takes a flag: true
 * attaches listeners, and false detaches them. The selected rule element is kept only while it can
 * still be found in the current chain; this check runs after every refresh. applyAndClose applies
 * the edit and disposes the provider.
 */
package de.evbenia.model.ui.rule.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.MMComponentProposal;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;

public class NavigationPathEditController extends UndoManager implements IElementManager  {

	private final NavRuleManager mgr;
	
	// ============================ Proposal List =========================
	private NavigationPathProposalProvider provider;
	public final ValidationContext ctx;
	
	// ================================= Rule input and chain =============================
	private Consumer<RuleChain>  rootChainConsumer; 
	/**
	 * Forwards each new chain to the consumer stored by bindRootOperation; that consumer must be
	 * set before this listener is attached.
	 */
	private ChangeListener<RuleChain> rootChainRefresher = (observable, old, chain) -> rootChainConsumer.accept(chain);  	


	private ChangeListener<String> filterTextListener;

	public final StringProperty titleBaseTypeName = new SimpleStringProperty("");
	private MenuEntry menuEntry; 
	
	
	public final StringProperty proposalBaseTypeName = new SimpleStringProperty();
	
	public final TransactionalList<MMComponentProposal>  typeRelsProposalList = new TransactionalList<>();
	public final TransactionalList<MMComponentProposal>  propertiesProposalList = new TransactionalList<>();
	public final TransactionalList<MMComponentProposal>  functionsProposalList = new TransactionalList<>();
	
	public final TreeItem<MMComponentProposal>  functionsProposalRoot = new TreeItem<>();
	
	public boolean proposalToBeAbsorbed;
	public boolean showFilterButton;
	public boolean showFixValueButton;
	public boolean showOptionalParamButton;

	
	public final List<List<Tokens>> opsButtons = new ArrayList<>();
		
	
	
	public NavigationPathEditController(NavRuleManager mgr) {
		// The assertion only fires when assertions are enabled; otherwise a null manager fails at
		// the getContext call.
		assert mgr != null : "NavRuleDashBoardController needs a manager";

		ctx = mgr.getContext(); 
		this.mgr = mgr;
		this.provider =  new NavigationPathProposalProvider(this,mgr);
		
		
		// Both name properties fall back to an empty string when the type is null and are updated
		// on the UI thread.
		BindUtils.addAndRunListener(mgr.baseTd, (ChangeListener<TypeDefinition>) (observable, old, td) -> FXRunner.runUIorLater(() -> titleBaseTypeName.set( td != null ? td.getName() : "" ))   );
		BindUtils.addAndRunListener(provider.baseType, (ChangeListener<TypeDefinition>) (observable, old, td) -> FXRunner.runUIorLater(() -> proposalBaseTypeName.set( td != null ? td.getName() : "" ))   );
			
	}
	
	
	
	/**
	 * Drops a selection that is no longer in the new chain, then invalidates the provider's
	 * listener with a null observable so that proposals are recalculated.
	 */
	public void refreshingFinished(RuleChain chain)
	{ 
		proposalToBeAbsorbed = false;
		checkSelected(chain!=null ? chain.operation : null );
		provider.changeListener.invalidated(null);
	}


	public void bindRootOperation(
			Consumer<RuleChain>  consumer,boolean bind)
	{
		if(bind)
		{
			rootChainConsumer = consumer;
			BindUtils.addAndRunListener(mgr.getRuleChainProperty(), rootChainRefresher);
		}
		else
		{
			// Unbinding removes the listener but leaves the stored consumer in place.
			if(rootChainRefresher != null) mgr.getRuleChainProperty().removeListener(rootChainRefresher);
		}
	}

	
	
	/**
	 * The switcher node must store its MenuEntry in its properties under the MenuEntry.class key.
	 * Once non-blank text is typed while that entry's context is toggled, the entry is run.
	 * Unbinding must pass the same filterText property that was bound.
	 */
	public void bindProposalFilterText(StringProperty filterText,boolean bind,Node functionListSwitcher)
	{
		if(bind)
		{		
			provider.filterTextProperty.bind(filterText);
			filterTextListener = (observable, was, is ) -> {
				if(!is.isBlank())
				{
					if(menuEntry == null ) menuEntry = (MenuEntry) functionListSwitcher.getProperties().get(MenuEntry.class);
					if(menuEntry.getContext().isToggled()) menuEntry.run();
				}
			};
			filterText.addListener(filterTextListener);
		}
		else
		{
			provider.filterTextProperty.unbind();
			if(filterTextListener != null) filterText.removeListener(filterTextListener);
			filterTextListener = null;
		}
	}
	
	
	public void bindProposalListener(ChangeTrigger.Listener<Void> listener,boolean bind)
	{
		if(bind) provider.proposalsCalculated.addListener(listener);
		else provider.proposalsCalculated.removeListener(listener);		
	}


	public void bindErrorMarker(ChangeListener<Boolean> listener, boolean bind)
	{
		if(bind) BindUtils.addAndRunListener(mgr.error(), listener);	
		else mgr.error().removeListener(listener);		
	}

	
	public StringProperty getTextProperty() { return mgr.text; }
	
	public RuleChain getRootChain() { return mgr.getRuleChainProperty().get(); }
	
	public String getRuleText() { return mgr.getText(); }
	

	public boolean setTextIfEmpty(String text)
	{
		// Whitespace-only text counts as empty, so it is replaced as well; true is returned only
		// when a replacement happened.
		boolean empty = mgr.getText().isBlank();
		if(empty) mgr.setText(text);
		return empty;
	}


	public void setInitialText(String rule)
	{
		mgr.setText(rule);
	}

	
	public void applyAndClose()
	{
		mgr.applyEdit();
		provider.dispose();
	}
	
	
	public void updateRuleFromTree() {
		// Clears the proposal selection before the manager rebuilds the rule text from the tree.
		setSelectedProposal(null);
		mgr.updateRuleFromTree();
	}
	
	public void setSelectedProposal(MMComponentProposal proposal)
	{
		provider.setSelectedProposal(proposal);
	}

	
	
	public final ObjectProperty<RuleElement> selected = new SimpleObjectProperty<>();
	
	
	public RuleElement getSelected() { return selected.get(); }
	public void setSelected(RuleElement selected) {	this.selected.set(selected); }


	private void checkSelected(RuleOperation operation)
	{
		RuleElement sel2 = getSelected();
		// A null selection always counts as contained; a non-null selection is dropped when the
		// chain has no operation.
		boolean contained = sel2 == null || (operation != null && checkSelected(operation, sel2));
		if( !contained ) setSelected(null);
	}
		
	/**
	 * Searches by identity, recursing into nested operations and into each element's brackets,
	 * filter and next segment. Any entry that is not an operation is cast to RuleElement.
	 */
	private boolean checkSelected(RuleOperation operation, RuleElement selected)
	{
		if(operation == null ) return false;
 
		for(IRuleElement entry : operation.entries)
		{
			if(entry instanceof RuleOperation)
			{
				if(checkSelected((RuleOperation)entry,selected)) return true;
			}
			else
			{
				if( entry == selected ) return true;
				else
				{
					if( ((RuleElement)entry).inBrackets != null && checkSelected(((RuleElement)entry).inBrackets.operation,selected) ) return true; 
					if( ((RuleElement)entry).inFilter != null && checkSelected(((RuleElement)entry).inFilter.operation,selected) ) return true; 
					if( ((RuleElement)entry).nextSegment != null && checkSelected(((RuleElement)entry).nextSegment.operation,selected) ) return true; 
				}
				 
			}
		}
		return false;
	}


	@Override
	public UndoManager getUndoManager() {
		return this;
	}



}
