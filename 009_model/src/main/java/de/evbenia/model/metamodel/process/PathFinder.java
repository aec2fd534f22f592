package de.evbenia.model.metamodel.process;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds path to type.
 *
 */
public class PathFinder {
	/**
	 * Search state lives in the instance and is reset by each findPath call, so one finder cannot
	 * serve overlapping searches.
	 */
	private Set<TypeDefinition> done = new HashSet<>();
	private List<PathCandidate> candidates = new ArrayList<>();

	/**
	 * Find and return path to given property.
	 *
	 * @return path to property or {@code null}
	 */
	public String findPath(TypeDefinition startTd, PropertyDefinition pd) {
		if (pd == null || startTd == null)
			return null;

		done.clear();
		candidates.clear();
		candidates.add(new PathCandidate("", startTd));

		while (!candidates.isEmpty()) {
			// Candidates are taken first-in first-out, which makes this a breadth-first search.
			// The path returned has the fewest property hops.
			PathCandidate candidate = candidates.remove(0);
			// A type can be queued twice before it is visited, so it is checked again here.
			if (done.contains(candidate.type))
				continue;
			String path = visitCandidate(candidate, pd);
			if (path != null)
				return path;
		}
		return null;
	}

	private String visitCandidate(PathCandidate candidate, PropertyDefinition pd) {
		done.add(candidate.type);
		// The root candidate has an empty path, which avoids a leading dot. For example, "order"
		// plus property "item" gives "order.item".
		String prefix = "".equals(candidate.path) ? "" : (candidate.path+".");

		for (PropertyDefinition prop:candidate.type.propDefs) {
			if (prop == pd)
				return prefix+pd.getName();

			TypeDefinition type = prop.getType();
			// Base types are never expanded.
			if (!type.isBaseType() && !done.contains(type))
				candidates.add(new PathCandidate(prefix+prop.getName(), prop.getType()));
		}
		return null;
	}

	/**
	 * Find and return path to given type.
	 *
	 * @return path to type or {@code null}
	 */
	public String findPath(TypeDefinition startTd, TypeDefinition td) {
		if (td == null || startTd == null)
			return null;

		done.clear();
		candidates.clear();
		candidates.add(new PathCandidate("", startTd));

		while (!candidates.isEmpty()) {
			PathCandidate candidate = candidates.remove(0);
			if (done.contains(candidate.type))
				continue;
			String path = visitCandidate(candidate, td);
			if (path != null)
				return path;
		}
		return null;
	}

	private String visitCandidate(PathCandidate candidate, TypeDefinition td) {
		done.add(candidate.type);
		String prefix = "".equals(candidate.path) ? "" : (candidate.path+".");

		for (PropertyDefinition prop:candidate.type.propDefs) {
			// A match is a property whose type is td. The start type itself is only found through
			// a property that leads back to it.
			if (prop.getType() == td)
				return prefix+prop.getName();

			TypeDefinition type = prop.getType();
			if (!type.isBaseType() && !done.contains(type))
				candidates.add(new PathCandidate(prefix+prop.getName(), prop.getType()));
		}
		return null;
	}

	/**
	 * Representation of the candidate path during search.
	 * Required to find and return correct path after shortest-path procedure.
	 */
	class PathCandidate {
		String path;
		TypeDefinition type;

		public PathCandidate(String path, TypeDefinition type) {
			this.path = path;
			this.type = type;
		}

		/**
		 * Debug form, for example "order.item" (Item).
		 */
		public String toString() {
			return new StringBuilder("\"").append(path).append("\" (").append(type.getName()).append(")").toString();
		}
	}

	/**
	 * Find relation between {@code baseTd} and {@code td}.
	 *
	 * @param baseTd owner type
	 * @param td related type
	 * @return relation between both in case there is one
	 */
	public static PropertyDefinition getRelation(TypeDefinition baseTd, TypeDefinition td) {
		// Returns null for a missing type, a self-relation or a deleted target. Otherwise the
		// first matching relation wins.
		if (baseTd == null || td == baseTd || td == null || td.isDeleted())
			return null;

		for (PropertyDefinition pd:baseTd.getRelations())
			if (pd.getType() == td)
				return pd;

		return null;
	}

}
