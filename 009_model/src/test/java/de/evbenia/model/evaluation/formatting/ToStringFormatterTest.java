/*
 * Checks that a formatter whose parent comes through a binding tells its listeners when the parent
 * turns multiline, and then keeps line breaks.
 */
package de.evbenia.model.evaluation.formatting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.Test;

/** Multiline inherited from the parent formatter. */
class ToStringFormatterTest {

	@Test
	void parentTurningMultilineNotifiesListeners() {
		ToStringFormatter parent = new ToStringFormatter(null);
		ToStringFormatter child = new ToStringFormatter(null);
		SimpleObjectProperty<IEvalResultFormatter> parentFormatter = new SimpleObjectProperty<>();
		child.setParent(Bindings.createObjectBinding(parentFormatter::get, parentFormatter));
		parentFormatter.set(parent);
		int[] notified = {0};
		// The listener is added after the parent is set, so only the multiline change is counted
		// and one call is expected.
		child.addListener(o -> notified[0]++);
		parent.setMultiline(true);
		assertEquals(1, notified[0]);
		assertEquals("a\nb", child.format((Object) "a\nb"));
	}
}
