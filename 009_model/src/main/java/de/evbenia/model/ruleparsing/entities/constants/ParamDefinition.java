package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * Enum of literal definitions that are allowed to pass into special function-token's parameter operations.
 *
 */
public enum ParamDefinition {
    /* predefined instances */
    String(false, StringTypeDefinition.class), StringOrParent(true, StringTypeDefinition.class), Text(false, StringTypeDefinition.class), Boolean(false, BooleanTypeDefinition.class), BooleanOrParent(true, BooleanTypeDefinition.class), Numeric(false,
            INumericTypeDefinition.class),
    NumOrParent(true, INumericTypeDefinition.class), Integer(false, IntegerTypeDefinition.class), Decimal(false, DecimalTypeDefinition.class), Date(false, DateTypeDefinition.class), DateOrParent(true,
            DateTypeDefinition.class), Type(false, TypeDefinition.class),
    /**
     * Several constants share identical fields. Type, RelProp, Relation and Any all accept any
     * TypeDefinition, and String and Text are equal too, so only the constant itself tells them
     * apart.
     */
    RelProp(false, TypeDefinition.class), Relation(false, TypeDefinition.class), TypeRelOrParent(true, TypeDefinition.class), TypeRelPropOrParent(true, TypeDefinition.class), Any(false, TypeDefinition.class), AnyOrParent(
            true, TypeDefinition.class);

    /** Indicates whether type can be derived from parent elements */
    public final boolean considerParent;

    /** The assignable class of the required type */
    public final Class<?> requiredType;

    /**
     * Create a new literal definition.
     *
     * @param considerParent
     *            indicates whether parent is respected
     * @param requiredType
     *            the assignable class of the required type
     */
    ParamDefinition(final boolean considerParent, final Class<?> requiredType) {
        this.considerParent = considerParent;
        this.requiredType = requiredType;
    }

    /**
     * Check whether type definition is compliant to the allowed types.
     *
     * @param td
     *            the type definition
     * @return true if compliant else false
     */
    public boolean checkRequiredType(final TypeDefinition td) {
        // A null td is not compliant; the check uses td's runtime class.
        if ((td != null) && this.checkRequiredType(td.getClass())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether class is compliant to the allowed classes.
     *
     * @param cls
     *            the class to check
     * @return true if compliant else false
     */
    public boolean checkRequiredType(final Class<?> cls) {
        // isAssignableFrom lets subclasses and implementors of requiredType pass, so constants
        // whose requiredType is TypeDefinition accept every type definition.
        if ((cls != null) && this.requiredType.isAssignableFrom(cls)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Try to find literal definition for specific type definition.
     *
     * @param td
     *            the type definition
     * @return the literal definition if found else <code>Any</code>
     */
    public static ParamDefinition getDef(final TypeDefinition td) {
        // Boolean and String are matched by identity with the BaseTypeFactory instances, numeric
        // types by instanceof. A separate boolean or string definition instance falls through to
        // Any.
        if (td == BaseTypeFactory.getBooleanType()) {
            return ParamDefinition.Boolean;
        } else if (td instanceof INumericTypeDefinition) {
            return ParamDefinition.Numeric;
        } else if (td == BaseTypeFactory.getStringType()) {
            return ParamDefinition.String;
        } else {
            // getDef never returns an OrParent variant, Integer, Decimal or Date.
            return ParamDefinition.Any;
        }
    }
}
