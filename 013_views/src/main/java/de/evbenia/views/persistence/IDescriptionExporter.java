package de.evbenia.views.persistence;

import de.evbenia.core.explorer.IViewDescription;

import java.io.File;
import java.io.IOException;

/**
 * Interface implemented by those {@link IViewDescription} implementations that can 
 * provide export capabilities.
 */
public interface IDescriptionExporter {
	
	/**
	 * Export a view description to a file.
	 */
	boolean exportViewDescription(IViewDescription view, File file) throws IOException;
	
}
