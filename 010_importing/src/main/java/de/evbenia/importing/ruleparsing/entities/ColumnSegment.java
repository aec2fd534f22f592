package de.evbenia.importing.ruleparsing.entities;

import de.evbenia.importing.entities.ImportedFields;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * occurrence of an single item in an imported row (element of imported
 * data or, during construction, an HIER function)
 *
 */
public class ColumnSegment extends AbstractOperand
{
	/**
	 * Compared case-sensitively in equals, hashCode and the HIER checks below.
	 */
	public final String text;

	/**
	 * to be set before rule evaluation
	 */
	public static String	hierarchyValue;

	/**
	 * Constructor
	 *
	 * @param aText  text
	 */
	public ColumnSegment( final String aText )
	{
		text = aText;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.lexer.NavigationElement#getName()
	 */
	public String getName()
	{
		// A null text is reported as an empty name.
		return text != null ? text : "";
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.evaluation.entities.operands.IOperand#setParent(de.evbenia.model.evaluation.entities.operands.IOperand)
	 */
	public void setParent( final IOperand op )
	{
		// is not embedded in an aggregation operation
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.evaluation.entities.operands.IOperand#setFilter(de.evbenia.model.evaluation.entities.filters.SegmentFilter)
	 */
	@Override
	public void setFilter( final SegmentFilter aFilter )
	{
		// can't filter
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.evaluation.entities.operands.IOperand#setNextSegment(de.evbenia.model.evaluation.entities.operands.IOperand)
	 */
	public void setNextSegment( final IOperand aNavItem )
	{
		// has no further segment in any navigation path
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.evaluation.entities.operands.IOperand#getSegmentType()
	 */
	@Override
	public TypeDefinition getSegmentType()
	{
		// Always the string type, whatever the referenced cell holds.
		return BaseTypeFactory.getStringType();
	}

	/**
	 * automatically checks if the text expression has a valid column reference
	 * that can be read for the current row later
	 *
	 * @return  index, else -1
	 */
	public int getIndex()
	{
		// Checked first because decodeIndex would read the letters of HIER as a four-letter column
		// reference.
		if ( "HIER".equals( this.text ) )
			return -1;

		// For example, "B" gives 1, "3" gives 3, and anything decoding below zero gives -1.
		return ImportUtil.decodeIndex( this.text );
	}

	/**
	 * checks if the column reference has a valid index context that can be
	 * translated back to an index, and han figure out if the index is in the
	 * given context
	 *
	 * @return  if true, the and only embedded segment can be evaluated with the import fields
	 */
	public boolean isValidSegment()
	{
		// checks if this expression is valid at all
		if ( !"HIER".equals( this.text ) &&  getIndex() < 0 )
			return false;

		// The index is not checked against the row width here; evaluateSegment does that per row.
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.evaluation.entities.operands.IOperand#evaluateSegment(java.util.List, de.evbenia.model.evaluation.entities.EvaluationContext)
	 */
	@Override
	public List<IElement> evaluateSegment( final List<IElement> aSubject, final EvaluationContext ctx )
	{
		// Always a new list, empty when nothing could be read.
		List<IElement> result = new ArrayList<>();

		// hierarchyValue is static, so every HIER segment sees the same value; it must be assigned
		// before evaluation and is wrapped as-is.
		if ( "HIER".equals( this.text ) )
			result.add( new StringElement( hierarchyValue ) );
		else {
			// Only the first subject element is used, and only if it holds imported fields;
			// otherwise the result stays empty.
			if ( aSubject.size() > 0 && ( aSubject.get( 0 ) instanceof ImportedFields ) ) {
				final ImportedFields fields = (ImportedFields) aSubject.get( 0 );
				// checks if this expression is valid at all
				final int index = getIndex();
				IElement element = null;
				// An index past the end of a shorter row gives an empty result instead of an
				// exception.
				if ( index >= 0 && index < fields.size() ) {
					element = fields.get( index );
				}
				if ( element != null ) {
					result.add( element );
				}
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.evbenia.model.ruleparsing.entities.lexer.NavigationElement#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( final Object o )
	{
		if ( !(o instanceof ColumnSegment) )
			return false;

		return text.equals( ((ColumnSegment)o).text );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		return text.hashCode();
	}
}
