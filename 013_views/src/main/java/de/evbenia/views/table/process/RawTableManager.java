/*
 * Builds and caches a default table description for a metamodel type, with one element-id column
 * plus one editable column per property. getRawTableDescription reads the cache and falls back to
 * createRawTableDescription, which stores its result. Repeated calls for the same type therefore
 * share one instance until resetTableDescriptions clears the map.
 */
package de.evbenia.views.table.process;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.TableDescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RawTableManager {

	/**
	 * Cache keyed by type definition; only createRawTableDescription adds entries to it.
	 */
	private Map<TypeDefinition,TableDescription> openedTables = new HashMap<TypeDefinition,TableDescription>();
	
	// -----------------------------------------------------------------------------------------------------------------
	// Verwaltung der offenen Ansichten
	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * liefert alle bisher erzeugten Raw-Table-Beschreibungen
	 */
	public Collection<TableDescription> getAllOpenedTables() {
		// This is the map's live values view, so a later reset also empties the collection a
		// caller already holds.
		return openedTables.values();
	}
	
	/**
	 * verwirft alle bisher erzeugten Raw-Table-Beschreibungen
	 */
	public void resetTableDescriptions() {
		
		openedTables.clear();
	}
	
	/**
	 * raw table description für einen Typ zurück
	 * @param td type definition des typs dessen raw table description zurückgeliefert werden soll 
	 * @return raw table description für einen Typ zurück
	 */
	public TableDescription getRawTableDescription(TypeDefinition td) {
		
		// A null type passes this lookup but then fails in createRawTableDescription at
		// td.getName().
		TableDescription tableDesc = openedTables.get(td);
		if (tableDesc == null) {
			
			tableDesc = createRawTableDescription(td);
		}
		return tableDesc;
		
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// Erzeugung der Gesamtansicht
	// -----------------------------------------------------------------------------------------------------------------

	private TableDescription createRawTableDescription(TypeDefinition td) {

		TableDescription tableDesc = new TableDescription();
		// The assignment inside the call sets the root line path and the table name to the same
		// type name.
		tableDesc.setName(tableDesc.rootLine.path = td.getName());
		tableDesc.rootLine.isEditEnabled = true;
		
		ColumnContainer cc = new ColumnContainer();
		cc.typeName = td.getName();
		
		// datenbanksatzbezeichnungsspalte
		HeadlineDescription pkHeadLine = new HeadlineDescription();
		// The element-id headline and its "pk()" column are added first, so headline i always
		// describes column i of the single container.
		pkHeadLine.title = "Element-Id";
		pkHeadLine.fix = true;
		tableDesc.headlines.add(pkHeadLine);
		ColumnDescription cdPk = new ColumnDescription();
		cdPk.path = "pk()";
		cc.columns.add(cdPk);
		
		// A set, so a type referenced by several properties appears in relEdit only once.
		Set<TypeDefinition> relTypes = new HashSet<TypeDefinition>();
		
		for (PropertyDefinition pd:td.propDefs) {
			
			HeadlineDescription hld = new HeadlineDescription();
			hld.title = pd.getName();
			tableDesc.headlines.add(hld);

			ColumnDescription cd = new ColumnDescription();
			cd.path = pd.getName();
			cd.isEditEnabled = true;
			cc.columns.add(cd);

			// Only properties whose type is not a base type count as relations.
			if (!pd.getType().isBaseType()) {
				
				relTypes.add(pd.getType());
			}
		}
		tableDesc.columns.add(cc);
		
		// referenzierte relationen
		StringBuilder sb = new StringBuilder();
		for (TypeDefinition rTd:relTypes) {

			if (sb.length() != 0) sb.append(",");
			// Each related type adds its id followed by ",1"; ids 7 and 9 give "7,1,9,1" or
			// "9,1,7,1", since the set's iteration order is not fixed.
			sb.append(rTd.id + ",1");
		}
		// With no related types, relEdit keeps whatever value TableDescription starts with.
		if (sb.length() > 0) {
			tableDesc.rootLine.relEdit = sb.toString();
		}
		
		openedTables.put(td, tableDesc);
		return tableDesc;
	}

}
