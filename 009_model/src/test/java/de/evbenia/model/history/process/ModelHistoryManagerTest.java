/*
 * Wires meta model, kernel, history and editing managers into one environment and defines an Order
 * with an integer amount and a to-many items relation to Item. One order is created in a create
 * transaction that stays uncommitted until a test commits it. Tests make changes inside history
 * transactions and then check undo and redo. They also check the net change list from
 * collectOverallChanges. Passing that list to commitChanges writes the values in plainly and
 * empties undoList.
 */
package de.evbenia.model.history.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.startup.environment.Environment;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelHistoryManagerTest {

	private Environment env;
	private ModelKernelManager kMgr;
	private ModelHistoryManager hMgr;
	private ElementEditingManager editor;
	private TypeDefinition order;
	private TypeDefinition item;
	private PropertyDefinition amount;
	private PropertyDefinition items;
	private TypedElement o;

	@BeforeEach
	void setUp() {
		env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		kMgr = new ModelKernelManager();
		hMgr = new ModelHistoryManager();
		editor = new ElementEditingManager();
		env.addComponent(mmm);
		env.addComponent(kMgr);
		env.addComponent(hMgr);
		env.addComponent(editor);
		mmm.initialize(env);
		kMgr.initialize(env);
		// Unlike a plain kernel setup, the history manager is initialized too, and is injected
		// into the kernel only after all components are initialized.
		hMgr.initialize(env);
		editor.initialize(env);
		kMgr.injectForTest(hMgr);

		order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(order);
		item = new TypeDefinition();
		item.setName("Item");
		mmm.getMetaModel().addType(item);
		amount = new PropertyDefinition(order, "amount", BaseTypeFactory.getIntegerType());
		items = new PropertyDefinition(order, "items", item);
		items.setToMany(true);
		// Ids are assigned only after both types and both properties exist.
		mmm.assignIds();

		// The new order's creation stays pending in the history until a test commits changes.
		hMgr.startCreateTransaction(false);
		o = kMgr.getTypeManager(order).newElement();
		hMgr.commitTransaction();
	}

	@Test
	void propertyChangeIsRecordedUndoneAndCommitted() throws Exception {
		EvaluationContext ctx = new EvaluationContext(env);
		var path = new Parser(ctx.validationCtx, order).parseUnchecked("amount");
		// Two separate edits, 5 then 7, give two undoable steps.
		assertTrue(editor.setElementValue(new EvaluationResultSegment(o), path, 5, ctx));
		assertTrue(editor.setElementValue(new EvaluationResultSegment(o), path, 7, ctx));
		// While uncommitted, the field holds a HistoryEntry wrapping the change rather than a
		// plain value.
		assertTrue(o.getValueIfExist(amount) instanceof HistoryEntry);

		// Undoing one step drops the 7 and leaves 5, a second undo goes back to the type's
		// default, and redo restores 5 while 7 stays undone.
		hMgr.undo(1);
		assertEquals(new IntegerElement(5), PropertyHandler.getFieldEntry(o, amount));
		hMgr.undo(1);
		assertEquals(amount.getType().getDefaultValue(), PropertyHandler.getFieldEntry(o, amount));
		hMgr.redo(1);

		// Only the redone state counts, so the last item carries 5, not 7.
		List<ModelChangeItem> changes = hMgr.collectOverallChanges();
		assertEquals(2, changes.size());
		assertEquals(11, changes.get(0).changeType);
		assertEquals(13, changes.get(1).changeType);
		assertEquals(new IntegerElement(5), changes.get(1).entry);

		// Committing turns the history entry into the plain value and leaves nothing to undo.
		hMgr.commitChanges(changes);
		assertEquals(new IntegerElement(5), o.getValueIfExist(amount));
		assertTrue(hMgr.undoList.isEmpty());
	}

	@Test
	void removedRelationIsHiddenAndRestoredByUndo() throws Exception {
		hMgr.startCreateTransaction(false);
		TypedElement i1 = kMgr.getTypeManager(item).newElement();
		hMgr.commitTransaction();
		// The item's creation is committed first, so later change lists hold only relation
		// changes.
		hMgr.commitChanges(hMgr.collectOverallChanges());

		// Relating and unrelating run in separate transactions, giving two undoable steps.
		hMgr.startRelateTransaction();
		PropertyHandler.setOrRelate(o, items, i1, null, true, false);
		hMgr.commitTransaction();
		hMgr.startRelateTransaction();
		PropertyHandler.unrelate(o, items, i1);
		hMgr.commitTransaction();
		assertTrue(PropertyHandler.getRelatedAsList(o, items).isEmpty());
		// added and removed again: no net change
		assertTrue(hMgr.collectOverallChanges().isEmpty());

		// Undoing only the unrelate step brings i1 back, so one relation change remains, and its
		// entry is i1 itself.
		hMgr.undo(1);
		assertSame(i1, PropertyHandler.getRelatedAsList(o, items).get(0));
		List<ModelChangeItem> changes = hMgr.collectOverallChanges();
		assertEquals(1, changes.size());
		assertEquals(14, changes.get(0).changeType);
		assertSame(i1, changes.get(0).entry);
	}

	@Test
	void elementCreatedAndDeletedAgainGivesNoChange() throws Exception {
		// The order's pending creation is committed first, so only i1's create and delete are left
		// to net out.
		hMgr.commitChanges(hMgr.collectOverallChanges());
		hMgr.startCreateTransaction(false);
		TypedElement i1 = kMgr.getTypeManager(item).newElement();
		hMgr.commitTransaction();
		hMgr.startDeleteTransaction();
		i1.delete();
		hMgr.commitTransaction();

		assertTrue(hMgr.collectOverallChanges().isEmpty());
	}
}
