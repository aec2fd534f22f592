package de.evbenia.core.ui.controls;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.menu.view.ContextListMenu;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

/**
 * Modified {@link FreeTextEditor} with completion functionality
 * using the {@link ContextListMenu}.
 *
 * @param <P> the element type to represent valid choices
 */
public class ProposingEditor<P extends Comparable<? super P>> extends FreeTextEditor
{
    /** The context menu to display proposals. */
    private ContextListMenu menu;

    /** Manager updating the proposals shown in the menu. */
    private ProposalManager pm = new ProposalManager();

    /** Whether the menu is to be shown after a proposal update. */
    private boolean doShowMenu;

    /** An optional formatter for the display value of selected elements. */
    private Function<P, Object> formatter;

    /** The initial text field content. */
    private String initialText;

    /** The last proposal to be selected. */
    private P selectedProposal;

    /** Whether 'enter' can be used to select the current menu entry. */
    private boolean enableMenuEnter;

    /**
     * A close next to {@link #close()} commiting a value. Argument
     * values can be used to override the default conversion.
     */
    private final BiConsumer<P,String> closer = (proposal, text) ->
    {
        // The proposal is stored before close() so that getValueToCommit() returns the element
        // instead of the field text.
        selectedProposal = proposal;
        inputField.setText(text);
        close();
    };

    /** A default proposal factory for menu entries. */
    private Function<P, Proposal<P>> factory = p ->
    {
        // A null element gets a null label. A formatter, when given, replaces toString().
        Object text = p != null ? formatter != null ? formatter.apply(p) : p.toString() : null;
        return new Proposal<P>(p, text, closer);
    };

    /** A default mapper based on object identity. */
    private BiFunction<P, Proposal<P>, Boolean> mapper = (p, e) -> e.element == p;

    /**
     * Standard constructor using the {@link Object#toString()} method to display all
     * selectable elements if no formatter is given.
     *
     * @param formatter a text representation for the selectable elements
     */
    public ProposingEditor(Function<P, Object> formatter)
    {
        this.formatter = formatter;
        // the layout and window of the free text editor, whose text field this editor extends
        fxmlURL = "fxml/dialogs/free-text-editor.fxml";
    }

    /**
     * Sets all eligible menu entries.
     *
     * @param proposals all eligible proposals
     */
    public void setProposals(List<P> proposals)
    {
        // The caller's list is sorted in place, so it must be modifiable and its order changes.
        pm.setAllProposals(proposals);
    }

    /**
     * Shows the menu in case the owner is visible.
     */
    private void showMenu()
    {
        // show the menu on the FX thread once the window is showing
        FXRunner.runLater(() ->
        {
            Window window = getWindow();

            // The request is dropped, not deferred, while the window is missing or hidden.
            if(window != null && window.isShowing())
                doShowMenu();
        });
    }

    /**
     * Shows the menu either right or bottom anchored based on the number of entries.
     */
    private void doShowMenu()
    {
        // An empty menu is never shown.
        if(!menu.entries.isEmpty())
        {
            // More than 15 entries, e.g. 16, anchor the menu to the right; up to 15 anchor it
            // below the field.
            Side side = menu.entries.size() > 15 ? Side.RIGHT : Side.BOTTOM;
            menu.show(ownerNode, side, 0, 0);
        }
    }

    /**
     * Specialised behaviour similar to {@link FreeTextEditor#close()} making
     * sure the menu is hidden.
     */
    @Override
    public void close()
    {
        // The menu is hidden before the base editor closes.
        hideMenu();
        super.close();
    }

    /**
     * Ensures that the {@link #menu} is hidden in a proper fashion.
     */
    private void hideMenu()
    {
        // Cleared at once, while the hide itself is posted through FXRunner.
        enableMenuEnter = false;

        FXRunner.runLater(() ->
        {
            menu.hide();
        });
    }

    /**
     * Extended to create the menu and set all event handlers.
     */
    @Override
    protected void initializeContent()
    {
        super.initializeContent();

        // The menu exists only from here on; showMenu, hideMenu and the key filter depend on it.
        menu = new ContextListMenu();

        // (re)show menu in case it has been closed for example while mouse still clicking
        inputField.setOnMouseClicked(e -> pm.updateProposals());

        inputField.setOnContextMenuRequested(e ->
        {
            //show own menu, prevent text field standard Context menu
            e.consume();
        });

        // UP, DOWN, ENTER etc. must only be handled when ListMenu showing
        inputField.addEventFilter(KeyEvent.KEY_PRESSED, ke ->
        {
            // (1) change the value of the input field and the selection
            if(ke.getCode() == KeyCode.DOWN)
            {
                // The first DOWN only opens the menu. Later ones move the selection and copy its
                // label into the field.
                if(!menu.isShowing())
                {
                    doShowMenu();
                }
                else
                {
                    menu.goDown();
                    updateText(ke);
                }

                // After arrow navigation a plain ENTER commits the menu selection. Any other
                // released key clears this again.
                enableMenuEnter = true;
                ke.consume();
            }
            else if(ke.getCode() == KeyCode.UP)
            {
                if(!menu.isShowing())
                {
                    doShowMenu();
                }
                else
                {
                    menu.goUp();
                    updateText(ke);
                }

                enableMenuEnter = true;
                ke.consume();
            }

            // (2) re-activate
            else if(ke.getCode() == KeyCode.SPACE && ke.isControlDown())
            {
                // Ctrl+SPACE opens the menu without touching selection or text.
                if(!menu.isShowing())
                {
                    doShowMenu();
                }

                ke.consume();
            }

            // (3) commit the value
            else if(ke.getCode() == KeyCode.ENTER && ( enableMenuEnter || ke.isShortcutDown() ) )
            {
                // ENTER only gets here after arrow navigation or with the shortcut modifier.
                // Otherwise it reaches the text field unconsumed.
                MenuEntry selected = menu.getSelected();

                // this 'if' is to avoid that the edit quits too early
                if(menu.isShowing())
                {
                    // Entries built by the factory carry the closer.
                    if(selected != null)
                        selected.run();
                }
                else
                {
                    // close current edit
                    close();
                }

                ke.consume();
            }

            // (4) end input interaction
            else if(ke.getCode() == KeyCode.ESCAPE)
            {
                // The first ESCAPE only hides the menu. A second one restores the initial text and
                // closes.
                if(menu.isShowing())
                {
                    enableMenuEnter = false;
                    menu.hide();
                }
                else
                {
                    // Cleared so that getValueToCommit() falls back to the restored initial text.
                    selectedProposal = null;

                    // discard text input
                    inputField.setText(initialText);

                    // close current edit
                    close();
                }

                ke.consume();
            }
        });

        // (2) handle changes to the text input. This should occur AFTER the normal processing
        //     by the text field, hence we filter out the key codes separately handled above
        inputField.setOnKeyReleased(ke ->
        {
            // ignore these codes and leave the further processing to the default filter
            if(ke.getCode() == KeyCode.ENTER || ke.getCode() == KeyCode.ESCAPE ||
                ke.getCode() == KeyCode.DOWN || ke.getCode() == KeyCode.UP)
                return;

            // Proposals are refreshed only while no text is selected.
            if(inputField.getSelectedText().isEmpty())
                pm.updateProposals();

            // force adjustment of width to input
            KeyCode code = ke.getCode();
            // Only letter, digit and whitespace keys resize the field, and only after the current
            // event is processed.
            if(code.isLetterKey() || code.isDigitKey() || code.isWhitespaceKey())
                FXRunner.runLater(() -> setOptimalSize());

            // Any other released key disarms plain ENTER until arrows are used again.
            enableMenuEnter = false;

            ke.consume();
        });
    }

    /**
     * Updates the text showed in the input field to the selected menu element.
     *
     * @param ke the event allowing for conditional action
     */
    private void updateText(KeyEvent ke)
    {
        // handle text and widths changes
        inputField.setText(menu.getSelected().getLabel());
        // The caret goes to the end so the next filter, which uses the text up to the caret, takes
        // the whole label as prefix.
        inputField.end();

        FXRunner.runLater(() -> setOptimalSize());
    }

    @Override
    protected void opened()
    {
        // Read after super.opened(), so ESCAPE restores the content the field had when editing
        // began.
        super.opened();

        // set initial text field value
        initialText = inputField.getText();

        // adjust min list width to the owner column width
        menu.setMinListWidth(ownerNode.getWidth());

        // The first update still sees delay == INITIAL_DELAY and takes the first-show paths.
        pm.updateProposals();
    }

    @Override
    protected void setCaret(Point2D lastClick)
    {
        super.setCaret(lastClick);

        // filter update above only applies to text changes; we need another trigger to
        // be executed when the caret is set by a click
        if(lastClick != null)
            pm.updateProposals();
    }

    @Override
    protected Object getValueToCommit()
    {
        // A chosen proposal wins over typed text. The filtering binding resets it on every run.
        return selectedProposal != null ? selectedProposal : inputField.getText();
    }

    /**
     * The manager to decide between the different technologies to display the choices
     * eligible for selection.
     */
    class ProposalManager
    {
        /** Marker value of {@link #delay} before the menu has been shown for the first time. */
        private static final long INITIAL_DELAY = 500;

        /** All menu entries. */
        public final TransactionalList<MenuEntry> entries = new TransactionalList<>();

        /** Menu bindings. */
        private ListBinding<MenuEntry, MenuEntry> binding;

        /** Whether an update is already happening. */
        private boolean running,

        /** If true an update will be done after the current one. */
                        again;

        /** Equals {@link #INITIAL_DELAY} until the menu has been shown for the first time. */
        private long delay = INITIAL_DELAY;

        /**
         * Sorts and sets all menu entries.
         *
         * @param proposals all eligible proposals
         */
        public void setAllProposals(List<P> proposals)
        {
            // Sorts the caller's list in place by natural order before the entries are built.
            Collections.sort(proposals);
            ListBinding.fill(proposals, entries, factory, mapper, null);
        }

        /** The current lower case prefix filter used by the binding. */
        private String[] filter = { "" };

        /**
         * Updates the proposals shown in the menu and selects the first matching entry.<p>
         *
         * This method is executed in a new thread and repeats the update
         * if it was called again during running processing.
         */
        public void updateProposals()
        {
            // A call arriving during a run does not start a second thread. It only sets again.
            if(!running && !again)
            {
                running = true;

                // run in a new thread not blocking the JavaFX thread
                ExecutionEngine.runInNewThread(() ->
                {
                    // reset before deciding whether to show the menu
                    doShowMenu = false;

                    // get the current user input
                    String text = inputField.getText(),

                    // include all text up to the caret position regardless of possibly selected text
                           filterText = text.substring(0, Math.min(inputField.getCaretPosition(), text.length())).toLowerCase();

                    // use a filtering binding for larger proposal lists
                    if(entries.size() >= 25)
                    {
                        // we have not yet seen a binding, create and use
                        if(binding == null)
                            binding = ListBinding.bind(entries, menu.entries,
                                    e -> e.getLabel().toLowerCase().startsWith(filter[0]));

                        // run until no further update was requested
                        while(running || again)
                        {
                            again = false;

                            // text adjusted => previous elements cannot be valid anymore
                            selectedProposal = null;

                            // apply the current filter text
                            String current = inputField.getText();
                            filter[0] = current.substring(0, Math.min(inputField.getCaretPosition(), current.length())).toLowerCase();

                            // The binding predicate reads filter[0], so the array slot must be set
                            // before synchronize().
                            synchronized(this)
                            {
                                binding.synchronize();
                            }

                            // The loop repeats only if again was set in the meantime.
                            running = false;
                        }

                        // on the first update select the entry matching the current text
                        if(delay == INITIAL_DELAY)
                        {
                            // On the first update, the entry whose label equals the raw text
                            // exactly, case-sensitively, is selected on another thread.
                            ExecutionEngine.runInNewThread(() ->
                            {
                                synchronized(this)
                                {
                                    for(int i = 0; i < menu.entries.size(); i++)
                                    {
                                        MenuEntry entry = menu.entries.get(i);

                                        // select with original label
                                        if(entry.getLabel().equals(text))
                                        {
                                            final int index = i;

                                            menu.select(index);

                                            // select only the first match
                                            break;
                                        }
                                    }
                                }
                            });
                        }

                        // show only if any entries remain
                        doShowMenu = !menu.entries.isEmpty();
                    }
                    else
                    {
                        // on the first update show all entries, matching against the complete text
                        if(delay == ProposalManager.INITIAL_DELAY)
                        {
                            // With fewer than 25 entries, the first update shows all of them and
                            // matches against the whole text rather than the part before the
                            // caret.
                            menu.entries.setAll(entries);
                            filterText = text.toLowerCase();
                            doShowMenu = true;
                        }

                        // After the first show, an empty or blank prefix shows the menu without
                        // changing the selection.
                        if(filterText.isBlank() && delay != ProposalManager.INITIAL_DELAY)
                            doShowMenu = true;
                        else
                        {
                            // select the first entry matching the filter text
                            for(int i = 0; i < menu.entries.size(); i++)
                            {
                                MenuEntry entry = menu.entries.get(i);

                                // Case-insensitive prefix match. With no match, doShowMenu stays
                                // false and the menu is hidden.
                                if(entry.getLabel().toLowerCase().startsWith(filterText))
                                {
                                    menu.select(i);

                                    doShowMenu = true;

                                    // select only the first match
                                    break;
                                }
                            }
                        }

                        running = false;
                    }

                    if(doShowMenu)
                    {
                        showMenu();

                        // Any value other than INITIAL_DELAY marks the menu as shown once and ends
                        // the first-update behaviour in both branches.
                        delay = 50;
                    }
                    else
                        hideMenu();

                    // repeat once more if an update was requested meanwhile
                    if(again)
                    {
                        again = false;
                        updateProposals();
                    }
                });
            }
            else
                again = true;
        }
    }
}
