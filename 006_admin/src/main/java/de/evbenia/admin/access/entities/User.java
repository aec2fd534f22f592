/*
 * Holds one account's stored fields and its role list; equals and hashCode look only at the
 * numeric id, while equalsFields compares the stored values themselves, so two copies of one
 * account can still be told apart by content.
 */
package de.evbenia.admin.access.entities;

import de.evbenia.core.bindings.TransactionalList;

import java.util.Arrays;

/**
 * Entity wrapping access of an operational {@code User}-entity.<br>
 * The {@link #equals(Object)} method for comparing two instances compares using the
 * user id.
 * 
 * @see Role
 * @see AccessGroup
 */
public class User
{
  public int id = -1; 
  public String netId = "";
  public String name = "";
  public String firstName = "";
  public String businessUnit = "";
  public String adminNotice = "";
  public boolean noPersonal;
  public long activeSince;
  public byte[] password;
  public long lastLogin;
  public final TransactionalList<Role> roles = new TransactionalList<>();
  
  @Override
  public String toString() {
    return new StringBuilder("User(")
      .append(id)
      .append(") ")
      .append(netId)
      .append(" ")
      .append(firstName)
      .append(" ")
      .append(name)
      .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;

    if (obj instanceof User) {
      // An id below zero, such as the default -1, never matches, so two unsaved users are equal
      // only when they are the same object.
      if (id >= 0 && id == ((User) obj).id) return true;
    }
    return false;
  }
  
  public boolean equalsFields(User o, boolean ignoreLastLogin) {
    boolean result = id == o.id
        && netId.equals(o.netId)
        && name.equals(o.name)
        && firstName.equals(o.firstName)
        && businessUnit.equals(o.businessUnit)
        && adminNotice.equals(o.adminNotice)
        && activeSince == o.activeSince
        && noPersonal == o.noPersonal
        && Arrays.equals(password,o.password);
    // With ignoreLastLogin true, users differing only in last login still compare equal;
    // Arrays.equals also treats two null passwords as equal.
    if (!ignoreLastLogin) result &= lastLogin == o.lastLogin;
    return result;
  }

  @Override
  public int hashCode() {
    return id;
  }
  
}
