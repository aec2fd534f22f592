/*
 * Fills the parametric filter manager from repository data at startup and from change records
 * later. The memento built in the constructor is bound to the manager, so both paths load into
 * that same instance. setRepositoryPersistor must be called before loadData or applyChangeItem,
 * which both dereference pers. Change record entries are read as an int length followed by that
 * many bytes, the layout ParametricFiltersSaver.writeChangeItem writes.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.startup.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.InconsistentDataStructureException;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

public class ParametricFiltersLoader implements IDataLoader {
	private RepositoryPersistor pers;
	private ParametricFilterMemento memento;
	
	public ParametricFiltersLoader( ParametricFiltersManager mgr ) {
		memento = new ParametricFilterMemento(mgr);
	}
	
	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#setRepositoryPersistor(de.evbenia.startup.persistence.repository.RepositoryPersistor)
	 */
	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#getPriorityLevel()
	 */
	@Override
	public double getPriorityLevel() {
		// Same level as ParametricFiltersSaver.getPriorityLevel.
		return 3.2;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#getLoadDescription()
	 */
	@Override
	public II18nMsg getLoadDescription() {
		return I18NKeys.filterLoadTask;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#getInitDescription()
	 */
	@Override
	public II18nMsg getInitDescription() {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#dispose()
	 */
	@Override
	public void dispose() {
		
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#loadData()
	 */
	@Override
	public void loadData() throws InconsistentDataStructureException {
		// Without a repository file nothing is loaded; a FileNotFoundException is ignored and
		// leaves the manager as it was, while other IO errors become
		// InconsistentDataStructureException.
		if ( pers.hasRepositoryFile() )
			try {
				memento.loadAndInstantiate(new StringReader(pers.getParametricFilters()));
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				throw new InconsistentDataStructureException(
						"Cannot load parametric filters from repository.", e);
			}
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#initializeData()
	 */
	@Override
	public void initializeData() {

	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#readChangeRecordEntry(byte, java.io.DataInputStream)
	 */
	@Override
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
		// Entries of other types return null, as do entries whose bytes cannot be read.
		if ( type != ParametricFiltersSaver.CHANGE_TYPE )
			return null;
		
		ParametricFiltersChangeItem ci = new ParametricFiltersChangeItem();
		try {
			// readInt reads four bytes big-endian, matching DataOutputStream.writeInt in the
			// saver.
			int length = in.readInt();
			ci.data = readBytes(in, length);
		} catch (IOException e) {
			return null;
		}
		return ci;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, so a large or corrupt length does not
	 * allocate its full size up front. For length 20000 the loop asks for 8192, 8192 and 3616
	 * bytes, fewer if read returns less; length 0 yields an empty array, while a negative length
	 * or an early end of stream throws.
	 */
	private static byte[] readBytes( DataInputStream in, int length ) throws IOException {
		if ( length < 0 )
			throw new IOException("Invalid change record length: " + length);
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while ( remaining > 0 ) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if ( n < 0 )
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#applyChangeItem(de.evbenia.core.undo.IChangeItem, java.lang.String, long)
	 */
	@Override
	public boolean applyChangeItem(IChangeItem item, String userId,
			long lastModified) throws ApplyChangeRecordException {
		if ( ! ( item instanceof ParametricFiltersChangeItem ) )
			return false;

		byte[] data = ((ParametricFiltersChangeItem) item).data;
		// If the record equals the manager's current marshalled state, it is accepted without
		// marking dirty, storing or notifying.
		if ( Arrays.equals(data,
				StringUtil.toByteArray(memento.marshal(memento.mgr))) )
			return true;

		// Marks the manager dirty and stores the raw bytes with the record's timestamp before
		// reloading.
		memento.mgr.finalDirty = true;
		pers.setParametricFilters(data, lastModified);
		try {
			// Clearing first makes the loaded categories replace the old ones instead of adding to
			// them.
			memento.mgr.filters.clear();
			memento.loadAndInstantiate(new StringReader(StringUtil.getAsString(data)));
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			throw new ApplyChangeRecordException(
					"Cannot load parametric filters change record: "
					+e.getMessage());
		}
		// Listeners are notified also when a FileNotFoundException was ignored during the reload.
		Notifier.notify(memento.mgr.MODIFIED);
		return true;
	}

	/* (non-Javadoc)
	 * @see de.evbenia.startup.persistence.repository.IDataLoader#finalizeChangeRecordReading()
	 */
	@Override
	public void finalizeChangeRecordReading() {

	}

}
