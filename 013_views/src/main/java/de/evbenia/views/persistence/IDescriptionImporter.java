package de.evbenia.views.persistence;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.views.entities.Section;

import java.io.File;
import java.io.IOException;

/**
 * Interface implemented by those {@link IViewDescription} implementations that can 
 * provide import capabilities.
 *
 */
public interface IDescriptionImporter {
	
	/**
	 * Import a view description from file.
	 * @param origin The view description to synchronize with (when having loaded from database).
	 * If none is existing just pass null.
	 * @throws IOException
	 */
	IViewDescription importViewDescription(Section container, IViewDescription origin, File file) throws IOException;
	
}
