package de.evbenia.core.ui.dialogs;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.controls.table.CellJobContext;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

/**
 * Base class for "synchronized with table" dialogs, that is, dialogs which
 * track focus changes of the primary line of a table.
 */
public abstract class SynchronizedWithTableDialog<E> extends WorkbenchWindow {

	/** spacing and height offset values to be used in subclasses */
	protected static final int SYNC_SPACING = 5;
	protected static final int SYNC_HEIGHT_OFFSET = 3;

	@FXML
	protected CheckBox synchroniseCheckBox;

	@Override
	@SuppressWarnings("unchecked")
	public boolean reconnect(JobContext ctx) {
		assert (ctx instanceof CellJobContext);
		CellJobContext<E> ctx2 = (CellJobContext<E>) ctx;
		if (this.ctx != null) {
			this.ctx.removeFocusListener(listener);
		}
		this.ctx = ctx2;
		// The listener is registered and the current primary line is pushed at once, so the dialog
		// starts in sync.
		ctx2.addFocusListener(listener);
		setElement((E) ctx2.getPrimaryLine());
		return true;
	}

	@Override
	protected void aboutToClose() {
		if (ctx != null) {
			// Unregisters so focus changes stop reaching a closed dialog.
			ctx.removeFocusListener(listener);
		}
		ctx = null;
	}

	/**
	 * Implement this to process changes of the primary active line element
	 *
	 * @param element current element (may be null)
	 */
	protected abstract void setElement(E element);

	private CellJobContext<E> ctx;
	private final ChangeListener<Object> listener = (o, w, element) -> {
		// Updates only while the checkbox exists and is ticked. Exceptions from setElement are
		// dropped so a focus change never fails.
		if (synchroniseCheckBox != null && synchroniseCheckBox.isSelected()) {
			try {
				@SuppressWarnings("unchecked")
				E element2 = (E) element;
				setElement(element2);
			} catch (Exception e) {
			}
		}
	};
}
