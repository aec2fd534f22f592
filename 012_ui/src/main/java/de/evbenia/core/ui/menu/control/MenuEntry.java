package de.evbenia.core.ui.menu.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.IListeningJobContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.tabbedviews.process.WindowDependentCommandType;
import de.evbenia.core.utils.StringUtil;

import java.lang.reflect.Field;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.InputEvent;

/**
 * Representation of one menu entry. A menu entry either runs its assigned {@link CommandWithParams},
 * runs its first sub entry, or executes its own behavior.
 *
 */
public class MenuEntry implements Comparable<MenuEntry> {
	/** Unique id of this entry. */
	public String id;
	/** Entries are provided dynamically */
	public String elementProvider;
	
	public boolean hideIfDisabled;
	
	public boolean multiSelect;
	/**
	 * Indicates whether this entry can be hidden or shortened in minimal tool bars.
	 */
	public boolean isShortTerm;
	
	/** assigned Command with parameters or null (for sub entries etc.)*/
	public final ObjectProperty<CommandWithParams> command = new SimpleObjectProperty<>();
	/** execution context */
	public final ObjectProperty<JobContext> context = new SimpleObjectProperty<>();
	/** Sub menu entries. */
	private final ObjectProperty<IEntryProvider> entryProvider = new SimpleObjectProperty<>();
	/** <code>true</code> if sub menu is defined. */
	public final MappingBooleanBinding hasSubEntries = new MappingBooleanBinding(this, "hasSubEntries", true);
	/**
	 * Optional string ID of the command associated with this menu entry. The String is used in order to
	 * identify the {@link #command} in those cases that the real command is not yet available.
	 */
	public String commandId;
	/** <code>true</code> if this entry can be evaluated (useful before executing, e.g. in order to control display).*/
	private final MappingBooleanBinding enabled0 = new MappingBooleanBinding(this, "enabled0", true);
	/**
	 * Combines the entry's own flag with enabled0, which holds one value per current context and
	 * sub entry provider. enabled0 is attached only while something feeds it.
	 */
	public final MappingBooleanBinding enabled = new MappingBooleanBinding(this, "enabled", true);
	/**
	 * Context the command was initialized with. A different context cannot be initialized until
	 * this is cleared.
	 */
	private JobContext initializedCtx;
	/** <code>true</code> if element can be toggled and corresponding styles are defined (style "toggle"). */
	public final BooleanProperty toggleable = new SimpleBooleanProperty(this, "toggleable");
	public final BooleanProperty toggled = new SimpleBooleanProperty(this, "toggled");
	/** Indicates if this command is selected (typically, analysis or information element toggled on). */	
	public final BooleanProperty selected = new SimpleBooleanProperty(this, "selected");
	/**
	 * Backs isPreSelected: true only while selected and enabled.
	 */
	public final BooleanBinding selectedEnabled = selected.and(enabled);
	/** <code>true</code> when this entry has the style 'flashing'. */
	private boolean flashing;
	/** <code>true</code> when this entry has the style 'with-arrow'. */
	public boolean withArrow;
	/** <code>true</code> when this entry has the style 'menu-right'. */
	public boolean menuRight;
	/** <code>true</code> when this entry has the style 'color-picker'. */
	public boolean color;
	/** <code>true</code> when this entry has the style 'separator'. */
	public boolean separator;
	/**
	 * For toggled entries. If not set, then {@link #msg} is used also when this entry is toggled on.
	 */
	private II18nMsg toggledMsg;
	/** if defined, this fxml is loaded as icon */
	public String iconFxml;
	/** Listener for {@link #entryProvider}. */
	private ChangeListener<? super IEntryProvider> subEntriesListener = (o,was,is) -> {
		// Drops the old provider's value first, so a replaced provider no longer affects enabled.
		enabled0.remove(was);
		BooleanBinding not = null;
		if (is!=null) {
			BooleanExpression empty = is.empty();
			if (empty!=null) {
				// With a provider, the entry is enabled only while that provider has elements.
				BooleanBinding binding = empty.not();
				enabled0.put(is,binding);
				enabled.add(enabled0);
				not = binding;
			} 
		} else if (enabled0.isEmpty()) enabled.remove(enabled0);
		
		hasSubEntries.remove(was);
		if (is!=null) {
			// not stays null when the provider gives no empty expression.
			hasSubEntries.put(is,not);
			hasSubEntries.add(enabled);
		} else {
			hasSubEntries.remove(enabled);
		}
	};	
	/** Listener for {@link #command}. */
	private ChangeListener<? super CommandWithParams> commandListener = (o,old,command) -> {
		JobContext ctx = getContext();
		if (old!=null) {
			if (ctx!=null) {
				if (ctx instanceof IListeningJobContext) old.releaseContext((IListeningJobContext)ctx);
				if (ctx==initializedCtx) initializedCtx = null;
			}
			// Replacing a set command is reported as an internal error, but the change still goes
			// through.
			Logger.logInternalError(this, "Problem: removing old command should not occur", null);
		}
		if (command!=null) {
			// A provider from the command class replaces the sub entries. Without one, a previous
			// dynamic provider is dropped, while a plain container is kept.
			IEntryProvider dynProvider = getDynamicProvider();
			if (dynProvider!=null) {
				entryProvider.set(dynProvider);
			} else if (isDynamicSubEntryProvider()) {
				entryProvider.set(null);
			}
			// Without a context, initialization waits until the context listener runs.
			if (ctx!=null) 
				initializeContext();
		} else if (enabled0.isEmpty()) enabled.remove(enabled0);
	};
	/** Listener on {@link #context}. */
	private ChangeListener<? super JobContext> contextListener = (o,old,ctx) -> {
		// Undo every binding to the old context before binding the new one.
		if (old!=null) {
			enabled0.remove(old);
			toggled.unbindBidirectional((Property) old.toggled);
			// Reset so the next context does not inherit the old toggle state.
			toggled.set(false);
			if (isToggleable()) {
				selected.unbindBidirectional((Property) old.toggled);
				selected.set(false);
			}
			// Clearing this lets initializeContext accept the new context instead of throwing.
			if (old==initializedCtx) initializedCtx = null;
			releaseContext(old);
		}
		if (ctx!=null) {
			enabled0.put(ctx,ctx.enabled);
			enabled.add(enabled0);
			toggled.bindBidirectional((Property) ctx.toggled);
			if (isToggleable()) {
				selected.bindBidirectional((Property) ctx.toggled);
			}
			ctx.isToggleable = isToggleable();
			initializeContext();
		} else if (enabled0.isEmpty()) enabled.remove(enabled0);
	};
	/** Listener on {@link #toggleable}. */
	private ChangeListener<? super Boolean> toggleListener = (o,was,is) -> {
		JobContext ctx = getContext();
		// On becoming toggleable, selected follows the context's toggle state. Without a context,
		// the context listener binds it later.
		if (ctx!=null) {
			if (was) {
				selected.unbindBidirectional((Property) ctx.toggled);
				selected.set(false);
			} else {
				selected.bindBidirectional((Property) ctx.toggled);
			}
			ctx.isToggleable = isToggleable();
		}
	};
	/** Optional {@link II18nMsg} of this entry (used for the {@link MenuEntry#label} for updates). */
	protected II18nMsg msg;
	/** Name of this menu entry (before {@link #setText(Object)} the property is initialized with the empty String ""). */
	private SimpleStringProperty label = new SimpleStringProperty("");

	/**
	 * Creates an empty (not executable) entry.
	 */
	public MenuEntry (II18nMsg msg) {
		this(msg,true);
	}

	public MenuEntry (II18nMsg msg, boolean enabled) {
		// The cast selects the command constructor. The entry starts without a command.
		this(msg,(CommandWithParams)null);
		setEnabled(enabled);
	}
	
	/**
	 * Creates a new entry with a {@link CommandWithParams}.
	 * @param msg
	 * @param command
	 */
	public MenuEntry (II18nMsg msg, CommandWithParams command) {
		this.msg = msg;
		// Listeners must exist before setCommand, so a non-null command triggers commandListener.
		connectListeners();
		setCommand(command);
	}
	
	public CommandWithParams getCommand () { 
		return command.get(); 
	}
	
	public boolean hasCommand () {
		if (getCommand()!=null) return true;
		return false;
	}
	
	public void setSimpleCommand(CommandType cmd, JobContext ctx) {
		// The context is set first, so the command listener can initialize the command with it.
		if (ctx!=null) setContext(ctx);
		setCommand(new CommandWithParams(null,cmd,null));
	}
	
	/**
	 * Sets a {@link CommandWithParams} to this entry.
	 * @param command
	 */
	public void setCommand (CommandWithParams command) {
		this.command.set(command);
	}
	
	public JobContext getContext() {
		return context.get();
	}
	
	public void setContext(JobContext ctx) {
		this.context.set(ctx); // note, will trigger command initialization if set
	}

	public void setEvent(InputEvent e) {
		JobContext ctx = getContext();
		// A stored ContextMenuEvent is never overwritten.
		if (ctx==null || ctx.event instanceof ContextMenuEvent) return;
		ctx.event = e;
	}
	
	/**
	 * Executes this entry.
	 */
	public final void run () {
		
		if (!isEnabled()) return;
		
		CommandWithParams cwp = getCommand();
		if (cwp==null) {
			// must either have subentries or be overridden
			if (hasSubEntries()) {
                // Without a command, only the first sub entry runs. A null first element does
                // nothing.
                MenuEntry entry = getSubEntries().get(0);
                if (entry!=null) entry.run();
            } else {
            	// Selection flips before execute, so execute sees the new state.
            	if (isToggleable()) { selected.set(!selected.get()); }
            	execute();
            }
		} else {
			cwp.execute(getContext());		
		}

	}
	
	protected void execute () {}

	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean enabled) {
		// Sets only the entry's own part; isEnabled can still be false because of a context or an
		// empty provider.
		this.enabled.setSelf(enabled);
	}
	
	private void initializeContext() {
		JobContext ctx = getContext();
		// Repeating the same context does nothing. A second, different context throws.
		if (initializedCtx==ctx) return;
		if (initializedCtx!=null) throw new InternalError("should not call initializeContext() twice with different contexts");
		CommandWithParams command = getCommand();
		if (command!=null && ctx!=null) {
			// Recorded only when command and context both exist, so a later command can still
			// initialize.
			initializedCtx = ctx;
			command.initializeContext(ctx);
		}
	}
	
	private void releaseContext(JobContext ctx) {
		// Only listening contexts hold anything to release.
		if (ctx instanceof IListeningJobContext) {
			CommandWithParams cmd = getCommand();
			if (cmd!=null) cmd.releaseContext((IListeningJobContext)ctx);
		}
	}
	
	public boolean isPreSelected() {
		return selectedEnabled.get();
	}
	
	public void setPreSelected(boolean selected) {
		// Entries with a command get selection from the context binding, so the call is ignored
		// for them.
		if (!hasCommand()) this.selected.set(selected);
	}
	
	public void setStyle (String style) {
		if (style==null) return;
		// Flags match by substring. A null style leaves all flags unchanged. A separator is always
		// disabled.
		separator = style.contains("separator");
		if (separator) setEnabled(false);
		setToggleable(style.contains("toggle"));
		flashing = style.contains("flashing");
		withArrow = style.contains("with-arrow");
		menuRight = style.contains("menu-right");
		color = style.contains("color-picker");
	}
	
	public boolean shallFlash () {
		if (isEnabled() && flashing) return true;
		return false;
	}
	
	public boolean isToggleable() {
		return toggleable.get();
	}
	
	public void setToggleable(boolean value) {
		this.toggleable.set(value);
	}
	
	private void connectListeners() {
		entryProvider.addListener(subEntriesListener);
		command.addListener(commandListener);
		context.addListener(contextListener);
		toggleable.addListener(toggleListener);
		BindUtils.addAndRunListener(toggled, (InvalidationListener) o->bindLabel());
	}
	
	private void bindLabel() {
		// When toggled without toggledMsg, the normal msg is kept.
		II18nMsg msg2 = toggled.get() ? (this.toggledMsg!=null ? this.toggledMsg : msg) : msg;
		if (msg2!=null) bindMsg(msg2);
	}
	
	public void setToggledKey(II18nMsg key) {
		this.toggledMsg = key;
	}

	public StringProperty label() {
		return label;
	}

	public String getLabel() {
		// An entry without a command but with sub entries shows the first sub entry's label.
		if (hasSubEntries() && !hasCommand()) {
			return getSubEntries().get(0).getLabel();
		} else return label().get();
	}

	/**
	 * Bind the given {@link II18nMsg} to the label property.
	 * @param msg <code>null</code> only removes previous bindings
	 */
	protected void bindMsg (II18nMsg msg) {
		FXRunner.tryOrRunUILater(()->setText2(msg));
	}
	
	private void setText2 (II18nMsg msg) {
		if (msg instanceof I18NWrapper) {
			setText(((I18NWrapper)msg).getKey());
		} else {
			setText(msg);
		}
	}
	
	/**
	 * For the name of this {@link MenuEntry}.
	 * @param text
	 */
	public void setText (Object text) {
		if (text instanceof StringExpression) {
			label.bind((StringExpression)text);
		} else if (text instanceof II18nMsg) {
			label.bind(((II18nMsg)text).text());
		} else {
			label.unbind();
			String txt = Objects.toString(text, "");
			txt = txt.replaceAll(StringUtil.CRLF, " ").trim();
			final int length = txt.length();
			// Texts up to 80 characters stay whole. A 100 character text becomes 35 + 7 + 35 = 77
			// characters.
			if (length>80) {
				// keep the start and the end of long texts
				txt = txt.substring(0, 35) +" [...] "+ txt.substring(length - 35, length);
			}
			label.set(txt);
		}
	}

	/**
	 * Indicates if this entry has sub entries.
	 * @return
	 */
	public boolean hasSubEntries () { 
		return hasSubEntries.get();
	}
	
	/**
	 * Returns all sub entries. Should only be called after {@link #hasSubEntries}.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ObservableList<MenuEntry> getSubEntries () {
		IEntryProvider provider = entryProvider.get();
		// Lazily installs a plain container. This fires subEntriesListener and hooks its emptiness
		// into enabled.
		if (provider==null) entryProvider.set(provider = new MenuEntryContainer());
		return (ObservableList<MenuEntry>) provider.getElements();
	}
	
	/**
	 * Returns whether this entry has a dynamic provider defined.
	 * @return
	 */
	public boolean isDynamicSubEntryProvider () {
		IEntryProvider provider = entryProvider.get();
		// True unless the provider's class is MenuEntryContainer or one of its supertypes.
		// Subclasses of MenuEntryContainer count as dynamic.
		return (provider!=null && !provider.getClass().isAssignableFrom(MenuEntryContainer.class));
	}
	
	/**
	 * Evaluates the entry provider declared in the static field <code>entryProvider</code>
	 * of the command class.
	 * 
	 * @return
	 */
	private IEntryProvider getDynamicProvider () {
		try {
			CommandWithParams command = getCommand();
			CommandType cmd = command!=null ? command.getCommand() : null;
			if (cmd==null) return null;
			// Reads a public static field of the command class. Any failure, such as a missing
			// field, a null value or a wrong type, yields null.
			Field field = cmd.clazz.getField("entryProvider");
			IEntryProvider provider = (IEntryProvider) field.get(null);
			provider.initialize();
			return provider;
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Updates the sub entries, if they are dynamically generated.
	 */
	public void updateSubEntries () {
		IEntryProvider provider = entryProvider.get();
		JobContext ctx = getContext();
		// An area-bound command gets the active area's context also from the main menu or an icon bar.
		CommandType cmd = hasCommand() ? getCommand().getCommand() : null;
		if (ctx!=null && cmd instanceof WindowDependentCommandType) ctx = ((WindowDependentCommandType) cmd).getAreaContext(ctx);
		if (provider!=null) provider.updateElements(ctx);
	}

	@Override
	public int compareTo(MenuEntry o) {
		// Orders by label, ignoring case. A null argument sorts before this entry.
		return o!=null ? getLabel().compareToIgnoreCase(o.getLabel()) : 1;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName()+"("+id+")";
	}
	
}
