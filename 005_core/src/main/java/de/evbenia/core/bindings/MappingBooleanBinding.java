/*
 * Combines a varying set of boolean expressions into one binding, using AND or OR as chosen by the
 * constructor flag. Expressions live either in a keyed map, where each key holds at most one
 * expression and may hold null, or in an unkeyed set; an optional self value joins the
 * combination. Each put, add, remove or clear binds or unbinds the affected expressions as
 * dependencies and invalidates, so computeValue recombines on the next read.
 */
package de.evbenia.core.bindings;

import de.evbenia.core.utils.CollectionsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;

public class MappingBooleanBinding extends BooleanBinding{
	
	private final Map<Object, BooleanExpression> mapping = new HashMap<Object, BooleanExpression>(); // mapping keys with values
	private final Set<BooleanExpression> expressions = new HashSet<BooleanExpression>();
	private Boolean self;
	
	private boolean andConnected;
	
	public final Object bean;
	
	private String name;
	
	public MappingBooleanBinding(final Object bean, final String name, final boolean type) {
		this.bean = bean;
		this.name = name;
		this.andConnected = type;
	}
	public void setSelf(final Boolean value) {
		final boolean changed = !Objects.equals(self, value);
		self = value;
		if(changed) this.invalidate();
	}
	
	public void put(final Object o, final BooleanExpression expr){
		put(o,expr,false);
	}
	
	public void put(final Object o, final BooleanExpression expr, final boolean multiple){
		// Replacing a key's expression unbinds the old one and binds the new one; putting the same
		// expression again changes no dependency. With multiple true the caller must invalidate.
		final BooleanExpression old = mapping.put(o, expr);
		if(old != expr && old != null)
			this.unbind(old);
		if(old != expr && expr != null)
			this.bind(expr);
		if(!multiple) this.invalidate();
	}
	
	public void add(final BooleanExpression expr) {
		if(expr != null && expressions.add(expr)) {
			this.bind(expr);
			this.invalidate();
		}
	}
	
	public void remove(final Object o) {
		remove(o,false);
	}
	
	private void remove(final Object o, final boolean multiple){
		final int size = mapping.size();
		final BooleanExpression expr = mapping.remove(o);
		// Invalidates when the map became empty, or when a key that mapped to null was removed;
		// the size check tells a null-valued key from an absent one.
		if(mapping.isEmpty() || (expr == null && size != mapping.size())) {
			if(!multiple) this.invalidate();
		}
		
		// When no key matched, the object itself is tried as an unkeyed expression.
		final BooleanExpression bool = 
				(expr != null) ? expr : 
					(o != null && expressions.remove(o)) ? (BooleanExpression)o : null;
					
		if(bool != null){
			this.unbind(bool);
			if(!multiple) this.invalidate();
		}
	}
	
	public void clear() {
		final Set<Object> toRemove = new HashSet<>(mapping.keySet());
		toRemove.addAll(expressions);
		for(final Object o : toRemove){
			remove(o,true);
		}
		self = null;
		this.invalidate();
	}
	
	public void removeAllTrueTriggers() {
		// Nothing is done while the combined value is already false. Each expression that is
		// currently true is unbound and dropped, both through the key iterator and the set
		// iterator; keys mapped to null stay.
		if(isEmpty() || !this.get()) return;
		self = null;
		for(final Iterator<Object> it = mapping.keySet().iterator(); it.hasNext(); ) {
			final BooleanExpression bool = mapping.get(it.next());
			if(bool != null && bool.get()) {
				this.unbind(bool);
				it.remove();
			}
		}
		for (final Iterator<BooleanExpression> it = expressions.iterator(); it.hasNext(); ) {
			final BooleanExpression expr = it.next();
			if(expr.get()) {
				this.unbind(expr);
				it.remove();
			}
		}
		this.invalidate();
	}
	/**
	 * If is there no addition to 'self' value.
	 * @return emptiness of the binding
	 */
	public boolean isEmpty(){
		return (expressions.isEmpty() && mapping.isEmpty()) ? true : false;
	}
	public boolean contains(final Object o) {
		return (expressions.contains(o) || mapping.containsKey(o) || mapping.containsValue(o)) ? true : false;
	}
	public Set<Object> getKeys() {
		return mapping.keySet();
	}
	public boolean hasExtractor(final Object o) {
		return (mapping.get(o) != null) ? true : false;
	}
	/**
	 * 
	 * {@inheritDoc}
	 * Combines all values with "and" (type true) or "or" (type false).
	 * A null self is neutral: without any expressions the result is false, otherwise
	 * the combination starts with true for "and" and false for "or".
	 */
	@Override
	protected boolean computeValue() {
		// Example: OR with self null, one key mapped to null and one false expression starts at
		// false, the null key counts as true, so the result is true. With AND and self false the
		// start is false, so the result stays false.
		final boolean[] result = new boolean[]{ (self != null && self) };
		if(isEmpty()) return result[0];
		if(self == null) result[0] = andConnected;
		CollectionsUtil.loop(mapping.keySet(), key -> {
			final BooleanExpression bool = mapping.get(key);
			final boolean value = (bool != null) ? bool.get() : true;
			
			if(andConnected){
				result[0] = value && result[0];
			}else{
				result[0] = value || result[0];
			}
		});
		CollectionsUtil.loop(expressions, expr -> {
			if(andConnected){
				result[0] = expr.get() && result[0];
			}else{
				result[0] = expr.get() || result[0];
			}
		});
		return result[0];
	}
	
	public String printContent() {
		final StringBuilder sb = new StringBuilder();
		for(final BooleanExpression expr: expressions){
			sb.append(expr.toString()).append(",");
		}
		for(final Object o: mapping.keySet()){
			sb.append("["+o.toString()+",").append(String.valueOf(mapping.get(o))+"] , ");
		}
		return sb.toString();
	}
}
