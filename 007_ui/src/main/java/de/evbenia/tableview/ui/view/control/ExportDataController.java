/*
 * Copies the active tree table area to the system clipboard as tab-separated text, with each row
 * ending in CRLF. A first pass gathers each row as a list of cell texts and records its tree
 * level. A second pass writes the rows out and, when cascade is on, pads the first column with
 * tabs by level. The three boolean properties choose whether there is a heading row, whether rows
 * are indented, and what the item iterator visits. Nothing happens if the active area is not a
 * tree table area.
 */
package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.treetable.TreeItemIterator;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class ExportDataController
{
    public final BooleanProperty withCascade = new SimpleBooleanProperty(true);
    public final BooleanProperty withHeadings = new SimpleBooleanProperty(true);
    public final BooleanProperty takeAll = new SimpleBooleanProperty(true);

    public void exportData()
    {
        final IActivatable activeArea = GeneralUIObservables.activeArea.get();
        if (activeArea instanceof ModelTreeTableArea) {
            final TreeStructure tree = ((ModelTreeTableArea) activeArea).getTree();
            final List<List<String>> lines = new ArrayList<>();
            final List<Integer> levels = new ArrayList<>();

            if (withHeadings.get()) {
                lines.add(CollectionsUtil.map(tree.config.headlines, HeadlineFacade::getName));
                // The heading row gets level 0, so lines and levels stay index-aligned and the
                // headings sit at the outermost indent.
                levels.add(0);
            }

            final TreeItemIterator<LineElement> it = new TreeItemIterator<>(tree.getRoot(), !takeAll.get());
            while (it.hasNext()) {
                final TreeLine line = (TreeLine) it.next();
                final LineElement element = line.getValue();
                // Lines with no value or no context add neither a row nor a level, which keeps
                // both lists at the same index.
                if (element != null && element.ctx != null) {
                    lines.add(CollectionsUtil.map(tree.config.headlines, hl -> {
                        CellElement cell = element.getCell(hl);
                        // A missing cell makes refreshCells build all of this line's cells, so the
                        // cell is looked up again afterwards.
                        if (cell == null) {
                            // create the missing cells of this line
                            tree.cellCreator.refreshCells(line);
                        }
                        cell = element.getCell(hl);
                        String txt = cell.toString();
                        // Texts holding line breaks or tabs are wrapped in double quotes with
                        // inner quotes doubled, so a pasted cell stays whole; for example a"b
                        // followed by a newline becomes "a""b" with the newline inside the quotes.
                        if (txt.contains("\n") || txt.contains("\r") || txt.contains("\t")) {
                            txt = new StringBuilder("\"").append(txt.replaceAll("\\\"", "\\\"\\\"")).append("\"")
                                    .toString();
                        }
                        return txt;
                    }));
                    if (withCascade.get()) levels.add(line.getLevel());
                }
            }

            // maxLevel is the deepest recorded level; for example, levels 0, 1 and 3 give 3.
            int maxLevel = 0;
            for (final Integer level : levels) maxLevel = Math.max(maxLevel, level);

            final StringBuilder sb = new StringBuilder();
            for (int lctr = 0; lctr < lines.size(); lctr++) {
                final List<String> line = lines.get(lctr);
                int cctr = 0;
                final int width = line.size();
                for (final String text : line) {
                    // The first cell is preceded by level tabs and followed by (maxLevel - level)
                    // tabs, so every row has the same number of tabs and later columns line up.
                    // With maxLevel 2 and level 1, the text is a tab, the name and then a tab,
                    // followed by the separator.
                    if (cctr == 0 && withCascade.get()) {
                        int i;
                        for (i = 0; i < levels.get(lctr); i++) sb.append("\t");
                        sb.append(text);
                        for (; i < maxLevel; i++) sb.append("\t");
                    } else sb.append(text);
                    // Cells are separated by a tab, and the last cell of a row ends with CRLF.
                    sb.append(++cctr == width ? "\r\n" : "\t");
                }
            }

            // The clipboard is changed and success is shown only if some text was built.
            if (sb.length() > 0) {
                final Clipboard cb = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(sb.toString());
                cb.setContent(content);
                Logger.showMessage(I18NKeys.exportDialogSuccess);
            }
        }
    }
}
