package de.evbenia.model.ui.metamodel.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.model.ui.metamodel.control.RelationFacade;

import java.util.function.Consumer;

import javafx.beans.binding.StringExpression;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Cylinder;

/** Represents a relation between 2 entities in the metamodel window.
 * <p>
 * Is built of a cylinder, which is accompanied by terminating cones or cylinders.
 */
public class Relation extends Group {

    /** Thickness of cylinder. */
    public static final double THICKNESS = 2;
    /** Space between cone end and inner wrappers while dragging a line. */
    public static final double END_SELECTION_SPACE = 15;    
    /** Wrapper for pipe in the half. */
    private Cylinder pipe = new Cylinder(THICKNESS, 200);
    /** End nearer to entity 1.*/
    private RelationEnd cone1;
    /** End nearer to entity 2.*/
    private RelationEnd cone2;
    /** Barrel for entity 1.*/
    private Barrel type1;
    /** Barrel for entity 2.*/
    private Barrel type2;
    /** Position of entity 1.*/
    Point2D pt1;
    /** Position of entity 2.*/
    Point2D pt2;
    /** Maps to underlying facade.*/
    public RelationFacade facade;

    // when dragging a rubber band, show two small cones at the 'half' end of line
    /** Indicates low multiplicity at half end while dragging a new line.
     * Only needed when dragging. */
    private RelationEnd cone10;
    /** Indicates high multiplicity at half end while dragging a new line.
     * Only needed when dragging. */
    private RelationEnd cone12;
    
    /** Constructor when wrapping a facade, i.e. when the drawing is complete.
     * @param type1 First entity.
     * @param type2 Second entity.
     * @param facade Wrapped facade.
     */
    public Relation(Barrel type1, Barrel type2, RelationFacade facade) {
        // Runs first so the pipe is always child 0, ahead of the ends.
        this();
        this.type1 = type1;
        this.type2 = type2;
        this.facade = facade;
        // Differs from the id used while dragging, so finished and unconnected relations can be
        // styled apart.
        setId("mm-relation-pipe");
        getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);

        // Both ends must exist before the listeners below run adjustPosition at once. Otherwise no
        // 20-unit end lengths would be reserved.
        cone1 = new RelationEnd(facade, true);
        cone2 = new RelationEnd(facade, false);

        getChildren().addAll(cone1, cone2);

        // anchor relation points to entity points and run adjust positions once
        BindUtils.addAndRunListener(type1.localToParentTransformProperty(), 
                (observable, oldValue, newValue) -> adjustPosition1());
        BindUtils.addAndRunListener(type2.localToParentTransformProperty(), 
                (observable, oldValue, newValue) -> adjustPosition2());
        // The tooltip follows both barrels' texts, giving for example "A-B".
        Tooltip.install(this, EditSupport.createTooltip(text()));
    }

    /** Constructor when creating a new relation, i.e. when dragging.
     * @param type1 First entity.
     */
    public Relation(Barrel type1) {
        // Dragging mode: type2, facade and both ends stay null, so nothing is drawn until
        // moveRubberband sets pt2.
        this();
        this.type1 = type1;
        setId("mm-relation-pipe-unconnected");
        adjustPosition1();
    }    

    /** Common constructor parts. */
    private Relation() {
        pipe.setMaterial(MetaModelWindow.getOrCreateMaterial(Color.DARKBLUE));
        getChildren().add(pipe);
    }
    
    /** Creates a string representing this relation.
     * @return Label.
     */
    private StringExpression text() {
        // Needs type2, so it is only valid for the facade constructor.
        return type1.text().concat("-").concat(type2.text());
    }
    
    /** Check if entity 1 has been moved and readjust its position if necessary. */
    private void adjustPosition1() {
        Point2D loc = new Point2D(type1.getTranslateX(), type1.getTranslateY());
        // pt1 starts null, so the first call always lays out. Later calls skip the layout when the
        // barrel has not moved.
        if (!loc.equals(pt1)) {
            pt1 = loc;
            adjustPosition();
        }
    }

    /** Check if entity 2 has been moved and readjust its position if necessary. */
    private void adjustPosition2() {
        Point2D loc = new Point2D(type2.getTranslateX(), type2.getTranslateY());
        if (!loc.equals(pt2)) {
            pt2 = loc;
            adjustPosition();
        }
    }

    /** Move rubber band when dragging a new link. */
    public void moveRubberband(double x, double y) {
        pt2 = new Point2D(x, y);
        adjustPosition();
    }
    
    /** Readjust the relation position when entity 1 or entity 2 has moved.
     * <p>
     * The relation is built of a center cylinder which represents the "pipe" of an edge
     * and two lids that point to the entities.
     */
    private void adjustPosition() {
        // Both points must be set. In dragging mode that is after the first moveRubberband call.
        if (pt1 != null && pt2 != null) {

            // Calculate length of pipe

            double r1 = type1.getRadius();
            // A rubber band has no second barrel, so the pipe reaches the cursor itself.
            double r2 = type2 != null ? type2.getRadius() : 0;
            double dx = pt2.getX() - pt1.getX();
            double dy = pt2.getY() - pt1.getY();
            double dist = pt1.distance(pt2);
            // A missing end reserves no length.
            double end1 = cone1 != null ? RelationEnd.END_HEIGHT : 0;
            double end2 = cone2 != null ? RelationEnd.END_HEIGHT : 0;
            // Example: dist 200, both radii 30, both ends 20, giving h = 100. Barrels closer than
            // that give h = 0.
            double h = Math.max(0, dist - r1 - end1 - r2 - end2);

            // Translation (position adjust)

            double pct = (h / 2.0 + r1 + end1) / dist;
            // With the example, pct = (50 + 30 + 20) / 200 = 0.5, so the group centre sits at the
            // middle of the visible pipe. The group's Y axis, which is the cylinder axis, is then
            // turned toward entity 2.
            this.setTranslateX(pt1.getX() + dx * pct);
            this.setTranslateY(pt1.getY() + dy * pct);

            // Rotation

            setRotate((dx < 0 ? 1 : -1) * Math.toDegrees(Math.acos(dy/dist)));

            // Pipe length

            pipe.setHeight(h);

            // Adjust cones

            if (cone1 != null)
                cone1.setTranslateY(-(h + end1) / 2.0);

            // Each end sits just past the pipe end. With h 100 and end 20 the offset is ±60.
            if (cone2 != null)
                cone2.setTranslateY((h + end2) / 2.0);
        }
    }
    
    /** Method handling mouse release after dragging a line.
     * @param reverse In or out link.
     * @param consumer Receives the cardinality selected for the completed link.
     */
    public void createEndsToSelect(boolean reverse, Consumer<Integer> consumer) {
        // Offers the two cardinalities other than the current one. Current 2 offers 1 and 0,
        // current 1 offers 2 and 0, current 0 offers 2 and 1.
        int card1 = facade.getCardinality(reverse) == RelationFacade.TO_MANY ? RelationFacade.TO_ONE : RelationFacade.TO_MANY;
        int card2 =  facade.getCardinality(reverse) == RelationFacade.TO_NONE ? RelationFacade.TO_ONE : RelationFacade.TO_NONE;

        // Needs the facade constructor, since facade and both ends are null in dragging mode.
        RelationEnd cone =  reverse == false ? cone2 : cone1;

        cone12 = new RelationEnd(facade, reverse);
        cone12.adaptCardinality(card1);
        cone12.setTranslateY(cone.getTranslateY());
        // Raised along Z at 30 and 15 so both choices sit apart from the real end and from each
        // other, and can be picked separately.
        cone12.setTranslateZ(30.0);
        cone12.setOnMouseReleased(event -> consumer.accept(card1));

        cone10 = new RelationEnd(facade, reverse);
        cone10.adaptCardinality(card2);
        cone10.setTranslateY(cone.getTranslateY());
        cone10.setTranslateZ(15.0);
        cone10.setOnMouseReleased(event -> consumer.accept(card2));

        getChildren().addAll(cone10, cone12);        
    }

    /** Removes small cones at half end when finishing new link, or cancelling. */
    public void cleanup() {
       // Call only after createEndsToSelect. The fields keep their last cones after removal.
       getChildren().removeAll(cone10, cone12); 
    }
}
