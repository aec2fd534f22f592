package de.evbenia.model.metamodel.entities;

import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.startup.environment.Environment;

import java.lang.reflect.Type;

/**
 * Type definition for controlled paths, i.e. paths built from segments of
 * typed elements.
 */
public class ControlledPathTypeDefinition extends TypeDefinition {

	/** Name for this type of type definition */
	public static final String NAME = "ControlledPath";

	/** The operand describing the path cascade; may be {@code null}. */
	private IOperand cPath = null;

	public IOperand getPathCascade() {
		return cPath;
	}

	public void setPathCascade(IOperand cPath) {
		this.cPath = cPath;
	}

	/** The {@link PropertyDefinition} that uses this type.*/
	public final PropertyDefinition ownerPropDef;

	/** The parsed rule associated with this type; not serialized. */
	public transient ParsedRule rule;

	private Environment env;

	/**
	 * Create a new {@link ControlledPathTypeDefinition} for the passed
	 * {@link PropertyDefinition}.
	 *
	 * @param pd The {@link PropertyDefinition} this type can be used for.
	 * @param env The application environment.
	 */
	public ControlledPathTypeDefinition(PropertyDefinition pd, Environment env) {
		this.ownerPropDef = pd;
		this.env = env;
		setName(NAME);
	}

	@Override
	public boolean isBaseType() {
		return true;
	}

	@Override
	public boolean isOfType(IFieldEntry entry) {
		// A null entry is accepted. Any other entry has to be a ControlledPath.
		if (entry != null && !(entry instanceof ControlledPath)) {
			return false;
		}

		return true;
	}

	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof ControlledPath) {
			return (ControlledPath) obj;
		}
		if (obj instanceof String) {
			try {
				ControlledPath cpath = new ControlledPath(this);
				// Both components are looked up by name on every call that parses a string.
				MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
				ModelKernelManager kMgr = (ModelKernelManager) env.getComponent("KernelManager");
				String str = (String) obj;
				// format: ControlledPath(Type(pk), Type(pk), ...)
				String objStr = str.substring((NAME + "(").length(), str.length() - 1);
				// The NAME prefix and the last character are cut off without checking them. For
				// "ControlledPath(Person(3), Team(7))" the segments are Person with pk 3 and then
				// Team with pk 7, kept in that order.
				for (String ref : objStr.split(",")) {
					ref = ref.trim();
					String type = ref.substring(0, ref.indexOf('('));
					int pk = Integer.parseInt(ref.substring(type.length() + 1, ref.indexOf(')')));
					TypeDefinition td = mmm.getType(type);
					TypedElement te = kMgr.getTypeManager(td).getActiveOrDeletedElement(pk);
					cpath.addSegment(te);
				}
				return cpath;
			} catch (Exception e) {
				e.printStackTrace();
				return new StringElement(obj.toString());
			}
		}

		// Null and every other kind of object give the default value.
		return getDefaultValue();
	}

	@Override
	public Type getElementType() {
		return ControlledPath.class;
	}
}
