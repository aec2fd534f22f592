package de.evbenia.admin.access.entities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An entity wrapping access to existing sessions.
 * <p>
 * The {@code Session} class is used to list an online session for a particular
 * user account containing the date and time it was first based upon the
 * account.
 * <p>
 * A particular session will be defined by its {@link #userId} string
 * representation, its {@link #creationTime} in milliseconds and the optional
 * {@link #counter} number. This will allow identifying different sessions for
 * one and account at the same time. For regular sessions {@code counter} will
 * be zero.
 * <p>
 * It provides the capabilities to represent the session as a string resource
 * allowing reinitialization by utilization of the file name.
 * 
 *
 */
public class Session 
{
  /**
   * Part of equals and hashCode, so do not reassign it while the session is held in a hashed
   * collection.
   */
  public String userId;
  public final long creationTime;
  public final int counter;
  
  /**
   * Reinitializing a {@code Session} based upon an entry of the session folder.
   * 
   * @param name containing user id and optional counter
   * @param creationTime set upon creation
   */
  public Session(String name, long creationTime) 
  {
    // The name is "userId" or "userId_counter". For example, "abc_2" yields userId "abc" and
    // counter 2. Only a numeric part after the last underscore is taken as the counter.
    int sep = name.lastIndexOf('_');
    String suffix = sep >= 0 ? name.substring(sep + 1) : "";
    boolean hasCounter = !suffix.isEmpty() && suffix.chars().allMatch(Character::isDigit);
    userId = hasCounter ? name.substring(0, sep) : name;
    this.creationTime = creationTime;
    counter = hasCounter ? Integer.parseInt(suffix) : 0;
  }
  
  /**
   * Create a {@code Session} based upon parameter values.
   *
   * @param userId the session owner
   * @param creationTime of the session
   */
  public Session(String userId, long creationTime, int counter) 
  {
    this.userId = userId;
    this.creationTime = creationTime;
    this.counter = counter;
  }

  /**
   * Builds a file name using the currently set {@code userId} as well as the optional
   * {@code counter}-value.
   * 
   * @return file name representation of the session
   */
  public String getFileRepresentation() 
  {
    // Inverse of the name-parsing constructor. Counter 0 is omitted, so ("abc", 0) gives "abc" and
    // ("abc", 2) gives "abc_2".
    return new StringBuilder(String.valueOf(userId))
        .append(counter!=0 ? "_"+counter : "")
        .toString();
  }

  /**
   * Compares the file name representation to {@code key} and returns {@code true} for
   * an equal match.
   * 
   * @param key file name to match the representation
   * @return true since file name is the same as representation
   */
  public boolean isFileRepresentation(String key) 
  {
    // Builds the same string as getFileRepresentation, so both must change together.
    return key.equals(
        new StringBuilder(String.valueOf(userId))
        .append(counter!=0 ? "_"+counter : "")
        .toString());
  }

  /**
   * Compares the currently set {@link #userId} against the value specified in
   * {@code userId} and returns {@code true} for an equal match.
   * 
   * @param userId to compare the current field value
   * @return true if the user ids match
   */
  public boolean equalsUser(String userId) 
  {
    return this.userId.equals(userId);
  }
  
  @Override
  public boolean equals(Object o) 
  {
    if (o == null || !(o instanceof Session))
      return false;
    
    Session session = (Session) o;
    
    if (userId.equals(session.userId)
        && creationTime == session.creationTime
        && counter == session.counter)
      return true;
    
    return false;
  }

  @Override
  public int hashCode() {
    // The sum is truncated to its low 32 bits. For example, a userId hash of 5, creationTime 10
    // and counter 1 give 16.
    return (int)(userId.hashCode() + creationTime + counter);
  }

  @Override
  public String toString() {
    return new StringBuilder("User ")
        .append(userId)
        .append(counter!=0 ? "("+counter+")" :"")
        .append(" online since ")
        .append(SimpleDateFormat.getDateTimeInstance().format(new Date(creationTime)))
        .toString();
  }
  
  
}
