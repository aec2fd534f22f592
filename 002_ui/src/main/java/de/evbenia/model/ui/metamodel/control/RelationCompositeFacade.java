/*
 * Groups several member relations into one facade that always reports itself protected. Its
 * cardinality for a direction is the highest among members that are saved, not deleted and not
 * protected.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.bindings.TransactionalList;

/**
 * A composite implementation of a {@link RelationFacade} that aggregates
 * several member relations.
 */
public class RelationCompositeFacade extends RelationFacade {

  public RelationCompositeFacade(MMEditorController controller) {
    super(controller);
  }

  public TransactionalList<RelationFacade> members = new TransactionalList<>();

  @Override
  public boolean isProtected(){ return true;  };

  /**
   * Example: live members with TO_ONE and TO_MANY give TO_MANY; with no live members the result is
   * TO_NONE.
   */
  @Override
  public int getCardinality(boolean reverse) {
    int cardinality = TO_NONE;
    for(RelationFacade rel : members.getElementsWithoutNew()) {
      if(rel.isDeleted() || rel.isProtected()) continue;
      int rCardinality = rel.getCardinality(reverse);
      if(rCardinality > cardinality) cardinality = rCardinality;
    }
    return cardinality;
  }

  public void delete(){}

}
