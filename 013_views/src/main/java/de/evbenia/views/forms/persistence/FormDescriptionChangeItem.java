package de.evbenia.views.forms.persistence;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.views.forms.entities.FormDescription;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.table.persistence.TableDescriptionChangeItem;

/**
 * This item describes all changes related to form description objects.
 * 
 *
 */
public class FormDescriptionChangeItem extends TableDescriptionChangeItem {
	/* Constants  --------------------------------------------------------------------------------*/
	
	/** Flag indicating that a new form was created. */
	public static final int FORM_CREATE = 31;
	
	/** Flag indicating that a change item contains a stored object. */
	public static final byte FORM_CONTENT 				= 32;
	
	/** Flag indicating that a new report ({@link ReportDescription}) was created. */
	public static final int REPORT_CREATE = 33;
	
	/* Constructors ------------------------------------------------------------------------------*/
	
	/**
	 * @see TableDescriptionChangeItem#TableDescriptionChangeItem(int, int, String, int)
	 */
	public FormDescriptionChangeItem(int cType, int id, String section, int index) {
		super(cType, id, section, index);
	}

	/**
	 * @see TableDescriptionChangeItem#TableDescriptionChangeItem(int, IViewDescription, String, int)
	 */
	public FormDescriptionChangeItem(int cType, IViewDescription desc, String section, int index) {
		super(cType, desc, section, index);
	}

	/**
	 * @see TableDescriptionChangeItem#TableDescriptionChangeItem(int, int)
	 */
	public FormDescriptionChangeItem(int cType, int id) {
		super(cType, id);
	}

	/**
	 * Generate a new change item for a new or modified {@link FormDescription} object.
	 * 
	 * @param desc new or modified {@link FormDescription} object.
	 */
	public FormDescriptionChangeItem(FormDescription desc) {
		// The id is -1 here; the form itself is carried in desc, and xml is filled in later by the
		// saver.
		super(FORM_CONTENT, -1);
		this.desc = desc;
	}

	/* Change item interface ---------------------------------------------------------------------*/
	
	@Override
	public byte getType() {
		return 6;
	}

	@Override
	public int getCheckSum() {
		// Null fields add 0, so the sum is always defined. With no section and no xml, a
		// FORM_CREATE item sums to 31. Int overflow just wraps.
		return (section != null ? section.hashCode() : 0)+
				(xml != null ? xml.hashCode() : 0) + getChangeType();
	}

	@Override
	public boolean isViewCreationItem() {
		// Only FORM_CREATE and REPORT_CREATE mark a view creation; FORM_CONTENT items return false.
		if (getChangeType() == FORM_CREATE || getChangeType() == REPORT_CREATE) {
			return true;
		}
		return false;
	}
}
