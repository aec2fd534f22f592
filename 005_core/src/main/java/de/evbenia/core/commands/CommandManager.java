package de.evbenia.core.commands;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.contributions.ApplicationContent;
import de.evbenia.core.contributions.ClassContribution;
import de.evbenia.core.contributions.ContextContribution;
import de.evbenia.core.contributions.ContributionWithCommands;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.contributions.TableCommandsContribution;
import de.evbenia.core.utils.InternalError;
import de.evbenia.core.utils.StringUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stores all commands and their contributions from different bundles. */
public class CommandManager
{

	private static CommandManager singleton;

	/** Map: id of table - list of button contributions for the table with this id */
	public final MapOfLists<String, EntryContribution> buttons = new MapOfLists<String, EntryContribution>();

	/** Map: id of table - context menu contribution */
	public final Map<String, ContextContribution> contexts = new HashMap<String, ContextContribution>();

	/** Map: id of table - mouse click contribution */
	public final Map<String, EntryContribution> clicks = new HashMap<String, EntryContribution>();

	/** Map: id of table - mouse double click contribution */
	public final Map<String, EntryContribution> dblClicks = new HashMap<String, EntryContribution>();

	/** Map: commandId-string - contribution of the command. Only the root contribution of a command is registered */
	public final Map<String, EntryContribution> compiledCommands = new HashMap<String, EntryContribution>();
	
	/** Map: id of tree table- mouse click contribution, i.e. id is the id of the tree table or the class of the element at mouse click */
	public final Map<String, EntryContribution> nodeClicks = new HashMap<String, EntryContribution>();
	
	/** Map: id of tree table- mouse double click contribution, i.e. id is the id of the tree table or the class of the element at mouse double click */
	public final Map<String, EntryContribution> nodeDblClicks = new HashMap<String, EntryContribution>();

	private CommandManager()
	{
		// singleton
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CommandManager getDefault()
	{
		if (singleton == null)
			singleton = new CommandManager();
		return singleton;
	}

	/** Register commands referenced by the contributions.
	 * Connect their contributions with {@link EntryContribution#cwp}. If the command is not (yet) registered
	 * as static command then the {@link CommandWithParams} is linked to the contribution in {@link CommandManager#waitingForCommands} and the
	 * command is inserted in {@link EntryContribution#cwp} when available.
	 * @param commands list of contributions to register
	 */
	public void registerTableCommands(List<TableCommandsContribution> commands)
	{
		for (TableCommandsContribution contrib : commands)
		{
			if (!contrib.buttons.isEmpty())
			{
				buttons.put(contrib.id, contrib.buttons);
				for (EntryContribution entry : contrib.buttons)
					connectCommand(entry);
			}
			if (contrib.context != null)
				registerContextMenu(contrib.id, contrib.context);
			if (!StringUtil.saveNullToString(contrib.click).isBlank())
			{
				clicks.put(contrib.id, contrib.click);
				connectCommand(contrib.click);
			}
			if (!StringUtil.saveNullToString(contrib.dblClick).isBlank())
			{
				dblClicks.put(contrib.id, contrib.dblClick);
				connectCommand(contrib.dblClick);
			}
		}
	}
	
	public void registerStandaloneCommands(List<EntryContribution> commands)
	{
		for (EntryContribution contrib : commands)
			connectStandaloneCommand(contrib);
	}

	public void registerCompilations(List<EntryContribution> compileIds)
	{
		for (EntryContribution contrib : compileIds)
		{
			// The commandId is parsed before this compilation is put into compiledCommands, so an
			// id that refers to itself resolves to a static command, not to this compilation.
			registerCommand(contrib, true);
			compiledCommands.put(contrib.id, contrib);
			// Entries that parsed this id before it was compiled are handed a copy of the compiled
			// chain, followed by their own later steps. Removing them here means loadCommands no
			// longer reaches them under this id.
			List<CommandWithParams> commands = waitingForCommands.remove(contrib.id);
			if (commands != null)
			{
				for (CommandWithParams command : commands)
					command.contrib.replace(command, copyCompiled(command.contrib, contrib.cwp, command.getNextCommand()));
			}
		}
	}
	
	private void connectStandaloneCommand(EntryContribution contrib)
	{
		String id = contrib.id;
		// id and clazz must be non-null. A contribution is registered under both its id and its
		// element class when both are set.
		if (!id.isBlank())
			registerCommand(contrib, id);
		if (!contrib.clazz.isEmpty())
			registerCommand(contrib, contrib.clazz);
		connectCommand(contrib);
	}

	private void registerCommand(EntryContribution contrib, String id)
	{
		if (contrib.context != null)
			registerContextMenu(id, contrib.context);
		// contrib.click is put after the contribution itself, so an explicit click command
		// replaces the contribution under the same id.
		if (!StringUtil.saveNullToString(contrib.commandId).isBlank())
			nodeClicks.put(id, contrib);
		if (contrib.click != null && !StringUtil.saveNullToString(contrib.click.commandId).isBlank())
			nodeClicks.put(id, contrib.click);
		if (contrib.dblClick != null && !StringUtil.saveNullToString(contrib.dblClick.commandId).isBlank())
			nodeDblClicks.put(id, contrib.dblClick);
	}

	/**
	 * Recursively connects the entry, its click and double-click entries, and all nested entries,
	 * iconbars and menubars.
	 */
	private void connectCommand(EntryContribution contrib)
	{
		connectEntryWithChildren(contrib);
		if (contrib.click != null)
			connectEntryWithChildren(contrib.click);
		if (contrib.dblClick != null)
			connectEntryWithChildren(contrib.dblClick);
	}

	private void connectEntryWithChildren(EntryContribution contrib)
	{
		registerCommand(contrib, true);
		for (EntryContribution child : contrib.entries)
			connectCommand(child);
		for (EntryContribution child : contrib.iconbars)
			connectCommand(child);
		for (EntryContribution child : contrib.menubars)
			connectCommand(child);
	}

	public void registerCommand(ContributionWithCommands contrib, boolean register)
	{
		if (contrib.commandId != null)
		{
			String cmdString = contrib.commandId;
			// Splits commandId into steps separated by '|', each with optional parameters in
			// parentheses. For example, "open(file)|close" gives step "open" with params "file",
			// then step "close" with params null (group 3 does not match).
			Pattern p = Pattern.compile("(.+?)(\\((.+?)\\)|)(\\||\\z)");
			Matcher m = p.matcher(cmdString);
			CommandWithParams parent = null;
			int pos = 0;
			// find(pos) searches again from the end of the previous step. The first step becomes
			// contrib.cwp and each later one is linked to the last step before it with setNextCommand.
			while (m.find(pos))
			{
				String cmdId = m.group(1);
				String params = m.group(3);
				CommandWithParams cwp = null;
				CommandType cmd = null;
				// A compiled command is copied, so later steps extend this copy and not the chain
				// of the compilation, which other references use too.
				EntryContribution compiled = compiledCommands.get(cmdId);
				if (compiled != null)
					cwp = copyCompiled(contrib, compiled.cwp, null);
				else
				{
					cmd = getCommandFor(cmdId);
					cwp = new CommandWithParams(contrib, cmd, params);
				}
				if (parent == null)
					contrib.cwp = cwp;
				else
					parent.setNextCommand(cwp);
				// Only ids that resolve to neither a static nor a compiled command are queued.
				// With register false nothing is queued.
				if (register && cmd == null && compiled == null)
					// no command class found for commandId yet
					registerEntryForCommand(cmdId, cwp);
				for (parent = cwp; parent != null && parent.getNextCommand() != null; parent = parent.getNextCommand())
					;
				pos = m.end();
			}
		}
	}

	/**
	 * A copy of a compiled chain for contrib, followed by tail. Each copied step follows the command
	 * of its compiled step, also one that is loaded later.
	 */
	private CommandWithParams copyCompiled(ContributionWithCommands contrib, CommandWithParams chain, CommandWithParams tail)
	{
		if (chain == null)
			return tail;
		CommandWithParams copy = new CommandWithParams(contrib, null, chain.params);
		copy.cmd.bind(chain.cmd);
		copy.setNextCommand(copyCompiled(contrib, chain.getNextCommand(), tail));
		return copy;
	}

	private void registerContextMenu(String id, ContextContribution context)
	{
		contexts.put(id, context);
		for (EntryContribution entry : context.entries)
			connectCommand(entry);
		context.id = id;
		registerCommand(context, true);
	}

	/**
	 * The commandId is parsed again without queueing. contrib.cwp is overwritten, so the
	 * contribution refers to the new chain afterwards.
	 */
	public CommandWithParams copyCommand(CommandWithParams cwp)
	{
		// create a new instance for the same contribution, necessary if one button resides in different views
		ContributionWithCommands contrib = cwp.contrib;
		registerCommand(contrib, false);
		return contrib.cwp;
	}
	// static commands --------------------------------------------------------------------------------------------------------

	private final Map<String, CommandType> staticCommands = new HashMap<>();
	private final MapOfLists<String, CommandWithParams> waitingForCommands = new MapOfLists<>();

	/** Scan the contributions of the bundle for commands and commands with parameters. All commands are registered with their commandId
	 * to {@link #staticCommands}. Entries waiting for the command represented by commandId at {@link #waitingForCommands} receive the new
	 * {@link CommandType} for their {@link CommandWithParams#setCommand(CommandType)}.
	 * @param contribution
	 */
	public void loadCommands(ApplicationContent contribution)
	{
		for (ClassContribution contrib : contribution.commandIds)
		{
			// Returns null when the class has no public COMMAND field. Such ids are ignored and
			// their waiting entries stay without a command.
			CommandType cmd = loadStaticCommand(contrib.type, contribution.moduleName);
			if (cmd != null)
			{
				staticCommands.put(contrib.id, cmd);
				List<CommandWithParams> waiting = waitingForCommands.getElements(contrib.id);
				for (CommandWithParams cwp : waiting)
					cwp.setCommand(cmd);
			}
		}
	}

	/** Find a command for commandId provided by the module contribution. The command is registered
	 * to the application and can be executed.
	 * @param commandId
	 * @return Command or null if not found
	 */
	public CommandType getCommandFor(String commandId)
	{
		return staticCommands.get(commandId);
	}

	private void registerEntryForCommand(String cmdId, CommandWithParams cwp)
	{
		waitingForCommands.getList(cmdId).add(cwp);
	}

	/**
	 * Reads the public field COMMAND. For a static field the argument to get is ignored. Any
	 * failure other than a missing field, such as an unknown class or a wrong field type, is
	 * rethrown as InternalError.
	 */
	private CommandType loadStaticCommand(String qName, String moduleName)
	{
		try
		{
			Class<?> clazz = Class.forName(qName);
			Field field = clazz.getField("COMMAND");
				return (CommandType) field.get(clazz);
		}
		catch (NoSuchFieldException e)
		{
			return null;
		}
		catch (Throwable e1)
		{
			throw new InternalError("Cannot load contributed static command: " + qName + " from bundle: " + moduleName, e1);
		}
	}
}
