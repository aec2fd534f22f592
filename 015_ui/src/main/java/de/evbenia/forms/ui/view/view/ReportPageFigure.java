/*
 * A scaling viewport that can show its content as a centred page, with a gradient background and a
 * fading border. Page style applies when canScale is set and the scaled content is narrower than
 * the available width. layoutScrollbars computes vpBounds, the rectangle where the scaled content
 * appears. Hit-testing, coordinate translation, painting and positionAtCorner all rely on it. The
 * vertical scrollbar is driven by vListener2. It wraps the base vListener, adds a GAP above and
 * below the page, and turns scrolling past either end into topOffset or bottomOffset.
 */
package de.evbenia.forms.ui.view.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.graphics.Translatable;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.events.MouseWheelEvent;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.core.ui.viewport.IScrollbarListener;
import de.evbenia.core.ui.viewport.ScaleableViewPort;
import de.evbenia.core.ui.viewport.ScaledFigure;
import de.evbenia.core.ui.viewport.Scrollbar;
import de.evbenia.forms.ui.IImageNames;

import java.util.Collection;

/**
 * ViewPort for Report elements.
 * Displays a scrollbar if the page is to big for the
 * available space on the e-form view.
 * Also resizes by user input or through a predefined ratio.
 *
 * @see Scrollbar
 * @see IImageNames#REPORTPAGE_BG_START_COLOR
 * @see ScaleableViewPort
 */
public class ReportPageFigure extends ScaleableViewPort implements IImageNames {

    /**
     * A margin in screen pixels above and below the content in page style.
     */
    private static final int GAP = 20;

    public GradientFigure background;
    protected RGB borderColor = new RGB(0x97, 0x97, 0x97);
    /**
     * Alpha for each border ring from the innermost outward. Each ring is one pixel larger and has
     * a corner radius two larger than the last.
     */
    protected int[] borderTransparency = new int[]{255, 180, 142, 105, 100, 90, 80, 65, 50, 35, 25, 20, 15, 8, 3};

    /**
     * Recomputed by layoutScrollbars. It is also the origin used to translate between this figure
     * and the content.
     */
    private Rectangle vpBounds = new Rectangle();

    //Sets the scrollbar to a paged behavior
    public boolean canScale;

    /**
     * topOffset starts at the full gap and shrinks as the view scrolls down. bottomOffset grows as
     * the view scrolls into the bottom margin.
     */
    private int topOffset = GAP;
    private int bottomOffset;

    public ReportPageFigure() {
        super(false, false);
        background = new GradientFigure(REPORTPAGE_BG_START_COLOR, REPORTPAGE_BG_END_COLOR, true);

        hori = new Scrollbar(hListener, true);
        // Only the vertical scrollbar uses the page-aware listener; the horizontal one keeps the
        // base listener.
        vert = new Scrollbar(vListener2, false);
    }

    protected void layoutScrollbars() {
        //Background
        background.setBounds(bounds);

        //Viewport
        vpBounds = bounds.getCopy();
        double scale = ((ScaledFigure) content).getScale();
        // The content size is scaled so the comparisons below are in screen pixels.
        Dimension cSize = content.bounds.getSize().scale(scale);

        boolean showAsPage = false;

        //Scroll bar stuff
        if (vpBounds.height < cSize.getHeight()) {
            vpBounds.width -= vert.thickness;
        }
        if ((cSize.getWidth() < vpBounds.width)) {
            //Center in page style
            vpBounds.x += (vpBounds.width - cSize.width) / 2;
            vpBounds.width = cSize.width + 1;//mache es ein px groesser, sicherheitsabstand ne
            showAsPage = true;
        }

        // Centring alone does not turn on page style; scaling must be allowed too.
        showAsPage &= canScale;

        //Resize height for displaying hScrollbar
        vpBounds.height -= showAsPage ?
                topOffset + bottomOffset :
                (vpBounds.width < cSize.width - vert.thickness) ?
                        hori.thickness :
                        0;

        if (showAsPage)
            vpBounds.y += topOffset;

        // The visible height never exceeds the scaled content height.
        vpBounds.height = Math.min(vpBounds.height, cSize.height);

        //position scrollbars on the edge
        hori.setBounds(vpBounds.x, bounds.bottom() - hori.thickness, vpBounds.width, hori.thickness);
        vert.setBounds(bounds.right() - vert.thickness, bounds.y, vert.thickness, bounds.height);

        fListener.coordinateSystemChanged(null);
    }

    public Dimension getScaledViewPortSize() {
        if (!canScale) {
            //scale is always 1:1
            return super.getScaledViewPortSize();
        }
        // The visible area is converted to content units. A 400x300 viewport at scale 2 gives
        // 200x150.
        Dimension viewPortSize = vpBounds.getSize();
        double scale = ((ScaledFigure) content).getScale();
        Dimension scaledSize = viewPortSize.getScaled(1 / scale);
        return scaledSize;
    }

    protected Figure getRespondingChildFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
        //reposition
        Point pt = new Point(loc).translate(-vpBounds.x, -vpBounds.y);
        Figure target = content.getRespondingFigure(pt, eventType);
        if (target != null && (ignoredFigures == null || !ignoredFigures.contains(target)))
            return target;

        return null;
    }

    public void translateFromParent(Translatable t) {
        t.performTranslate(-vpBounds.x, -vpBounds.y);
    }

    public void translateToParent(Translatable t) {
        t.performTranslate(vpBounds.x, vpBounds.y);
    }

    /**
     * Ignored unless scaling is allowed. scroll(0) re-applies the current position under the new
     * scale.
     */
    public void setScale(double scale) {
        if (!canScale)
            return;
        super.setScale(scale);

        vListener2.scroll(0);
        // This is the largest scroll position, rounded up and never negative. The view jumps there
        // if it was in the bottom margin or is now scrolled past that maximum.
        int pos = (int) Math.ceil(Math.max(0, vListener2.getContentLength() - vListener2.getVisibleLength()));
        if (bottomOffset > GAP || (!showAsPage() && -content.bounds.y > pos))
            vListener2.setPosition(pos);
        revalidateAndPaint();
    }

    /**
     * Repeats the page-style width test from layoutScrollbars but uses the plain bounds, so the
     * scroll listener can check it without vpBounds.
     */
    private boolean showAsPage() {
        if (!canScale) return false;
        //Margin code, adapted by layoutScrollbars, could be approved

        Rectangle bnds = bounds.getCopy();
        double scale = getScale();
        Dimension cSize = content.bounds.getSize().scale(scale);

        if (bnds.height < cSize.getHeight()) {
            bnds.width -= vert.thickness;
        }
        if ((cSize.getWidth() < bnds.width))
            return true;

        return false;
    }

    protected IScrollbarListener vListener2 = new IScrollbarListener() {
        public void setPosition(double pos) {
            if (showAsPage()) {
                //calculated absolute scaled GAP
                double scaledGap = GAP / getScale();

                //Handle top margin
                int offsetPos = (int) Math.round(pos * getScale());
                // Scrolling inside the top gap shrinks the margin instead of moving the content.
                // Position 5 at scale 2 gives offsetPos 10, so topOffset becomes 10 and pos
                // becomes 0.
                if (offsetPos < GAP) {
                    topOffset = GAP - offsetPos;
                    revalidate();
                    repaint();
                    pos = 0;
                } else {
                    // Past the gap, the position is reduced by the gap so the content itself
                    // starts moving from 0.
                    pos -= scaledGap;
                    //ensure to reset offset
                    if (topOffset > 0) {
                        topOffset = 0;
                        revalidate();
                    }
                }

                //Handle Bottom margin
                double c = getContentLength();
                double v = getVisibleLength();
                // Past this maximum, the excess in screen pixels becomes the bottom margin.
                double max = c - v - 2 * scaledGap;
                if (pos >= max) {
                    bottomOffset = (int) Math.round((pos - max) * getScale());
                    revalidateAndPaint();
                } else if (bottomOffset > 0) {
                    bottomOffset = 0;
                    revalidate();
                }
            } else {
                // Outside page style no margins are kept.
                bottomOffset = topOffset = 0;
            }

            vListener.setPosition(pos);
        }

        public void scroll(double delta) {
            //scroll by delta * ContentLength / VisibleLength
            scrolling = true;

            // The delta is stretched by the content-to-visible ratio. Value 100 with delta 10,
            // content 1000 and visible 500 gives 120.
            double pos = getValue() + delta * getContentLength() / getVisibleLength();
            setPosition(pos);

            scrolling = false;
        }

        public double getVisibleLength() {
            //shown in scaled sizes!
            return bounds.getSize().scale(1 / getScale()).getHeight();
        }

        public double getContentLength() {
            double c = vListener.getContentLength();
            boolean s = showAsPage();
            // Page style adds both gaps, in content units, to the base content length.
            return c + (s ? 2 * GAP / getScale() : 0);
        }

        public double getValue() {
            //internal translation is 1:1
            int offset = -content.bounds.y;
            // The value includes the part of the top gap already scrolled past. A topOffset of GAP
            // adds nothing, while a topOffset of 0 adds GAP divided by the scale, rounded.
            return showAsPage() ? (int) Math.round(offset + (GAP - topOffset) / getScale()) : offset;
        }

        public double adaptDelta(double delta) {
            return delta;
        }

        public double getScale() {
            return vListener.getScale();
        }
    };

    public void hookListeners() {
        //handle delivering all the mouse stuff
        addMouseListener(new MouseListener() {
            public void mousePressed(MouseEvent me) {
                content.handleMousePressed(me);
            }

            public void mouseReleased(MouseEvent me) {
                content.handleMouseReleased(me);
            }

            public void mouseWheelRotated(MouseWheelEvent me) {
                content.handleMouseWheelRotated(me);
            }

            public void mouseDragged(MouseEvent me) {
                content.handleMouseDragged(me);
            }
        });

    }

    protected void paintBackground(Graphics g) {
        //Draw background on whole area
        background.paint(g);

        //Draw border
        g.pushState();
        g.setForeground(borderColor);
        Rectangle bnds = vpBounds.getCopy();
        bnds.width--;
        bnds.height--;
        // Fifteen rings are drawn outward from vpBounds with falling alpha and growing corner
        // radius, which gives a soft fading edge.
        for (int i = 0; i < borderTransparency.length; ++i) {
            g.setAlpha(borderTransparency[i]);
            g.drawRoundRectangle(bnds, 2 * i, 2 * i);

            bnds.expand(1, 1);
        }
        g.popState();
    }

    protected Point getPaintLocation() {
        return vpBounds.getLocation();
    }

    protected void scrollbarVisibilityChanged(boolean isVert) {
        // When a scrollbar's visibility changes, the content's position on that axis is reset to
        // 0.
        if (isVert)
            content.setLocation(content.bounds.x, 0);
        else
            content.setLocation(0, content.bounds.y);
    }

    public void positionAtCorner(Figure fig) {
        // The figure's bounds are scaled, moved to fit inside vpBounds, and translated back into
        // content coordinates. Its new location is taken from that result.
        Rectangle bnds = fig.bounds.getCopy().scale(((ScaledFigure) content).getScale());
        bnds.fitInto(vpBounds); //end up at position
        content.translateFromParent(bnds);
        fig.setLocation(bnds.getLocation());
    }
}
