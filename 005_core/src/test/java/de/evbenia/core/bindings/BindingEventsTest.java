/*
 * Checks that the binding wrappers pass change notifications through. An FxProperty reports
 * changes made on its target or through itself until its listener is removed, and an ObjectBinding
 * reports each recomputed value once. An FxListWrapper forwards changes of its TransactionalList,
 * and a FixValueConverter's label follows language switches. The setup before all tests lets every
 * assertion read its event list right after the change that caused it.
 */
package de.evbenia.core.bindings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BindingEventsTest {

	@BeforeAll
	static void runInline() {
		// no FX toolkit: notifications run on the calling thread
		FXRunner.isServer = true;
		FXRunner.setStarted(true);
	}

	@Test
	void fxPropertyReportsChangesOfItsTarget() {
		final SimpleStringProperty target = new SimpleStringProperty("a");
		final FxProperty<String> property = new FxProperty<>(target);
		final List<String> events = new ArrayList<>();
		final ChangeListener<String> listener = (o, oldValue, newValue) -> events.add(oldValue + ">" + newValue);
		property.addListener(listener);

		target.set("b");
		// Setting the value through the wrapper reaches the target, so the event carries the
		// target's value "b" as its old value.
		property.setValue("c");
		property.removeListener(listener);
		// The listener is already removed, so "d" adds no event and the list stays at two entries.
		target.set("d");

		assertEquals(List.of("a>b", "b>c"), events);
	}

	@Test
	void objectBindingReportsChangedValueOnce() {
		final SimpleIntegerProperty dependency = new SimpleIntegerProperty(1);
		// The binding computes dependency * 10: 1 gives 10, set(2) gives 20, set(3) gives 30; each
		// set must yield exactly one event, with the previously computed value as the old value.
		final ObjectBinding<Integer> binding = new ObjectBinding<>(() -> dependency.get() * 10, dependency);
		final List<String> events = new ArrayList<>();
		binding.addListener((o, oldValue, newValue) -> events.add(oldValue + ">" + newValue));

		dependency.set(2);
		dependency.set(3);

		assertEquals(List.of("10>20", "20>30"), events);
	}

	@Test
	void fxListWrapperForwardsListChanges() {
		final TransactionalList<String> list = new TransactionalList<>();
		final FxListWrapper<String> wrapper = new FxListWrapper<>(list);
		final List<String> events = new ArrayList<>();
		wrapper.addListener((ListChangeListener<String>) c -> {
			while (c.next()) {
				// Each change is recorded as its added sublist and its removed list, so adding "a"
				// gives "[a]-[]".
				events.add(c.getAddedSubList() + "-" + c.getRemoved());
			}
		});

		wrapper.add("a");
		// The removal goes to the list itself, not to the wrapper, and must still reach the
		// wrapper's listener as "[]-[a]".
		list.remove("a");

		assertEquals(List.of("[a]-[]", "[]-[a]"), events);
	}

	/**
	 * The type editor's Copy column shows "yes" (the second label): after switching de, fr and en it
	 * is in the language chosen last, not the one of an earlier switch.
	 */
	@Test
	void fixValueConverterFollowsTheLanguageOfTheShownLabel() {
		I18NMessages.messages_en.setProperty("Test.copyNo", "no");
		I18NMessages.messages_en.setProperty("Test.copyYes", "yes");
		I18NMessages.messages_de.setProperty("Test.copyNo", "nein");
		I18NMessages.messages_de.setProperty("Test.copyYes", "ja");
		I18NMessages.messages_fr.setProperty("Test.copyNo", "non");
		I18NMessages.messages_fr.setProperty("Test.copyYes", "oui");
		I18NMessages.setLanguage("en");
		// The property is true, so the converter shows the label of the second key.
		final FixValueConverter<Boolean> copy = new FixValueConverter<>(new SimpleBooleanProperty(true), null,
				new I18NContributedKey("Test.copyNo"), new I18NContributedKey("Test.copyYes"));
		assertEquals("yes", copy.get());

		// Each switch must translate the label again; the test goes through de and fr and back to
		// en.
		I18NMessages.setLanguage("de");
		assertEquals("ja", copy.get());
		I18NMessages.setLanguage("fr");
		assertEquals("oui", copy.get());
		I18NMessages.setLanguage("en");
		assertEquals("yes", copy.get());
	}
}
