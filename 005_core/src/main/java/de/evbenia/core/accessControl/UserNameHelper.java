package de.evbenia.core.accessControl;

/**
 * Access to the current user id.
 *
 */
public class UserNameHelper {

	/** 
	 * @return the current os user name or "stranger" if it cannot be determined 
	 */
	public static String getUserName() {
		String userId = "stranger";
		Class<?> clazz = null;
		String os = System.getProperty("os.name");
		// Operating systems not listed here return "stranger". The classes are loaded by
		// reflection, so where they are missing, or any call fails, the default stays.
		if (os != null && (os.toLowerCase().startsWith("mac") || os.toLowerCase().startsWith("linux"))) {
			try {
				clazz = (UserNameHelper.class.getClassLoader().loadClass("com.sun.security.auth.module.UnixSystem"));
				Object inst = clazz.getConstructor().newInstance();
				userId = (String) clazz.getMethod("getUsername").invoke(inst);
			} catch (Exception e) {
				// ignored, use default
			}
		} else if (os != null && os.toLowerCase().startsWith("windows")) {
			try {
				clazz = (UserNameHelper.class.getClassLoader().loadClass("com.sun.security.auth.module.NTSystem"));
				Object inst = clazz.getConstructor().newInstance();
				userId = (String) clazz.getMethod("getName").invoke(inst);
			} catch (Exception e) {
				// ignored, use default 
			}
		}
		return userId;
	}
	
}
