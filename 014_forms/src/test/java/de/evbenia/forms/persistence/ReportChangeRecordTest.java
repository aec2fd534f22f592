package de.evbenia.forms.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.forms.process.FormDescriptionsManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.persistence.FormDescriptionChangeItem;
import de.evbenia.views.jobs.NewViewElementJob;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.SetChangeListener;

import org.junit.jupiter.api.Test;

/**
 * A report created in the view explorer is written into a change record with a create item; a
 * second environment reading that record gets the report, with its content.
 */
class ReportChangeRecordTest {

	@Test
	void createdReportIsRecordedAndReplayedAsReport() throws Exception {
		Environment env = new Environment(new Repository(null, true));
		RepositoryPersistor pers = new RepositoryPersistor();
		ViewDescriptionsManager vMgr = new ViewDescriptionsManager();
		FormDescriptionsManager mgr = new FormDescriptionsManager();
		start(env, pers, vMgr, mgr);

		ReportDescription desc = mgr.newFormDescription("Reports");
		desc.format = ReportDescription.LANDSCAPE;
		// As the explorer's creating job does, the job registers itself with the views' undo manager.
		NewViewElementJob job = new NewViewElementJob();
		job.element = desc;
		vMgr.getUndoManager().addAndCommitTransaction(job);

		// The savers' items are written as the change record persistor writes them.
		List<IChangeItem> items = new ArrayList<>();
		for (IDataSaver saver : pers.savers)
			items.addAll(saver.getChangeItems());
		assertEquals(FormDescriptionChangeItem.REPORT_CREATE, ((FormDescriptionChangeItem) items.get(0)).getChangeType());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (IChangeItem item : items) {
			out.writeByte(item.getType());
			pers.writeChangeItem(item, out);
		}

		Environment env2 = new Environment(new Repository(null, true));
		RepositoryPersistor pers2 = new RepositoryPersistor();
		ViewDescriptionsManager vMgr2 = new ViewDescriptionsManager();
		start(env2, pers2, vMgr2, new FormDescriptionsManager());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		while (in.available() > 0)
			pers2.applyChangeItem(pers2.readChangeRecordEntry(in.readByte(), in), "other", 1L);

		IViewDescription replayed = vMgr2.getViewDescription(desc.getID());
		assertTrue(replayed instanceof ReportDescription);
		assertEquals(desc.getName(), replayed.getName());
		assertEquals(ReportDescription.LANDSCAPE, ((ReportDescription) replayed).format);
	}

	static void start(Environment env, RepositoryPersistor pers, ViewDescriptionsManager vMgr, FormDescriptionsManager mgr) {
		env.addComponent(pers);
		pers.initialize(env);
		env.addComponent(vMgr);
		vMgr.initialize(env);
		// Stands in for the access control of the admin part, which protects every view that
		// enters the manager.
		vMgr.allViews.addListener((SetChangeListener<IViewDescription>) c -> {
			if (c.wasAdded()) {
				c.getElementAdded().setProtector(new ReportSaveLoadTest.OpenProtector());
			}
		});
		env.addComponent(mgr);
		mgr.initialize(env);
		vMgr.allSections.add(vMgr.doCreateNewSection("Reports"));
	}
}
