/*
 * Shows a 10 by 10 grid of 20-pixel cells above a size label, for picking a grid size with the
 * mouse. Moving over a cell fills every cell from the top-left corner to it and sets the label to
 * rows x columns. Leaving the figure clears the fill, and a press prints the chosen size to
 * standard output.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;

public class SelectGridSizeFigure extends Figure {

	private Label l;

	public SelectGridSizeFigure() {
		createContent();
		hookListeners();
	}


	public void createContent() {
		l = new Label(new I18NWrapper("1x1"));
		l.setSize(40,20);
		l.opaque = true;
		this.opaque = true;


		// Cells are added row by row before the label, so child index i means row i/10+1 and
		// column i%10+1; for example, index 23 is 3x4 and sits at (85,70).
		for(int i=0;i < 10;i++) {
			for(int j=0;j < 10;j++) {
				final Figure f = new Figure();
				f.setSize(20, 20);
				f.opaque = true;
				SimpleFrame s = new SimpleFrame(RGB.BLACK, 1, 0);
				f.addFrame(s);
				f.setLocation(10+j*25, 20+i*25 );
				f.addMouseListener(new MouseListener(){
					@Override
					public void mouseMoved(MouseEvent me) {
						if(f.parent != null && f.parent instanceof SelectGridSizeFigure) {
							((SelectGridSizeFigure)f.parent).colorChildren(f.indexOf(), RGB.BLACK);
							l.setText((f.indexOf()/10+1)+"x"+(f.indexOf()%10+1));
							SelectGridSizeFigure.this.revalidate();
						}
					}

					@Override
					public void mouseExited(MouseEvent me) {

					}

					@Override
					public void mousePressed(MouseEvent me) {
						System.out.println((f.indexOf()/10+1)+"x"+(f.indexOf()%10+1));
					}
				});
				add(f);
			}
		}

		setSize(280,280);
		add(l);
	}


	public void colorChildren(int index, RGB color) {
		for(Figure f: children) {
			if(!(f instanceof Label)) {
				// A cell is filled when both its row and its column are no greater than those of
				// the hovered index.
				if(f.indexOf()/10 < (index/10)+1 && f.indexOf()%10 < (index%10)+1) {
					f.bgColor = color;
				}else{
					f.bgColor = null;
				}
			}
		}
	}


	public void layout() {
		for(Figure f: children) {
			f.setSize(f.bounds.getSize());
		}
	}

	private void hookListeners() {
		this.addMouseListener(new MouseListener(){
			@Override
			public void mouseExited(MouseEvent me) {
				for(Figure f: children) {
					if(!(f instanceof Label)) f.bgColor = null;
				}
				SelectGridSizeFigure.this.revalidate();
			}

			@Override
			public void mousePressed(MouseEvent me) {
				int ind = -1;
				// Scans backwards for the last filled cell, which is the hovered corner of the
				// selection.
				for(int i=children.size()-1;i >= 0;i--) {
					if(children.get(i).bgColor != null) {
						ind = i;
						break;
					}
				}
				if(ind != -1) {
					System.out.println((ind/10+1)+"x"+(ind%10+1));
				}
			}
		});
	}

}
