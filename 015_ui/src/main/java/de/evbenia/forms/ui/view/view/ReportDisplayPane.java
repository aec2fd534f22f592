/*
 * Combines a headline bar with a scaling report viewport that holds a FormDisplayContentPane. The
 * headline has page-down and page-up buttons, an editable page number and a page count. Paging
 * goes through the ReportManager in mgr, which initialize creates, so initialize must precede
 * refresh, print, getPageCount and dispose. Every page change updates the buttons and the number
 * field and then refreshes the content. validate grows the content to cover its display figures
 * when the controller has no page size. print paints one page through a separate content pane and
 * afterwards restores the page pointer that was shown before.
 */
package de.evbenia.forms.ui.view.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.ImageAdapter;
import de.evbenia.core.ui.figures.FeedbackImageFigure;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.labeled.LabeledTextFigure;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.core.ui.text.EditListener;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.IImageNames;
import de.evbenia.forms.ui.view.control.FormDataConnector;
import de.evbenia.forms.ui.view.control.ReportManager;
import de.evbenia.forms.ui.view.editors.FormFieldEditorFactory;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

/**
 * Extends a figure and is the adapter between
 * the {@link FormDisplayContentPane} and the ui controls.
 * Handles the input of the page no field and organizes the
 * page scrolling.
 *
 * @see ReportPageFigure
 * @see FormDisplayContentPane
 */
public class ReportDisplayPane extends Figure implements IImageNames {

    private GradientFigure headlineArea = new GradientFigure(HEADLINE_BG_START_COLOR, HEADLINE_BG_END_COLOR, true);

    private FeedbackImageFigure downButton;
    private FeedbackImageFigure upButton;

    private LabeledTextFigure pageNoField;
    private Label pagesAmount;

    private ReportPageFigure viewPort;
    public FormDisplayContentPane content;

    public final ReportView view;

    public ReportManager mgr;

    /**
     * The factory for creating editors in the content area.
     */
    public FormFieldEditorFactory editorFactory;

    /** The repository whose loading of data refreshes this pane, null without one. */
    private RepositoryPersistor pers;

    /**
     * Kept in a field so that dispose can remove exactly the instance that hookModifiedListeners
     * added. While the pane is hidden, loading finished triggers no refresh.
     */
    private final ChangeTrigger.Listener<Void> dataLoadedListener = trigger -> {
        if (isShowing()) {
            refresh(false);
        }
    };

    public ReportDisplayPane(ReportView view) {
        this.view = view;
        createContent();
    }

    private void createContent() {
        add(headlineArea);

        // Each button gets images for its normal, hover, pressed and inactive states plus a text
        // key.
        headlineArea.add(downButton = new FeedbackImageFigure("page-arrow_down", "page-arrow_down_h", "page-arrow_down_p", I18NKeys.pageDown));
        downButton.setInactive("page-arrow_down_i");
        headlineArea.add(upButton = new FeedbackImageFigure("page-arrow_up", "page-arrow_up_h", "page-arrow_up_p", I18NKeys.pageUp));
        upButton.setInactive("page-arrow_up_i");
        upButton.setEnabled(false); //Top is shown by default
        headlineArea.add(pageNoField = new LabeledTextFigure(I18NKeys.pageLabel));
        pageNoField.figureWidth = 25;
        headlineArea.add(pagesAmount = new Label());

        add(viewPort = new ReportPageFigure());
        ImageAdapter.adaptScrollbars(viewPort);
        // The content pane is created as the viewport's single child, so paging and scaling act on
        // it.
        viewPort.add(content = new FormDisplayContentPane(this));
        content.moveHandler.setViewPort(viewPort);


        editorFactory = new FormFieldEditorFactory();

        // The listeners need the buttons, the field and the viewport, so they are hooked only
        // after all of these exist.
        hookListeners();
    }

    public void dispose() {
        // Teardown stops the move handler, releases the editor factory and removes this pane's
        // Notifier listeners and the repository listener. mgr is disposed last and must exist, so
        // initialize has to have run.
        content.moveHandler.stop();
        editorFactory.dispose();
        Notifier.removeListener(this);
        if (pers != null)
            pers.dataLoadingFinished.removeListener(dataLoadedListener);
        mgr.dispose();
    }

    /**
     * Config mode hides the pane. Leaving it refreshes the data first so the pane reappears with
     * current state.
     */
    public void showConfig(boolean configMode) {
        if (!configMode)
            refresh(false);
        setVisible(!configMode);
    }

    @Override
    public void validate() {
        if (isShowing()) {
            // The flag is captured before super.validate so the content is resized only on a pass
            // that started out invalid.
            boolean isValid = valid;
            super.validate();
            Dimension vSize = viewPort.bounds.getSize();
            // This applies only without a page size, when the content has to be sized from its
            // figures.
            if (!isValid && view.connector.controller.getPageSize().isEmpty()) {
                Rectangle bnds = new Rectangle();
                // The union of all display figures' bounds gives the extent the content must
                // cover.
                for (Figure fig : content.children) {
                    if (fig instanceof AbstractDisplayFigure)
                        bnds.union(fig.bounds);
                }

                //TODO scrollbars are on the edge, not on top!
                if (vSize.height < bnds.height) {
                    // When the figures are taller than the viewport, the vertical scrollbar's
                    // thickness is taken off the usable width.
                    vSize.width -= viewPort.vert.thickness;
                }

                Dimension size = bnds.getSize().union(vSize);
                // The size is set and the content revalidated only when the size really changes.
                if (!size.equals(content.bounds.getSize())) {
                    content.setSize(size);
                    content.revalidate();
                }

                repaint();
            }
        }
    }

    protected void layout() {
        // The headline height is twice the page field's preferred height. A field height of 20
        // gives margins of 10 and 10 and a headline of 40.
        final Dimension size = bounds.getSize();
        Dimension lSize = pageNoField.getPreferredSize();

        final int topMargin = (int) (lSize.height * 0.5);
        final int bottomMargin = (int) (lSize.height * 0.5);

        Dimension bSize = size.getCopy();
        bSize.height = lSize.height + topMargin + bottomMargin;

        //height
        headlineArea.setSize(bSize);

        //lay down button position
        downButton.setBounds(new Point(20, 5), downButton.getPreferredSize());
        //lay up button
        upButton.setBounds(downButton.bounds.getTopRight().translate(10, 0), upButton.getPreferredSize());
        //pageNo field
        Point loc = new Point(upButton.bounds.right() + 10, topMargin);
        // The controls are laid out left to right: the down button at (20, 5), then the up button,
        // the field and the count, each 10 pixels right of the one before. The count sits 3 pixels
        // lower than the field.
        pageNoField.setBounds(loc, lSize);
        //pages amount
        loc = new Point(pageNoField.bounds.right() + 10, topMargin + 3);
        pagesAmount.setBounds(loc, pagesAmount.getPreferredSize());

        Rectangle vBounds = bounds.getCopy();
        vBounds.x = 0;
        // The viewport starts below the headline when that is shown, otherwise at the top, and its
        // height shrinks by the same amount.
        vBounds.y = headlineArea.isShowing() ? headlineArea.bounds.bottom() : 0;
        vBounds.height -= vBounds.y;
        viewPort.setBounds(vBounds);

        // The scaling permission is copied from the view on each layout. The viewport's page-style
        // display depends on it.
        viewPort.canScale = view.canScale();
    }

    public void setScale(double scale) {
        viewPort.setScale(scale);
    }


    public void initialize(FormDataConnector connector) {
        // A controller kept from an earlier view of the report (OpenReportViewHandler) still has
        // the lines and columns of the form as that view's designer found it.
        connector.refreshDataConnection();
        // The connection is refreshed before the manager is built on it. hookModifiedListeners
        // comes last because it needs both mgr and the content's controller.
        mgr = new ReportManager(connector);

        //update root figure
        content.setController(connector.controller);

        hookModifiedListeners();
    }

    /**
     * An initial call initializes the manager; later calls only refresh it. In both cases the
     * headline and the content follow.
     */
    public void refresh(boolean initial) {
        if (initial)
            mgr.initialize();
        else
            mgr.refresh();

        refreshHeadline();
        content.refresh();
    }

    /**
     * The headline is shown only while the manager has a current root section; its buttons follow
     * the pointer.
     */
    private void refreshHeadline() {
        boolean showHeadline = mgr.getCurrentRootSection() != null;
        headlineArea.setVisible(showHeadline);

        if (showHeadline) {
            //update headline too
            pageNoField.setText(mgr.hasPages() ?
                    (Integer) mgr.getPagePointer() :
                    "-");

            pagesAmount.setText("/   " + mgr.getPageCount());
            enableButtons(mgr.getPagePointer() - 1);
        }
    }

    /** Each button is disabled at its end of the page list; index is zero-based. */
    private void enableButtons(int index) {
        // With a count of 3, index 2 enables only up. With a count of 1, or a count of 0 and index
        // -1, both buttons are disabled.
        upButton.setEnabled(index > 0);
        downButton.setEnabled(index < mgr.getPageCount() - 1);
    }

    /**
     * @return page count of the manager
     * @see ReportManager
     */
    public int getPageCount() {
        return mgr.getPageCount();
    }

    private FormDisplayContentPane printContent;
    private int oldPageCounter;

    public boolean print(Graphics g, Dimension size, int pageCounter) {
        // Returns false once pageCounter reaches the page count, so a caller can print pages 0, 1,
        // 2 and so on until false comes back.
        if (pageCounter >= mgr.getPageCount()) return false;

        //remember last displayed page
        oldPageCounter = mgr.getPagePointer();
        try {
            boolean haveIt = mgr.setPageIndex(pageCounter);
            if (haveIt) {
                //create content display part for printing
                if (printContent == null) {
                    // The print pane is created once and reused. It shares the on-screen
                    // controller and hides its background.
                    printContent = new FormDisplayContentPane(this);
                    //update root figure
                    printContent.controller = content.controller;
                    printContent.background.setVisible(false);
                }

                //first resize
                printContent.setSize(content.bounds.getSize());
                //then refresh content
                printContent.refresh();
                printContent.validate();

                //then scale if needed
                double scale = 1;
                // The scale only ever shrinks. For a 600x800 target and 1200x1000 content it is
                // min(1, 0.5, 0.8) = 0.5.
                scale = Math.min(scale, 1.0 * size.width / content.bounds.width);
                scale = Math.min(scale, 1.0 * size.height / content.bounds.height);

                System.out.println("scale: " + scale + " size: " + size);

                //Paint
                g.pushState();

                g.scale(scale);
                printContent.paint(g);
                g.restoreState();

                //TODO Draw page border

                g.popState();
            }

            return haveIt;
        } finally {
            mgr.setPagePointer(oldPageCounter);
        }
    }

    private void hookListeners() {
        viewPort.hookListeners();

        downButton.addMouseListener(new MouseListener() {
            public void mouseReleased(MouseEvent me) {
                if (mgr.hasPages()) {
                    // movePointer returns the new zero-based index, so the field shows index + 1.
                    int index = mgr.movePointer(true);
                    enableButtons(index);
                    pageNoField.setText(index + 1);
                } else
                    pageNoField.setText("-");
                content.refresh();
            }
        });
        upButton.addMouseListener(new MouseListener() {
            public void mouseReleased(MouseEvent me) {
                if (mgr.hasPages()) {
                    int index = mgr.movePointer(false);
                    enableButtons(index);
                    pageNoField.setText(index + 1);
                } else
                    pageNoField.setText("-");
                content.refresh();
            }
        });
        // The typed number is one-based. It is lowered to zero-based only after the manager
        // accepts it.
        pageNoField.addEditListener(new EditListener.Stub() {
            public synchronized boolean applyEditorValue() {
                String txt = pageNoField.getText();
                try {
                    int index = Integer.parseInt(txt);
                    if (mgr.setPagePointer(index)) {
                        --index;
                        enableButtons(index);
                        content.refresh();
                    }
                } catch (NumberFormatException nfe) {
                } //ignore

                // Rejected or unparsable input is overwritten with the current pointer, so the
                // field never keeps an invalid page.
                pageNoField.setText(mgr.getPagePointer()); //reset if wasn't a real change

                return true;
            }
        });

    }

    private void hookModifiedListeners() {
        // The persistor is looked up by name from the manager's environment. Without one, data
        // loading does not trigger a refresh.
        pers = (RepositoryPersistor) mgr.getViewContext().validationCtx.env.getComponent("RepositoryPersistor");
        if (pers != null) {
            pers.dataLoadingFinished.addListener(dataLoadedListener);
        }

        // A controller change refreshes the manager as well. A manager change below updates only
        // the headline and the content.
        Notifier.addListener(new Listener(this, content.controller.MODIFIED) {
            public void handleEvent(Notifier.Notification event) {
                if (isShowing()) {
                    //refresh masks state
                    refresh(false);
                }
            }
        });
        Notifier.addListener(new Listener(this, mgr.MODIFIED) {
            public void handleEvent(Notifier.Notification event) {
                if (isShowing()) {
                    //update current state
                    refreshHeadline();
                    content.refresh();
                }
            }
        });

    }
}
