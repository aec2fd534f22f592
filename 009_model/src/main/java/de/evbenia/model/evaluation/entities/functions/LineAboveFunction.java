/*
 * Resolves, for each input segment, the line one level above the line the segment belongs to.
 * initialize scans the line rules registered for this function's cascade base type and settles on
 * a single parent line type, which then serves as both segment and base element type. checkErrors
 * rejects the rule when no such type was found, or when several were found and another regular
 * segment follows. evaluateFunction then climbs the line-parent links of each segment at run time.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A function that returns the line parent of the line
 * the given segment is a part of
 */
public class LineAboveFunction extends AbstractSequenceFunction{

    private TypeDefinition td;
    /**
     * Set by initialize when the rules yield two distinct cascade base types; td is cleared at
     * that point, so this flag is what separates the ambiguous case from the case with no parent
     * line.
     */
    private boolean multipleCandidates;

    public LineAboveFunction(Functions token) {
        super(token);
    }

	@Override
	public TypeDefinition getSegmentType() {
		return td;
	}
	
	@Override
	public TypeDefinition getBaseElementType() {
		return td;
	}

	@Override
	public void initialize(ValidationContext ctx) {
		TypeDefinition ourBaseTd = getCascadeBase(this);
		Set<ParsedRule> rules = ctx.getLineRulesForType(ourBaseTd);

		for (ParsedRule rule : rules)
		{
			if (rule.hasErrors())
				continue;

			TypeDefinition td = getCascadeBase(rule.path);

			// Types are compared by identity, so several rules with the same cascade base count as
			// one candidate.
			if (this.td == td)
				continue;
			
			// a second, different candidate makes the parent line ambiguous
			if (this.td != null)
			{
				this.td = null;
				multipleCandidates = true;
				break;
			}
			else
				this.td = td;
		}
	}

	/**
	 * Returns the entity the function is defined in
	 */
	public static TypeDefinition getCascadeBase(IOperand walker)
	{
		// Climbs to the root of the operand chain, keeping the outermost ancestor that is not a
		// push-through segment; if every ancestor is push-through, the walker itself supplies the
		// base type.
		IOperand parent = walker;
        while ((parent = parent.getParent()) != null)
        {
        	if (!parent.isPushThroughSegment())
        		walker = parent;
        }

        return walker.getBaseType();
	}

	@Override
    public void checkErrors(ValidationContext ctx)
    		throws ValidationFailedException
    {
		if (!multipleCandidates && td == null)
			throw new  ValidationFailedException(ValidationError.NO_PARENT_LINE_AVAILABLE);

		if (multipleCandidates && getNextRegularSegment() != null )
		{
			throw new  ValidationFailedException(ValidationError.PARENT_LINE_MULTIPLE_CANDIDATES, true);
		}
    }
	
	
	
	@Override
	public List<IElement> evaluateFunction (List<IElement> elements, EvaluationContext ctx)
	{
		List<IElement> results = new ArrayList<>();
		EvaluationResultSegment element;

		for (IElement op : elements)
		{
			if (!(op instanceof EvaluationResultSegment))
				continue;

			element = (EvaluationResultSegment)op;
			
			try
			{
				// A line base's own line parent is already the line above; any other segment first
				// climbs to its line and then one step further.
				EvaluationResultSegment result = element.isLineBase()
					? element.getLineParent()
					: element.getLineParent().getLineParent();
				if (result != null)
					results.add(result);
			}
			catch (NullPointerException e)
			{
				// elements without a line parent are skipped
			}
		}

		return results;
	}
}
