/*
 * Walks a GlueDocument's element tree in depth-first pre-order, starting at the root. When no
 * later element exists, the current element becomes null, and gotoFirstElement restarts the walk.
 */
package de.evbenia.core.ui.fx.glue;

public class GlueCursor {
    private final GlueDocument glueDocument;

    private GlueElement currentElement;

    public GlueCursor(GlueDocument glueDocument) {
        this.glueDocument = glueDocument;
        gotoFirstElement();
    }

    public GlueElement getCurrentElement() {
        return currentElement;
    }

    public final void gotoFirstElement() {
        this.currentElement = glueDocument.getRootElement();
    }

    /**
     * Takes the first child if there is one; otherwise climbs to the nearest ancestor that has a
     * next sibling. Example: root A with children B and C, where B has child D, gives A, B, D, C,
     * null.
     */
    public void moveToNextElement() {
        assert currentElement != null;
        if (currentElement.getChildren().isEmpty()) {
            GlueElement nextElement = currentElement.getNextSibling();
            while (nextElement == null && currentElement.getParent() != null) {
                currentElement = currentElement.getParent();
                nextElement = currentElement.getNextSibling();
            }
            currentElement = nextElement;
        } else {
            currentElement = currentElement.getChildren().get(0);
        }
    }

    /**
     * Like moveToNextElement, but skips the current element's children.
     */
    public void moveToNextSibling() {
        GlueElement nextElement = currentElement.getNextSibling();
        while (nextElement == null && currentElement.getParent() != null) {
            currentElement = currentElement.getParent();
            nextElement = currentElement.getNextSibling();
        }
        currentElement = nextElement;
    }
}
