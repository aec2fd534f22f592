/*
 * Loads the installation's evbenia.ini and then support.ini into one Properties set on the first
 * getDefault call, and serves typed views of it: strings, true-only flags, integers with -1 for
 * unset, and paths with system-property tokens expanded. The same load scans the jar names in the
 * modules folder for the newest build stamp and appends its day to Logger.BUILD_ID. The install
 * folder comes from InstallDirStructurePolicy; if that yields no folder, every getter sees an
 * empty set. addProperty changes the in-memory set only, and nothing here writes the files back.
 */
package de.evbenia.startup;

import de.evbenia.core.logging.Logger;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Singleton holding the merged evbenia.ini and support.ini settings. Getters read only from this
 * merged set and never reread the files.
 */
public class SystemConfigManager {
	
	/**
	 * Separator used for URL-style paths on every platform; getInstanceArea appends it when it is
	 * missing.
	 */
	public static final String FS = "/"; //$NON-NLS-1$
	
	private static final String CONFIG_INI = "evbenia.ini"; //$NON-NLS-1$
	private static final String SUPPORT_INI = "support.ini"; //$NON-NLS-1$
	
	/**
	 * Lower-cased with Locale.ROOT so the substring tests below do not depend on the default
	 * locale; on a system whose name matches none of them, all three flags are false.
	 */
	private static final String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT); //$NON-NLS-1$
	public static final boolean IS_LINUX = osName.contains("linux"); //$NON-NLS-1$
	public static final boolean IS_MAC = osName.contains("mac"); //$NON-NLS-1$
	public static final boolean IS_WINDOWS = osName.contains("windows"); //$NON-NLS-1$
	
	private static final String INSTANCE_AREA = "evbenia.instance.area"; //$NON-NLS-1$
	private static final String LICENSE_FILE_KEY = "evbenia.license"; //$NON-NLS-1$
	private static final String UPDATEINDEX_KEY = "evbenia.updateIndex"; //$NON-NLS-1$
	private static final String REDIRECTS_URL_KEY = "evbenia.redirections"; //$NON-NLS-1$
	private static final String LICENSE_SERVICE_KEY = "evbenia.licenseService"; //$NON-NLS-1$
	private static final String ERROR_UPLOAD_DIR_KEY = "evbenia.errorUploadLocation"; //$NON-NLS-1$
	private static final String MESSAGE_OF_THE_DAY_KEY = "evbenia.motd.path"; //$NON-NLS-1$
	private static final String DEFAULT_COLORS = "evbenia.defaultColors"; //$NON-NLS-1$
	private static final String MULTISESSION_KEY = "evbenia.multipleSessions"; //$NON-NLS-1$
	private static final String CHECK_FOR_CHANGES_INTERVAL_KEY = "evbenia.checkForChangesInterval"; //$NON-NLS-1$
	private static final String CHECK_FOR_MOTD_INTERVAL_KEY = "evbenia.checkForMOTDInterval"; //$NON-NLS-1$
	private static final String HELP_PAGE = "evbenia.helpPage"; //$NON-NLS-1$
	private static final String CHECK_FOR_PROXY = "evbenia.enableProxy"; //$NON-NLS-1$
	private static final String DEFLT_PROXY = "evbenia.defaultProxy"; //$NON-NLS-1$
	private static final String AUTO_CLOSE_KEY = "evbenia.autoClose"; //$NON-NLS-1$
	private static final String IDLETIME_KEY = "evbenia.idleTime"; //$NON-NLS-1$
	private static final String SAVEDELAY_KEY = "evbenia.saveDelay"; //$NON-NLS-1$
	
	private static final String SELECT_PROXY_KEY = "katla.selectProxy"; //$NON-NLS-1$
	private static final String DEBUG_LEVEL_KEY = "debug.level"; //$NON-NLS-1$
	private static final String CAN_SWITCH_USER_KEY = "katla.canSwitchUser"; //$NON-NLS-1$
	private static final String ADAPTED_USER_FILE_KEY = "katla.adaptedUsers"; //$NON-NLS-1$
	private static final String IGNORE_USER_IS_ADMIN_CHECK_KEY = "katla.ignoreUserAdmin"; //$NON-NLS-1$
	private static final String ENABLE_CR_MENU_ENTRY_KEY = "katla.enableRepairChangeRecords"; //$NON-NLS-1$
	private static final String IGNORE_CR_READING_PROBLEMS_KEY = "katla.ignoreChangeRecordProblems"; //$NON-NLS-1$
	public static final String SHOW_PERSONAL_VIEWS_KEY = "katla.showPersonalViews"; //$NON-NLS-1$
	
	private static SystemConfigManager singleton;

	private Properties config;
	
	private SystemConfigManager() { }
	
	/**
	 * Creation and init both run inside this synchronized method, so concurrent first callers
	 * share one instance whose config is fully loaded before any of them receives it.
	 */
	public static synchronized SystemConfigManager getDefault() {
		if (singleton == null) {
			singleton = new SystemConfigManager();
			singleton.init();
		}
		return singleton;
	}
	
	/**
	 * If there is no install dir, the config stays empty and the build id is left unchanged.
	 * support.ini is loaded into the same Properties after evbenia.ini, so its keys override. A
	 * missing evbenia.ini is silent, other read errors are logged, and any support.ini failure is
	 * ignored.
	 */
	private void init() {
		config = new Properties();
		File installDir = InstallDirStructurePolicy.getDefault().getInstallDir();
		if (installDir == null)
			return;
		File configFile = new File(installDir, CONFIG_INI);
		try (FileInputStream is = new FileInputStream(configFile)) {
			config.load(is);
		}
		catch(FileNotFoundException e) { }
		catch (Exception e) { 
			Logger.logInternalError(this, "Could not load " + configFile, e);  //$NON-NLS-1$
		}
		try (FileInputStream is = new FileInputStream(new File(installDir, SUPPORT_INI))) {
			config.load(is);
		}
		catch (Exception e) { }
		
		// A one-element array, because the lambda below cannot assign a local variable; it stays 0
		// when no jar yields a stamp.
		final long[] max = new long[1];
		// Find the newest build timestamp encoded in the module jar names.
		Pattern ptrn = Pattern.compile("_.+\\.(.+)\\.jar$");
		// For a name like mod_1.2.<stamp>.jar, the greedy first part of the pattern leaves the
		// text between the last two dots as group 1, which is parsed in this twelve-digit year,
		// month, day, hour, minute layout.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		// A missing modules folder makes Files.list throw an IOException, which is caught below,
		// so the stamp stays 0.
		Path dir = Paths.get(installDir.toURI()).resolve("modules");
		
		try (Stream<Path> files = Files.list(dir)) {
			files.forEach(p -> {
				try {
					// The pattern runs over the whole path string. When it finds nothing, m.group
					// throws IllegalStateException, so that file is skipped after its stack trace
					// is printed; a group that does not parse is skipped the same way.
					Matcher m = ptrn.matcher(p.toString());
					m.find();
					max[0] = Math.max(max[0], df.parse(m.group(1)).getTime());
				} catch (ParseException | IllegalStateException e) {
					e.printStackTrace();
				}
			});
		} catch (IOException e) { }
		
		// Appends only the day part of the newest stamp, or "0" when none was found; since
		// getDefault calls init only once, this class appends the suffix only once.
		Logger.BUILD_ID += (max[0] > 0 ? new SimpleDateFormat("yyyyMMdd").format(new Date(max[0])) : "0");
	}

	/**
	 * A null value removes the key instead of storing it, because Properties, as a Hashtable,
	 * rejects null values; later getter calls see the change.
	 */
	public void addProperty(String key, String value) {
		if (value != null)
			config.put(key, value);
		else 
			config.remove(key);
	}

	public String getInstanceArea() {
		String url = config.getProperty(INSTANCE_AREA);
		if (url != null) {
			url = replaceSystemVariables(url);
		}
		return url != null ? url.endsWith(FS) ? url : url+FS : null;
	}
	
	/**
	 * A blank or whitespace-only value counts as unset and gives null; any other value is returned
	 * untrimmed.
	 */
	public String getServerLicenseFile() { 
		String fileName = config.getProperty(LICENSE_FILE_KEY);
		if (fileName == null || "".equals(fileName.trim())) //$NON-NLS-1$
			fileName = null;
		return fileName; 
	}
	
	public String getUpdateIndexUrl() { return config.getProperty(UPDATEINDEX_KEY); }
	
	public String getRedirectsUrl() { return config.getProperty(REDIRECTS_URL_KEY); }
	
	/**
	 * The address of the license service; the given address when none is set.
	 */
	public String getLicenseServiceUrl(String defaultUrl) { return config.getProperty(LICENSE_SERVICE_KEY, defaultUrl); }
	
	public String getErrorUploadDir() { return config.getProperty(ERROR_UPLOAD_DIR_KEY); }
	
	public String getMessageOfTheDay() { return config.getProperty(MESSAGE_OF_THE_DAY_KEY); }
	
	/**
	 * Expands tokens as getInstanceArea does, but adds no trailing separator; an absent key passes
	 * null through.
	 */
	public String getDefaultColorFile() { return replaceSystemVariables(config.getProperty(DEFAULT_COLORS)); }
	
	public String getHelpFile() { return config.getProperty(HELP_PAGE); }
	
	/**
	 * Flags read this way are true only when the value, trimmed and lower-cased, is exactly
	 * "true"; an absent key or any other text gives false.
	 */
	public boolean shallIgnoreCRProblems() {
		String property = config.getProperty(IGNORE_CR_READING_PROBLEMS_KEY);
		if (property != null && "true".equals(property.trim().toLowerCase())) //$NON-NLS-1$
			return true;
		return false;
	}
	
	public boolean isMultiSession() {
		String property = config.getProperty(MULTISESSION_KEY);
		if (property != null && "true".equals(property.trim().toLowerCase())) //$NON-NLS-1$
			return true;
		return false;
	}
	
	public int changesUpdateInterval() {
		return getIntegerValue(CHECK_FOR_CHANGES_INTERVAL_KEY);
	}
	
	public int motdUpdateInterval() {
		return getIntegerValue(CHECK_FOR_MOTD_INTERVAL_KEY);
	}

	public boolean checkProxy() {
		String property = config.getProperty(CHECK_FOR_PROXY);
		if (property != null && "true".equals(property.trim().toLowerCase())) //$NON-NLS-1$
			return true;
		return false;
	}

	public String getProxyUrl() {
		return config.getProperty(DEFLT_PROXY);
	}

	/**
	 * Unlike the other flags, this one defaults to true: it is false only when the key is present
	 * with a value other than "true".
	 */
	public boolean isAutoClose() {
		String property = config.getProperty(AUTO_CLOSE_KEY);
		if (property != null && !"true".equals(property.trim().toLowerCase()))
			return false;
		return true; 
	}
	
	public int idleTime() {
		return getIntegerValue(IDLETIME_KEY);
	}
	
	public int saveDelay() {
		return getIntegerValue(SAVEDELAY_KEY);
	}
	
	public boolean canSwitchUser() {
		String property = config.getProperty(CAN_SWITCH_USER_KEY);
		if (property != null && "true".equals(property.trim().toLowerCase())) //$NON-NLS-1$
			return true;
		return false;
	}
	
	public String getAdaptedUsersFile() { 
		String fileName = config.getProperty(ADAPTED_USER_FILE_KEY, null);
		if (fileName == null || "".equals(fileName.trim())) //$NON-NLS-1$
			fileName = null;
		return fileName; 
	}
	
	public boolean canIgnoreUserAdmin() { 
		String property = config.getProperty(IGNORE_USER_IS_ADMIN_CHECK_KEY);
		if (property != null && "true".equals(property.trim().toLowerCase())) //$NON-NLS-1$
			return true;
		return false;
	}
	
	/**
	 * Reads the katla.enableRepairChangeRecords key and applies the same true-only rule as the
	 * other flags.
	 */
	public boolean isSuperAdmin() {
		String property = config.getProperty(ENABLE_CR_MENU_ENTRY_KEY);
		if (property != null && "true".equals(property.trim().toLowerCase())) //$NON-NLS-1$
			return true;
		return false;
	}
	
	public boolean showPersonalViews() {
		String property = config.getProperty(SHOW_PERSONAL_VIEWS_KEY);
		if (property != null && "true".equals(property.trim().toLowerCase())) //$NON-NLS-1$
			return true;
		return false;
	}

	public String getDebugLevel() { return config.getProperty(DEBUG_LEVEL_KEY); }

	public boolean shouldSelectProxy() {
		String property = config.getProperty(SELECT_PROXY_KEY);
		if (property != null && "true".equals(property.trim().toLowerCase())) //$NON-NLS-1$
			return true;
		return false;
	}

	/**
	 * Returns -1 for an absent key or any text Integer.parseInt rejects, so the interval, idle and
	 * delay getters use -1 as their unset value; no trimming happens, so " 30" also gives -1.
	 */
	private int getIntegerValue(String key) {
		int value;
		String entry = config.getProperty(key);
		if (entry != null) {
			try {
				value = Integer.parseInt(entry);
			}
			catch (NumberFormatException e) {
				value = -1;
			}
		}
		else {
			value = -1;
		}
		return value;
	}
	
	private String replaceSystemVariables(String path) {
		if (path == null)
			return null;
		StringBuilder sb = new StringBuilder();
		Pattern tagPattern = Pattern.compile("@(.+?)/"); //$NON-NLS-1$
		Matcher tagMatcher = tagPattern.matcher(path);
		int end = 0;
		while (tagMatcher.find()) {
			int start = tagMatcher.start();
			sb.append(path.substring(end,start));
			String var = tagMatcher.group(1);
			// Set one before the match end, so the next copy starts at the token's closing slash
			// rather than after it.
			end = tagMatcher.end() - 1;
			String replacement = System.getProperty(var);
			if (replacement != null) {
				sb.append(replacement);
			}
		}
		// After any match end is at least 2, so this tail copy runs whenever a token was found;
		// with no token both end and the builder stay empty, and the input is returned unchanged
		// below.
		if (end > 0)
			sb.append(path.substring(end));
		if (sb.length() == 0)
			return path;
		return sb.toString();
	}
	
}
