/*
 * Keeps per-cell background colours of a tree table and stores them in a binary file. The file
 * sits in the overlay directory and is named after the policy file name and the view description
 * id. markCells changes colours and rewrites the whole file from the set of coloured cells. On the
 * tree's first refresh-state change, a listener removes itself and reads the file in a new thread.
 * It then walks every tree line and applies each stored colour to the cell whose line ancestry and
 * column match.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.paint.Color;

public class 
CellColorHandler {
	
	/**
	 * One stored record: the element path starting at the line's own element, the column headline
	 * id, and the colour.
	 */
	public static class
	CellColorElement {
		List<TypedElement>	path = new ArrayList<>();
		int							colId;
		Color						color;
	}
	
	
	private TreeStructure				tree;
	/**
	 * Cells that have an individual colour; this set is exactly what saveColors writes.
	 */
	private final Set<CellElement> 	cells = new HashSet<>();

	
	public 
	CellColorHandler (
			TreeStructure tree ) {
		this.tree = tree;
		
		// The listener removes itself on first use, so colours are loaded only once per handler.
		tree.refreshState.addListener( colorLoader );
	}

	public void
	markCells (
			List<Object> elements,
			Color color ) {
		
		for ( Object o : elements ) {
			CellElement cell = (CellElement)o;
			// A null colour clears the mark and drops the cell from the stored set.
			if ( color != null ) {
				cells.add( cell ); 
    			cell.individualBgColor.set( color );
    		} else {
    			cells.remove( cell );
    			cell.individualBgColor.set( null );
    		}
		}
		
		saveColors();
	}
	
	private void
	saveColors () {
		DataOutputStream out = null;
		
		try {
	    	Resource file = getColorFile();
	    	// An empty set deletes the file instead of writing one.
	    	if ( !cells.isEmpty() ) {
	    		file.mkdirs();
	    		out = new DataOutputStream( file.getOutputStream() );
	    		
	    		for ( CellElement cell : cells ) {
	    			// Cells with no column or no line data are skipped when writing but stay in
	    			// the set.
	    			if ( cell.column == null ) {
	    				continue;
	    			}
	    			EvaluationResultSegment element = cell.line.getData();
	    			if ( element == null ) {
	    				continue;
	    			}
	    			List<TypedElement> segments = element.getParentCascade();
	    			// Path length and type id are written as single bytes and read back as 0–255.
	    			out.writeByte( segments.size() );
	    			for ( TypedElement te : segments ) {
	    				out.writeByte( te.getType().id );
	    				out.writeInt( te.pk );
	    			}
	    			Color color = cell.individualBgColor.get();
	    			out.writeByte( cell.column.getHl().id );
	    			// Components are scaled to 0–255, e.g. 0.5 rounds to 128, stored as byte -128
	    			// and mapped back to 128 by readByte; alpha is not stored.
	    			out.writeByte( (byte)Math.round( color.getRed() * 255 ) );
	    			out.writeByte( (byte)Math.round( color.getGreen() * 255 ) );
	    			out.writeByte( (byte)Math.round( color.getBlue() * 255 ) );
	    		}
	    	} else {
	    		file.delete();
	    	}
		} catch ( Exception e ) {
		} finally {
			// The stream is closed in finally, so it is closed on failure as well.
			if ( out != null ) {
				try {
					out.close();
				} catch ( IOException e ) {
				}
			}
		}
	}

    /***********************
     * instructions to load
     * the colors
     */
    private ChangeTrigger.Listener<Void> colorLoader = trigger -> {
    		trigger.remove();

    		ExecutionEngine.runInNewThread( () -> {
    			DataInputStream in = null;
    			MapOfLists<TypedElement,CellColorElement> elements = new MapOfLists<>();
    			// Only an EOFException leaves this block by the break and goes on to apply the
    			// colours; a missing file or any other exception reaches the return and applies
    			// nothing.
    			loading: {
    				try {
    					ModelKernelManager mgr = tree.ctx.validationCtx.getModelKernelManager();
    					Resource file = getColorFile();
    					if ( file.exists() ) {
    						in = new DataInputStream( file.getInputStream() );
    						int count;
    						TypedElement te;
    						// reads records until the end of the file is reached
    						while ( true ) {
    							CellColorElement cce = new CellColorElement();							
    							count = readByte(in);
    							for ( int i=0; i<count; i++ ) {
    								int typeIndex = readByte(in);
    								int pk = in.readInt();
    								// An unknown type or primary key throws, which abandons the
    								// whole file, including records already read.
    								TypeManager tm = mgr.getTypeManager( typeIndex );
    								if ( tm == null ) {
    									throw new RuntimeException();
    	    						}
    								te = tm.getElement( pk );
	    							if ( te == null ) {
	    								throw new RuntimeException();
	    							}
	    							cce.path.add( te );
    							}
    							cce.colId = readByte(in);
    							// Alpha is always 1.0 on load.
    							cce.color = new Color( readByte(in) / 255.0, readByte(in) / 255.0, readByte(in) / 255.0, 1.0 );
    							
    							// Records are grouped by the first path element, which is compared
    							// against each line's own element.
    							elements.addElement( cce.path.get(0), cce );
    						}
    					}
    				} catch ( EOFException e ) {
    					break loading;
					} catch ( Exception e ) {
    				} finally {
    					if ( in != null ) {
    						try {
    							in.close();
    						} catch ( IOException e ) {
    						}
    					}
    				}
    				return;
    			}    			
    			Map<Integer,HeadlineFacade> columnById = new HashMap<>();
				CollectionsUtil.loop(tree.config.headlines, headline -> columnById.put(headline.id, headline));
    			
    			LineElement lineElement;
    			CellElement cell;
    			EvaluationResultSegment segment;
				// Every tree line is visited until all records are applied.
				TreeLineIterator it = new TreeLineIterator(tree.getRoot());
    			while ( it.hasNext() ) {
    				TreeLine line = (TreeLine) it.next();
    				lineElement = line.getValue();
    				if ( lineElement == null ) {
    					continue;
    				}
    				List<CellColorElement> list = elements.getElements(lineElement.getElement().getTypedElement() );
    				if ( !list.isEmpty() ) {
    					Iterator<CellColorElement> cceIterator = list.iterator();
    					while ( cceIterator.hasNext() ) {
    						CellColorElement cce = cceIterator.next();
    						segment = lineElement.getData();
    						
    						for ( int i=0; i<cce.path.size(); i++ ) {
    							TypedElement te = cce.path.get(i);
    							// Path elements are matched by identity, first to the line's
    							// segment and then to each successive parent.
    							if ( segment == null || segment.getTypedElement() != te ) {
    								break;
    							}
    							segment = segment.getParent();
    							// A path longer than the line's parent chain does not match.
    							if ( segment == null && i < cce.path.size()-1 ) {
    								break;
    							}
    							// Example: the path [row, group] matches when the line's segment
    							// is row and its parent is group, reached at i = 1.
    							if ( i == cce.path.size()-1 ) {
    								HeadlineFacade hl = columnById.get( cce.colId);
    								// A record whose column no longer exists is skipped and stays
    								// in the list.
    								if ( hl == null ) {
    									break;
    								}
    								cell = lineElement.getCell( hl ); 
    								// A cell that does not exist yet is created by refreshing the
    								// line's cells, and the lookup is retried.
    								if ( cell == null ) {
    									tree.cellCreator.refreshCells(line);
    									cell = lineElement.getCell( hl );
    								}
    								cell.individualBgColor.set( cce.color );
    								cells.add( cell );
    								
    								// A matched record is removed, so each record colours at most
    								// one cell.
    								cceIterator.remove();
    								break;
    							}
    						}
    					}
    					if ( list.isEmpty() ) {
    						elements.remove( lineElement.getData().getTypedElement() );
    					}
    					// Stops walking the tree once every record has been applied.
    					if ( elements.isEmpty() ) {
    						break;
    					}
    				}
    			}
    			elements = null;
    		} );
    };
    
    private Resource
    getColorFile () {
		// The file name is "<policy file name>_<view id>.colors", so each view has its own colour
		// file.
		int id = tree.config.desc.getID();
    	String rName = tree.ctx.validationCtx.env.policy.getFileName();
    	return InstallDirStructurePolicy.getDefault().getOverlayDir( ).createResource( rName+"_"+id+".colors" );
    }
    
    private int
    readByte (
    		DataInputStream in )
    				throws IOException {
    	
    	// readByte returns -128..127; adding 256 to negatives gives 0..255, e.g. -1 becomes 255.
    	// At end of file it throws EOFException, which ends the read loop.
    	int bt = in.readByte();
    	if ( bt < 0 ) {
    		return bt + 256;
    	}
    	return bt;
    }
}
