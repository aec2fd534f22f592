/*
 * A lazily computed object binding: get() runs the Callable only when the cached value is invalid,
 * then keeps that value until a dependency reports invalidation. Every dependency is watched
 * through one shared Observer that holds only a weak reference to the binding, so the observed
 * objects do not keep the binding alive. Once the binding has been collected, the Observer
 * unregisters itself on its next notification. Listeners are stored in an ExpressionHelper, and
 * invalidate() notifies them only when the state goes from valid to invalid.
 */
package de.evbenia.core.bindings;

import de.evbenia.core.bindings.fxfix.ExpressionHelper;
import de.evbenia.core.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Binding;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ObjectBinding<T> extends ObjectExpression<T> implements Binding<T> {

    private Callable<T> func;
    private T value;
    /**
     * Starts false, so the first get() always computes.
     */
    private boolean valid = false;
    /**
     * One listener shared by all dependencies, created on the first non-empty bind().
     */
    private Observer<T> observer;
    /**
     * Stays null until a listener is added; each add or remove replaces it with the helper that
     * ExpressionHelper returns.
     */
    private ExpressionHelper<T> helper = null;
    private List<Observable> dependencies;


    public ObjectBinding(Callable<T> func, Observable... dependencies) {
        this.func = func;
        bind(dependencies);
    }

    @Override
    public void addListener(InvalidationListener listener) {
        helper = ExpressionHelper.addListener(helper, this, listener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        helper = ExpressionHelper.removeListener(helper, listener);
    }

    @Override
    public void addListener(ChangeListener<? super T> listener) {
        helper = ExpressionHelper.addListener(helper, this, listener);
    }

    @Override
    public void removeListener(ChangeListener<? super T> listener) {
        helper = ExpressionHelper.removeListener(helper, listener);
    }

    public void bind(Observable... dependencies) {
        // A null or empty array does nothing, so no observer is created.
        if (dependencies != null && dependencies.length > 0) {
            if (observer == null) { observer = new Observer<>(this); }
            if (this.dependencies == null) { this.dependencies = new LinkedList<>(); }
            for (Observable dep : dependencies) {
                // The contains() check makes duplicates register once: bind(a, a), or a later
                // bind(a), adds the observer to a only one time.
                if (!this.dependencies.contains(dep)) {
                    dep.addListener(observer);
                    this.dependencies.add(dep);
                }
            }
        }
    }

    public void unbind(Observable... dependencies) {
        if (observer != null) {
            for (Observable dep : dependencies) {
                dep.removeListener(observer);
                this.dependencies.remove(dep);
            }
            // Once the last dependency is removed, the observer is dropped, and a later bind()
            // creates a new one.
            if (this.dependencies.isEmpty()) { observer = null;}
        }
    }


    /**
     * Detaches the observer from every dependency. The cached value and the valid flag are left as
     * they are.
     */
    public void dispose() {
        if (dependencies != null) {
            for (Observable dep : dependencies) {
                dep.removeListener(observer);
            }
        }
        dependencies = null;
        observer = null;
    }

    @Override
    public ObservableList<?> getDependencies() {
        return dependencies == null ? FXCollections.emptyObservableList() : FXCollections.observableList(dependencies);
    }


    @Override
    public final T get() {
        // A failing Callable yields null, and that null is cached as valid until the next
        // invalidation.
        if (!valid) {
            value = computeValue();
            valid = true;
        }
        return value;
    }



    private T computeValue() {
        try {
            return func.call();
        } catch (Exception e) {
            Logger.logInternalError(this,"Exception while evaluating binding",e);
            return null;
        }
    }

    public void invalidated(Observable observable) {
        invalidate();
    }

    public void invalidate() {
        // Repeated invalidations while already invalid fire nothing; listeners hear again only
        // after get() has recomputed.
        if (valid) {
            valid = false;
            ExpressionHelper.fireValueChangedEvent(helper);
        }
    }

    @Override
    public final boolean isValid() {
        return valid;
    }


    @Override
    public String toString() {
        // Since valid is true here, get() returns the cached value without recomputing.
        return valid ? "ObjectBinding [value: " + get() + "]" : "ObjectBinding [invalid]";
    }


    //Should prevent memory leaks respecting bindings
    public static class Observer<T> implements InvalidationListener {


        private final WeakReference<ObjectBinding<T>> ref;

        public Observer(ObjectBinding<T> binding) {
            ref = new WeakReference<>(binding);
        }

        @Override
        public void invalidated(Observable observable) {
            // The binding may be gone, because dependencies reach it only through this weak
            // reference.
            ObjectBinding<T> binding = ref.get();
            if (binding == null) {
                observable.removeListener(this);
            } else {
                binding.invalidated(observable);
            }
        }
    }
}
