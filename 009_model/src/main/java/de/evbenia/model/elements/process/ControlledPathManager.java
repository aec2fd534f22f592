package de.evbenia.model.elements.process;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Message;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.TypedElement;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the controlled paths of the model together with the elements holding them. Paths read
 * from a file are resolved to their elements once all elements are loaded.
 */
public class ControlledPathManager {

	private static ControlledPathManager instance;

	/**
	 * Owner element of each known path.
	 */
	private final Map<ControlledPath, TypedElement> owners = new IdentityHashMap<>();

	public static synchronized ControlledPathManager getDefault() {
		if (instance == null)
			instance = new ControlledPathManager();
		return instance;
	}

	/**
	 * Registers a path read from a file for the element holding it.
	 * @param te the owner
	 * @param cPath the path, resolved later
	 */
	public synchronized void addLoadedCPaths(TypedElement te, ControlledPath cPath) {
		owners.put(cPath, te);
	}

	/**
	 * Registers a path set on an element.
	 * @param te the owner
	 * @param cPath the path
	 */
	public synchronized void addCPath(TypedElement te, ControlledPath cPath) {
		owners.put(cPath, te);
	}

	/**
	 * Resolves the type ids and primary keys of all loaded paths to their elements.
	 * @param mgr the kernel manager holding the elements
	 * @throws CompositeProblemException if elements of a path are missing
	 */
	public synchronized void intializeAllControlledPathsAfterLoading(ModelKernelManager mgr) throws CompositeProblemException {
		Message problems = Message.createCoverMessage(this, new I18NWrapper("Some controlled paths could not be initialised."));
		for (Map.Entry<ControlledPath, TypedElement> entry : owners.entrySet()) {
			ControlledPath cPath = entry.getKey();
			if (cPath.loadedPath.isEmpty()) continue;
			List<Integer> loaded = new ArrayList<>(cPath.loadedPath);
			cPath.clear();
			// pairs of type id and primary key
			for (int i = 0; i + 1 < loaded.size(); i += 2) {
				TypedElement te = null;
				try {
					TypeManager tm = mgr.getTypeManager(loaded.get(i).intValue());
					te = tm != null ? tm.getActiveOrDeletedElement(loaded.get(i + 1)) : null;
				} catch (RuntimeException e) {
					te = null;
				}
				if (te == null) {
					problems.addInfo(new I18NWrapper(entry.getValue() + ": element " + loaded.get(i) + "/" + loaded.get(i + 1)
							+ " of controlled path not found."));
					continue;
				}
				cPath.addSegment(te);
			}
		}
		if (!problems.isEmpty())
			throw new CompositeProblemException(problems);
	}

	/**
	 * Returns the paths which contain the given element, with the elements holding them.
	 * @param te the element
	 * @return paths by owner, never null
	 */
	public synchronized Map<ControlledPath, TypedElement> findCPaths(TypedElement te) {
		Map<ControlledPath, TypedElement> result = new IdentityHashMap<>();
		for (Map.Entry<ControlledPath, TypedElement> entry : owners.entrySet()) {
			TypedElement owner = entry.getValue();
			ControlledPath cPath = entry.getKey();
			if (owner == null || owner.isDeleted()) continue;
			// only paths still held by their owner count
			if (cPath.type == null || cPath.type.ownerPropDef == null
					|| PropertyHandler.getCurrentEntry(owner.getValueIfExist(cPath.type.ownerPropDef)) != cPath)
				continue;
			for (TypedElement segment : cPath) {
				if (segment == te) {
					result.put(cPath, owner);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Forgets all paths.
	 */
	public synchronized void dispose() {
		owners.clear();
	}
}
