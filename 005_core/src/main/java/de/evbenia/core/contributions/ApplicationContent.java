/*
 * Holds everything one module's contribution file declares, as built by ApplicationContentMemento.
 * ContributionManager sorts these objects by start level and merges them in that order.
 */
package de.evbenia.core.contributions;

import java.util.ArrayList;
import java.util.List;

public class ApplicationContent implements Comparable<ApplicationContent> {

	/** for referencing */
	public String moduleName;
	/** for the startup sequence */
	public double startLevel = Double.MAX_VALUE;
	public List<TableCommandsContribution> tableCommands = new ArrayList<>();
	public List<EntryContribution> controlCommands = new ArrayList<>();
	public List<WindowContribution> windows = new ArrayList<>();
	public List<ClassContribution> commandIds = new ArrayList<>();
	public List<EntryContribution> compileIds = new ArrayList<>();
	public List<ClassContribution> presenters = new ArrayList<>();

	@Override
	public int compareTo(ApplicationContent o) {
		// Ascending by startLevel. A file that sets no startLevel keeps Double.MAX_VALUE and sorts
		// after any file that sets a lower one, e.g. 1.0, then 5.0, then unset.
		return Double.compare(startLevel, o.startLevel);
	}

	@Override
	public String toString() {
		return new StringBuilder("ApplicationContent for ").append(moduleName).toString();
	}
}
