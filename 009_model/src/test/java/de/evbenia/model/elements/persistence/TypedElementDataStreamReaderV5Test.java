/*
 * Checks that the version 5 reader of element table data fails on a to-many property whose target
 * type is missing, yet still keeps the other values it reads. Two orders are written under a full
 * model. The model is then built again with the relation's type cleared, and the written bytes are
 * read into the new model. The test expects the reader to throw, and both orders to come back with
 * their amounts 7 and 9.
 */
package de.evbenia.model.elements.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** Table data written by the writer and read back by the version 5 reader. */
class TypedElementDataStreamReaderV5Test {

	private TypeManager items;
	private TypeManager orders;
	private PropertyDefinition related;
	private PropertyDefinition amount;

	/** Orders with an amount and a to-many relation to items. */
	private void buildModel() {
		// Each call makes a new environment and new managers and refreshes the fields, so the
		// second call in the test reads into a model apart from the one that wrote the data.
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		ModelKernelManager kMgr = new ModelKernelManager();
		env.addComponent(mmm);
		env.addComponent(kMgr);
		mmm.initialize(env);
		kMgr.initialize(env);

		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		// Ids are fixed by hand so that both builds give the same ids to the same types and
		// properties.
		order.id = 1;
		mmm.getMetaModel().addType(order);
		TypeDefinition item = new TypeDefinition();
		item.setName("Item");
		item.id = 2;
		mmm.getMetaModel().addType(item);
		related = new PropertyDefinition(order, "items", item);
		related.setToMany(true);
		related.id = 1;
		amount = new PropertyDefinition(order, "amount", BaseTypeFactory.getIntegerType());
		amount.id = 2;
		orders = kMgr.getTypeManager(order);
		items = kMgr.getTypeManager(item);
	}

	@Test
	void toManyPropertyWithoutTypeIsSkipped() throws Exception {
		buildModel();
		TypedElement i1 = items.loadElement(1), i2 = items.loadElement(2);
		TypedElement o1 = orders.loadElement(1);
		PropertyHandler.setLoadedFieldEntry(o1, related, i1);
		PropertyHandler.setLoadedFieldEntry(o1, related, i2);
		o1.loadProperty(amount, new IntegerElement(7));
		// Order 2 has no items, only the amount 9.
		orders.loadElement(2).loadProperty(amount, new IntegerElement(9));
		byte[] data = new TypedElementDataStreamWriter().writeElements(orders);

		// the related type is gone when the data is read again
		buildModel();
		related.setType(null);
		// The stream starts at offset 2, so the first two bytes the writer produced are not handed
		// to the reader.
		assertThrows(InconsistentDataStructureException.class,
				() -> new TypedElementDataStreamReaderV5(orders, new ByteArrayInputStream(data, 2, data.length - 2)).readElements());
		assertEquals(2, orders.getElementCount());
		assertEquals(new IntegerElement(7), orders.getElement(1).getValueIfExist(amount));
		assertEquals(new IntegerElement(9), orders.getElement(2).getValueIfExist(amount));
	}
}
