package de.evbenia.persistence.process;

import de.evbenia.core.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Keeps zip entries in memory by name, each with a modification time in milliseconds.
 */
public class ZipPersistor {
	private static final int BUFFER = 2048;
	private static final int INITIAL_CACHE_SIZE = 4096;
	private Map<String, byte[]> map = new HashMap<String, byte[]>();
	private Map<String, Long> modificationDates = new HashMap<String, Long>();

	public ZipPersistor() {
	}

	/**
	 * @return names of all entries
	 */
	public String[] getEntryNames() {
		return map.keySet().toArray(new String[map.size()]);
	}

	public String getAsString(String name) throws FileNotFoundException {
		byte[] buf = map.get(name);
		if (buf == null)
			throw new FileNotFoundException("no entry found with name: \"" + name + "\"");
		return StringUtil.getAsString(buf);
	}

	public InputStream getAsInputStream(String name) throws FileNotFoundException {
		byte[] buf = map.get(name);
		if (buf == null)
			throw new FileNotFoundException("no entry found with name: \"" + name + "\"");
		return new ByteArrayInputStream(buf);
	}

	/**
	 * to get the time when the entry was last modified
	 * 
	 * @param name name of the entry
	 * @return milliseconds since the start of the epoch, 0 if unknown
	 */
	public long getModificationDate(String name) {
		Long time = modificationDates.get(name);
		return time != null ? time.longValue() : 0;
	}

	/**
	 * Sets the modification time for that particular entry, measured in
	 * milliseconds since the epoch (00:00:00 GMT, January 1, 1970). Only applied
	 * if it is greater 0.
	 * 
	 * @param name
	 * @param date (in milliseconds since the start of the epoch)
	 */
	public void setModificationDate(String name, long date) {
		// Values of 0 or less leave the stored time unchanged.
		if (date > 0) {
			modificationDates.put(name, date);
		}
	}

	/**
	 * Replaces the entry with the same name (if there is one) when the content
	 * differs; empty data is ignored
	 * 
	 * @param name
	 * @param data
	 */
	public void setEntry(String name, byte[] data) {
		// Null or empty data is never stored, so an entry cannot be emptied this way.
		if (data == null || data.length == 0)
			return;
		byte[] old = getEntry(name);
		// Identical content keeps the old timestamp.
		if (!Arrays.equals(data, old)) {
			// The array is stored without copying; later changes by the caller show up here.
			map.put(name, data);
			modificationDates.put(name, new Date().getTime());
		}
	}

	/**
	 * to get the actual entry content
	 *
	 * @param name
	 * @return the content, or null if there is no such entry
	 */
	public byte[] getEntry(String name) {
		return map.get(name);
	}

	public void deleteEntry(String name) {
		map.remove(name);
		modificationDates.remove(name);
	}

	public void renameEntry(String oldName, String newName) {
		byte[] entry = map.remove(oldName);
		// The old time is dropped even when there is no entry; a renamed entry gets the current
		// time.
		modificationDates.remove(oldName);
		if (entry != null) {
			map.put(newName, entry);
			modificationDates.put(newName, new Date().getTime());
		}
	}

	public ZipPersistor copy() {
		ZipPersistor newZipPers = new ZipPersistor();
		for (String name : getEntryNames()) {
			newZipPers.setEntry(name, getEntry(name));
			// Must follow setEntry, which stamps the current time; entries with empty data are not
			// copied.
			newZipPers.setModificationDate(name, getModificationDate(name));
		}
		return newZipPers;
	}

	/**
	 * empties the internal map
	 */
	public void clear() {
		map.clear();
		modificationDates.clear();
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * load entries from a zip stream to this object closes the zip stream
	 * 
	 * @param zis
	 * @return false if there is no stream
	 * @throws IOException
	 */
	public boolean populate(ZipInputStream zis) throws IOException {
		if (zis != null) {
			ZipEntry entry = null;
			byte[] data = new byte[BUFFER];
			int count;
			try {
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				ByteArrayOutputStream content = new ByteArrayOutputStream(INITIAL_CACHE_SIZE);

				// ZipInputStream returns -1 at the end of the current entry, not the whole stream.
				while ((count = zis.read(data, 0, BUFFER)) != -1) {
					content.write(data, 0, count);
				}
				// Overwrites an entry of the same name without comparing content.
				map.put(name, content.toByteArray());
				modificationDates.put(name, entry.getTime());
			}
			} finally {
				// The stream is closed even when reading fails.
				zis.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * to be able to write zip file
	 * 
	 * @return byte array of zip file input stream
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// marshal closes the stream, which writes the end of the archive; the bytes are
			// complete only after that.
			marshal(new ZipOutputStream(bos));
		} catch (IOException e) {
			// the bytes written so far are returned
		}
		return bos.toByteArray();
	}

	void marshal(ZipOutputStream zos) throws IOException {
		if (zos == null) {
			return;
		}
		try {
			for (String name : map.keySet()) {
				writeEntry(name, zos);
			}
		} finally {
			zos.close();
		}
	}

	private void writeEntry(String name, ZipOutputStream zos) throws IOException {
		byte[] buffer = map.get(name);
		// Empty entries are left out of the archive.
		if (buffer == null || buffer.length == 0) {
			return;
		}
		try {
			ZipEntry zipEntry = new ZipEntry(name);
			Long time = modificationDates.get(name);
			if (time != null) {
				zipEntry.setTime(time);
			}
			zos.putNextEntry(zipEntry);
		} catch (ZipException e) {
			// A duplicate name is skipped instead of failing the whole archive; this depends on
			// the exception's message text.
			if (e.getMessage().startsWith("duplicate entry")) {
				return;
			} else {
				throw e;
			}
		}
		zos.write(buffer, 0, buffer.length);
		zos.closeEntry();
	}
}
