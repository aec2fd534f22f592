/*
 * Lists the groups whose privileges cover the unit of a given access rule, with each group's roles
 * beneath it. setElement scans the privileges of each group from getElementsWithoutNew and adds
 * one node per matching group. It then replaces the root's children on the FX thread.
 * setController must be called before setElement.
 */
package de.evbenia.admin.ui.control;

import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.ui.I18NKeys;
import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.control.TreeItem;

/**
 * Connector for viewing the roles and rules required for accessing a certain unit.
 *
 *
 */
public class ViewPermissionsConnector {

	private AdminViewController controller;
	private boolean dontShowPrivilege;

	public void setController(AdminViewController controller) {
		this.controller = controller;
	}

	private TreeItem<Element> root;

	public void setElement(AccessRule rule) {
		IProtectedUnit element = rule.getUnit();
		// For view units, Element.toString leaves the privilege out of group labels.
		dontShowPrivilege = element instanceof IViewDescription;
		List<TreeItem<Element>> groups = new ArrayList<>();

		// Makes each group appear once, with its first matching privilege.
		Set<GroupFacade> used = new HashSet<>();

		for (GroupFacade group : controller.groupsList.getElementsWithoutNew()) {
			for (AccessRule privilege : group.privileges) {
				if (!used.contains(group) && privilege.matchUnit(element)) {
					used.add(group);
					Element gElement = new Element();
					gElement.group = group;
					gElement.rule = privilege;
					TreeItem<Element> item = new TreeItem<>(gElement);
					item.setExpanded(true);
					groups.add(item);
					for (RoleFacade role : group.roles) {
						Element rElement = new Element();
						rElement.role = role;
						item.getChildren().add(new TreeItem<>(rElement));
					}
				}
			}
		}

		FXRunner.runLater(() -> getRoot().getChildren().setAll(groups));
	}

	public synchronized TreeItem<Element> getRoot() {
		if (root == null) {
			root = new TreeItem<>();
			root.setExpanded(true);
		}

		return root;
	}

	/**
	 * A node is either a group node holding group and rule, or a role node holding only role;
	 * toString picks the label to match.
	 */
	public class Element {
		GroupFacade group;
		public AccessRule rule;
		RoleFacade role;

		public boolean isGroup() {
			if (group != null) {
				return true;
			}

			return false;
		}

		@Override
		public String toString() {
			if (group != null) {
				I18NMessage msg = new I18NMessage(I18NKeys.viewPermissionsCellTxt, group.getName());
				if (!dontShowPrivilege) {
					msg.addParameter(rule.getPrivilegeMsg());
				}
				return I18NMessages.getMessage(msg);
			} else {
				return role.name.get();
			}
		}
	}

}
