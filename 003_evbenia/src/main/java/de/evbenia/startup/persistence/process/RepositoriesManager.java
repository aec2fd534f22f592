package de.evbenia.startup.persistence.process;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.entities.Locations;
import de.evbenia.startup.persistence.entities.Redirects;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;

/**
 * This class holds basic information in a simple object hierarchy,
 * makes it persistent and keeps track of all registered repositories.
 * 
 */
public class RepositoriesManager {

	/**
	 * Holds a list of all registered repositories and other basic information. 
	 */
	public Locations locations = new Locations();
	
	/**
	 * Here is the persistent storage mechanism for registered repositories.
	 */
	private Resource locationsFile;
	
	/**
	 * The persistence mechanism for the locations information
	 */
	private final LocationsMemento memento;
	
	/**
	 * The persistence mechanism for the redirects information
	 */
	private final RedirectsMemento redirMemento;

	/**
	 * Holds the loaded redirects information, if any.
	 */
	public Redirects redirects;
	
	/**
	 * @param locationsFile  location of the locations file, may be {@code null}
	 */
	public RepositoriesManager(Resource locationsFile) {
		// The mementos get this manager when they are created, so they are built only after the
		// locations file is stored.
		this.locationsFile = locationsFile;
		memento = new LocationsMemento(this);
		redirMemento = new RedirectsMemento(this);
		
		// Only the first change of the environment property is handled. This relies on the
		// observable being an ObjectProperty that holds an Environment.
		StartUpManager.getDefault().environment.addListener(new InvalidationListener() {
			
			@Override
			public void invalidated(Observable observable) {
				// The listener removes itself before doing any work, so later changes of the
				// environment do not repeat the host check.
				observable.removeListener(this); // just one time
				Environment env = (Environment) ((ObjectProperty<?>) observable).getValue();
				checkHostChange(env.policy.repository); // check if anything has changed
			}
		});
		
	}
	
	/**
	 * Loads the redirects and the basic information from the locations file.
	 * LAN repositories whose repository file (or its old version) no longer exists are removed.
	 * @param task  a visualization of progress, may be {@code null}
	 * @throws IOException when access to the locations file fails
	 */
	public synchronized void init(Task task) throws IOException {
		
		loadRedirects();
		
		Locations loadedLocations;
		// If there is no file, or the memento returns null, the default empty Locations is kept
		// and nothing is removed or saved.
		if (locationsFile != null && locationsFile.exists() && (loadedLocations =  (Locations) memento.loadAndInstantiate(locationsFile.getInputStream())) != null) {
			locations = loadedLocations;
			boolean save = false;
			if (task != null) {
				task.startProgressTask(I18NKeys.initializeRepository, locations.repositories.size());
			}
			
			ConcurrentModificationException recoverException = null; 
			// After a ConcurrentModificationException the whole pass starts over from the first
			// repository. The save flag is reset each time, so it only reflects the last complete
			// pass.
			do { // restart the iteration whenever the list was modified concurrently
				recoverException = null;
				try {
					save = false;
					for (Iterator<Repository> it = locations.repositories.iterator(); it.hasNext(); ) {
						Repository repository = it.next();
						String name = repository.getDisplayName();
						if (name.isEmpty()) {
							name = "Repository";
						}
						if (task != null) {
							task.stepProgress(name); // set the progress bar from here
						}
						String location = repository.urlStr;
						// A relative location stays in the list and is not checked for a
						// repository file, but it still causes the locations to be saved once.
						if (location.startsWith("../")) {
							save =true;
							continue;
						}
						// Only LAN repositories are dropped, and only when neither the repository
						// file nor its ".old" copy exists.
						if (repository.getHost().isLAN.get()
								&& !new File(repository.getLocation() + "." + "jcmr").exists()
								// check old version
								&& !new File(repository.getLocation() + "." + "jcmr" + "." + "old").exists()) {
							// Removing through the iterator keeps this iteration valid.
							it.remove();
							save = true;
						}
						
					}
				}
				catch (ConcurrentModificationException e) {
					recoverException = e;
				}
			} while (recoverException != null);
			
			// Any changes found during loading are written in one save, not one save per removal.
			if (save) {
				saveState();
			}
		}
		
		// The save listener is added only after loading, so the removals above do not trigger
		// their own saves. It is bound to this list instance.
		locations.repositories.addListener((InvalidationListener) o -> saveState());
	}
	
	/**
	 * Saves basic information to the locations file.
	 */
	public void saveState() {
		if(locationsFile != null) {
			try {
				// Every exception is swallowed, so callers cannot tell whether the save succeeded.
				memento.saveState(locations, locationsFile.getOutputStream());
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Creates an empty repository for the local application manager and sets its location.
	 * @return the repository
	 */
	public Repository createEmptyRepository() {
		Repository repository = new Repository(this, true);
		Resource resource = getNewTempRepositoryLocation();
		repository.setLocation(resource.toString());

		try {
			// remove repository file (in case old version still exists)
			Resource appFile = repository.getRootDir().createResource(repository.getFileName() + "." + "jcmr");
			// Deleting the old repository file and the runtime directory makes a new repository
			// start without data left over at the reused location.
			appFile.delete();
			// remove runtime directory to ensure consistent state
			Resource runtimeDir = repository.getRootDir().createResource("runtime/");
			runtimeDir.delete();
		}
		catch (IOException e) {
			// ignore, there ist just no runtime directory
		}
		return repository;
	}
	
	/**
	 * Creates a temporary new location for a repository.
	 * @return the resource of the new repository
	 */
	public static Resource getNewTempRepositoryLocation() {
		// Adapted as a repository adapts its location, so the name equals the one it is saved under.
		return InstallDirStructurePolicy.getDefault().getInstanceArea().createResource(FileUtil.adaptName(I18NKeys.newRepositoryName.getText()));
	}
	
	/**
	 * Creates a repository from a URL and registers the repository. 
	 * @param fileName  location of repository 
	 * @param willBeNew marker to determine if an editing-file will be created later
	 * @return repository
	 */
	public Repository createRepository(String fileName, boolean willBeNew) {
		// The name is normalized before the lookup, so the lookup and setLocation use the same
		// form.
		fileName = Repository.getNameWOExtension(fileName);
		Repository repository = checkExistence(fileName);
		if (repository == null) {
			repository = new Repository(this, willBeNew);
			repository.setLocation(fileName);
			// A repository is created and saved only when no registered one has the same host URL
			// and file name.
			addRepository(repository);
			saveState();
		}
		return repository;
	}
	
	/**
	 * Ensures that a repository is only once referenced by the application.
	 * @param urlStr  location of the repository
	 * @return the already registered repository or {@code null}
	 */
	private Repository checkExistence(String urlStr) {
		String dir = FileUtil.getDirectory(urlStr);
		try {
			// A malformed directory ends in null, so the caller creates a new repository.
			URL url = ResourceManager.createDirURL(dir);
			String name = FileUtil.adaptName(FileUtil.getFileName(urlStr));
			for (Repository repository : getRepositories()) {
				try {
					// A repository whose host is not set yet throws NullPointerException here and
					// is skipped.
					if (repository.getHost().getUrl().equals(url) && repository.getFileName().equals(name)) {
							return repository;
					}
				}
				catch (NullPointerException e) {
					// safety, host may be not yet set
				}
			}
		} catch (MalformedURLException e) {
			// just return null... 
		}
		return null;
	}
	

	/**
	 * Utility method to check if the connection has been changed.
	 * Changing the connection to the repository requires updating all known authentication and proxy data.
	 * @param repository  the repository whose host is to be examined for changes
	 */
	private void checkHostChange(Repository repository) {
		if (repository.updateAfterHostChange()) {
			 // information has duplicate in locations -> easy multi-user management of auth data
			for (Auth auth : locations.auths) {
				// At most one entry is replaced. The break is needed because the list changed
				// during the for-each loop.
				if (StringUtil.equal(auth.getAuthority(), repository.getHost().auth.getAuthority())) {
					locations.auths.remove(auth);
					locations.auths.add(repository.getHost().auth);
					break;
				}
			}
			// A null proxy on the host keeps the proxy already stored in the locations.
			if (repository.getHost().proxy != null) {
				locations.proxy = repository.getHost().proxy;
			}
			saveState();
		}
	}

	/**
	 * Utility method for getting the authentication information for a specific repository.
	 * @param host   host, for which the authentication information is needed
	 * @return the authentication information
	 */
	public Auth getAuthority(String host) {
		if (locations != null) {
			for (Auth auth : locations.auths) {
				if(auth.getAuthority().equals(host)) {
					return auth;
				}
			}
		}
		return null;
	}
	
	/**
	 * Utility Method for getting the list of all known repositories. 
	 * @return a list of all registered repositories
	 */
	public TransactionalList<Repository> getRepositories(){
		return locations.repositories;
	}
	
	/**
	 * @param repository  a repository that is added to the location object  
	 */
	public void addRepository(Repository repository) {
		locations.addRepository(repository);
	}

	
	/**
	 * Synchronizes a list of repositories knwon from the server (and persistent store) with the list of repositories from the registered repositories
	 * known to the persistent store of this application.
	 * @param refList  a list of repositories known from the server
	 * @return true if there was a change made
	 */
	public boolean synchronize(List<Repository> refList) {
		boolean changed = false;
		try {
			locations.repositories.startTransaction();
			// Only repositories with a non-empty display name and a URL are kept.
			changed = ListRefreshHelper.synchronize(refList, locations.repositories, rep -> {
										return !(rep.getDisplayName().isEmpty() || !rep.hasUrl());
			});
		}
		finally {
			// The commit runs in finally, so the transaction is closed even when the refresh
			// throws.
			locations.repositories.commitTransaction();
		}
		return changed;
	}
	
	/**
	 * Moves a repository to the top of the viewable area in the navigation part of the UI
	 * @param repository  the repository to move
	 */
	public void moveToTop(Repository repository) {
		List<Repository> repositories = getRepositories();
		// if it is not the top we have to adjust the position
		if (!repositories.isEmpty() && repositories.get(repositories.size() - 1).equals(repository)) {
			return; // already the top
		}
		else {
			// Removing and re-adding happen in one transaction.
			locations.repositories.startTransaction();
			locations.removeRepository(repository);
			addRepository(repository);
			locations.repositories.commitTransaction();
		}
	}
	
	
	

	/**
	 * Loads the redirects from the URL configured in the SystemConfigManager, if one is set. 
	 */
	private void loadRedirects() {

		String url = SystemConfigManager.getDefault().getRedirectsUrl();
		// With no redirects URL configured, redirects stay as they are, initially null.
		if (url == null || "".equals(url)) {
			return;
		}
		Resource res = InstallDirStructurePolicy.getDefault().getProtectedResource(url);
		
		try {
			// A read failure is printed and otherwise ignored, so start-up continues without
			// redirects.
			loadRedirects(res.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Attempts to parse an InputStream with the internal memento mechanism and sets locally known redirects settings accordingly. 
	 * @param is  the stream to read the redirects from
	 */
	/* package local for testing */ void loadRedirects(InputStream is) {
		try {
			Redirects loadedRedirects = (Redirects) redirMemento.loadAndInstantiate(is);
			// A null result keeps any redirects loaded earlier.
			if (loadedRedirects != null) {
				redirects = loadedRedirects;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves information about the given repositories to a file. 
	 * @param repositories   List of Repository objects to export
	 * @param file   location to export all informations
	 */
	public void exportLocationsFile(List<Repository> repositories, File file) {
		// A fresh Locations object holds only the repositories passed in.
		Locations location = new Locations();
		location.setRepositories(repositories);
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			memento.saveState(location, outputStream);
		} catch (IOException e) {
			Logger.showError(this, I18NKeys.saveLocationsProblem, e);
		}
	}
	
	/**
	 * Load previous exported informations about repositories and Auth objects from a file. 
	 * Differences to this Manager will be merged. 
	 * @param file  location of importing file
	 */
	public void importLocationsFile(File file) {
		try {
			importLocationsFile(new FileInputStream(file));
		}
		catch (IOException e) {
			// Failures are shown to the user instead of being thrown.
			Logger.showError(this, I18NKeys.loadLocationsProblem, e);
		}
	}
	
	/* package-private for testing */ void importLocationsFile(InputStream input) throws IOException {
		
		// The current object is kept so that imported data can be merged into it.
		Locations currentLocations = locations;
		memento.loadAndInstantiate(input);
		if (locations != null) {  // precondition: locations is changed by the loadAndInstantiate
			for (Auth newAuth : locations.auths) {
				Iterator<Auth> iterator = currentLocations.auths.iterator();
				boolean found = false;
				while (iterator.hasNext()) {
					Auth auth = iterator.next();
					if (auth.getAuthority().equals(newAuth.getAuthority())) {
						auth.setEncrypted(newAuth.getEncrypted());
						found = true;
					}
				}
				if (!found) { // add the authentication data to the list of all authentication data
					currentLocations.auths.add(newAuth);
				}
			}

			// Repositories are matched by display name only. An imported repository whose name
			// already exists is skipped, even if its location differs.
			for (Repository importRep : locations.repositories) {
				// add the imported repository only if no repository with the same display name exists
				String name = importRep.getDisplayName();
				Repository repository = null;
				for (Repository test : currentLocations.repositories) {
					if (name.equals(test.getDisplayName())) {
						repository = test;
						break;
					}
				}
				if (repository == null) {
					currentLocations.addRepository(importRep);
				}
			}
		}
		// The proxy is overwritten only when the imported data has one.
		if (locations.proxy != null) {
			currentLocations.proxy = locations.proxy;
		}
		// Restoring the original Locations object keeps the save listener from init attached to
		// its repository list.
		locations = currentLocations;
		saveState();
	}
	

}
