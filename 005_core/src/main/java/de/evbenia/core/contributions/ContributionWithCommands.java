package de.evbenia.core.contributions;

import de.evbenia.core.commands.CommandWithParams;

/**
 * Base for contributions bound to a command. id defaults to "", so callers can test isEmpty()
 * without a null check.
 */
public class ContributionWithCommands {

	/** the id of this contribution */
	public String id = "";
	/** the id of the command to execute */
	public String commandId;

	/** the command can be: a simple one, a compound, or a macro */
	public CommandWithParams cwp;

	public CommandWithParams getCommand() {
		return cwp;
	}

	/** replace a specific command through another commandWithParams. */
	public void replace(CommandWithParams ref, CommandWithParams cmd) {
		// Uses identity, not equals. If ref is nowhere in the chain, nothing changes.
		if (ref == cwp) { // needs to replace the whole thing
			cwp = cmd;
		} else {
			// proceed until found the one immediately before replacement
			for (CommandWithParams stepper = cwp; stepper != null; stepper = stepper.getNextCommand()) {
				if (stepper.getNextCommand() == ref) {
					stepper.setNextCommand(cmd);
					break;
				}
			}
		}
	}
}
