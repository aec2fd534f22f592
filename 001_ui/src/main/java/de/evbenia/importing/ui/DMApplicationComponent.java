package de.evbenia.importing.ui;

import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

/** Application component definition for the data merger UI module. */
public class DMApplicationComponent implements IApplicationComponent {
	
	@Override
	public String getId() {
		// The id follows the simple class name, so renaming the class changes the component id.
		return this.getClass().getSimpleName();
	}

	@Override
	public double getPriorityLevel() {
		return 25.0;
	}

	@Override
	public void initialize(Environment env) {
		//nothing to do
	}

	@Override
	public void start() throws Exception {
		//nothing to do
	}

	@Override
	public void dispose() {
		//nothing to dispose
	}
}
