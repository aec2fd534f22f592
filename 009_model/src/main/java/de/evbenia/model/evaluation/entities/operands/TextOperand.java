/*
 * Represents a quoted string literal. It is stored without its surrounding quotes and evaluates to
 * one StringElement after backslash escapes are resolved.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

public class TextOperand extends AbstractOperand {

	final public String text;
	
	/**
	 * Strips at most one leading and one trailing quote, so "abc" becomes abc. Null becomes empty.
	 */
	public TextOperand(String text){
		if (text == null)
			this.text = "";
		else {
			if(text.startsWith("\"")) {
				text = text.substring(1, text.length());
			}
			this.text = text.endsWith("\"") ? text.substring(0, text.length()-1) : text;
		}
			
	}
	
	@Override
	public String getName() {
		return "\""+text+"\"";
	}

	@Override
	public TypeDefinition getBaseElementType() {
		return getSegmentType();
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getStringType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) {
		ArrayList<IElement> results = new ArrayList<>();
		results.add(new StringElement(escape(text)));
		return results;
	}


	/**
	 * A backslash followed by n becomes StringUtil.CRLF and one followed by t becomes a tab. Any
	 * other escaped character is kept as itself, so a doubled backslash gives one backslash. A
	 * lone trailing backslash is dropped.
	 */
	private String escape(String text) {
		if (!text.contains("\\"))
			return text;
		boolean escaped = false;
		StringBuilder sb = new StringBuilder(text.length());
		for (final char c:text.toCharArray()) {
			if (c == '\\' && !escaped) {
				escaped = true;
				continue;
			}
			if (escaped) {
				switch (c) {
				case 'n':
					sb.append(StringUtil.CRLF);
					break;
				case 't':
					sb.append('\t');
					break;
				default:
					sb.append(c);
					break;
				}
				escaped = false;
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Compares the unquoted, unescaped text, the same value hashCode uses.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof TextOperand))
			return false;
		return text.equals(((TextOperand)o).text);
	}
	
	@Override
	public int hashCode(){
		return text.hashCode();
	}
	
}
