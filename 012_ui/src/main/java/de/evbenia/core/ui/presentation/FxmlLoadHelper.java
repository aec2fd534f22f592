package de.evbenia.core.ui.presentation;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.fx.BeanAdapter;
import de.evbenia.core.ui.fx.glue.GlueCursor;
import de.evbenia.core.ui.fx.glue.GlueDocument;
import de.evbenia.core.ui.fx.glue.GlueElement;
import de.evbenia.core.ui.fx.glue.GlueInstruction;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.util.Pair;

/**
 * Helper class which provides functionality for loading FXML files and parsing them into EVBENIA UI structures.
 *
 */
public class FxmlLoadHelper {

	/**
	 * I18N resource bundle.
	 */
	private static ResourceBundle resources;
	
	public static ResourceBundle getResourceBundle(){
		// Created on first use and shared by every loader of this class.
		if (resources==null)
			resources = new ContributionAdapter.I18NAdapterBundle();
		return resources;
	}
	
	//----------------------------------- FXML elements
	
	/**
	 * Return the URL for the corresponding FXML-file in relation to the given controller.
	 * @param fxmlURL Path to a fxml-file or <code>null</code> if it has the same name (- extension)
	 * as the provided class ("*.fxml").
	 * @param clazz Controller class.
	 * @return {@link URL} to the desired FXML file.
	 */
	public static URL getFxmlUrl(String fxmlURL, Class<?> clazz) {
		if (fxmlURL!=null) {
			// An explicit path is resolved through the controller class's loader. If it is
			// missing, the error is logged and null is returned.
			URL url = clazz.getClassLoader().getResource(fxmlURL);
			if (url == null) {
				Logger.showError(clazz, new I18NWrapper("Cannot find FXML: " + fxmlURL), null);
			}
			return url;
		}
		return getFxmlUrl(clazz);
	}
	
	/**
	 * Return the URL for the corresponding fxml-file in relation to the given controller.
	 * @param clazz Controller class.
	 * @return {@link URL} to the desired FXML file.
	 */
	public static URL getFxmlUrl(Class<?> clazz){
		try {
			URI uri = ContributionManager.getDefault().getURI(clazz);
			// A missing URI raises a NullPointerException, which the IOException handler below
			// does not catch.
			if (uri==null)
				throw new NullPointerException("Presenter structure not established correctly for "+clazz);
			return uri.toURL();
		} catch (IOException e) {
			Logger.showError(FxmlLoadHelper.class,new I18NWrapper("Cannot resolve fxml file for "+clazz),e);
			return null;
		}
	}
	
	/**
	 * Loads the FXML file associated with the class of the provided controller.
	 * @param controller The main controller of the FXML structure.
	 * @return The root node for the parsed FXML.
	 */
	public static <T> T loadFxml(Object controller) {
		return loadFxml(getFxmlUrl(controller.getClass()),controller);
	}

	/**
	 * Loads a FXML file with the given name.
	 * @param fxmlURL URL-String of the corresponding FXML file.
	 * @param controller The main controller of the FXML file.
	 * @return The root node for the parsed FXML.
	 */
	public static <T> T loadFxml(String fxmlURL, Object controller){
		// An explicit path here is resolved through this class's loader, not the controller's.
		URL url = fxmlURL!=null ? FxmlLoadHelper.class.getClassLoader().getResource(fxmlURL) : getFxmlUrl(controller.getClass());
		T root = loadFxml(url,controller);
		// loadFxml(URL, Object) throws on failure, so this only reports a load that produced a
		// null root.
		if (root == null)
			Logger.showError(controller, new I18NWrapper("Cannot load FXML: " + fxmlURL), null);
		return root;
	}

	/**
	 * Load the FXML text with this {@link FxmlLoadHelper}. The fxmlURL
	 * is used to locate included fxml files.
	 * @param fxmlText Is the bare fxml text, without any header, that is loaded.
	 * @param fxmlURL Is the source of the fxmlText, can be <code>null</code>.
	 * @param controller The Presenter controlling the load process.
	 * @return The constructed root node.
	 */
	public static <T> T loadFxml(String fxmlText, String fxmlURL, Object controller) {
        // The text is encoded as UTF-8, as loadFxml reads it.
        ByteArrayInputStream is = new ByteArrayInputStream(fxmlText.getBytes(StandardCharsets.UTF_8));
        
        // The URL only serves as the loader location for resolving relative references and kept
        // includes.
        URL url = getFxmlUrl(fxmlURL,controller.getClass());
        		
        try {
            return loadFxml(is, url, controller);
        } catch (Exception e) {
            Logger.showError(controller, new I18NWrapper("Cannot load FXML\n" + fxmlURL), e);
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Loads the fxml and connects the associated controller.
	 * @param url The source for this fxml.
	 * @param controller The corresponding controller.
	 * @return The resulting node after initializing the UI with FXML.
	 */
	public static <T> T loadFxml(URL url, Object controller){
		try {
			return loadFxml(url.openStream(),url,controller);
		} catch (Exception e) {
			Logger.showError(controller, new I18NWrapper("Cannot load FXML\n"+url), e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Loads the given stream of fxml data.
	 * @param is Source stream of the fxml.
	 * @param url The corresponding url is needed in order to locate included files
	 * (only works, if this is a mapped resource for the application).
	 * @param controller The controller which controls the loading process.
	 * @return The loaded fxml hierarchy.
	 * @throws Exception The corresponding exception in case that some I/O error occurred.
	 */
	public static <T> T loadFxml(InputStream is, URL url, Object controller) throws Exception {
		FXMLLoader loader = new FXMLLoader();
		loader.setController(controller);
		loader.setResources(getResourceBundle());
		loader.setLocation(url);

		// Includes without fx:id are removed before parsing, so FXMLLoader never resolves them.
		String fxml = removeIncludes(read(is));
		InputStream bis = new ByteArrayInputStream(fxml.getBytes(StandardCharsets.UTF_8));			

		T root = (T)loader.load(bis);
		if (root instanceof Node)
			((Node)root).getProperties().put(IPresenter.class,controller);
		return root;
	}
	
	/**
	 * Removes all lines containing an <code>&lt;fx:include</code> tag without an fx:id from the given fxml.
	 * 
	 * @param fxml An fxml string that may contain <code>&lt;fx:include&gt;</code> tags.
	 * @return The fxml string without those lines.
	 */
	private static String removeIncludes(String fxml) throws IOException {
	    // Lines are split on "\n" only. The "\r" is stripped just for the test below, and kept
	    // lines retain it in the list.
	    List<String> lines = new LinkedList<String>(Arrays.asList(fxml.split("\n")));

		Iterator<String> it = lines.iterator();
		while (it.hasNext()){
			String line = it.next();

	        if (line.endsWith("\r"))
	            line = line.substring(0, line.length()-1);
	        
			// The match is per line, so an include must sit on one line, and any other markup on
			// that line is dropped with it.
			if (line.contains("<fx:include") && !line.contains("fx:id"))
				it.remove();
		}
		return StringUtil.join(lines, "\n");
	}

	/**
	 * Loads the fxml code of the given {@link SubTree}.
	 * @param tree The sub-tree containing the fxml code, its source url and the removed layout settings.
	 * @param controller The controller which controls the loading process.
	 * @return The loaded fxml hierarchy.
	 */
	public static <T> T loadFxml(SubTree tree, Object controller) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setController(controller);
			loader.setResources(getResourceBundle());
			loader.setLocation(tree.url);

			String fxml = removeIncludes(tree.fxml);
			InputStream is = new ByteArrayInputStream(fxml.getBytes(StandardCharsets.UTF_8));			

			T root = (T)loader.load(is);
			/* Instead of removing individual class-name.setting from the xml, remember them 
			 * and add them later to the root.
			 */
			if (root instanceof Node)
				((Node)root).getProperties().put(IPresenter.class,controller);
			// Attributes such as "GridPane.columnIndex" removed from the subtree root are
			// reapplied to the loaded root, grouped by owner class.
			for (Object cls : tree.removed.keyList())
				for (Pair<String,String> pair : tree.removed.getElements((Class<?>)cls)){
					BeanAdapter.put(root, (Class<?>)cls, pair.getKey(), pair.getValue());
				
			}
			return root;
		} catch (Exception e) {
			Logger.showError(controller, new I18NWrapper("Cannot load FXML stream"), e);
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Produce a set of FXMLSubtrees that are grouped together with their corresponding identifier. From the provided
	 * URL a set of ID-tags is searched for. Each of those elements (for which ID
	 * ends with <i>Template</i>) is included in the result set, as well as the root element under the id "root".
	 * Elements whose id contains <i>Example</i> are dropped.
	 * 
	 * @param url Corresponding fxml file for the given fxml code. This is used to resolve resources.
	 * @return All specified elements compiled together with its code and relevant imports.
	 */
	public static Map<String, SubTree> splitTemplates(URL url){
		// On an I/O error the stack trace is printed and a RuntimeException is thrown.
		Map<String,SubTree> results = new HashMap<>();
		try {
			String fxml = read(url.openStream());

			GlueDocument d = new GlueDocument(fxml);
			GlueCursor cursor = new GlueCursor(d);
			
			Map<String,GlueElement> templateNodes = new HashMap<>();

			GlueElement e = null;
			boolean isRoot = true;
			while ((e=cursor.getCurrentElement())!=null){
				String id = e.getAttributes().get("fx:id");
				
				// The first element visited is the document root; it is always stored under
				// "root".
				if (isRoot || (id!=null && id.endsWith("Template"))){
					// Strips the 8-character "Template" suffix: "rowTemplate" becomes "row".
					id = isRoot ? "root" : id.substring(0,id.length()-8);
					e.getAttributes().remove("fx:id"); // the id should not be added as the root id
					templateNodes.put(id,e);
					isRoot = false;
				}
				
				if (id!=null && id.contains("Example")){
					
					// The cursor moves past the element before detaching it, so its subtree is
					// never traversed.
					cursor.moveToNextSibling();
					e.removeFromParent(); // do not take into consideration
					continue;
				}
			
				cursor.moveToNextElement();
			}
			
			// add an additional fx:id for each template as the rest has to be removed
			for (Map.Entry<String,GlueElement> entry : templateNodes.entrySet()){
				String id = entry.getKey();
				GlueElement e2 = entry.getValue();
				if (e2.getParent()!=null){
					// The grandparent, not the direct parent, receives the "<id>Container" id, and
					// an existing fx:id is kept.
					GlueElement nextUp = e2.getParent().getParent();
					if (nextUp.getAttributes().get("fx:id")==null)
						nextUp.getAttributes().put("fx:id",id+"Container");
					e2.removeFromParent();
				}
			}
			
			// Subtrees are built only after all templates are detached, so the root subtree no
			// longer contains them.
			for (String id : templateNodes.keySet())
				results.put(id,createSubTree(templateNodes.get(id),url));
			
			return results;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Retrieves the fxml code that is attached to {@link Node} with the given fx:id and returns
	 * them as an {@link SubTree}. The corresponding imports are included into the final result.
	 * @param url Location or resource of the whole FXML.
	 * @param id fx:id of the desired {@link Node}.
	 * @return Fxml code with imports.
	 */
	public static SubTree getBranchFxml(URL url, String id){
		try {
			String fxml = read(url.openStream());
			GlueDocument d = new GlueDocument(fxml);
			GlueCursor cursor = new GlueCursor(d);
			
			GlueElement e = null;
			while ((e=cursor.getCurrentElement())!=null){
				String c = e.getAttributes().get("fx:id");
				// Only an exact fx:id match counts; the first one found wins.
				if (c!=null && c.equals(id))
					return createSubTree(e,url);
				cursor.moveToNextElement();
			}
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/** Reads the FXML text as UTF-8, as FXMLLoader parses it, and closes the stream. */
	private static String read(InputStream is) throws IOException {
		try (is) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
	
	private static SubTree createSubTree(GlueElement e, URL url) throws IOException{
		GlueDocument d = new GlueDocument("");
		d.setRootElement(e);
		updateNameSpace(e);
		MapOfLists<Class<?>,Pair<String,String>> removed = collectImports(d);
		return new SubTree(d.toString(),removed,url);		
	}
	
	public static SubTree getTagFxml(URL url, String fxid) {
		try {
			String fxml = read(url.openStream());
			GlueDocument d = new GlueDocument(fxml);
			GlueCursor cursor = new GlueCursor(d);
			
			GlueElement e = null;
			while ((e=cursor.getCurrentElement())!=null){
				String c = e.getAttributes().get("fx:id");
				// A blank fxid selects the first element. Otherwise any fx:id containing fxid as a
				// substring matches.
				if (fxid.isBlank() || (c!=null && c.contains(fxid)))
					break;
				cursor.moveToNextElement();
			}
			if (e == null)
				return null;
			List<GlueElement> children = e.getChildren();
			// Only the first child is detached; any further children stay in the result.
			if (!children.isEmpty())
				children.get(0).removeFromParent();
			
			d = new GlueDocument("");
			d.setRootElement(e);
			updateNameSpace(e);
			MapOfLists<Class<?>,Pair<String,String>> removed = collectImports(d);
			return new SubTree(d.toString(),removed,url);		
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;					
	}
	
	/**
	 * Cache from simple class name to class, filled by getClass.
	 */
	private static Map<String,Class<?>> declaredClasses = new HashMap<>();
	
	/**
	 * Packages are tried in this order and the first hit wins, so the order decides names that
	 * exist in more than one package.
	 */
	private static List<String> fxPackages = new LinkedList<>();
	static {
		fxPackages.add("javafx.scene");
		fxPackages.add("javafx.scene.layout");
		fxPackages.add("javafx.scene.control");
		fxPackages.add("javafx.scene.text");
		fxPackages.add("javafx.scene.shape");
		fxPackages.add("javafx.geometry");
		fxPackages.add("javafx.scene.effect");
		fxPackages.add("javafx.scene.transform");
		fxPackages.add("javafx.scene.canvas");
		fxPackages.add("javafx.scene.image");
		fxPackages.add("javafx.scene.chart");
		fxPackages.add("javafx.stage");
		fxPackages.add("javafx.scene.media");
		fxPackages.add("java.lang");
		fxPackages.add("java.net");
	}
	private static final String NAME_SPACE_FX = "http://javafx.com/javafx/"+FXMLLoader.JAVAFX_VERSION;
	private static final String NAME_SPACE_FXML = "http://javafx.com/fxml/1";
	
	private static void updateNameSpace(GlueElement e){
		e.getAttributes().put("xmlns",NAME_SPACE_FX);
		e.getAttributes().put("xmlns:fx",NAME_SPACE_FXML);
	}
	
	private static MapOfLists<Class<?>,Pair<String,String>> collectImports(GlueDocument d) {
		GlueElement root = d.getRootElement();
		
		Set<String> imports = new TreeSet<>();
		updateImportInstructions(root,imports);
		addImports(d,imports);
		
		return removeParentLayoutInstructions(root,imports);
	}
	
	private static void updateImportInstructions(GlueElement e, Set<String> imports){
		String name = e.getTagName();
		
		// For a tag like "GridPane.margin", only "GridPane" is used. Lower-case tags are property
		// elements and need no import.
		int pos = name.indexOf('.');
		if (pos>=0)
			name = name.substring(0,pos);
		if (Character.isUpperCase(name.charAt(0))){
			Class<?> clazz = declaredClasses.get(name);
			if (clazz==null)
				clazz = getClass(name);
			// The TreeSet keeps the import list sorted and free of duplicates.
			imports.add(clazz.getName());
		}
		for (GlueElement c : e.getChildren())
			updateImportInstructions(c,imports);
	}
	
	private static Class<?> getClass(String name){
		Class<?> clazz = null;
		for (String pkg : fxPackages){
			try {
				clazz = Class.forName(pkg+"."+name);
				declaredClasses.put(name,clazz);
				return clazz;
			} catch (Exception ex){}
		}
		// An Error, not an IOException, so it passes through the I/O handlers of the callers.
		throw new InternalError("Cannot find the package for "+name);
	}
	
	private static void addImports(GlueDocument d, Set<String> imports){
		List<GlueInstruction> importsList = new ArrayList<>();
		imports.forEach(name -> importsList.add(new GlueInstruction(d,"import",name)));
		d.getHeader().addAll(importsList);
	}

	/**
	 * Only the subtree root's attributes are handled. Keys with a dot, such as
	 * "GridPane.columnIndex", become (GridPane, ("columnIndex", value)) and are removed from the
	 * markup. Keys like "fx:id" and "xmlns:fx" contain no dot and stay.
	 */
	private static MapOfLists<Class<?>,Pair<String,String>> removeParentLayoutInstructions(GlueElement root, Set<String> imports){
		
		MapOfLists<Class<?>,Pair<String,String>> removed = new MapOfLists<>();
		
		Iterator<Map.Entry<String,String>> it = root.getAttributes().entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			
			int pos = key.indexOf('.');
			if (pos<0)
				continue;
			Class<?> cls = getClass(key.substring(0,pos));
			
			removed.addElement(cls, new Pair<>(key.substring(pos+1),entry.getValue()));
			it.remove();
		}

		return removed;
	}
	
	/**
	 * Holds the standalone fxml with its import header, the layout attributes taken off its root,
	 * and the URL used to resolve relative resources.
	 */
	public static class SubTree {
		
		public final String fxml;
		
		public final MapOfLists<Class<?>,Pair<String,String>> removed;
		
		public final URL url;
		
		SubTree (String fxml, MapOfLists<Class<?>,Pair<String,String>> removed, URL url){
			this.fxml = fxml;
			this.removed = removed;
			this.url = url;			
		}
		
	}

	
}
