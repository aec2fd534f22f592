package de.evbenia.model.ui.metamodel.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.model.ui.metamodel.control.RelationFacade;

import javafx.scene.Group;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.transform.Rotate;

import org.fxyz3d.shapes.Cone;

/** Represents one end of the relation.
 * <p>
 * Building a relation means building two of these.
 * Those are connected in the center by a cylinder.
 */
public class RelationEnd extends Group {
    /** Radius of cones used for number * ends. */
    private static final int END_RADIUS = 5;
    /** Height of one end. */
    public static final int END_HEIGHT = 20;
    /** Cylinder used for number 1 and number 0 ends. */
    private Cylinder pipe1;
    /** Second cylinder used for number 0 ends. */
    private Cylinder pipe2;
    /** Third cylinder used for number 0 ends. */
    private Cylinder pipe3;
    /** Upper cone used for number * ends. */
    private Cone cone1;
    /** Lower cone used for number * ends. */
    private Cone cone2;
    /** Wrapper pane to enable rotation. */
    private Pane pane = new Pane();
    /** Facade to retrieve property names. */
    public final RelationFacade facade;
    /** Whether this end belongs to the reverse direction. */
    public final boolean reverse;
        
    /** Color used for ends.*/
    private static PhongMaterial material = MetaModelWindow.getOrCreateMaterial(Color.DARKBLUE);
    
    
    /** Instantiate a new end.
     * @param facade Facade used to retrieve property names.
     * @param reverse Reverse-flag for properties.
     */
    public RelationEnd(RelationFacade facade, boolean reverse) {
        this.facade = facade;
        this.reverse = reverse;
        setId("mm-relation-end");
        getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);
        // Turning the pane about Y makes it stand edgewise in the 3D scene. It is 8 wide and 20
        // high, centred by the translates of −4 and −10.
        pane.setRotationAxis(Rotate.Y_AXIS);
        pane.setRotate(-90);
        pane.setPrefWidth(END_RADIUS + 3);
        pane.setTranslateX(-(END_RADIUS + 3) / 2.0);
        pane.setPrefHeight(END_HEIGHT);
        pane.setTranslateY(-END_HEIGHT / 2.0);
        // Picking uses the whole bounds, so the gaps between zero-end segments still react to the
        // mouse.
        setPickOnBounds(true);
        // −1 means show the facade's own cardinality.
        adaptCardinality(-1);        
        Tooltip.install(this, EditSupport.createTooltip(reverse ? facade.name2Prop : facade.name1Prop));
    }
    
    /** Adapt the number of children to the cardinality of this end.
     * @param cardinality Cardinality to show; negative to use the facade's cardinality.
     */
    public void adaptCardinality(int cardinality) {
        // Children change only when the deferred task runs, so right after the constructor the
        // group is empty. If the constructor's call and a later explicit call are both pending,
        // the one that runs last wins, because setAll replaces everything.
        FXRunner.runLater(() -> {
            int card = cardinality < 0 ? facade.getCardinality(reverse) : cardinality;
            switch (card) {
            case RelationFacade.TO_ONE:
                createToOneNodes();
                break;
            case RelationFacade.TO_MANY:
                createToManyNodes();
                break;
            // 0 and every value other than 1 or 2 draw the zero end.
            default:
                createToNoneNodes();
                break;
            }
            // setAll removed the pane, so it has to be added again every time.
            getChildren().add(pane);
        });
    }
    
    /** Building cylinders for 0 multiplicity. */
    private void createToNoneNodes() {
        // END_HEIGHT / 5 is integer division, giving 4. Three 4-high segments at y −8, 0 and 8
        // leave gaps of 4.
        pipe1 = new Cylinder(Relation.THICKNESS, RelationEnd.END_HEIGHT / 5); 
        pipe1.setMaterial(material);
        pipe2 = new Cylinder(Relation.THICKNESS, RelationEnd.END_HEIGHT / 5);
        pipe2.setMaterial(material);
        pipe2.setTranslateY(2 * RelationEnd.END_HEIGHT / 5);
        pipe3 = new Cylinder(Relation.THICKNESS, RelationEnd.END_HEIGHT / 5);
        pipe3.setMaterial(material);
        pipe3.setTranslateY(-2 * RelationEnd.END_HEIGHT / 5);
        getChildren().setAll(pipe1, pipe2, pipe3);
    }    

    /** Building cylinders for 1 multiplicity. */
    private void createToOneNodes() {
        pipe1 = new Cylinder(Relation.THICKNESS, RelationEnd.END_HEIGHT);
        pipe1.setMaterial(material);
        getChildren().setAll(pipe1);
    }

    /** Building cones for * multiplicity. */
    private void createToManyNodes() {
        // The height sign depends on reverse, ±10, so the cones point opposite ways on the two
        // ends. cone2 is shifted by minus its height to sit next to cone1.
        cone1 = new Cone(16, RelationEnd.END_RADIUS, RelationEnd.END_HEIGHT * (reverse ? 0.5 : -0.5));
        cone2 = new Cone(16, RelationEnd.END_RADIUS, RelationEnd.END_HEIGHT * (reverse ? 0.5 : -0.5));
        cone2.setTranslateY(-cone2.getHeight());
        cone1.setMaterial(material);
        cone2.setMaterial(material);
        getChildren().setAll(cone1, cone2);
    }
}
