package de.evbenia.startup.environment;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.utils.ContentFinder;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.state.StateManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class LanguageHandler {

	private static final String CHAPTER = "I18N"; //$NON-NLS-1$
	private static final String KEY = "language"; //$NON-NLS-1$
	private static final String MESSAGES_DIR = "messages/"; //$NON-NLS-1$
	
	private static LanguageHandler singleton;

	private LanguageHandler() { }
	
	/**
	 * Unlike SystemConfigManager, creating the instance loads nothing; the tables are filled only
	 * when collectI18NMessages is called.
	 */
	public static synchronized LanguageHandler getDefault() {
		if (singleton == null) {
			singleton = new LanguageHandler();
		}
		return singleton;
	}

	public void collectI18NMessages() {
		// read deployed messages
		try {
			// An IOException in this pass stops the remaining deployed files, but the
			// instance-area pass and the language choice still run.
			Set<Path> content = ContentFinder.findFiles(MESSAGES_DIR);
			for (Path path : content) {
				if (! path.toString().endsWith(".properties")) //$NON-NLS-1$
					continue;
				InputStream is = path.toUri().toURL().openStream();
				if (is == null)
					continue;
				String name = path.toString();
				name = FileUtil.getFileNameWithExtension(name);
				// Keeps the base name between the last slash and the last dot. For example,
				// messages/ui_de.properties gives ui_de and goes to the German table, and
				// ui.properties has no underscore and goes to English. ui_it.properties matches no
				// branch and is only closed.
				name = name.substring(name.lastIndexOf('/')+1, name.lastIndexOf('.'));
				if (name.endsWith("_de")) { //$NON-NLS-1$
					Properties props = new Properties();
					props.load(is);
					I18NMessages.messages_de.putAll(props);
				}
				else if (name.endsWith("_fr")) { // add French Version //$NON-NLS-1$
					Properties props = new Properties();
					props.load(is);
					I18NMessages.messages_fr.putAll(props);
				}
				else if (name.endsWith("_en") || ! name.contains("_")) { //$NON-NLS-1$ //$NON-NLS-2$ 
					Properties props = new Properties();
					props.load(is);
					I18NMessages.messages_en.putAll(props);
				}				
				is.close();
			}
		} 
		catch (IOException e) { e.printStackTrace(); }
		// read instance area messages
		try {
			// Only the three exact file names below are loaded. An IOException from listing or
			// reading stops this pass without a message and keeps the tables as loaded so far.
			Resource dir = InstallDirStructurePolicy.getDefault().getInstanceArea();
			List<Resource> files = dir.members();
			for (Resource file : files) {
				if (file.getName().equals("messages.properties")) { //$NON-NLS-1$
					Properties props = new Properties();
					try (InputStream in = file.getInputStream()) {
						props.load(in);
					}
					I18NMessages.messages_en.putAll(props);
				}
				else if (file.getName().equals("messages_de.properties")) { //$NON-NLS-1$
					Properties props = new Properties();
					try (InputStream in = file.getInputStream()) {
						props.load(in);
					}
					I18NMessages.messages_de.putAll(props);
				}
				else if (file.getName().equals("messages_fr.properties")) { //$NON-NLS-1$
					Properties props = new Properties();
					try (InputStream in = file.getInputStream()) {
						props.load(in);
					}
					I18NMessages.messages_fr.putAll(props);
				}
			}
		}
		catch (IOException e) { }

		// A stored language takes precedence over Locale.getDefault, so a choice saved by
		// aboutToClose is restored here.
		String language = StateManager.getDefault().get(CHAPTER, KEY);
		if (language == null)
			language = Locale.getDefault().getLanguage();
		I18NMessages.setLanguage(language);
	}

	public void aboutToClose() {
		StateManager.getDefault().add(CHAPTER, KEY, I18NMessages.getLanguage());
	}

}
