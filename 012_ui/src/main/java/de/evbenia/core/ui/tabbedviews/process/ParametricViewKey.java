package de.evbenia.core.ui.tabbedviews.process;

import de.evbenia.core.explorer.IParameterHandler;
import de.evbenia.core.explorer.IViewDescription;

import java.util.Objects;

/**
 * Instances of this class are used as keys to distinguish
 * related views by their view description and parameter string.
 *
 */
public class ParametricViewKey {
	
	/**
	 * The instance of {@link IViewDescription} to be used.
	 */
	private IViewDescription desc;
	
	/**
	 * Remember this object in a member variable in order to query the parameter string.
	 */
	private final IParameterHandler handler;
			
	public ParametricViewKey(IViewDescription desc, IParameterHandler handler){
		this.desc=desc;
		this.handler=handler;
	}
	
	public IViewDescription getViewDescription(){
		return desc;
	}
	
	/**
	 * Get the parameter string from {@link #handler}.
	 * @return The string returned by {@link IParameterHandler#getParametricCategoryString()}
	 */
	public String getParameters(){
		// The string is read from the handler at every call rather than stored. equals, hashCode
		// and toString therefore follow the handler's current string, and a null handler makes
		// them throw.
		return handler.getParametricCategoryString();
	}
	
	/**
	 * This method is intended exclusively for situations when the
	 * {@link IParameterHandler} instance cannot be retrieved.
	 * @param desc The desc in question.
	 * @return Whether the desc in question matches the internal 
	 * {@link IViewDescription} as well.
	 */
	public boolean matches(IViewDescription desc){
		if (desc==getViewDescription()){
			return true;
		}
		return false;
	}
	
	
	@Override
    public boolean equals(Object obj) {
		if (obj instanceof ParametricViewKey) {
			ParametricViewKey other=(ParametricViewKey)obj;
			String params1=getParameters();
			String params2=other.getParameters();
			// Descriptions are compared by identity. Null parameter strings compare equal to each
			// other.
			if (getViewDescription()==other.getViewDescription() && Objects.equals(params1, params2)){ // Because of parameters.
				return true;
			}
			return false;
		}else if(obj instanceof IViewDescription){
			if (obj==getViewDescription()){     //  Just in case we are looking for a view description without parameter handler.
				return true;
			}
		}
		return false;
    }
	
    @Override
    public int hashCode() {
    	String params=getParameters();
    	// A null parameter string adds 0, so the hash is that of the description alone.
    	return getViewDescription().hashCode() + (params!=null ? params.hashCode() : 0); 
    }
    
	@Override
	public String toString() {
		String params=getParameters();
		// Blank parameters are left out. A description named "Chart" with parameters "x" gives
		// "Chart[x]"; with "" it gives "Chart".
		return getViewDescription().getName()+
		 ((params==null || params.isBlank()) ? "" : "["+params+"]");
	}
}
