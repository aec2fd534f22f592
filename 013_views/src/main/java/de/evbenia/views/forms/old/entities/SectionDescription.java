package de.evbenia.views.forms.old.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a group of widgets.
 */
public class SectionDescription extends RuledDescription {

	/**
	 * Sub sections and entities. 
	 */
	public List<SectionDescription> sections = new ArrayList<SectionDescription>();
	
	/**
	 * Collection of inner groups.
	 */
	public List<GroupDescription> groups = new ArrayList<GroupDescription>();
	
	/**
	 * Collection of inner labels.
	 */
	public List<LabelDescription> labels = new ArrayList<LabelDescription>();
	
	/**
	 * Collection of inner multiline labels.
	 */
	public List<RuledLabelDescription> rlabels = new ArrayList<RuledLabelDescription>();

	/**
	 * Collection of inner texts.
	 */
	public List<TextDescription> texts = new ArrayList<TextDescription>();

	/**
	 * Collection of inner rectangles.
	 */
	public List<RectangleDescription> rectangles = new ArrayList<RectangleDescription>();

	/**
	 * Collection of inner separators.
	 */
	public List<SeparatorDescription> separators = new ArrayList<SeparatorDescription>();

	/**
	 * Collection of inner images.
	 */
	public List<ImageDescription> images = new ArrayList<ImageDescription>();

	/**
	 * Collection of inner grids.
	 */
	public List<GridDescription> grids = new ArrayList<GridDescription>();
	
}
