/*
 * Checks that a history record marshalled to bytes comes back through the forms loader as an equal
 * record, keeping its key, new name and reference name, and that the loader's admin history record
 * type is the record's TYPE. A second case hands two zero bytes to the record's static load and
 * expects null instead of a record.
 */
package de.evbenia.forms.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.evbenia.forms.persistence.FormDescriptionsLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/** Admin history records of reports, written and read back by the forms loader (record type 4). */
class FormHistoryDataRecordTest {

	@Test
	void createdRecordReadsBackNameAndSection() throws Exception {
		FormHistoryDataRecord record = new FormHistoryDataRecord(null, FormHistoryDataRecordKey.formCreated, 12, "Invoice");
		// refName is assigned apart from the constructor and checked after the read, so it has to
		// be among the fields marshal writes.
		record.refName = "Sales";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		record.marshal(new DataOutputStream(bytes));

		// The loader is built with two nulls; the round trip uses only getAdminHistoryRecordType
		// and loadHistoryRecord.
		FormDescriptionsLoader loader = new FormDescriptionsLoader(null, null);
		assertEquals(FormHistoryDataRecord.TYPE, loader.getAdminHistoryRecordType());
		FormHistoryDataRecord loaded = (FormHistoryDataRecord) loader.loadHistoryRecord(
				new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(FormHistoryDataRecordKey.formCreated, loaded.key);
		assertEquals("Invoice", loaded.newName);
		assertEquals("Sales", loaded.refName);
	}

	@Test
	void recordWithoutVersionMarkerIsNotRead() throws Exception {
		// Two zero bytes, for which load has to return null rather than build a record.
		byte[] old = { 0, 0 };
		assertNull(FormHistoryDataRecord.load(new DataInputStream(new ByteArrayInputStream(old))));
	}
}
