/*
 * Builds a read-only two-level tree that shows, for one role, which privileges its groups grant on
 * each type, property, section and view. setElement reads types with their properties and sections
 * with their views from environment components. It attaches each group rule to the element whose
 * unit is the same object and prunes elements with no privilege. It then replaces the root's
 * children on the FX thread. The root is created lazily, so it can be handed to a TreeView before
 * setElement runs.
 */
package de.evbenia.admin.ui.control;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.ui.I18NKeys;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.views.entities.Section;
import de.evbenia.views.process.ViewDescriptionsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.StringBinding;
import javafx.scene.control.TreeItem;

/**
 * Provides a tree model for the hierarchical structure of the elements of the PrivilegeMatrix.
 * The RolePermissionsConnector expected to be attach to a {@link RoleFacade}.
 */
public class RolePermissionsConnector {

	private TreeItem<PrivilegeElement> root;

	/**
	 * Sets the RoleFacade on which the view will be attached.
	 * @param role the role whose group privileges are shown
	 */
	public void setElement(RoleFacade role) {
		// tree holds the top-level elements. allFlat holds every element that can carry a rule;
		// sections are not in it because their unit is always null.
		List<PrivilegeElement> tree = new ArrayList<>();
		List<PrivilegeElement> allFlat = new ArrayList<>();

		Environment env = StartUpManager.getDefault().getEnv();
		ViewDescriptionsManager tdm = (ViewDescriptionsManager) env.getComponent("ViewsManager");
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		for (TypeDefinition td : mmm.getMetaModel().types) {
			TypeElement element = new TypeElement(td);
			tree.add(element);
			allFlat.add(element);
			for (PropertyDefinition pd : td.propDefs) {
				PropertyElement prop = new PropertyElement(pd);
				element.add(prop);
				allFlat.add(prop);
			}
		}

		for (Section section : tdm.allSections) {
			SectionElement element = new SectionElement(section);
			tree.add(element);
			for (IViewDescription view : section.allEntries) {
				ViewElement viewElement = new ViewElement(view);
				element.add(viewElement);
				allFlat.add(viewElement);
			}
		}

		//connect privileges to all components 
		for (GroupFacade group : role.groups.getElementsWithoutNew()) {
			for (AccessRule rule : group.privileges) {
				for (PrivilegeElement element : allFlat) {
					if (element.unit == rule.getUnit()) {						
						element.addPrivilege(rule, group.getName());
						break;
					}
				}
			}
		}

		// remove leafs without privileges
		Iterator<PrivilegeElement> it = tree.iterator();
		while (it.hasNext()) {
			PrivilegeElement element = it.next();
			if (element.children != null) {
				Iterator<PrivilegeElement> it2 = element.children.iterator();
				while(it2.hasNext()) {
					PrivilegeElement child = it2.next();
					if (!child.hasPrivilege()) {
						it2.remove();
					}
				}
			}
			if ((element.children == null || element.children.isEmpty()) && !element.hasPrivilege()) it.remove();
		}

		// The tree is built on the calling thread; only the TreeItem update is handed to the FX
		// thread.
		FXRunner.runLater(() -> getRoot().getChildren().setAll(createTreeItems(tree)));
	}

	/**
	 * Recurses through children and expands every item.
	 */
	private List<TreeItem<PrivilegeElement>> createTreeItems(List<PrivilegeElement> tree) {
		List<TreeItem<PrivilegeElement>> list = new LinkedList<>();
		for (PrivilegeElement element : tree) {
			TreeItem<PrivilegeElement> item = new TreeItem<>(element);
			item.setExpanded(true);
			list.add(item);
			if (element.children != null) {
				item.getChildren().setAll(createTreeItems(element.children));
			}
		}
		return list;
	}

	/**
	 * synchronized, so concurrent first calls still create a single root.
	 */
	public synchronized TreeItem<PrivilegeElement> getRoot() {
		if (root == null) {
			root = new TreeItem<>();
			root.setExpanded(true);
		}
		return root;
	}

	/**
	 * Abstract helper class to represent the elements of the PrivilegeMatrix.
	 */
	public static abstract class PrivilegeElement {
		/**
		 * Stays null until add is first called; null and empty are both treated as having no
		 * children.
		 */
		List<PrivilegeElement> children;
		/**
		 * Matched by identity against rule units; it is never set for sections.
		 */
		Object unit;

		/**
		 * Null means no privilege; once created by addPrivilege, the element counts as privileged.
		 */
		StringBuilder sb;
		public StringBinding name  = new StringBinding() {
			@Override
			protected String computeValue() {
				return PrivilegeElement.this.toString();
			}
		};
		public StringBinding priv  = new StringBinding() {
			@Override
			protected String computeValue() {
				return sb != null ? sb.toString() : "";
			}
		};

		public void add(PrivilegeElement element) {
			if (children == null) {
				children = new LinkedList<>();
			}
			children.add(element);
		}

		public boolean hasPrivilege() {
			if (sb != null) {
				return true;
			}
			return false;
		}

		public String getPrivilege() {
			return sb != null ? sb.toString() : "";
		}

		/**
		 * Entries from several groups are joined with ", ". View rules show only the group name,
		 * while type and property rules also include the rule's privilege message. Example: rules
		 * from two groups give "text1, text2".
		 */
		public void addPrivilege(AccessRule rule, String name) {
			if (sb == null) {
				sb = new StringBuilder();
			}
			if (sb.length() != 0) sb.append(", ");

			if (rule.type == AccessRule.VIEWDESC) {
				sb.append(I18NMessages.getMessage(new I18NMessage(I18NKeys.privilegeInGroupForView, name))); 
			} else {
				sb.append(I18NMessages.getMessage(new I18NMessage(I18NKeys.privilegeInGroupForMM, rule.getPrivilegeMsg(), name))); 
			}
		}		
	}

	/**
	 * Helper class to represent a type in the PrivilegeMatrix.
	 */
	public class TypeElement extends PrivilegeElement {
		TypeDefinition td;
		/**
		 * The unit is the definition itself, so group rules on that type match it.
		 */
		public TypeElement(TypeDefinition td) {
			this.td = td;
			this.unit = td;
		}
		@Override
		public String toString() {
			return td.toString();
		}
	}

	/**
	 * Helper class to represent a property of a type in the PrivilegeMatrix.
	 */
	class PropertyElement extends PrivilegeElement {
		PropertyDefinition pd;
		/**
		 * The unit is the property definition, so rules on that property match it.
		 */
		public PropertyElement(PropertyDefinition pd) {
			this.pd = pd;
			this.unit = pd;
		}		
		@Override
		public String toString() {
			return pd.toString();
		}
	}

	/**
	 * Helper class to represent a view-section in the PrivilegeMatrix.
	 */
	public class SectionElement extends PrivilegeElement {
		Section section;
		/**
		 * No unit is set, so no rule ever attaches here; the section only groups its views.
		 */
		public SectionElement(Section section) {
			this.section = section;
		}
		@Override
		public String toString() {
			return section.getName();
		}
	}

	/**
	 * Helper class to represent a view in the PrivilegeMatrix.
	 */
	class ViewElement extends PrivilegeElement {
		IViewDescription view;
		public ViewElement(IViewDescription view) {
			// The unit is the view description, so view rules match it.
			this.view = view;
			this.unit = view;
		}
		@Override
		public String toString() {
			return view.toString();
		}
	}
}
