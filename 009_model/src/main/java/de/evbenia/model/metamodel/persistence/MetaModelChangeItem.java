package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.undo.IChangeItem;

/**
 * Change item for meta model manipulations.
 */
public class MetaModelChangeItem implements IChangeItem {

  @Override
  public byte getType() {
    // Always -1, so every instance reports the same type.
    return -1;
  }

  public int getCheckSum() {
    return 0;
  }

}
