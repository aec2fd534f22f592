/*
 * Turns the users, roles and access groups from the manager's store into byte blocks and passes
 * them to the repository persistor. getChangeItems asks the manager whether rules or elements are
 * dirty, marshals all three lists when either is, and keeps a change item only for element
 * changes; writeChangeItem later writes such an item as three length-prefixed blocks. The
 * persistor must be set through setRepositoryPersistor before getChangeItems, saveData or any
 * public marshal method, since each of them reaches it.
 */
package de.evbenia.admin.access.persistence;

import de.evbenia.admin.I18NKeys;
import de.evbenia.admin.access.entities.AccessGroup;
import de.evbenia.admin.access.entities.AccessRule;
import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.entities.User;
import de.evbenia.admin.access.process.AccessControlManager;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.persistence.process.ZipPersistor;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.IInterimFileContributor;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.persistence.ViewDescriptionsSaver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Persistor implementation saving data considering the current state of
 * {@link User}, {@link Role} and {@link AccessGroup} entities.
 * 
 *
 */
public class AccessControlSaver implements IDataSaver, IInterimFileContributor {

  private final AccessControlManager mgr;
  /**
   * Stays null until setRepositoryPersistor is called.
   */
  private RepositoryPersistor pers;
  
  public AccessControlSaver(AccessControlManager mgr) {
    this.mgr = mgr;
  }

  public void setRepositoryPersistor(RepositoryPersistor pers)
  {
    this.pers = pers;
  }

  public double getPriorityLevel() {
    return 7.0;
  }

  public II18nMsg getDescription()
  {
    return I18NKeys.saveDesc;
  }
  
  public BooleanExpression dirty() {
    return mgr.dirty;
  }

  public boolean isFinalDirty()
  {
    return mgr.finalDirty;
  }
  
  public void resetFinalDirty() {
    mgr.finalDirty = false;
  }
  
  public List<IChangeItem> getChangeItems()
  {
    List<IChangeItem> items = new ArrayList<>();
    
    boolean rulesDirty = mgr.isRulesDirtyOnTheFly();
    // Both checks are separate statements, so commitDirtyElements runs even when rules are already
    // dirty; folding them into one short-circuit condition would skip it.
    boolean elementsDirty = mgr.commitDirtyElements();
    
    if (rulesDirty || elementsDirty)
    {
      AccessControlChangeItem item = new AccessControlChangeItem();
      
      // History is registered with the persistor before the three lists are marshalled and stored.
      pers.registerChangesForHistory(mgr.commitHistory());
      
      // Each block is stored with time stamp 0 and also kept on the item; when only rules changed,
      // the data is still stored but no item is returned.
      pers.setUsersData((item.users=marshalUsers()), 0);
      pers.setRolesData((item.roles=marshalRoles()), 0);
      pers.setAccessGroupData((item.groups=marshalAccessGroups()),0);
      
      if (elementsDirty) items.add(item);
    }
    
    // deleted users also affect the view descriptions
    if (mgr.usersDeleted)
    {
      // Change items of every ViewDescriptionsSaver are added, and the flag is cleared afterwards
      // so the next call does not add them again.
      for (IDataSaver saver : pers.savers)
        if (saver instanceof ViewDescriptionsSaver)
          items.addAll(((ViewDescriptionsSaver)saver).getChangeItems());
      mgr.usersDeleted = false;
    }
    
    return items;
  }

  public boolean writeChangeItem(IChangeItem item, DataOutputStream out)
  {
    // Type 3 is the value AccessControlChangeItem returns from getType; returning false reports
    // that this saver did not write the item.
    if (item.getType()!=3) return false;
    
    AccessControlChangeItem ai = (AccessControlChangeItem) item;
    try
    {
      // Layout is int length then bytes, for users, roles and groups in that order, so a reader
      // must consume them in the same order.
      out.writeInt(ai.users.length);
      out.write(ai.users);
      
      out.writeInt(ai.roles.length);
      out.write(ai.roles);
      
      out.writeInt(ai.groups.length);
      out.write(ai.groups);
    } catch (IOException e)
    { // ignore
    }
    return true;
  }
  
  public void commitChanges(ChangeRecord record) {}

  public void marshalUsers(long modTimeStamp) {
    pers.setUsersData(marshalUsers(),modTimeStamp);
  }
  
  private byte[] marshalUsers() 
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(stream);

    try {
      // Two header bytes, 127 and then 11, come before the zipped entries; the roles block uses 3
      // and the groups block 4 as the second byte.
      out.writeByte(127);
      out.writeByte(11);

      ZipPersistor zip = new ZipPersistor();
      
      // Each user becomes one zip entry keyed by its list index as text, so the third user is
      // entry "2".
      List<User> list = mgr.getStore().getUsers();
      for (int i=0; i<list.size(); ++i) {
        User user = list.get(i);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream entryOut = new DataOutputStream(bos);
        
        entryOut.writeInt(user.id);
        entryOut.writeUTF(user.netId);
        entryOut.writeUTF(user.name);
        entryOut.writeUTF(user.firstName);
        entryOut.writeUTF(user.businessUnit);
        entryOut.writeUTF(user.adminNotice);
        entryOut.writeBoolean(user.noPersonal);
        entryOut.writeLong(user.activeSince);
        entryOut.writeLong(user.lastLogin);
        final byte[] passwd = user.password;
        if (passwd!=null) {
          // The password is one length byte followed by its bytes; a null password is written
          // exactly like an empty one, as a single 0.
          entryOut.writeByte((byte)passwd.length);
          entryOut.write(passwd);
        }
        else
          entryOut.writeByte(0);
        entryOut.close();
        
        zip.setEntry(i+"", bos.toByteArray());
      }
      
      // The zip bytes follow the header; on an IOException the error is logged and whatever was
      // already written is returned.
      out.write(zip.getBytes());

    } catch (IOException e) {
      Logger.logInternalError(this,
          "Problem writing Users",
          e);
    }
    
    return stream.toByteArray();
  }

  public void marshalRoles(long modTimeStamp) {
    pers.setRolesData(marshalRoles(),modTimeStamp);
  }
  
  private byte[] marshalRoles() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    
    try {
      DataOutputStream out = new DataOutputStream(stream);

      out.writeByte(127);
      out.writeByte(3);
      
      ZipPersistor zip = new ZipPersistor();
      
      List<Role> list = mgr.getStore().getRoles();
      for (int i=0; i < list.size(); ++i) {
        Role role = list.get(i);
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream entryOut = new DataOutputStream(bos);
        
        entryOut.writeInt(role.id);
        entryOut.writeUTF(role.name);

        // A role entry holds id and name, then the count and ids of its users, then the count and
        // ids of its groups, so members are referenced only by id.
        entryOut.writeInt(role.users.size());
        for (User user : role.users)
          entryOut.writeInt(user.id);

        entryOut.writeInt(role.groups.size());
        for (AccessGroup g : role.groups)
          entryOut.writeInt(g.id);

        entryOut.close();
        
        zip.setEntry(i+"", bos.toByteArray());
      }
      
      out.write(zip.getBytes());


    } catch (IOException e) {
      Logger.logInternalError(this,
          "Problem writing Roles",
          e);
    }
    
    return stream.toByteArray();
  }

  public void marshalAccessGroups(long modTimeStamp) {
    pers.setAccessGroupData(marshalAccessGroups(),modTimeStamp);
  }
  
  private byte[] marshalAccessGroups() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    try {
      DataOutputStream out = new DataOutputStream(stream);

      out.writeByte(127);
      out.writeByte(4);
      
      ZipPersistor zip = new ZipPersistor();
      
      List<AccessGroup> groups = mgr.getStore().getGroups();
      for (int i=0; i < groups.size(); ++i) {
        AccessGroup g = groups.get(i);
        // Null rules are removed from the group's own list first, so the count written below
        // equals the number of rules that follow.
        for (Iterator<AccessRule> it = g.rules.iterator(); it.hasNext();) {
          if (it.next() == null) it.remove();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream entryOut = new DataOutputStream(bos);

        entryOut.writeInt(g.id);
        entryOut.writeUTF(g.name);
        entryOut.writeInt(g.rules.size());
        for (AccessRule rule : g.rules) {
          // Each rule takes four bytes: a short key, a byte type and a byte privilege.
          entryOut.writeShort(rule.getKey());
          entryOut.writeByte(rule.type);
          entryOut.writeByte(rule.getPrivilege());
        }
        entryOut.close();

        zip.setEntry(i+"", bos.toByteArray());
      }
      
      out.write(zip.getBytes());

      
    } catch (IOException e) {
      Logger.logInternalError(this,
          "Problem writing AccessGroups",
          e);
    }
    
    return stream.toByteArray();
  }

  public void saveData() {

    // Orphaned rules are logged and force the groups to be marshalled again; otherwise groups are
    // written only when rules are dirty, and users and roles are never written here.
    if (mgr.orphanedRules != null 
        && mgr.orphanedRules.length() != 0) {
      Logger.logInternalError(this, mgr.orphanedRules.toString(), null);
      marshalAccessGroups(0L);
    }
    else if (mgr.isRulesDirtyOnTheFly()) marshalAccessGroups(0L);

  }
}
