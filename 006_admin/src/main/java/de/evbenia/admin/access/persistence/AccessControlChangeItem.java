package de.evbenia.admin.access.persistence;

import de.evbenia.core.undo.IChangeItem;

/**
 * A bitwise marshaled representation of the current {@link User}, {@link Role}
 * and {@link AccessGroup} entities.
 * 
 *
 */
public class AccessControlChangeItem implements IChangeItem
{
  public static final byte USER = 0b00000001;
  public static final byte DESCRIPTION = 0b00000010;
  
  public byte[] users;
  public byte[] roles;
  public byte[] groups;
  

  @Override
  public byte getType()
  {
    // Must match the type check in AccessControlSaver.writeChangeItem.
    return 3;
  }
  
  public int getCheckSum() 
  {
    // Sums signed bytes, so values above 127 subtract. For example, {1, -1} sums to 0.
    int result = 0;
    for (byte b : users) result += b;
    for (byte b : roles) result += b;
    for (byte b : groups) result += b;
    
    return result;
  }
}
