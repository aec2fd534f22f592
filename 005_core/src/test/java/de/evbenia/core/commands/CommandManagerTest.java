/*
 * Checks how CommandManager builds commands joined with "|". Three jobs record their names in a
 * shared list and are registered once under test ids before all tests. Compilations and standalone
 * entries built from them are then run through their cwp. The list is cleared before each test, so
 * an assertion sees only the steps of its own run. The tests check that a compilation followed by
 * a further step keeps its own steps unchanged, and that the order of registering the compilation
 * and the entry does not matter.
 */
package de.evbenia.core.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.contributions.ApplicationContent;
import de.evbenia.core.contributions.ClassContribution;
import de.evbenia.core.contributions.EntryContribution;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandManagerTest {

	/**
	 * Static because the jobs are handed to CommandType as classes and hold no reference to the
	 * test instance.
	 */
	static final List<String> ran = new ArrayList<>();

	public static class OpenJob extends Job {
		public static final CommandType COMMAND = new CommandType(OpenJob.class);

		@Override
		public void execute(JobContext ctx) {
			ran.add("open");
		}
	}

	public static class SaveJob extends Job {
		public static final CommandType COMMAND = new CommandType(SaveJob.class);

		@Override
		public void execute(JobContext ctx) {
			ran.add("save");
		}
	}

	public static class CloseJob extends Job {
		public static final CommandType COMMAND = new CommandType(CloseJob.class);

		@Override
		public void execute(JobContext ctx) {
			ran.add("close");
		}
	}

	/**
	 * Builds a command contribution that names the job class by its full name.
	 */
	private static ClassContribution command(String id, Class<?> type) {
		ClassContribution contrib = new ClassContribution();
		contrib.id = id;
		contrib.type = type.getName();
		return contrib;
	}

	/**
	 * The commandId may name several commands or compilations joined with "|".
	 */
	private static EntryContribution entry(String id, String commandId) {
		EntryContribution contrib = new EntryContribution();
		contrib.id = id;
		contrib.commandId = commandId;
		return contrib;
	}

	@BeforeAll
	static void loadCommands() {
		ApplicationContent content = new ApplicationContent();
		content.moduleName = "test";
		content.commandIds.add(command("testOpen", OpenJob.class));
		content.commandIds.add(command("testSave", SaveJob.class));
		content.commandIds.add(command("testClose", CloseJob.class));
		CommandManager.getDefault().loadCommands(content);
	}

	@BeforeEach
	void clearRan() {
		ran.clear();
	}

	/** A button runs the compilation "open|save" and then closes; the compilation itself still only opens and saves. */
	@Test
	void compiledCommandFollowedByAStepKeepsAllItsStepsForEveryUser() {
		CommandManager mgr = CommandManager.getDefault();
		// "testOpenSave" becomes a compilation that opens and then saves.
		mgr.registerCompilations(List.of(entry("testOpenSave", "testOpen|testSave")));
		EntryContribution button = entry("testOpenSaveClose", "testOpenSave|testClose");
		mgr.registerStandaloneCommands(List.of(button));

		// The entry expands the compilation and then adds its own step: open, save, close.
		button.cwp.execute(new JobContext(null));
		assertEquals(List.of("open", "save", "close"), ran);

		ran.clear();
		// Run on its own, the compilation must still have only its two steps, so appending close
		// for the entry must not have changed it.
		mgr.compiledCommands.get("testOpenSave").cwp.execute(new JobContext(null));
		assertEquals(List.of("open", "save"), ran);
	}

	/** The same button, read before the compilation it names. */
	@Test
	void compiledCommandNamedBeforeItIsCompiledKeepsTheStepsAfterIt() {
		CommandManager mgr = CommandManager.getDefault();
		// The entry names "testLaterOpenSave" before that compilation is registered below.
		EntryContribution button = entry("testEarlyButton", "testLaterOpenSave|testClose");
		mgr.registerStandaloneCommands(List.of(button));
		mgr.registerCompilations(List.of(entry("testLaterOpenSave", "testOpen|testSave")));

		button.cwp.execute(new JobContext(null));
		assertEquals(List.of("open", "save", "close"), ran);
	}
}
