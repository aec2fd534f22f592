/*
 * A glue node that only holds the GlueDocument it was built with.
 */
package de.evbenia.core.ui.fx.glue;

public class GlueAuxiliary extends GlueNode {
	private final GlueDocument document;

    public GlueAuxiliary(GlueDocument document) {
        this.document = document;
    }

    public GlueDocument getDocument() {
		return document;
	}
}
