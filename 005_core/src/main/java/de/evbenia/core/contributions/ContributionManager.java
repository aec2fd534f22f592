package de.evbenia.core.contributions;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.services.IAboutToCloseHandler;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.services.IErrorListener;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ContentFinder;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.runtime.IStartupService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Loads all contribution xml files from all visible modules.
 * All commands of the contributions are passed to the command manager.
 * <p>
 * Based on the information found in the contribution files this class is able to display and handle all
 * UI resources of the application: for instance table command, context menu, menu, icon bar, windows, and
 * their common handling.
 *
 * Furthermore, it is responsible for starting and stopping the application services.
 *
 */
public class ContributionManager implements IStartupService {

	/**
	 * Left false, this flag enables no extra output.
	 */
	private static final boolean DEBUG = false;

	private static final String CONTRIBUTIONS_DIR = "contributions/";
	private static final String CONTRIBUTION_XML = "contribution.xml";

	private static ContributionManager singleton;

	/**
	 * Only one listener is held at a time.
	 */
	private IErrorListener errorListener;

	/** the main container for all contribution components */
	private ApplicationContent content = new ApplicationContent();

	// --- container themes ---
	/** contains the labeled contributions by id */
	public final Map<String, EntryContribution> labels = new HashMap	<>();
	/** for placeholder key by theme id */
	public final Map<String, String> placeholderKeys = new HashMap	<>();
	/** maps an interceptor for newlines by given theme id */
	public final Map<String, EntryContribution> newLines = new HashMap	<>(); // by themeId
	/** maps all drop and drop key settings by theme id */
	public final Map<String, DndContribution> dnds = new HashMap	<>(); // by themeId
	/** maps (multiple) key settings by theme id */
	public final MapOfLists<String, KeyContribution> keyMapping = new MapOfLists<String, KeyContribution>();

	/** holds all icons contribution by their contribution id */
	public final Map<String, EntryContribution> iconBars = new HashMap	<>();
	/** maps the skeleton of the generic menu */
	public final Map<String, EntryContribution> menuBars = new HashMap	<>();

	/** all presenters mapped by id */
	public final Map<String, ClassContribution> presenters = new HashMap	<>();
	/** map windows by id */
	public final Map<String, WindowContribution> windows = new HashMap	<>();

	/**
	 * Stays null until startServices first runs, then holds the same instances for the later
	 * start, aboutToClose and stop.
	 */
	private List<IApplicationService> services;

	/** signal on: jvm is about to be terminated */
	public boolean stopping;

	/** fxml files mapped by their file name */
	private Map<String, URI> fxmlPaths;

	// ---------------- singleton methods ----------------

	private ContributionManager() {
	}

	public static ContributionManager getDefault() {
		if (singleton == null) {
			singleton = new ContributionManager();
		}
		return singleton;
	}

	// --------------- startup provider ----------------

	public static IStartupService provider() {
		// ServiceLoader calls a public static provider() method in a named module. The startup
		// service therefore resolves to this shared singleton instead of a new instance.
		return ContributionManager.getDefault();
	}

	@Override
	public double getPriorityLevel() {
		return 0.0;
	}

	@SuppressWarnings("javadoc")
	@Override
	public boolean start(String[] args) {
		// All contributions are merged before any mandatory service starts.
		collectContributions();
		startServices(true);
		return false; // needs more preparation task by other app services
	}

	/**
	 * Loads all IApplicationService by means of the ServiceLoader mechanism.
	 * We need to start all application services in two different steps.
	 * @param mandatory iff true, start all services that need to run before the Evbenia UI
	 * is launched, or false for the rest, each in a new thread
	 */
	public void startServices(boolean mandatory) {
		// Loaded only once, so the second call with mandatory=false starts the very objects the
		// first call skipped.
		if (services == null) {
			services = new ArrayList<IApplicationService>();
			for (IApplicationService service : ServiceLoader.load(IApplicationService.class)) {
				services.add(service);
			}
		}
		List<Task> starts = new ArrayList<Task>();
		for (IApplicationService service : services) {
			// Each call handles only the services whose isMandatory() equals the flag. Two calls,
			// true then false, cover all of them.
			if (mandatory != service.isMandatory()) {
				continue;
			}
			if (mandatory) {
				startService(service);
			} else {
				// Every non-mandatory service gets its own thread. A failure there reaches
				// emergencyClose from that thread.
				Task start = new Task() {
					@Override
					public void execute() {
						startService(service);
					}
				};
				starts.add(start);
				ExecutionEngine.runInNewThread(start);
			}
		}
		// Returns once every service has started, so what the caller does next finds their
		// listeners (e.g. the message and error windows) in place.
		for (Task start : starts) {
			ExecutionEngine.join(start);
		}
	}

	private void startService(IApplicationService service) {
		// Once stop or emergencyClose has set stopping, threaded starts that run late are skipped.
		if (stopping) {
			return;
		}
		try {
			Logger.debug(this, "starting service: " + service.getClass().getSimpleName());
			service.start();
		} catch (Throwable e) {
			// A RestartException passes through unchanged. Any other Throwable is logged and
			// wrapped in a RestartException naming the failing service.
			if (e instanceof RestartException) {
				emergencyClose(e);
			} else {
				Logger.logInternalError(this,
						"Unexpected problem starting service: " + service.getClass().getSimpleName(),
						e);
				emergencyClose(new RestartException(
						new I18NMessage(I18NKeys.startServiceProblem,
								service.getClass().getSimpleName()), e));
			}
		}
	}

	/**
	 * Only services implementing IAboutToCloseHandler are notified. Nothing happens before
	 * services were loaded.
	 */
	public void aboutToClose() {
		if (services == null) {
			return;
		}
		for (IApplicationService service : services) {
			if (service instanceof IAboutToCloseHandler) {
				((IAboutToCloseHandler)service).aboutToClose();
			}
		}
	}

	/**
	 * Stops all application services.
	 */
	public int stop() {
		// Set before the services stop, so pending threaded starts become no-ops.
		stopping = true;
		if (services == null) {
			return 0;
		}
		for (IApplicationService service : services) {
			service.stop();
		}
		return 0;
	}

	/** Perform emergency closing activity for all application services */
	public void emergencyClose(Throwable e) {
		// A throwable that is not a RestartException is wrapped. A null throwable gets no message
		// key.
		RestartException re = e instanceof RestartException ? (RestartException)e
				: new RestartException(e != null ? I18NKeys.emergencyClose : null, e);
		II18nMsg msg = re.getI18nMessage();
		// mark as stopping, forbid any further storing of files, show the message unless
		// restarting, and notify the error listener
		getDefault().stopping = true;
		UndoService.getDefault().disallowSave();
		// The message is shown only when no restart follows and a message exists.
		if (!re.restart && msg != null) {
			Logger.showEmergencyClose(this, msg, re.getCause());
		}
		if (errorListener != null) {
			// The listener is told whether a restart follows.
			errorListener.emergencyClose(re.restart);
		}
	}

	/** enable a specific service to disable the application in a user-free manner */
	public void addErrorListener(IErrorListener listener) {
		// A later call replaces the earlier listener.
		this.errorListener = listener;
	}

	/*********************************************
	 |                Contributions              |
	 *********************************************/

	/**
	 * Collecting all contributions to Evbenia.
	 * The contributions are read from all modules starting with <i>de.evbenia</i> from the
	 * <i>contribution.xml</i> file, theme modules provide the xml files of the contributions folder.
	 * The contributions are memorized, and make part of the
	 * coding instructions to Evbenia using the command framework.
	 */
	public void collectContributions() {
		List<ApplicationContent> contributions = new ArrayList<ApplicationContent>();
		// the contributions are sorted by start level before merging, so that later ones
		// can overwrite the defaults of earlier ones
		for (Module module : ModuleLayer.boot().modules()) {
			String name = module.getName();
			// This must be tested before the broader "de.evbenia" prefix, which also matches theme
			// modules.
			if (name.startsWith("de.evbenia.theme")) {
				// is an alternative theme: we need to search accordingly
				Set<Path> content = ContentFinder.findFiles(CONTRIBUTIONS_DIR);
				for (Path path : content) {
					try {
						if (!path.toString().endsWith(".xml")) {
							continue;
						}
						InputStream is = path.toUri().toURL().openStream();
						if (is == null) {
							continue;	// should never be null
						}
						ApplicationContent contribution = loadContribution(is, name);
						if (contribution != null) {
							contributions.add(contribution);
						}
					} catch (IOException e) {
						Logger.logInternalError(this, "Problem loading contributions", e);
					}
				}
			} else if (name.startsWith("de.evbenia")) {
				try {
					// Other modules contribute at most one contribution.xml at their root. When
					// the file is absent the stream is null and the module is skipped.
					InputStream is = module.getResourceAsStream(CONTRIBUTION_XML);
					if (is != null) {
						ApplicationContent contribution = loadContribution(is, name);
						if (contribution != null) {
							contributions.add(contribution);
						}
					}
				} catch (IOException e) {
					Logger.logInternalError(this, "Problem loading contributions", e);
				}
			}
		}
		// List sorting is stable. Contributions are merged in ascending startLevel, so later ones
		// replace earlier map entries with the same id.
		Collections.sort(contributions);
		for (ApplicationContent contribution : contributions) {
			merge(contribution);
		}
	}

	/**
	 * Returns null when loading fails, and the caller skips it. The cast relies on the memento's
	 * root node being ApplicationContent.
	 */
	private ApplicationContent loadContribution(InputStream is, String moduleName) {
		try {
			ApplicationContent contribution = (ApplicationContent)ApplicationContentMemento.getDefault()
					.loadAndInstantiate(is);
			contribution.moduleName = moduleName;
			return contribution;
		} catch (IOException e) {
			Logger.logInternalError(this, "problem loading contribution file", e);
		}
		return null;
	}

	public ApplicationContent getContent() {
		return content;
	}

	/**
	 * Map registrations by id are last-wins, while key mappings accumulate per id. Every dnd and
	 * key is also handed to the CommandManager.
	 */
	void merge(ApplicationContent contribution) {
		for (TableCommandsContribution contrib : contribution.tableCommands) {
			if (contrib.newLine != null) {
				newLines.put(contrib.id, contrib.newLine);
			}
			if (contrib.placeholderKey != null) {
				placeholderKeys.put(contrib.id, contrib.placeholderKey);
			}
			for (DndContribution entry : contrib.dnds) {
				// An empty dnd id falls back to the theme id. With ids "" and "grid", the dnd is
				// stored under "grid".
				String id = entry.id.isEmpty() ? contrib.id : entry.id;
				registerDND(id, entry);
			}
			for (KeyContribution key : contrib.keys) {
				registerControlKey(contrib.id, key);
			}
		}
		CommandManager.getDefault().registerTableCommands(contribution.tableCommands);

		// register labels, drag and drop, keys, placeholders, icon bars and menu bars of the controls
		for (EntryContribution contrib : contribution.controlCommands) {
			// A control becomes a label only with a non-empty id and a non-empty key or
			// toggledKey.
			if (contrib.id != null && !contrib.id.isEmpty()
					&& ((contrib.key != null && !contrib.key.isEmpty())
							|| (contrib.toggledKey != null && !contrib.toggledKey.isEmpty()))) {
				labels.put(contrib.id, contrib);
			}
			if (contrib.dnd != null) {
				registerDND(contrib.id, contrib.dnd);
				// The dnd is also registered under the control class name, so it can be looked up
				// by class. clazz defaults to "" and is skipped then.
				if (!contrib.clazz.isEmpty()) {
					registerDND(contrib.clazz, contrib.dnd);
				}
			}
			for (KeyContribution key : contrib.keys) {
				registerControlKey(contrib.id, key);
			}
			if (contrib.promptTextKey != null) {
				// The key is stored under the id, or under the class name when the id is blank.
				// This shares the map with the theme placeholder keys.
				placeholderKeys.put(!contrib.id.isBlank() ? contrib.id : contrib.clazz, contrib.promptTextKey);
			}
			if (!contrib.iconbars.isEmpty()) {
				iconBars.put(contrib.id, contrib);
			}
			if (!contrib.menubars.isEmpty()) {
				menuBars.put(contrib.id, contrib);
			}
		}
		CommandManager.getDefault().registerStandaloneCommands(contribution.controlCommands);
		CommandManager.getDefault().registerCompilations(contribution.compileIds);
		// we need to delegate the contributions
		CommandManager.getDefault().loadCommands(contribution);

		for (ClassContribution presenter : contribution.presenters) {
			String id = presenter.id;
			if (id != null && !id.isBlank()) {
				presenters.put(id, presenter);
			}
		}

		for (WindowContribution window : contribution.windows) {
			String id = window.id;
			if (id != null && !id.isBlank()) {
				windows.put(id, window);
			}
		}
	}

	private void registerDND(String id, DndContribution contrib) {
		dnds.put(id, contrib);
		CommandManager.getDefault().registerCommand(contrib, true);
	}

	private void registerControlKey(String id, KeyContribution contrib) {
		keyMapping.addElement(id, contrib);
		CommandManager.getDefault().registerCommand(contrib, true);
	}

	/** helper method to instantiate some object by its contribution string */
	public Object getInstance(String qName) {
		// Any lookup failure becomes an InternalError with an empty stack trace, so only the
		// message names the class.
		Class<?> clazz = null;
		try {
			clazz = Class.forName(qName);
		} catch (Throwable e) {
			InternalError ex = new InternalError("Cannot find contributed class: " + qName);
			ex.setStackTrace(new StackTraceElement[0]);
			throw ex;
		}
		return getInstance(clazz);
	}

	/** helper method to instantiate some object by its class, or to get its default instance */
	public Object getInstance(Class<?> clazz) throws InternalError {
		try {
			// A private or missing no-arg constructor throws here, so singletons fall through to
			// their public static getDefault().
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			try {
				// try for default
				Method method = clazz.getMethod("getDefault");
				return method.invoke(null);
			} catch (Throwable e1) {
				// fine no default: let us fail
				InternalError ex = new InternalError("Cannot instantiate: " + clazz + "\n" + e1.toString(), e1);
				// Carries the stack trace of the getDefault failure. The constructor failure is
				// not kept.
				ex.setStackTrace(e1.getStackTrace());
				throw ex;
			}
		}
	}

	/** returns the id of the window registered to this presenter class, or an empty string */
	public String getWindowId(Class<?> clazz) {
		String presenterId = "";
		for (Map.Entry<String, ClassContribution> entry : presenters.entrySet()) {
			if (clazz.getName().equals(entry.getValue().type)) {
				presenterId = entry.getKey();
				break;
			}
		}
		String windowId = "";
		if (!presenterId.isBlank()) {
			for (Map.Entry<String, WindowContribution> entry : windows.entrySet()) {
				if (presenterId.equals(entry.getValue().presenter)) {
					windowId = entry.getKey();
					break;	// ok, we assume this is sufficient
				}
			}
		}
		return windowId;
	}

	/**
	 * Providing a URI for some javafx presenter. The presenter must be listed
	 * in the contributions, and its window must be defined along other relevant
	 * parameters.
	 * @param clazz a class with an available javafx presenter
	 * @return a URI to the window layout; can be null if anything is not properly defined
	 */
	public URI getURI(Class<?> clazz) {
		String windowId = getWindowId(clazz);
		// The window id doubles as the key into the fxml map, so it must equal the name
		// FileUtil.getFileName yields for the layout file.
		return !windowId.isBlank() ? getURI(windowId) : null;
	}

	private URI getURI(String fxml) {
		// Built once on the first lookup. For two files with the same name, the one listed later
		// wins.
		if (fxmlPaths == null) {
			fxmlPaths = new HashMap<>();
			List<URI> list = ContentFinder.getAllFiles("fxml/");
			for (URI uri : list) {
				if (uri.toString().endsWith(".fxml")) {
					String name = FileUtil.getFileName(uri.toString());
					fxmlPaths.put(name, uri);
				}
			}
		}
		return fxmlPaths.get(fxml);
	}
}
