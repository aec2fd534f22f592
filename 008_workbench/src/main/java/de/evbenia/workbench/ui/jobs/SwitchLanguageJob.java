/*
 * Builds a language menu with one toggleable entry per language, plus a nested job that switches
 * the application language. Each entry carries a JobContext holding its language code. A listener
 * on the current language keeps only the matching entry toggled. Selecting an entry runs
 * LanguageJob, which passes the code to I18NMessages.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.menu.control.IEntryProvider;
import de.evbenia.core.ui.menu.control.MenuEntry;

public class SwitchLanguageJob extends Job {

	public static final CommandType COMMAND = new CommandType(SwitchLanguageJob.class);
	
	public static final IEntryProvider entryProvider = new IEntryProvider.Stub<MenuEntry>() {

		@Override
		public void initialize() {
			// The emptiness check keeps repeated initialize calls from adding the three entries
			// again.
			if(entries.isEmpty()) {
				entries.add(createEntry( new I18NContributedKey("MainMenu.English"), "en"));
				entries.add(createEntry( new I18NContributedKey("MainMenu.German"), "de"));
				entries.add(createEntry( new I18NContributedKey("MainMenu.French"), "fr"));
			}
		}
		
		private MenuEntry createEntry(II18nMsg key, String lang) {
			MenuEntry entry = new MenuEntry(key, true);
			entry.setToggleable(true);
			
			JobContext ctx = new JobContext(lang);
			// Runs once at registration so the toggle state matches the current language
			// immediately, and again on every change; switching to "fr" untoggles the "en" and
			// "de" entries.
			BindUtils.addAndRunListener(I18NMessages.language,
				(c,o,n) -> ctx.setToggled(lang.equals(n))
			);
			entry.setSimpleCommand(LanguageJob.COMMAND, ctx);
			
			return entry;
		}
	};
	
	public static class LanguageJob extends Job {
		static final CommandType COMMAND = new CommandType(LanguageJob.class);
		
		public void execute(JobContext ctx) {
			// The primary element is the language code handed to the JobContext constructor in
			// createEntry.
			I18NMessages.setLanguage((String) ctx.getPrimaryElement());
		}
	}
}
