/*
 * Extends the view explorer's context menus with report actions by registering Notifier listeners.
 * Registered users get a new-report action at index 1 of the background, section and entry menus.
 * For entries holding a ReportDescription, the delete action is relabelled and the generic copy
 * action is replaced by a report copy. Creating or copying a report stores the row's TableManager
 * in newMgr, and the next MODIFIED event consumes it and fires that manager's START_EDITING.
 * hookListeners must run before any action, because it sets mgr.
 */
package de.evbenia.forms.ui.explorer.control;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.explorer.IViewExplorerEvents;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.treetable.control.LineActivityContext;
import de.evbenia.core.ui.treetable.control.TableManager;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.handlers.OpenReportViewHandler;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.tableview.ui.explorer.control.ExplorerViewController;
import de.evbenia.tableview.ui.explorer.control.MenuActionDTO;
import de.evbenia.tableview.ui.handlers.OpenViewConfigHandler;

public class ExplorerViewReportActionAdapter
implements IImageNames
{
	/**
	 * Set by hookListeners; createNewReport and copyReport call it, so they need hookListeners to
	 * have run first.
	 */
	private FormDescriptionsManager mgr;
	/**
	 * TableManager of the row from which the last report was created or copied, or null; cleared
	 * by the MODIFIED listener when it is used.
	 */
	private TableManager newMgr;
	
	public void hookListeners(FormDescriptionsManager mgr)
	{
		this.mgr = mgr;
		
		// Background menu: the new-report action is offered only to registered users.
		Notifier.addListener
		(
			new Listener(this, ExplorerViewController.ABOUT_TO_OPEN_BG_CONTEXT_MENU, Listener.SAME_THREAD)
			{
				@Override
				public void handleEvent(Notifier.Notification event)
				{
					MenuActionDTO dto = (MenuActionDTO)event.data;				
					MenuElementContainer menu  = dto.menu;

					if (dto.isRegisteredUser)
					{
						Activity icon = new Activity(I18NKeys.newReport)
							{
								@Override
								public void run()
								{
									createNewReport(context);
								}
							};
						icon.image = "new_report";
						menu.addElement(1, icon);
					}
				}
			}
		);

		// Section menu: handled the same way as the background menu.
		Notifier.addListener
		(
			new Listener(this, ExplorerViewController.ABOUT_TO_OPEN_SECTION_CONTEXT_MENU, Listener.SAME_THREAD)
			{
				@Override
				public void handleEvent(Notifier.Notification event)
				{
					MenuActionDTO dto = (MenuActionDTO)event.data;				
					MenuElementContainer menu  = dto.menu;

					if (dto.isRegisteredUser)
					{
						Activity icon = new Activity(I18NKeys.newReport)
							{
								@Override
								public void run()
								{
									createNewReport(context);
								}
							};
						icon.image = "new_report";
						menu.addElement(1, icon);
					}
				}
			}
		);
		
		
		Notifier.addListener
		(
			new Listener(this, ExplorerViewController.ABOUT_TO_OPEN_ENTRY_CONTEXT_MENU, Listener.SAME_THREAD)
			{
				@Override
				public void handleEvent(Notifier.Notification event)
				{
					MenuActionDTO dto = (MenuActionDTO)event.data;				
					MenuElementContainer menu  = dto.menu;

					// Only deletable ReportDescription entries get the new label; the loop casts
					// every menu element to Activity.
					if (dto.canDelete && dto.context.primaryElement instanceof ReportDescription)
					{
						// change text of delete option
						Activity icon = null;
						MenuElement[] actions = menu.getElements();
						for (int i = 0; i < actions.length; i++)
						{
							// Only the first element whose message equals DELETE_VIEW_KEY is
							// relabelled; if none matches, the menu stays unchanged.
							if (ExplorerViewController.DELETE_VIEW_KEY.equals(((Activity)actions[i]).getMsg()))
							{
								icon = (Activity)actions[i];
								break;
							}
						}
						if (icon != null)
						{
							icon.setMsg(I18NKeys.deleteReport);
						}

					}

					if (dto.isRegisteredUser)
					{
						Activity icon = new Activity(I18NKeys.newReport)
							{
								@Override
								public void run()
								{
									createNewReport(context);
								}
							};
						icon.image = "new_report";
						// Inserted before the copy search below, so the index found there already
						// accounts for this element.
						menu.addElement(1, icon);

						// The generic copy action is replaced in place. If it is missing, the copy
						// action is inserted after the new-report action.
						if (dto.context.primaryElement instanceof ReportDescription)
						{
							int i = 0;
							MenuElement[] actions = menu.getElements();
							// The loop ends with i equal to actions.length when no element carries
							// COPY_VIEW_KEY.
							for (; i < actions.length; i++)
							{
								if (ExplorerViewController.COPY_VIEW_KEY.equals(((Activity)actions[i]).getMsg()))
								{
									break;
								}
							}
						
							icon = new Activity(I18NKeys.copyReport)
								{
									@Override
									public void run()
									{
										copyReport(context);
									}
								};
							icon.image = "copy_sm";
							
							// Example: a four-element menu without a copy action gives i == 4, so
							// the report copy goes to index 2, just after new-report at index 1.
							if (i == actions.length)
								menu.addElement(2, icon);
							else
								menu.replaceElement(i, icon);
							
						}
					}
				}
			}
		);
		
		Notifier.addListener
		(
			new Listener(this, IViewExplorerEvents.MODIFIED)
			{
				@Override
				public void handleEvent(Notifier.Notification event)
				{
					// newMgr is set only by createNewReport or copyReport, so MODIFIED events
					// without a pending create or copy do nothing.
					if (newMgr != null)
					{
						// ensure newMgr is not fired again
						TableManager mgr = newMgr;
						newMgr = null;
						Notifier.notify(mgr.START_EDITING);
					}
				}
				
			}
		);
	}
	
	private void createNewReport(ActivityContext context)
	{
		ReportDescription desc = null;

		// The overload is chosen by the type of primaryElement: a String, a view description, or
		// anything else, which is passed as a null String.
		if (context.primaryElement instanceof String)
		{
			desc = mgr.newFormDescription((String)context.primaryElement);
		}
		else if (context.primaryElement instanceof IViewDescription)
		{
			desc = mgr.newFormDescription((IViewDescription)context.primaryElement);
		}
		else
		{
			desc = mgr.newFormDescription((String)null);
		}
		
		// save reference to TableManager (via context) for later 
		// usage; when the view explorer is updated, START_EDITING 
		// event is fired, see hookListeners
		newMgr = ((LineActivityContext)context).mgr;
		
		// ensure opening of new forms designer
		ActivityContext ctx = new ActivityContext(desc);
		// The same context goes to both commands, the report view first and then its
		// configuration.
		ctx.toggle = true;
		
		CommandDistributor.handleCommand(OpenReportViewHandler.COMMAND, ctx, true);
		CommandDistributor.handleCommand(OpenViewConfigHandler.COMMAND, ctx, true);
		
	}
	
	/**
	 * Only offered for ReportDescription entries; the copy opens in the report view only.
	 */
	private void copyReport(ActivityContext context)
	{
		ReportDescription desc = null;
		
		// clone context.primaryElement
		desc = mgr.copyFormDescription((ReportDescription)context.primaryElement);
		
		// Unlike createNewReport, only the report view is opened, and newMgr is stored after the
		// command instead of before it.
		CommandDistributor.handleCommand(OpenReportViewHandler.COMMAND, new ActivityContext(desc), true);
		
		// save reference to TableManager (via context) for later 
		// usage; when the view explorer is updated, START_EDITING 
		// event is fired, see hookListeners
		newMgr = ((LineActivityContext)context).mgr;
	}
}
