package de.evbenia.startup;

import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.services.IAboutToCloseHandler;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.license.LicenseManager;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.UserCanceledException;
import de.evbenia.persistence.process.http.HttpResourceManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.persistence.state.StateManager;
import de.evbenia.startup.update.UpdateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The StartUpManager is the initial starting point for the environment.
 */
public class StartUpManager implements IApplicationService, IAboutToCloseHandler {

	/** singleton instance */
	private static StartUpManager singleton;

	/** service property for the repository manager */
	public ObjectProperty<RepositoriesManager> repositoriesMgr = new SimpleObjectProperty<RepositoriesManager>();

	/** license manager kept for termination */
	public LicenseManager lm;

	/**
	 * Creates the StartUpManger.
	 */
	public StartUpManager() {

		// Only one instance is allowed per VM. Calling the constructor after getDefault() has run
		// throws.
		if(singleton!=null){
			throw new de.evbenia.core.utils.InternalError("try to create more than one StartUpManager instances in one VM");
		}

		singleton = this;
	}
	/**
	 * Gets the singleton object.
	 * @return singleton.
	 */
	public static synchronized StartUpManager getDefault(){
		if(singleton==null){
			singleton = new StartUpManager();
		}
		return singleton;
	}

	/**
	 * ServiceLoader calls a public static provider() method when it is present, so loading this
	 * service yields the shared singleton.
	 */
	public static IApplicationService provider(){return getDefault();}

	// Environment -----------------------------------------------------------------------------

	/** service property for the environment */
	public final ObjectProperty<Environment> environment = 
		new SimpleObjectProperty<Environment>();

	/**
	 * Gets the environment initialized by this startup manager.
	 * @return environment
	 */
	public final Environment getEnv() {
		return environment.get();
	}


	@Override
	public void start() throws Exception {

		//Initialize StateManager
		StateManager.getDefault();
		
		/** exception object for thread communication */
		final Exception[] ex = new Exception[1];

		// execute() cannot throw checked exceptions, so a failure is stored in ex and rethrown on
		// the calling thread after join.
		Task t = new Task(I18NKeys.startingUp, true){
			@Override
			public void execute(){
				try{
					startup(this);
				}
				catch(Exception e){
					ex[0] = e;
				}				
			}
		};
		ExecutionEngine.runInNewThread(t);
		ExecutionEngine.join(t);

		if(ex[0]!=null){
			throw ex[0];
		}
	}

	/**
	 * Internal method, which actually runs the internal start up sequence.
	 * Method is in the background and all errors and issues are already handled here.
	 * 
	 * @param task this task
	 * @throws RestartException problems occurred which require a nevertheless restart
	 */
	private void startup(Task task) throws RestartException {

		// set HttpResourceManager to utilize the proxy server if needed
		final SystemConfigManager cMgr = SystemConfigManager.getDefault();
		// The proxy is configured first, so the license check and update check that follow can use
		// it.
		if (cMgr.checkProxy()) {
			HttpResourceManager.enableProxy(cMgr.getProxyUrl(), cMgr.shouldSelectProxy());
		}

		task.setMsg(I18NKeys.checkLicense);
		try {
			lm = new LicenseManager();
			lm.start();
		} catch (Exception e) {
			// A RestartException passes through unchanged; any other failure is wrapped, so
			// callers only ever see a RestartException.
			if (e instanceof RestartException) {
				throw (RestartException)e;
			} else {
				throw new RestartException(I18NKeys.licenseProblemCover, e);
			}
		}

		task.setMsg(I18NKeys.checkForUpdates);
		UpdateManager.checkUpdates();

		final Resource locationsFile = InstallDirStructurePolicy.getDefault().getLocationsFile();
		final RepositoriesManager mgr = new RepositoriesManager(locationsFile);
		try{
			mgr.init(task);
			InstallDirStructurePolicy.getDefault().setHostsManager(mgr);
		}
		catch(IOException e){
			// repositoriesMgr stays unset in this case, so startEmptyRepository() and
			// selectRepository(String, boolean) then do nothing.
			Logger.showError(this, new I18NMessage(I18NKeys.startupInitProblem, locationsFile), e);
			return;
		}

		repositoriesMgr.set(mgr);
	}

	@Override
	public void aboutToClose() {
		// Handlers are notified in start order. stop() disposes in the reverse order.
		for(IApplicationComponent comp:getComponentsInSequence()){
			if(comp instanceof IAboutToCloseHandler){
				((IAboutToCloseHandler)comp).aboutToClose();
			}
		}
	}

	public void stop() {
		if(getEnv()!=null){

			List<IApplicationComponent> comps = getComponentsInSequence();
			Collections.reverse(comps);

			for(IApplicationComponent comp:comps){
				// Throwable is caught per component, so one failing dispose does not prevent the
				// others.
				try{
					comp.dispose();
				}
				catch(Throwable e){
					Logger.logInternalError(this, "Problem during disposal of "+comp, e);
				}
			}
		}
	}

	public boolean isMandatory() {
		return false;
	}

	private boolean started;

	/**
	 * Start an empty (i.e. non-persistent) repository.
	 */
	public void startEmptyRepository() {
		RepositoriesManager mgr = repositoriesMgr.get();
		if(mgr!=null){
			selectRepository(mgr.createEmptyRepository(), null, true);
		}
	}

	/**
	 * Starts a specific repository. Strategy for creating the full resource name is
	 * the following:
	 *  - file name must end with *.jcmr to be accepted
	 *  - if name is recognized within the HostsManager, use it
	 *  - all other options are not used
	 * 
	 * @param fileName file name only
	 * @param willBeNew new repository
	 */
	public void selectRepository(String fileName, boolean willBeNew){

		RepositoriesManager mgr = repositoriesMgr.get();

		if(mgr!=null && fileName!=null && !"".equals(fileName.trim())){

			// Any name ending in "jcmr" is treated as a file. Other names are matched against the
			// display names of repositories that have a URL, and the first match wins.
			if(fileName.endsWith("jcmr")){
				selectRepository(mgr.createRepository(fileName, willBeNew), null, willBeNew);
			}
			else{

				for(Repository repository:mgr.getRepositories()){

					if(!repository.hasUrl()){
						continue;
					}

					// A repository whose display name cannot be read is skipped, and the search
					// continues.
					try{
						if(fileName.equals(repository.getDisplayName())){
							selectRepository(repository, null, willBeNew);
							return;
						}
					}
					catch(Exception e){
						// ignore
					}
				}
			}
		}
	}

	/**
	 * Selects and opens a repository. Thread safe method. If the file exists as a virtual resource,
	 * it is registred at the top of the host manager list.
	 * 
	 * @param repository repository, e.g. obtained from the {@link RepositoriesManager}
	 * @param adaptedUserId userId to utilize instead of the one determined from the file name location
	 * @param willBeNew repository is new
	 */
	public void selectRepository(final Repository repository, final String adaptedUserId, final boolean willBeNew){

		synchronized (this) {

			// Once a selection has been accepted, further calls are ignored until a failed load
			// resets started.
			if(started){
				return;
			}

			started=true;

			if(repository!=null){
				ExecutionEngine.runInNewThread(new Task(I18NKeys.loadData, true){
					@Override
					public void execute(){

						if(createEnvironment(repository, adaptedUserId, willBeNew)){
							// Only repositories that already exist are moved to the top of the
							// list.
							if(!repository.willBeNew){
								repositoriesMgr.get().moveToTop(repository);
							}	
						}
						else{
							// no success, cancel
							started=false;
							environment.set(null);	
						}					
					}
				});
			}
		}
	}

	/**
	 * Internal method, which creates the environment. Either problems are handled in this method or displayed
	 * to the user (separate thread in that case). 
	 * 
	 * @param repository repository to utilize, must exist
	 * @param adaptedUserId user name or null
	 * @param willBeNew repository will be made persistent
	 * @return get repository or not
	 */
	private boolean createEnvironment(final Repository repository, final String adaptedUserId, final boolean willBeNew){

		try{
			Environment env = null;

			synchronized (this) {
				// An environment that already exists is never replaced.
				if(getEnv()!=null){
					return false;
				}
				
				if(!repository.hasUrl()){
					II18nMsg key = I18NKeys.startupUrlProblem;
					String location = repository.getLocation();
					if(location.startsWith("redirect:")){
						key = I18NKeys.startupRedirectProblem;
					}
					Logger.showMessage(new I18NMessage(key, location));
					return false;
				}

				env = new Environment(repository);

				// The user id is replaced before the resource path is derived, so the existence
				// check below uses it.
				if(env.policy!=null && adaptedUserId!=null){
					env.policy.userId = adaptedUserId;
				}

				boolean exists;
				try {
					Resource jcmrResource = RepositoryPersistor.getAppJcmrResource(env.policy);
					exists = jcmrResource.exists();
				}
				catch(IOException e){
					Logger.showError(this, new I18NMessage(I18NKeys.startupLoadProblem, env.policy.getFullPath()), e);
					env = null;
					return false;
				}

				// A missing file is accepted only for a repository that will be new.
				if(!exists && !willBeNew){
					Logger.showMessage(new I18NMessage(I18NKeys.startupLoadProblem, env.policy.getFullPath()));
					env = null;
					return false;
				}

				for(IApplicationComponent component: ServiceLoader.load(IApplicationComponent.class)){
					env.addComponent(component);
				}

				// The environment is published while the lock is held. Component initialize and
				// start run afterwards, outside the lock.
				environment.set(env);
			}

			final List<IApplicationComponent> startSequence = getComponentsInSequence();

			// Every component is initialized before any component is started, both in priority
			// order.
			for(IApplicationComponent comp: startSequence){
				comp.initialize(env);
			}

			for(IApplicationComponent comp: startSequence){
				comp.start();
			}

			return true;
		}
		catch(UserCanceledException e){
			environment.set(null);

			return false;
		}
		catch (Exception e) {
			// Returns true so the caller neither resets started nor clears the environment while
			// the emergency close runs.
			emergencyExit(e);
			return true;
		}

	}

	/**
	 * Utility method, creates the correct order of components, in which they must be 
	 * disposed and initialized.
	 * @return correct order of the components.
	 */
	private List<IApplicationComponent> getComponentsInSequence(){

		/** sequence of components */
		final List<IApplicationComponent> startSequence = new ArrayList<IApplicationComponent>();

		if(getEnv()!=null){

			for(IApplicationComponent comp:getEnv().getAllComponents()){
				// Insertion sort by ascending priority level. A component goes before the first
				// one with a strictly greater level, so equal levels keep discovery order: levels
				// 2, 1, 2 give 1, 2 (first), 2 (second).
				double level = comp.getPriorityLevel();
				int pos=0;

				while(pos<startSequence.size()){
					double ref = startSequence.get(pos).getPriorityLevel();
					if(level<ref){
						startSequence.add(pos, comp);
						break;
					}
					++pos;
				}

				// No greater level was found, so the component goes at the end.
				if(pos>=startSequence.size()){
					startSequence.add(comp);
				}
			}
		}

		return startSequence;
	}

	/**
	 * The method deals with any exception during initialization and shuts down the environment after
	 * a final message for the user.
	 * 
	 * @param e exception which occurred, must not be null
	 */
	public void emergencyExit(Exception e){
		
		II18nMsg msg = I18NKeys.cannotStart;
		// For this exception the cause is dropped, and the message is passed only if showMessage
		// is set; otherwise it is null. All other exceptions use cannotStart and keep the
		// exception as the cause.
		if(e instanceof NoSuccessfulInitException){
			NoSuccessfulInitException noSuccessful = (NoSuccessfulInitException)e;
			msg = (noSuccessful.showMessage ? noSuccessful.getI18nMessage() : null);
			e = null;
		}
		
		ContributionManager.getDefault().emergencyClose(new RestartException(msg, e));
	}
}
