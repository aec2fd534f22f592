/*
 * Holds a processing instruction as its target and data, and writes it back as XML text on its own
 * header line.
 */
package de.evbenia.core.ui.fx.glue;

/**
 * A processing instruction of a {@link GlueDocument}, such as <code>&lt;?import javafx.scene.control.Label?&gt;</code>.
 */
public class GlueInstruction extends GlueAuxiliary {
    private final String target;

    private final String data;

    public GlueInstruction(GlueDocument document, String target, String data) {
        super(document);
        this.target = target;
        this.data = data;
    }

    @Override
    public String toString() {
        // Null or empty data gives the bare form "<?target?>", with no space before the closing
        // mark.
        return data == null || data.isEmpty() ? "<?" + target + "?>" : "<?" + target + " " + data + "?>";
    }
}
