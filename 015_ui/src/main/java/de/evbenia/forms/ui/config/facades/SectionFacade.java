/*
 * A section that holds child widget facades, with one list per facade class. It is itself
 * rule-driven, and its rule's resulting type is the base type for its children's rules. The
 * class-to-list map lets lookups, addWidget and reflective creation choose a list by the exact
 * runtime class of a facade. refresh loads the section's own data first and then rebuilds each
 * child list from the matching description list through ListRefreshHelper. update writes only
 * non-hidden children back, so deleted widgets are dropped on save. Most queries recurse into
 * non-hidden child sections.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.logging.Logger;
import de.evbenia.views.forms.old.entities.SectionDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.process.PathFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SectionFacade extends RuledWidgetFacade {
	
	public List<WidgetFacade> sections = new ArrayList<WidgetFacade>();
	public List<WidgetFacade> labels = new ArrayList<WidgetFacade>();
	public List<WidgetFacade> rlabels = new ArrayList<WidgetFacade>();
	public List<WidgetFacade> texts = new ArrayList<WidgetFacade>();
	public List<WidgetFacade> rectangles = new ArrayList<WidgetFacade>();
	public List<WidgetFacade> separators = new ArrayList<WidgetFacade>();
	public List<WidgetFacade> images = new ArrayList<WidgetFacade>();
	public List<WidgetFacade> grids = new ArrayList<WidgetFacade>();
	
	// facade class -> list of the facades of that class
	protected Map<Class<?>, List<WidgetFacade>> map = new HashMap<Class<?>, List<WidgetFacade>>();

	
	/**
	 * The keys are exact classes: a TextFacade goes into texts, not rlabels, even though it
	 * extends RuledLabelFacade.
	 */
	public SectionFacade(SectionFacade container, SectionDescription desc) {
		super(container, desc);
		map.put(SectionFacade.class, sections);
		map.put(LabelFacade.class, labels);
		map.put(RuledLabelFacade.class, rlabels);
		map.put(TextFacade.class, texts);
		map.put(RectangleFacade.class, rectangles);
		map.put(SeparatorFacade.class, separators);
		map.put(ImageFacade.class, images);
		map.put(GridFacade.class, grids);
	}

	public String findPathTo(PropertyDefinition propertyDef) {
		return new PathFinder().findPath(getResultingType(), propertyDef);
	}


	/**
	 * A null clazz collects every list of this section, including the sections list itself, and
	 * then also recurses into each visible subsection. A subsection can therefore appear both as
	 * an entry and through its own children.
	 */
	public List<WidgetFacade> getAllFacades(Class<? extends WidgetFacade> clazz, boolean includeHidden) {
		List<WidgetFacade> result = new ArrayList<WidgetFacade>();
		List<WidgetFacade> widgetList = null;
		if (clazz == null) {
			widgetList = new ArrayList<WidgetFacade>();
			// HashMap order, so the order of classes in the result is not fixed.
			for (Class<?> widgetClass : map.keySet()) {
				widgetList.addAll(map.get(widgetClass));
			}
		}
		else {
			widgetList = getWidgetList(clazz);
		}
		if (widgetList != null) {
			for (WidgetFacade facade : widgetList) {
				if (includeHidden || !facade.isHidden()) {
					result.add(facade);
				}
			}
		}
		
		// Hidden subsections are never searched, even when includeHidden is true.
		for (WidgetFacade section : sections) {
			if (!section.isHidden()) {
				result.addAll(((SectionFacade) section).getAllFacades(clazz, includeHidden));
			}
		}
		
		return result;
	}
	

	/**
	 * Covers only this section's own lists, with no recursion into subsections.
	 */
	public List<WidgetFacade> getAllVisibleFacadesOfThisSection() {
		List<WidgetFacade> result = new ArrayList<WidgetFacade>();
	
		try {
			for (List<WidgetFacade> list : map.values()) {
				for (WidgetFacade facade : list) {
					if (!facade.isHidden()) {
						result.add(facade);
					}
				}
			}
		} catch (Exception e) {
		}

		return result;
	}
	
	public List<WidgetFacade> getVisibleFacades(Class<? extends WidgetFacade> clazz) {
		List<WidgetFacade> result = new ArrayList<WidgetFacade>();
		try {
			// A class with no list in the map ends in the catch and yields an empty result.
			for (WidgetFacade facade : getWidgetList(clazz)) {
				if (!facade.isHidden()) {
					result.add(facade);
				}
			}
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Exact-class lookup: a subclass that has no entry of its own gets null.
	 */
	private List<WidgetFacade> getWidgetList(Class<? extends WidgetFacade> clazz) {
		return map.get(clazz);
	}
	
    public void addWidget(WidgetFacade facade) {
    	// When moving between sections, the facade is first removed from its previous container's
    	// list.
    	if (facade.container != null && facade.container != this) {
    		facade.container.getWidgetList(facade.getClass()).remove(facade);
    	}
    	// Called before container is reassigned, so oldContainer holds the previous section.
    	facade.rememberOldContainer();
		facade.container = this;
    	List<WidgetFacade> list = getWidgetList(facade.getClass());
		if (list == null) {
			Logger.logInternalError(this, "Internal error: no list found for " + facade.getClass().getSimpleName(), null);
		}
		else {
			// Remove then add keeps each facade in the list only once, and re-adding moves it to
			// the end.
			list.remove(facade);
			list.add(facade);
		}
	}
	
	/**
	 * Visible ruled labels come first, then visible texts, from this section only.
	 */
	public List<WidgetFacade> getRuleBasedFacades() {
	   List<WidgetFacade> result = new ArrayList<WidgetFacade>();
	   for (WidgetFacade facade : rlabels) {
		   if (!facade.isHidden()) {
		       result.add(facade);
		   }
	   }
	   for (WidgetFacade facade : texts) {
		   if (!facade.isHidden()) {
		       result.add(facade);
		   }
	   }
	   return result;
	}
	
	/**
	 * This section's own lists, including the subsection entries, are searched first; then each
	 * subsection is searched depth-first, hidden ones included. The first id match wins, and the
	 * result is null if there is none.
	 */
	public WidgetFacade getFacade(int id) {
		for (Iterator<Class<?>> iter = map.keySet().iterator(); iter.hasNext();) {
			Class<?> clazz = iter.next();
			for (Iterator<WidgetFacade> iterator = map.get(clazz).iterator(); iterator.hasNext();) {
				WidgetFacade facade = iterator.next();
				if (facade.id == id) {
					return facade;
				}
			}
		}
		for (Iterator<WidgetFacade> iter = sections.iterator(); iter.hasNext();) {
			WidgetFacade section = iter.next();
			WidgetFacade facade = ((SectionFacade) section).getFacade(id);
			if (facade != null) {
				return facade;
			}
		}
		return null;
	}
	

	@Override
	public void refresh() {
		super.refresh();
		SectionDescription sectionDesc = (SectionDescription) desc;
		if (sectionDesc != null) {
			refreshFacades(sections, sectionDesc.sections, SectionFacade.class);
			refreshFacades(labels, sectionDesc.labels, LabelFacade.class);
			refreshFacades(rlabels, sectionDesc.rlabels, RuledLabelFacade.class);
			refreshFacades(texts, sectionDesc.texts, TextFacade.class);
			refreshFacades(rectangles, sectionDesc.rectangles, RectangleFacade.class);
			refreshFacades(separators, sectionDesc.separators, SeparatorFacade.class);
			refreshFacades(images, sectionDesc.images, ImageFacade.class);
			refreshFacades(grids, sectionDesc.grids, GridFacade.class);
		}
	}

	/**
	 * Each new facade is built through the first constructor of facadeClass, called with this
	 * section and the description. If that fails, the stack trace is printed and null is returned
	 * for that description.
	 */
	protected void refreshFacades(List<WidgetFacade> facades, List<? extends WidgetDescription> descs, final Class<?> facadeClass) {
		ListRefreshHelper<WidgetDescription, WidgetFacade> figureRefresher =
			new ListRefreshHelper<WidgetDescription, WidgetFacade>() {
				public WidgetFacade createNewFacade(WidgetDescription desc) {
					WidgetFacade facade = null;
					try {
						facade = (WidgetFacade) facadeClass.getConstructors()[0].newInstance(
						SectionFacade.this, desc);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return facade;
				}
		};
		// Copies the descriptions into a List<WidgetDescription> to match the helper's type
		// parameter.
		List<WidgetDescription> descs2 = new ArrayList<WidgetDescription>();
		descs2.addAll(descs);
		figureRefresher.refresh(descs2, facades);
	}

	@Override
	public WidgetFacade getCopy() {
		return null;
	}

	@Override
	public void update() {
		super.update();
		SectionDescription sectionDesc = (SectionDescription) desc;
		sectionDesc.path = getRuleManager().getTextForSave();
		updateDescriptions(labels, sectionDesc.labels);
		updateDescriptions(rlabels, sectionDesc.rlabels);
		updateDescriptions(texts, sectionDesc.texts);
		updateDescriptions(rectangles, sectionDesc.rectangles);
		updateDescriptions(images, sectionDesc.images);
		updateDescriptions(separators, sectionDesc.separators);
		updateDescriptions(sections, sectionDesc.sections);
		updateDescriptions(grids, sectionDesc.grids);
	}

	protected void updateDescriptions(List<WidgetFacade> facades, List descs) {
		// The description list is rebuilt from scratch. Each child's update runs before
		// getElement, so a child without a description gets one created first.
		descs.clear();
		for (WidgetFacade facade : facades) {
			if (!facade.isHidden()) {
				facade.update();
				descs.add(facade.getElement());
			}
		}
	}

	@Override
	protected WidgetDescription getNewDescription() {
		return new SectionDescription();
	}
	
}
