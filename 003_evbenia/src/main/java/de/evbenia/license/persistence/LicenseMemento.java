/*
 * Describes how a License object is written to and read from XML by giving XMLMemento a tree of
 * node definitions, and exposes one shared instance of that mapping. init pairs each XML element
 * name with a License property name, and afterLoad lets the newly read License post-process its
 * string fields.
 */
package de.evbenia.license.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.license.License;

/**
 * This class solely deals with the persistence of the license.
 */
public class LicenseMemento extends XMLMemento {

	/**
	 * Created lazily by getDefault, whose class-level lock keeps two threads from each building an
	 * instance.
	 */
	private static LicenseMemento singleton;

	/**
	 * Gets the single instance of an available license memento, or creates
	 * a new one.
	 * 
	 * @return singleton object
	 */
	public synchronized static LicenseMemento getDefault() {
		if(singleton == null){
			singleton = new LicenseMemento();
		}
		return singleton;
	}

	@Override
	protected NodeDefinition init() {
		NodeDefinition root = new NodeDefinition("license", License.class);
		root.name2 = "licence";
		root.addNode("productid", "productid");
		// Element and property names need not match: the element activated fills activatedString,
		// and licensekey fills hardwareKey.
		root.addNode("activated", "activatedString");
		root.addNode("customer_name", "customerName");
		root.addNode("productname", "productName");
		root.addNode("productdescription", "productDescription");
		root.addNode("repositorysize", "repositorySize");
		root.addNode("numberrepositories", "numberOfRepositories");
		root.addNode("updateable", "isUpdateable");
		root.addNode("customimage", "hasCustomImage");
		root.addNode("remotestorageaccess", "remoteStorageAccess");
		root.addNode("importable", "importable");
		root.addNode("usabledays", "usableDays");
		root.addNode("location", "location");
		root.addNode("signature", "signature");
		root.addNode("orderkey", "orderKey");
		root.addNode("orderkey1", "orderKey1");
		root.addNode("licensekey", "hardwareKey");
		root.addNode("status", "status");
		root.addNode("remember", "remember");
		return root;
	}

	/**
	 * The cast assumes the loaded root is a License, the class declared for the root node in init.
	 */
	@Override
	protected void afterLoad(final Tag rootTag, final Object root) {
		((License)root).adaptStringsAfterLoad();
	}

}
