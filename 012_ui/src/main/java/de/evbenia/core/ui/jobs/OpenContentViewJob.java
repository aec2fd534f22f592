package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.explorer.ExplorerEntryContainer;
import de.evbenia.core.explorer.IParameterHandler;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.tabbedviews.process.CommonConfigController;
import de.evbenia.core.ui.tabbedviews.process.IViewOpener;
import de.evbenia.core.ui.tabbedviews.process.ParametricViewKey;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.tabbedviews.view.IViewArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;

/**
 * Opens a content view described by the primary element of the context. However this element cannot be 
 * handled by simply casting it to the respective view description. Instead every view implies its own 
 * parameter handling. Therefore all the particular views need a uniform registration 
 * as openers.
 * <p>
 * There is an exception to this rule: A content container as primary element, with a tree cell as anchor, 
 * is interpreted as an element that is merely a grouping node. For such elements the expansion of the tree 
 * item will be toggled but no view is opened.
 *
 */
public class OpenContentViewJob extends Job {

	/**
	 * The command is always enabled; whether a view can actually be opened is decided only in
	 * execute.
	 */
	public static final CommandType COMMAND = new CommandType(OpenContentViewJob.class){

		@Override
		public void initializeContext(JobContext ctx) {
			ctx.setEnabled(true);
		}
		
	};
	
	// Context that hands the parameter handler over to the open command.
	public static class OpenerContext extends JobContext {
		
		public IParameterHandler parameterHandler;
		
	}// class
	
	/**
	 * Lookup uses desc.getClass(), so an opener matches only its exact description class, not
	 * subclasses. Registering the same type again replaces the earlier opener.
	 */
	private static Map<Class<? extends IViewDescription>, IViewOpener> openers = new HashMap<>();
	
	{
		sameThread = false;
	}
	
	public static void registerViewOpener(IViewOpener opener){
		Class<? extends IViewDescription> clazz = opener.getDescriptionType();
		openers.put(clazz, opener);
	}

	@Override
	public void execute(JobContext ctx) {

		if (ctx == null)
			return;
		
		Object primary = ctx.getPrimaryElement();
		// Container entries never open a view; with a non-tree-cell anchor they do nothing at all.
		if (primary instanceof ExplorerEntryContainer){
			if (ctx.anchor instanceof TreeCell){
				TreeItem<?> item = ((TreeCell<?>)ctx.anchor).getTreeItem();
				if (item != null){
					item.setExpanded(!item.isExpanded());
				}
			}
			return;
		}
		if (!(primary instanceof IViewDescription)){
			return;
		}
		
		IViewDescription desc = (IViewDescription)primary;
		IViewOpener opener = openers.get(desc.getClass());
		if (opener == null){
			// A view opened by a command handler names its command on request.
			Object cmd = Notifier.notify(IViewExplorerEvents.GET_OPEN_COMMAND, desc).data;
			if (cmd instanceof CommandType){
				((CommandType)cmd).execute(ctx);
				return;
			}
			Logger.logInternalError(this, "Cannot open a view of type " + desc.getClass().getSimpleName(), null);
			return;
		}
			
		@SuppressWarnings("rawtypes")
		CommonConfigController<? extends IViewDescription> viewController = opener.getOrCreateController(desc);
		IParameterHandler parameterHandler = opener.getParameterHandler(viewController);
		// If requesting the filter values fails or is declined, nothing is opened or activated.
		if (! parameterHandler.requestFilterValues())
			return;
		
		// A null key is handled as a view without parameters.
		String key = parameterHandler.getParametricCategoryString();

		// Look whether it is an open view that matches the description and parameter set.
		List<IViewArea> openViews = new ArrayList<>();
		ViewWindowsManager windowsMgr = ViewWindowsManager.getDefault();
		for (IViewArea view : windowsMgr.getAllViews()){
			if (view.getViewKey() instanceof ParametricViewKey &&
				((ParametricViewKey)view.getViewKey()).matches(desc)){
				openViews.add(view);
			}
		}

	
		// With a key, only an open view whose parameters equal the key is reused; if none matches,
		// a new view is opened below. Without a key, the view for the description is activated.
		if (!openViews.isEmpty() ){
			
			if (key != null){
				for (IViewArea oView : openViews){
					ParametricViewKey oKey = (ParametricViewKey)oView.getViewKey();
					if (oKey != null && Objects.equals(oKey.getParameters(), key)){
						windowsMgr.activateView(oKey);
						return;
					}
				}
			}
			else {
				// No parameters: activate the already open view instead of opening another one.
				windowsMgr.activateView(desc);
				return;
			}
			
		}// there are already open views
		
		// The opener's command gets the controller as primary element and the handler that has
		// already requested the filter values.
		OpenerContext openerCtx = new OpenerContext();
		openerCtx.setPrimaryElement(viewController);
		openerCtx.parameterHandler = parameterHandler;
		
		CommandType cmd = opener.getCommandType();
		if (cmd != null)
			cmd.execute(openerCtx);
		else {
			Logger.logInternalError(this, "no open command defined for " + desc.getClass().getSimpleName(), null);
			return;
		}
		
	}// execute
		

}// class
