/*
 * Checks that a MapOfLists field, described as "entry" nodes with a "key" attribute and "value"
 * child tags, is read back by loadTag with its values in order.
 */
package de.evbenia.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.collections.MapOfLists;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class TagTest {

	public static class Holder {
		public MapOfLists<String, String> values = new MapOfLists<>();
	}

	@Test
	void mapOfListsWithChildTagsIsReadBackAsWritten() throws IOException {
		NodeDefinition root = new NodeDefinition("holder", Holder.class);
		NodeDefinition entry = root.addNode("entry", "values");
		entry.valueClass = MapOfLists.class;
		entry.addAttribute("key");
		entry.addNode("value");
		Holder holder = new Holder();
		holder.values.addElement("k", "a");
		holder.values.addElement("k", "b");
		// Writes the holder to XML and parses it again with the same definition; evaluate builds
		// the loaded Holder.
		Holder loaded = (Holder) root.loadTag(new StringReader(root.toXML(holder))).evaluate();
		assertEquals(List.of("a", "b"), loaded.values.getElements("k"));
	}
}
