package de.evbenia.model.metamodel.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.ImageTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to base types.
 *
 */
public class BaseTypeFactory {
	 // Important: This has to be in the same order in which they are added below.
    public static final II18nMsg [] baseTypeKeys = new II18nMsg []
    		{ I18NKeys.stringType, I18NKeys.integerType, I18NKeys.decimalType,
    			I18NKeys.booleanType, I18NKeys.dateType, I18NKeys.imageType };

    /**
     * Positions in this list must match baseTypeKeys, because getMsg looks a key up by the index
     * of the type here.
     */
    private static ArrayList<TypeDefinition> baseTypes = new ArrayList<>();
    private static StringTypeDefinition strType;
    private static IntegerTypeDefinition intType;
    private static DecimalTypeDefinition decType;
    private static BooleanTypeDefinition boolType;
    private static DateTypeDefinition dateType;
    private static ImageTypeDefinition imageType;
    static {
    	// The order of these adds fixes each type's index. For example, string sits at 0 and maps
    	// to I18NKeys.stringType, and image sits at 5 and maps to I18NKeys.imageType.
    	baseTypes.add(strType=new StringTypeDefinition());
    	baseTypes.add(intType=new IntegerTypeDefinition());
    	baseTypes.add(decType=new DecimalTypeDefinition());
    	baseTypes.add(boolType=new BooleanTypeDefinition());
    	baseTypes.add(dateType=new DateTypeDefinition());
    	baseTypes.add(imageType=new ImageTypeDefinition());
    }

    /**
     * Retrieve all base type models.
     */
    public static List<TypeDefinition> getBaseTypes() {
    	// This returns the backing list itself. Any change a caller makes to it shifts
    	// getTypeIndex and getMsg for every later caller.
    	return baseTypes;
    }

    /**
     * Obtain base type by name.
     *
     * @param name type name
	 * @return {@code null} on failure
     */
    public static TypeDefinition getBaseType(String name) {
    	// The first type with an equal name wins. A null name matches nothing and yields null.
    	for (TypeDefinition td: baseTypes)
        	if (td.getName().equals(name))
        		return td;

    	return null;
    }

    /**
     * Access dedicated base type.
     *
     * @return base type for strings.
     */
    public static TypeDefinition getStringType() {
    	return strType;
    }

    /**
     * Access dedicated base type.
     *
     * @return base type for integers.
     */
    public static TypeDefinition getIntegerType() {
    	return intType;
    }

    /**
     * Access dedicated base type.
     *
     * @return base type for decimals.
     */
    public static TypeDefinition getDecimalType() {
    	return decType;
    }

    /**
     * Access dedicated base type.
     *
     * @return base type for booleans.
     */
    public static TypeDefinition getBooleanType() {
    	return boolType;
    }

    /**
     * Access dedicated base type.
     *
     * @return base type for dates.
     */
    public static TypeDefinition getDateType() {
    	return dateType;
    }

    /**
     * Access dedicated base type.
     *
     * @return base type for images.
     */
    public static TypeDefinition getImageType() {
    	return imageType;
    }

    /**
     * Position of the given type among the base types, -1 if it is none.
     */
    public static int getTypeIndex(TypeDefinition type) {
    	return baseTypes.indexOf(type);
    }

    /**
     * Provide name of message as defined in {@link I18NKeys}.
     */
    public static II18nMsg getMsg(TypeDefinition type) {
    	// The type must be a base type. For any other type the index is -1 and the array access
    	// throws.
    	return baseTypeKeys[getTypeIndex(type)];
	}
}
