/*
 * Creates a new metamodel type at the clicked position and records it as an undoable transaction.
 * execute adds the click point to the anchor node's top-left in its parent, counting any missing
 * value as 0, and uses the job parameters as the name. createNewType builds the type, adds it to
 * the controller's type list and commits this transaction; undo and redo then flip the type's
 * deleted flag.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.ColorUtil;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;

public class CreateNewMMTypeTransaction extends Transaction implements ITypeTransaction {

    public static final CommandType COMMAND = new CommandType(CreateNewMMTypeTransaction.class);
    private TypeFacade type;

    /**
     * Example: click at (10, 20) on an anchor whose bounds start at (100, 50) gives x 110 and y
     * 70; with no anchor it is just (10, 20).
     */
    public synchronized void execute (JobContext ctx) {
        var controller = (MMEditorController) ctx.getElementManager();
        Node anchor = ctx.getAnchor();
        Bounds bnds = anchor!=null ? anchor.getBoundsInParent() : null;
        Point2D clickedAt = ctx.getClickedAt();
        double x = ((clickedAt!=null ? clickedAt.getX() : 0) + (bnds!=null ? bnds.getMinX() : 0));
        double y = ((clickedAt!=null ? clickedAt.getY() : 0) + (bnds!=null ? bnds.getMinY() : 0));
        // ctx.params is passed as the type name and may be null or blank.
        createNewType(controller, x, y, ctx.params);
    }
    
    private void createNewType (MMEditorController controller, double x, double y, String name) {
        this.type = new TypeFacade(controller, null);
        // A blank name takes the localized default text; setting it makes it unique among the
        // types, e.g. "NewType_#2".
        type.name.set(name == null || name.isBlank() ? I18NKeys.newTypeName.getText() : name);
        // The offset is truncated to int before translating, e.g. x 110.7 becomes 110.
        type.setLocation(controller.getCenterOfBoundingBox().getCopy().translate((int) x, (int) y));
        type.isNew = true;
        type.color = ColorUtil.nextColor();
        // The type is added to allTypes before the transaction is committed.
        controller.allTypes.add(type);
        controller.addAndCommitTransaction(this);
    }
    

    @Override
    public TypeFacade getType () {
        return type;
    }

    public II18nMsg getMsg () {
        return new I18NMessage(TypeChangeEvent.created, type.name);
    }

    public void undo () {
        type.setDeleted(true);
    }

    public void redo () {
        type.setDeleted(false);
    }


}
