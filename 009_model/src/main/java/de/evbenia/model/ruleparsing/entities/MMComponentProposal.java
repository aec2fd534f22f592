package de.evbenia.model.ruleparsing.entities;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.FunctionGroups;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

/**
 * Class for available meta model components, including properties,
 * variables, etc.
 * 
 */
public class MMComponentProposal implements Comparable<MMComponentProposal> {

	/**
	 * A proposal is equal to another when its text is equal, but sorting uses the label. Two
	 * proposals with the same text and different labels are therefore equal yet not compare-equal.
	 */
	public String text;
	private String label;
	public TypeDefinition td;
	public PropertyDefinition pd;
	public boolean isName;
	public boolean isTypeProposal;
	public Functions function;
	
	// a token with an explicit label
	public MMComponentProposal(Tokens token, String label) {
		this.text = token.getText();
		this.label = label;
	}
	
	// types as fields/columns

	public MMComponentProposal(TypeDefinition td, String fieldPath) {
		this.td = td;
		this.text = fieldPath;
		label = td.getName();
		isName = true;
	}
	
	public MMComponentProposal(TypeDefinition td, String fieldPath, String label) {
		this.td = td;
		this.text = fieldPath;
		this.label = label;
		isName = true;
	}
	
	// a property as a field/preferences column
	public MMComponentProposal(PropertyDefinition pd, String fieldPath) {
		this.pd = pd;
		this.text = fieldPath;
		label = pd.getName();
		isName = true;
	}
	
	// a property as a field/preferences column
	public MMComponentProposal(PropertyDefinition pd, String fieldPath, String label) {
		this.pd = pd;
		this.text = fieldPath;
		this.label = label;
		isName = true;
	}
	
	// a variable
	public MMComponentProposal(VariableDefinition var) {
		// The variable name serves as both the inserted text and the label.
		label = text = var.getName();
		isName = true;
	}
	
	// a group (numerical, date, string, etc)
	public MMComponentProposal(FunctionGroups grp) {
		// Group proposals have no text, so equals() matches them to no proposal at all.
		label = grp.name;
		text = null;
	}

	public MMComponentProposal(Functions f) {
		function = f;
		// For a function named "max" the text is "max()". getText() still returns the description
		// instead.
		text = f.name + "()";
		label = f.getDescription();
	}
	
	// a category (filter builder)
	public MMComponentProposal(FilterCategory cat) {
		label = text = cat.name;
	}

	// a plain text used as text and label
	public MMComponentProposal(String label) {
		text = label;
		this.label = label;
	}

	/**
	 * Text and label are always the same here. Dates use their presentation form and strings their
	 * raw value.
	 */
	public MMComponentProposal(IElement element) {
		super();
		if (element instanceof IntegerElement){
			text=label=element.toString();
		}else if (element instanceof DecimalElement){
			text=label=element.toString();
		}else if (element instanceof DateElement){
			text = label = ((DateElement)element).getElementPresentation();
		}else if (element instanceof StringElement){
				text = label =((StringElement)element).getValue();
		}else {
			// unknown element type
			text= label = element.toString();
		}
	}

	/**
	 * Creation from a grammar element.
	 */
	public MMComponentProposal(Tokens token) {
		this.text = token.getText();
		II18nMsg desc = token.getDesc();
		
		// label is the token text plus its description, if any
		label = text + (desc != null ? " (" + I18NMessages.getMessage(desc) + ")" : "");
	}

	/**
	 * @return The text to be added; may be an edit text.
	 */
	public String getText() {
		// Function proposals insert their description, not the stored name with parentheses.
		if (function != null)
			return function.getDescription();
		return text;
	}
	
	/**
	 * @return A label as shown in a proposals; should be comparable.
	 */
	public String label() {
		return label;
	}
	
	/**
	 * @return A type defined or after deriving properties.
	 */
	public TypeDefinition getResultingType() {
		// An explicit type wins over a property's type. Tokens, variables, groups and plain texts
		// yield null.
		return td != null ? td : (pd != null ? pd.getType() : null);
	}
	
	@Override
	public int compareTo(MMComponentProposal o) {
		// A null label on either side throws a NullPointerException. The token constructor with an
		// explicit label can set a null label.
		return label.compareTo(o.label);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MMComponentProposal) {
			MMComponentProposal proposal = (MMComponentProposal) obj;

			if (text != null && text.equals(proposal.text))
				return true;

			return false;
		}
		// Here obj is not a proposal, so it can never be this object, and the result is false.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return text != null ? text.hashCode() : 0;
	}
	
	@Override
	public String toString() {
		return "Proposal: (" + text + ")";
	}
}
