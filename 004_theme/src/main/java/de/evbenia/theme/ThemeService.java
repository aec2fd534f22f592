/*
 * Theme module's startup service, registered in module-info; start and stop do no work and return
 * fixed values.
 */
package de.evbenia.theme;

import de.evbenia.runtime.IStartupService;

public class ThemeService implements IStartupService {

	public ThemeService() {
	}
	
    @Override
    public double getPriorityLevel() {
        return 1;
    }
    
    
	@Override
	public boolean start(String[] args) throws Exception {
		return false;
	}

	@Override
	public int stop() throws Exception {
		return 0;
	}

}
