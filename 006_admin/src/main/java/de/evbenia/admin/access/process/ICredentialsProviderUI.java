package de.evbenia.admin.access.process;

import de.evbenia.admin.access.entities.Credentials;

/**
 * Dialog allowing the user to enter his credentials.
 *
 */
public interface ICredentialsProviderUI {

	/**
	 * Spawns a dialog where the credential may be opted.
	 * 
	 * @return Credentials to be checked.
	 */
	public Credentials getCredentials();
	
	/**
	 * Opens the dialog and blocks until it is closed.
	 */
	public void openCredentialsDialog();
	
	/**
	 * @return the name of the repository the credentials are asked for
	 */
	public String getRepositoryName();
	
}
