package de.evbenia.core.commands.jobs;

import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.ProposalConverter;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;

import java.util.Objects;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

/** Implements a transaction that sets a JavaFX property or a {@link FixValueConverter}'s element to a new value.<br><br>
 * 	It also allows undo including backing/restoring previously deleted objects.<br>
 *
 */
public class SetValueJob extends Transaction implements ISetValueTrigger {
	
	/** For registration as single command. */
	public static final CommandType COMMAND = new CommandType(SetValueJob.class);
	
	/** Element to alter. */
	public Object element;
	
	/** Job context. */
	private SetValueContext<?> ctx;
	
	/** Done.
	 *
	 */
	public Boolean done;
	
	/** Transaction that might have to be undone as well.<br>
	 * If non null, the property of interest was bound to a new element.
	 */
	protected ITransaction newElementTransaction;
	
	/** Was the element deleted before the job was executed? */
	private boolean wasDeleted;
	
	/** Has parameter 0 of the message been put in quotes already? */
	private boolean quoted;
	
	
	/** Set the property value of a element.
	 */
	@Override
	public void execute( JobContext jobContext ) {
		
		// Runs only once: done stays null until the value really changed. Any other context type
		// leaves done null, so undo and redo then do nothing.
		if (done == null && jobContext instanceof SetValueContext) {
			
			ctx = (SetValueContext<?>) jobContext;
			element = ctx.getPrimaryElement(); 
						
			if (ctx.prop != null) {
				Object value = ctx.getCurrentValue();
				
				if (!Objects.equals(ctx.value,value)) {
					
					UndoManager mgr = null;
					IElementManager emgr = ctx.getElementManager();
					
					if (emgr != null) {
						mgr = emgr.getUndoManager();
					}
					
					boolean wasNewElement=false;
					if (element instanceof IManaged) {
						wasNewElement =((IManaged) element).use(mgr);
						wasDeleted = ((IManaged) element).isDeleted();
						if (wasDeleted) {
							((IManaged) element).setDeleted(false);
						}
					}
					
					// setValue swaps the values. It writes ctx.value into the property and stores
					// the previous value back into ctx.value, so from here on ctx.value holds the
					// old value.
					ctx.setValue();
					// Check again whether the value was actually changed.
					if (!Objects.equals(ctx.getCurrentValue(),ctx.value)) {
						
						if (mgr != null) {
							if (wasNewElement) {
								// use() reported a newly created element, so the creating
								// transaction is taken from the undo manager and kept here. Undo
								// and redo of this job then replay it in place of the value swap.
								newElementTransaction = mgr.removeTransaction();
							}
							// Registered only when something actually changed, so no-op edits
							// leave no undo entry.
							mgr.addAndCommitTransaction(this);
						}
							
						done = true;
					}
				}
			}
		}
	}
	
	
	/** Return a multiple parameter message.<br><br>
	 * If the size of the value is too large (e.g. text content), then some of the elements will not
	 * transmitted.<br>
	 */
	@Override
	public II18nMsg getMsg() {
		
		// Edits that created an element report that creation's message.
		return newElementTransaction != null ? newElementTransaction.getMsg() : getMgsInternal();
	}
	
	/** Differentiates handling in terms of overriding. */
	protected II18nMsg getMgsInternal() {

		if (ctx.msg instanceof I18NMessage) {
			I18NMessage msg = (I18NMessage) ctx.msg;
			
			Object p = msg.getParam0();
			// Quoted only once, as the message is asked for each time the undo lists are shown.
			if (p != null && !quoted) {
				String txt;
				if (p instanceof StringProperty) {
					// Watch out, there can be dedicated properties for String.
					txt = ((StringProperty)p).get();
				} else {
					txt = p.toString();
				}
				int length = txt.length();
				
				// Example: 100 characters become the first 35, "   ...   " and the last 35, which
				// is 79 characters.
				if (length > 80) {
					txt = txt.substring(0, 35)+"   ...   "+txt.substring(length-35,length);
				}
				
				msg.setParameter(0, "\""+txt+"\"" );
				quoted = true;
			}
		}
		
		
		return ctx.msg != null ? ctx.msg : new I18NWrapper("value set");
	}
	
	
	/** Set the old value again.
	 *
	 */
	@Override
	public void undo() {
		
		if (done != null && done) {
			
			// With a new-element transaction the swap is skipped, so ctx.value is not swapped
			// back.
			if (!handleNewElementUndo()) {
				ctx.setValue();
			}

			// Restores the deleted flag that execute cleared for the edit.
			if (wasDeleted) {
				((IManaged) element).setDeleted(true);
			}
				
			done=false;
		}
	}


	/** Handle undo of a new element transaction if necessary.<br><br>
	 * 
	 * @return <code>true</code> if this did take place otherwise nothing was done.
	 */
	protected boolean handleNewElementUndo() {
		if (newElementTransaction != null) {
			if (done != null && done) {
				newElementTransaction.undo();
			} 
		}
		
		return newElementTransaction != null ? true : false;
	}
	
	/** Set the new value again.
	 *
	 */
	@Override
	public void redo() {
		
		if (done != null && !done) {
			
			if (!handleNewElementRedo()) {
				ctx.setValue();
			}
			
			if (wasDeleted) {
				((IManaged) element).setDeleted(false);
			}
			
			done=true;
		}
	}
	
	/** Handle redo of a new element transaction if necessary.<br><br>
	 * 
	 * @return <code>true</code> if this did take place otherwise nothing was done.
	 */
	protected boolean handleNewElementRedo() {
		if (newElementTransaction != null) {
			if (done != null && !done) {
				newElementTransaction.redo();
			} 
		}
		
		return newElementTransaction != null ? true : false;
	}

	public String getOldValue() {
		// Holds the old value only after execute or redo; after undo it holds the new value. A
		// null value gives "null".
		return Objects.toString(ctx.value);
	}
	
	@Override
	public Object getDirtyElement() {
		return element;
	}

	public IManaged getNewElement() {
		// Null when no element was created.
		return newElementTransaction != null ? ((NewElementJob) newElementTransaction).element : null;
	}

	public void extractValueChange( ThreeValueConsumer<Object> consumer ) {
		consumer.accept(element,ctx.prop,ctx.getCurrentValue());
	}

	/** Triple, [element, property, value] */
	public static interface ThreeValueConsumer<T> {
		void accept(T user, ObservableValue<?> prop, Object value );
	}
	
	/** Context for set value that is compatible with currently present elements.<br>
	 * Therefore, constructor input is a 'plain' element, context holds the custom data.
	 */
		public static class SetValueContext<T> extends JobContext {
	
		/** Property which will be set. */
		public ObservableValue<?> prop;
		
		/** New value. */
		public T value;
		
		/** A message. */
		public II18nMsg msg;
		
		/** Create.
		 *
		 */
		public SetValueContext( Object element ) { super(element); }
		
		/**
		 * @return Returns the current value of the property to be set.
		 */
		@SuppressWarnings("unchecked")
		public T getCurrentValue() {
			// Other property types give null.
			if (prop instanceof Property) {
				return (T) prop.getValue();
			} else if (prop instanceof FixValueConverter<?>) {
				return (T) ((FixValueConverter<?>) prop).getElement();
			} else if (prop instanceof ProposalConverter<?>) {
				return (T) ((ProposalConverter<?>) prop).getElement();
			}
			
			return null;
		}
		
		/** Set the value to the property and store the previous value. */
		@SuppressWarnings("unchecked")
		void setValue() {
			if (prop instanceof Property) {
				
				T oldValue = (T) ((Property<?>) prop).getValue();
				
				@SuppressWarnings("unchecked")
				Property<T> tProp = (Property<T>) prop;
				
				tProp.setValue(value);
				// Swap rule: after each call the field holds what the property held before.
				// Calling it again restores the prior state, which is how undo and redo work.
				value = oldValue;
				
			} else if (prop instanceof FixValueConverter<?>) {
				T oldValue = (T) ((FixValueConverter<?>) prop).getElement();
				
				@SuppressWarnings("unchecked")
				FixValueConverter<T> tProp = (FixValueConverter<T>) prop;
				
				tProp.setElement(value);				
				value = oldValue;
				
			} else if (prop instanceof ProposalConverter<?>) {
				T oldValue = (T) ((ProposalConverter<?>) prop).getElement();
				
				@SuppressWarnings("unchecked")
				ProposalConverter<T> tProp = (ProposalConverter<T>) prop;
				
				tProp.setElement(value);				
				value = oldValue;
			}
		}
		
	}
}
