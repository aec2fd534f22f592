/*
 * Resolves the local file locations the program uses: the working directory as install directory,
 * an instance area, and files and folders inside it, through one lazily created shared instance.
 * The instance area comes from the system configuration, falls back to an instanceArea folder
 * under the install directory, and is created on first use. Protected resources are configured as
 * a URL, optionally followed by credentials and a realm. Relative URLs are resolved against the
 * install directory, and HTTP hosts get authentication attached. setHostsManager must be called
 * before resolving HTTP URLs that carry no inline credentials.
 */
package de.evbenia.startup.persistence.policies;

import de.evbenia.core.logging.Logger;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.io.File;
import java.io.IOException;

/**
 * A policy object handling the local file system and the available sub directories.
 * Everything associated with the correct installation directory structure.
 */
public class InstallDirStructurePolicy {

	/**
	 * Folder name used when no instance area is configured or the configured URL cannot be turned
	 * into a resource.
	 */
	private static final String INSTANCE_DIR = "instanceArea/";
	/**
	 * Path to overlays...
	 */
	public static final String OVERLAY_PATH = "overlays/";
	private static final String LICENSE_FILE = "evbenia.license";
	private static final String LOCATIONS_FILE = "locations.xml";
	private static final String STATE_FILE = "workbench.state.xml";
	/**
	 * Local error log...
	 */
	public static final String ERROR_LOG_FILE = "errors.log";
	private static final String UPDATE_LOG_FILE = "updates.log";
	private static final String USER_COLORS_INI = "user_colors.ini";

	private static InstallDirStructurePolicy singleton;
	private File installDir;
	private Resource instanceArea;

	private RepositoriesManager repositoriesMgr;

	private InstallDirStructurePolicy(){
	}

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized InstallDirStructurePolicy getDefault(){
		if(singleton==null)
			singleton = new InstallDirStructurePolicy();
		return singleton;
	}

	public File getInstallDir() {
		if(installDir == null){
			// The JVM working directory is treated as the install directory and cached after the
			// first call.
			installDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
			if(installDir == null)						// should not happen
				throw new de.evbenia.core.utils.InternalError("Cannnot find installation directory.");
		}
		return installDir;
	}

	public Resource getInstallDirResource( ){
		File installDir = this.getInstallDir();
		// The trailing slash marks the path as a directory for the resource layer.
		return ResourceManager.createResource(installDir!=null ? installDir.toString()+"/" : "/");
	}

	public Resource getInstanceArea(){
		if(instanceArea==null){
			String instanceUrl = SystemConfigManager.getDefault().getInstanceArea();
			if(instanceUrl!=null){
				instanceArea = ResourceManager.createResource(instanceUrl);
				if(instanceArea==null){
					Logger.logInternalError(this, "instanceArea is malformed, using installDir/instanceArea: "+
							instanceUrl, null);
					instanceArea = getLocalInstanceDir();
				}
			}else{
				instanceArea = getLocalInstanceDir();
			}
			// A failed mkdirs is only logged; the resource is still cached and returned.
			try {
				instanceArea.mkdirs();
			} catch (IOException e) {
				Logger.logInternalError(this, "Cannot create instanceArea directory structure: "+ instanceArea, null);
			}
		}
		return instanceArea;
	}

	private Resource getLocalInstanceDir(){
		return getInstallDirResource().createResource(INSTANCE_DIR);
	}

	public Resource getProtectedResource(String urlStr){
		Resource res = null;
		if(urlStr!=null){
			// The expected form is "url [encrypted [realm]]". The limit of 3 keeps any spaces
			// after the second space inside the realm.
			String[] nameWithCredentials = urlStr.trim().split(" ", 3);
			urlStr = nameWithCredentials[0];
			try{
				// relative path name ?
				if(urlStr.startsWith("../") || urlStr.startsWith("./")){
					try {
						boolean isDir = urlStr.endsWith("/");
						String extendedUrl = getDefault().getInstallDir().getAbsolutePath() + "/"+urlStr;
						// getCanonicalPath resolves ../ and ./ but drops a trailing slash, so the
						// slash is restored below. If canonicalisation fails, the relative string
						// is used unchanged.
						urlStr = new File(extendedUrl).getCanonicalPath();
						if(isDir)
							urlStr += "/";
					} catch (IOException iox) {
					}
				}

				res = ResourceManager.createResource(urlStr);

				// Only URLs starting with "http" get authentication. Inline credentials take
				// precedence over the authority known to the repositories manager.
				if(nameWithCredentials.length > 1 && urlStr.startsWith("http")){
					// add encrypt string
					Auth auth = new Auth();
					auth.setAuthority(res.host.getUrl().getAuthority());
					auth.setEncrypted(nameWithCredentials[1]);
					if(nameWithCredentials.length > 2)
						auth.setRealm(nameWithCredentials[2]);

					res.host.addAuth(auth);
				}else if(urlStr.startsWith("http")){
					// take the known authority from the repositories manager
					res.host.addAuth(repositoriesMgr.getAuthority(res.host.getUrl().getAuthority()));
				}
			}catch(Throwable uhx){
				// Any Throwable is logged here; the method then returns whatever res holds, which
				// can be null.
				Logger.logInternalError(this, "Cannot resolve protected resource: "+urlStr+" ("+uhx+")", null);
			}
		}
		return res;
	}

	public void setHostsManager(RepositoriesManager repositoriesMgr) {
		this.repositoriesMgr = repositoriesMgr;
	}

	public Resource getLocationsFile( ){
		return this.getInstanceArea().createResource(LOCATIONS_FILE);
	}

	public Resource getStateFile(){
		return this.getInstanceArea().createResource(STATE_FILE);
	}

	public Resource getLocalLicenseFile(){
		return this.getInstanceArea().createResource(LICENSE_FILE);
	}

	public Resource getDefaultColorFile(){
		return this.getInstanceArea().createResource(USER_COLORS_INI);
	}

	/**
	 * Resolves to the same user_colors.ini file as getDefaultColorFile.
	 */
	public Resource getUserColorFile(){
		return this.getInstanceArea().createResource(USER_COLORS_INI);
	}

	public Resource getOverlayDir(){
		return this.getInstanceArea().createResource(OVERLAY_PATH);
	}

	public Resource getErrorLog(){
		// Each call picks a prefix from 0 to 999, so repeated calls can name different files. For
		// example, 0.4237 * 1000 floors to 423, giving 423_errors.log.
		int rnd = (int)Math.floor(Math.random() * 1000.0);
		return this.getInstanceArea().createResource(rnd+ "_"+ERROR_LOG_FILE);
	}

	public Resource getErrorUploadDir(){
		String fileName = SystemConfigManager.getDefault().getErrorUploadDir();
		return getProtectedResource(fileName);
	}

	public Resource getUpdateLog(){
		return this.getInstanceArea().createResource(UPDATE_LOG_FILE);
	}

	public Resource getMessageOTDDir(){
		String fileName = SystemConfigManager.getDefault().getMessageOfTheDay();
		if(fileName != null){
			String[] parts = fileName.trim().split(" ", 2);
			if(!parts[0].endsWith("/"))
				fileName = parts[0] + "/" + (parts.length > 1 ? " " + parts[1] : "");
		}
		return getProtectedResource(fileName);
	}

	public static void checkWritable(File dir) throws IOException{
		// Relies on File.canWrite, which returns false for a missing path as well as a protected
		// one.
		if(!dir.canWrite())
			throw new IOException("Cannot write into "+dir+"\n"+
					"Make sure it is not write protected.");
	}
}
