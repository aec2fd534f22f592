package de.evbenia.core.ui.jobsupport;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Support for drag and drop at nodes.
 */
public class DNDSupport {

	/**
	 * Drag source of the drag started in this JVM. It is set when a custom-format drag starts and
	 * cleared after a drop that passed the checks or when that drag is done.
	 */
	private static DNDSupport current;
	
	private Node client;
	private Set<DataFormat> dfs;
	
	private DragSupplier supplier;
	private Object ref;
	private DropContext.AllowedPredicate<DropContext> allowed;
	
	/**
	 * Consumer called when the drag is done.
	 */
	private Consumer<DragEvent> done;
	
	private DropConsumer consumer;
	public Consumer<DragEvent> onDragOver;
	private DataFormat acceptedDataFormat;
	
	/**
	 * @param client source of the drag
	 * @param dataTypes comma separated list of supported data types (either platform configured or denoted with MIME type)
	 * @param supplier supplies the transfer content
	 * @param ref a reference (optional) given for the drop consumer, that is informing about the source
	 * @param allowed (optional) predicate that informs about the drag or drop is allowed in the current state
	 */
	public static void addDragSupport(Node client, String dataTypes, DragSupplier supplier, Object ref, DropContext.AllowedPredicate<DropContext> ... allowed) {
		DNDSupport.addDragSupport(client, dataTypes, supplier, ref, null, allowed);
	}
	
	/**
	 * @param client source of the drag
	 * @param dataTypes comma separated list of supported data types (either platform configured or denoted with MIME type)
	 * @param supplier supplies the transfer content
	 * @param ref a reference (optional) given for the drop consumer, that is informing about the source
	 * @param done the consumer when the drag is over
	 * @param allowed (optional) predicate that informs about the drag or drop is allowed in the current state
	 */
	public static void addDragSupport(Node client, String dataTypes, DragSupplier supplier, Object ref, Consumer<DragEvent> done, DropContext.AllowedPredicate<DropContext> ... allowed) {
		// Nothing is installed if the node already has a drag handler or no data types are given.
		// The call returns without notice.
		if(client != null && supplier != null && dataTypes != null && !dataTypes.isEmpty() && client.getOnDragDetected() == null) {
			DNDSupport support = new DNDSupport();
			support.client = client;
			support.supplier = supplier;
			support.ref = ref;
			// Only the first predicate is used. Any further ones are ignored.
			support.allowed = allowed.length > 0 ? allowed[0] : null;
			String[] dtypes = dataTypes.split(",");
			for(int i=0; i<dtypes.length; i++) {
				String dtype = dtypes[i].trim();
				if(!dtype.isEmpty()) {
					// Known MIME types map to their registered format. A new DataFormat is created
					// only when lookup fails, since JavaFX rejects a second format with the same
					// identifier.
					DataFormat df = DataFormat.lookupMimeType(dtype);
					if(df == null) {
						df = new DataFormat(dtype);
					}
					
					support.addDataFormat(df);
				}
			}
			
			if(done != null) {
				support.done = done;
			}
			
			support.initForDrag();
		}
	}
	
	private void initForDrag() {
		client.setOnDragDetected(event -> {	
			// Called with nulls only to decide whether there is anything to drag. The drop side
			// asks the supplier again for the real content.
			DropContext ctx = supplier.get(null, null);
			if(ctx != null && (allowed == null || allowed.test(ctx, true))) {
				Dragboard db = client.startDragAndDrop(TransferMode.ANY);
				ClipboardContent cb = new ClipboardContent();
				
				// Custom formats carry only this object's hash code, which a drop in this JVM
				// resolves through current. With plain text as the only format, the context's
				// string is sent instead.
				if(dfs != null && !dfs.isEmpty() && (dfs.size() != 1 || !dfs.contains(DataFormat.PLAIN_TEXT))) {
					current = this;
					Integer hash = hashCode();
					for(DataFormat df : dfs) {
						cb.put(df, DataFormat.PLAIN_TEXT.equals(df) ? ctx.toString() : hash);
					}
				} else {
					cb.putString(ctx.toString());
				}
				
				WritableImage image = client.snapshot(new SnapshotParameters(), null);
				db.setDragView(image);
				db.setContent(cb);
				event.consume();
			}
		});
		
		client.setOnDragDone(event -> {
			if(current == this) {
				current = null;
			}
			if(done != null) {
				done.accept(event);
				event.consume();
			}
		});
	}
	
	/**
	 * @param client target of the drop
	 * @param ref a reference for the drop consumer, informing about the target
	 * @param dataTypes comma separated list of supported data types (either platform configured or denoted with MIME type)
	 * @param consumer consumes the transfer content
	 * @param allowed (optional) predicate that informs about the drag or drop is allowed in the current state
	 * @return support
	 */
	public static DNDSupport addDropSupport(Node client, Object ref, String dataTypes, DropConsumer consumer, DropContext.AllowedPredicate<DropContext> ... allowed) {
		// Returns null when nothing was installed, for example because the node already has a
		// drag-over handler.
		if(client != null && consumer != null && client.getOnDragOver() == null) {
			DNDSupport support = new DNDSupport();
			support.client = client;
			support.ref = ref;
			support.consumer = consumer;
			support.allowed = allowed.length > 0 ? allowed[0] : null;
			
			if(dataTypes != null) {
				String[] dtypes = dataTypes.split(",");
				for(int i=0; i<dtypes.length; i++) {
					String type = dtypes[i].trim();
					if(!type.isEmpty()) {
						DataFormat df = getDataFormat(type);
						support.addDataFormat(df);
					}
				}
			} else {
				// With no data types given, only plain text is accepted.
				support.addDataFormat(DataFormat.PLAIN_TEXT);
			}
			
			support.initForDrop();
			return support;
		} else {
			return null;
		}
	}
	
	public static DataFormat getDataFormat(String type) {
		DataFormat df = DataFormat.lookupMimeType(type);
		if(df == null) {
			df = new DataFormat(type);
		}
		return df;
	}
	
	private void initForDrop() {
		client.setOnDragOver(event -> {
			// A node never accepts a drag that it started itself.
			if(event.getGestureSource() != client 
					&& (allowed == null || allowed.test(null, false)) 
					&& accept(event)) {
				event.acceptTransferModes(TransferMode.ANY);
				
				if(onDragOver != null) {
					onDragOver.accept(event);
				}
				
                event.consume();
			}
		});
		
		client.setOnDragDropped(event -> {
			boolean success = accept(event);	
			if(success) {
				success = allowed == null || allowed.test(null, false);
			}	
			
			if(success) {
				Dragboard db = event.getDragboard();
				
				DropContext ctx = null;
				if(acceptedDataFormat == DataFormat.PLAIN_TEXT) {
					ctx = new DropContext(db.getString());
				} else if(acceptedDataFormat != null) {
					// A drag from this JVM only carries a hash code, which must match current.
					// Otherwise no context is built and the drop is not marked complete.
					if(current != null) { //Same JVM.
						Object hash = db.getContent(acceptedDataFormat);
					
						if(hash.equals(current.hashCode())) {
							// The supplier gets this target's ref and the first identifier of the
							// matched format.
							ctx = current.supplier.get(ref, acceptedDataFormat.getIdentifiers().iterator().next());
						}
					} else { //Different JVM.
						// Content from another JVM is passed on unchanged.
						ctx = new DropContext(db.getContent(acceptedDataFormat));
					}
				}
				
				if(ctx != null) {
					ctx.anchor = client;
					ctx.event = event;
					ctx.copy = event.getAcceptedTransferMode() == TransferMode.COPY;
					ctx.replace = event.getAcceptedTransferMode() == TransferMode.LINK;
					
					// The consumer gets the source's ref. For a drag from another JVM, or a
					// plain-text drop with nothing pending, this is null.
					consumer.accept(current != null ? current.ref : null, ctx);
					event.consume();
					event.setDropCompleted(success);
				}
				current = null;
			}
		});
	}
	
	/**
	 * Lets other drop code resolve a drag started in this JVM. Returns null for any other content.
	 */
	public static DropContext getContent(Dragboard db, DataFormat df) {
		Object hash = db.getContent(df);
		
		if(current != null && hash != null && hash.equals(current.hashCode())) {
			return current.supplier.get(null, df.getIdentifiers().iterator().next());
		} else {
			return null;
		}
	}
	
	/**
	 * Set {@link #onDragOver}, which will get the {@link DragEvent} and can react to the match of the mouse.
	 * 
	 * @param onDragOver consumer
	 */
	public void setDragOver(Consumer<DragEvent> onDragOver) {
		this.onDragOver = onDragOver;
	}
	
	/**
	 * Set the drag entered consumer, which will get the {@link DragEvent} and can react to the match of the active drag and drop area.
	 * 
	 * @param onDragEntered consumer
	 */
	public void setDragEnter(Consumer<DragEvent> onDragEntered) {
		client.setOnDragEntered(onDragEntered == null ? null : event -> {
			if(event.getGestureSource() != client 
					&& (allowed == null || allowed.test(null, true)) 
					&& accept(event)) {
				onDragEntered.accept(event);
				
                event.consume();
			}
		});
	}
	
	/**
	 * Set the drag exited consumer, which will get the {@link DragEvent} and can react to the mouse exiting the active drag and drop area.
	 * 
	 * @param onDragExit consumer
	 */
	public void setDragExit(Consumer<DragEvent> onDragExit) {
		client.setOnDragExited(onDragExit == null ? null : event -> {
			// Unlike enter and over, exit does not check the gesture source or the data format.
			if(allowed == null || allowed.test(null, true)) {
				onDragExit.accept(event);
				
                event.consume();
			}
		});
	}
	
	private void addDataFormat(DataFormat df) {
		if(dfs == null) {
			dfs = new HashSet<>();
		}
		dfs.add(df);
	}
	
	/**
	 * Stores the first format found in the set as a side effect, and the drop handler reads it.
	 * dfs must not be null here.
	 */
	private boolean accept(DragEvent event) {
		for(DataFormat df : event.getDragboard().getContentTypes()) {
			if(dfs.contains(df)) {
				acceptedDataFormat = df;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Callback function for consuming dnd events.
	 */
	@FunctionalInterface
	public interface DropConsumer {
		/**
		 * @param ref the reference of the drop consumer
		 * @param context delivers the information of an event.
		 */
		public void accept(Object ref, DropContext context);
	}
	
	/**
	 * Callback functions for delivering data.
	 */
	@FunctionalInterface
	public interface DragSupplier {
		/**
		 * @param ref the reference of the drop consumer
		 * @param dataType identifies the data type
		 * @return delivered information
		 */
		public DropContext get(Object ref, String dataType);
	}
	
}
