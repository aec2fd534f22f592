package de.evbenia.core.commands;

import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class JobContext
{
	/** Anchor node determines where this context was created. This is necessary to infer e.g. where a context menu is displayed. */
	public Node anchor;

	/** Generating event. */
	public InputEvent event;
	/**
	 * When set, overrides the point derived from the event.
	 */
	private Point2D clickedAt;

	/** Primary selected line of a control element. This is the primary line e.g. at a context menu. */
	protected Object primaryElement;
	
	/** All selected elements, ordered by occurrence in the control element. */
	protected final List<Object> elements = new ArrayList<>();
	
	/** Parameters defined for the executed command, see {@link CommandWithParams#params}. */
	public String params;

	/** Arbitrary data can be stored by commands at this context. */
	public Object data;
	
	/** Used data of selected elements. This map stores computed or related data that are determined from an element in {@link #elements}. */
	public Map<Object, Object> properties = new HashMap<Object, Object>();
	
	/** Contains the CommandType that is executed. Next command is accessed by {@link CommandWithParams#getNextCommand()} */
	public CommandType cmd;
	
	/** Used by queued commands. */
	public CommandWithParams nextCmds;
	
	/** Indicates toggling. */
	public final BooleanProperty toggled = new SimpleBooleanProperty(this, "toggled");
	
	/** All jobs stored in this context are queued. */
	public boolean queue;
	
	/** i18n context related with the JobContext. */
	public II18nMsg msg;
	
	/** Listeners resulting from jobs executed with this context. */
	public Set<Object> listeners = new HashSet<>();

	public boolean isToggleable;

	protected JobContext()
	{
	}

	public JobContext(Object element)
	{
		setElements(element);
	}

	public Node getAnchor()
	{
		return anchor;
	}

	public Point2D getClickedAt()
	{
		if (clickedAt != null)
			return clickedAt;
		// Otherwise the point is derived from the event. It is null for other event types or when
		// there is no event.
		if (event instanceof ContextMenuEvent)
			return new Point2D(((ContextMenuEvent) event).getScreenX(), ((ContextMenuEvent) event).getScreenY());
		else if (event instanceof MouseEvent)
			return new Point2D(((MouseEvent) event).getScreenX(), ((MouseEvent) event).getScreenY());
		return null;
	}
	
	public void setClickedAt(Point2D pt)
	{
		this.clickedAt = pt;
	}

	public MouseButton getButton()
	{
		// A context menu event always counts as the secondary button.
		if (event instanceof ContextMenuEvent)
			return MouseButton.SECONDARY;
		else if (event instanceof MouseEvent)
			return ((MouseEvent) event).getButton();
		return null;
	}
	
	public boolean isToggled()
	{
		return toggled.get();
	}
	
	public void switchToggled()
	{
		toggled.set( !toggled.get());
	}

	public void setToggled(boolean is)
	{
		toggled.set(is);
	}

	/**
	 * Starts as true. setEnabled sets only the context's own part, and expressions added with add
	 * are combined with it by the binding.
	 */
	public final MappingBooleanBinding enabled = new MappingBooleanBinding(this, "enabled", true);

	public boolean isEnabled()
	{
		return enabled.get();
	}

	public void setEnabled(boolean is)
	{
		enabled.setSelf(is);
	}

	/**
	 * The expression is also kept in listeners, so this context holds a reference to it.
	 */
	public void addWeakEnablement(BooleanExpression expr)
	{
		enabled.add(expr);
		listeners.add(expr);
	}
	
	/** Return the first element of the selection.
	 * @return object to be used as primary element for execution of the command. 
	 */
	public Object getPrimaryElement()
	{
		return primaryElement;
	}

	/** Same as {@link #getPrimaryElement()}.
	 * @return Primary entry (or line) of this context
	 */
	public Object getElementFromEntryProvider()
	{
		return getPrimaryElement();
	}

	/** Same as {@link #getPrimaryElement()}.
	 * @return Primary line of this context
	 */
	public Object getPrimaryLine()
	{
		return getPrimaryElement();
	}

	public void setPrimaryElement(Object prim)
	{
		this.primaryElement = prim;
	}

	/** All selected elements ordered by occurrence in the list.
	 * @return list with all selected elements. 
	 */
	public List<Object> getElements()
	{
		// Returns a copy. The primary element is put first only if it is not already in the
		// selection. For example, elements [b, c] with primary a give [a, b, c], and with primary
		// b give [b, c].
		LinkedList<Object> elements = new LinkedList<>(this.elements);
		Object prim = getPrimaryElement();
		if (prim != null && !elements.contains(prim))
			elements.addFirst(prim);
		return elements;
	}

	/** Set elements from an arbitrary construct, i.e., the element can be a list.
	 * @param element single element or list of elements 
	 */
	public void setElements(Object element)
	{
		// For a collection, the first item becomes primary, and an empty collection leaves the
		// previous primary in place. Any other value, including null, becomes the primary element
		// with an empty selection.
		elements.clear();
		if (element instanceof Collection)
		{
			elements.addAll((Collection<?>) element);
			if (!elements.isEmpty())
				this.primaryElement = elements.get(0);
		}
		else
			this.primaryElement = element;
	}

	/**
	 * A single element is moved to the end, so it appears only once. Collections are appended as
	 * they are and may add duplicates. null is ignored, and the primary element is never changed.
	 */
	public void add(Object element)
	{
		if (element instanceof Collection)
			elements.addAll((Collection<?>) element);
		else if (element != null)
		{
			elements.remove(element);
			elements.add(element);
		}
	}

	public void clearElements()
	{
		elements.clear();
	}
	
	/**
	 * Lookup order: the properties entry keyed by IElementManager.class, then the anchor's
	 * property. A null result lets CommandType enable the command.
	 */
	public IElementManager getElementManager()
	{
		Object mgr = properties.get(IElementManager.class);
		if (mgr != null)
			return (IElementManager) mgr;
		
		if (anchor != null)
			return (IElementManager) PropertyUtil.findPropertyValue(anchor, IElementManager.class);
		return null;
	}
}
