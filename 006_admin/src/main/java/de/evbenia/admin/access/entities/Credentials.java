package de.evbenia.admin.access.entities;

import de.evbenia.core.logging.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Helper entity to store password information about repositories.
 */
public class Credentials {

	/** Name of the matching repository */
	private String repositoryName = "";
	
	/** Account id to access the repository */
	private String id = "";
	
	/** Hashed password bytes to access the repository */
	private byte[] password = new byte[0];
	
	/** Transition helper if user wants to change the password. */
	private byte[] newPW;
	
	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String name) {
		repositoryName = (name != null) ? name.trim() : "";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = (id != null) ? id.trim() : "";
	}

	public byte[] getPassword() {
		return password;
	}

	/**
	 * Sets the password from plain text. Text consisting only of stars ([*]) is rejected,
	 * <code>null</code> or empty text clears the password.
	 * 
	 * @param text password as plain text
	 * @return <code>true</code> if password was accepted; false otherwise
	 */
	public boolean setPassword(String text) {
		if (text != null) {
			text = text.trim();
			boolean isStarsOnly = !"".equals(text);
			for (char chr : text.toCharArray()) {
				isStarsOnly &= chr=='*';
				if (!isStarsOnly) break;
			}
			
			if (isStarsOnly)
				return false;
			if (!"".equals(text)) {
				password = encrypt(text);
				return true;
			}
		}
		password = new byte[0];
		return true;
	}
	
	public void setPassword(byte[] password) {
		if (password == null)
			password = new byte[0];
		this.password = password;
	}
	
	public boolean checkPassword(String text) {
		return checkPassword(encrypt(text.trim()));
	}
	
	public boolean checkPassword(byte[] pw) {
		return Arrays.equals(password, pw);
	}
	
	public byte[] getNewPW() {
		return newPW;
	}
	
	public void setNewPW(String text) {
		newPW = (!"".equals(text.trim())) ? encrypt(text.trim()) : new byte[0];
	}
	
	public static byte[] encrypt(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(text.getBytes());
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			Logger.logInternalError(
					Credentials.class, "No MD5 security algorithm available. Check your Java installation.", null);
			return new byte[]{1,37,20,55};
		}
	}
}
