/*
 * Shows a LabelFacade as a child Label inside a margin frame. Refresh copies the text, style,
 * height, colours and alignment from the facade and sets the bounds. Layout then places the label
 * at its preferred size within the client area according to the stored alignments. The preferred
 * size of the whole figure is the label's plus the insets.
 */
package de.evbenia.forms.ui.view.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.forms.ui.config.facades.LabelFacade;

/**
 * This Figure handles the drawing of labels and their background color
 *
 * @see LabelFacade
 */
public class LabelDisplayFigure extends AbstractDisplayFigure {

    private Label label;

    /**
     * These are copied from the facade in refresh and read only in layout. Values other than
     * CENTER/RIGHT and MIDDLE/BOTTOM leave the offset at 0, meaning left or top.
     */
    private int hAlignment;
    private int vAlignment;

    public LabelDisplayFigure(LabelFacade facade) {
        super(facade);

        add(label = new Label());
        addFrame(new MarginFrame(2, 4, 3, 3));
    }

    @Override
    public void refresh() {
        LabelFacade labelFacade = (LabelFacade) facade;

        label.setText(labelFacade.text);
        label.setStyle(labelFacade.getStyle());
        label.setHeight(labelFacade.height);

        //Set data from Label
        label.fgColor = labelFacade.textColor;
        bgColor = labelFacade.bgColor;
        // Without a background colour the figure is not opaque, so whatever lies behind it shows
        // through.
        opaque = (bgColor != null);

        hAlignment = labelFacade.hAlignment;
        vAlignment = labelFacade.vAlignment;

        setBounds(facade.getRelBounds());
        revalidate();
    }

    protected void layout() {
        Rectangle bnds = getClientArea();
        Dimension size = label.getPreferredSize();
        int x = 0;
        int y = 0;

        if (hAlignment == CENTER) {
            // For example, a client width of 100 and a preferred width of 40 give x = 30, and with
            // RIGHT x = 60.
            x = (bnds.width - size.width) / 2;
        } else if (hAlignment == RIGHT) {
            x = bnds.width - size.width;
        }
        if (vAlignment == MIDDLE) {
            y = (bnds.height - size.height) / 2;
        } else if (vAlignment == BOTTOM) {
            y = bnds.height - size.height;
        }

        //sanitize in case pref is bigger than client area
        bnds.x = Math.max(bnds.x, x);
        // A label larger than the client area yields a negative offset: height 20 with preferred
        // height 30 and MIDDLE gives y = -5. In that case the client area's own origin is kept
        // instead.
        bnds.y = Math.max(bnds.y, y);

        // The label always gets its full preferred size, even when that exceeds the client area.
        bnds.setSize(size);
        label.setBounds(bnds);
    }

    public Dimension getPreferredSize(int wHint, int hHint) {
        return label.getPreferredSize().expand(getInsets());
    }

}
