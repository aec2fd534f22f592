package de.evbenia.core.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Like {@link I18NContributedKey} but typically for non-{@link ContributedKeys},
 * which are combined with a number of parameters.
 */
public class I18NMessage extends I18NContributedKey {

  public II18nMsg key;

  public List<Object> params;
  public boolean paramsRegistered;

  /**
   * super(null) leaves the inherited code null; getKey reads the wrapped key instead. A single
   * Collection argument is expanded, so new I18NMessage(k, List.of(a, b)) gives params [a, b], not
   * [[a, b]]. Passing no parameters gives an empty list; params stays null only for a null array.
   */
  public I18NMessage(II18nMsg key, Object... params) {
    super(null);
    this.key = key;
    if (params != null) {
      if (params.length == 1 && params[0] instanceof Collection) {
        this.params = new ArrayList<>((Collection)params[0]);
      } else {
        this.params = new ArrayList<>(params.length);
        for (Object param : params) {
          this.params.add(param);
        }
      }
    }
  }

  /**
   * Get the first parameter or null.
   * @return
   */
  public Object getParam0() {
    return params != null && !params.isEmpty() ? params.get(0) : null;
  }

  /**
   * Add a parameters to the list of parameters;
   * @param param
   */
  public void addParameter(Object param) {
    if (params == null) {
      params = new ArrayList<>();
    }
    params.add(param);
  }

  /**
   * Set a parameter to a given index in the list of parameters.<br>
   * @param index
   * @param param
   */
  public void setParameter(int index, Object param) {
    if (params == null) {
      params = new ArrayList<>();
    }
    // An index outside the list, including a negative one, appends instead of failing. With 2
    // params, setParameter(5, x) puts x at index 2.
    if (index >= 0 && index < params.size()) {
      params.set(index, param);
    } else {
      params.add(param);
    }
  }


  @Override
  public String getKey() {
    return key != null ? key.getKey() : "";
  }

  @Override
  public String toString() {
    return getText();
  }

}
