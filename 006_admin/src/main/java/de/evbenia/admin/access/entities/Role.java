package de.evbenia.admin.access.entities;

import de.evbenia.core.collections.ThreadsafeList;

/**
 * Entity wrapping access of an operational {@code Role}-entity.<br>
 * The {@link #equals(Object)} method for comparing two instances compares using the
 * role id.
 * 
 * @see AccessGroup
 * @see User
 *
 */
public class Role implements Comparable<Role> {
  /**
   * -1 marks a role without an id. Such a role equals only itself and hashes to -1.
   */
  public int id=-1;
  public String name="";
  public final ThreadsafeList<User> users = new ThreadsafeList<User>(){};
  public final ThreadsafeList<AccessGroup> groups = new ThreadsafeList<AccessGroup>(){};
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj instanceof Role) {
      if (id >= 0 && id == ((Role) obj).id) return true;
    }
    return false;
  }
  
  /**
   * Compares id and name only. users and groups are not checked.
   */
  public boolean equalsFields(Role o) {
    if (id == o.id && name.equals(o.name)) return true;
    else return false;
  }
  
  @Override
  public int hashCode() {
    return id;
  }
  
  @Override
  public int compareTo(Role o) {
    return name.compareTo(o.name);
  }

  @Override
  public String toString() {
    return new StringBuilder("Role(")
        .append(id)
        .append(") '")
        .append(name)
        .append("'")
        .toString();
  }
}
