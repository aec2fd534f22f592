/*
 * Describes a section as nested subsections plus one list per widget kind, each starting empty. As
 * a RuledDescription it also carries a path string, and FormDescription extends it to form a
 * report's root section.
 */
package de.evbenia.forms.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for section descriptors.
 */
public class SectionDescription extends RuledDescription {

	public List<SectionDescription> sections = new ArrayList<SectionDescription>();
	public List<GroupDescription> groups = new ArrayList<GroupDescription>();
	public List<LabelDescription> labels = new ArrayList<LabelDescription>();
	public List<RuledLabelDescription> rlabels = new ArrayList<RuledLabelDescription>();
	public List<TextDescription> texts = new ArrayList<TextDescription>();
	public List<RectangleDescription> rectangles = new ArrayList<RectangleDescription>();
	public List<SeparatorDescription> separators = new ArrayList<SeparatorDescription>();
	public List<ImageDescription> images = new ArrayList<ImageDescription>();
	public List<GridDescription> grids = new ArrayList<GridDescription>();

}
