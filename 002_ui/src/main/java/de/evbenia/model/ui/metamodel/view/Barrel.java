package de.evbenia.model.ui.metamodel.view;

import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.ui.controls.ColorUtil;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Shape3D;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import org.fxyz3d.shapes.Cone;

/**
 * Represents a certain {@link #facade}. The facade corresponds to a type in
 * the meta model.
 */
public class Barrel extends Group {

	/**
	 * Default radius of model elements barrel.
	 */
	public static final double RADIUS = 35;

	/**
	 * Default height of an elements barrel.
	 */
	public static final double HEIGHT = 40;

	/**
	 * Radius of the transparent drag circle.
	 */
	public static final double DRAG_RANGE = 200;

	/** Cylinder body of the barrel. */
	private Shape3D body;

	/**
	 * Transparent plane picking mouse events while the barrel is being moved.
	 */
	private Circle circle;
	/** Type label. */
	private Label label;

	/** Will be used as rotation along Y axis to make label readable from camera position. */
	Rotate toCam = new Rotate(30, new Point3D(0, -1, 0));

	/**
	 * Corresponding type istance.
	 */
	public final TypeFacade facade;

	/** Controller. */
	private MetaModelWindow window;

	/**
	 * Location in plane. Value corresponds to {@link TypeFacade#loc }.
	 */
	public final ObjectProperty<Point2D> loc = new SimpleObjectProperty<>();

	/**
	 * If true, this barrel is currently oriented towards camera or,
	 * more precisely rotated.
	 */
	private boolean orienting;

	/**
	 * If set, the barrel is being moved and the {@link #circle} receives mouse events.
	 * Else false.
	 */
	private boolean isMoving;

	/** 3D coordinates of previous position on 3D circle object. */
	private Point3D vecIni;

	/** Current position on 3D circle during dragging. */
	private Point3D vecPos;

	/** If a child relationship is to be created, this reference points to
	 * the corresponding host type.
	 */
	private Barrel type2;

	/** Created upon mouse press and maintained during drag operation. */
	private static Relation newRel;

	/**
	 * Length of one axis.
	 */
	private static final double AXIS_LENGTH = 100;

	/**
	 * Holds X, Y and Z axes.
	 */
	private final Group axisGroup = new Group();

	public Barrel(final TypeFacade facade, final MetaModelWindow window) {
		super();
		this.window = window;
		setId("mm-type-barrel");
		this.facade = facade;
		this.getProperties()
			.put(DynamicJobContext.ELEMENT_KEY, facade);

		// The listener is added before binding so the first bound value already sets the
		// translation.
		loc.addListener((obs, old, pt) -> {
			setTranslateX(pt.getX());
			setTranslateY(pt.getY());
		});
		loc.bind(facade.centeredLocation);

		final double radius = getRadius();
		body = new Cylinder(radius, HEIGHT);
		body.setId("mm-type-barrel-body");
		// The material uses the color at construction; later color changes do not reach it.
		body.setMaterial(MetaModelWindow.getOrCreateMaterial(facade.color));
		// Turns the cylinder axis onto Z and shifts it, so together with the group transforms its
		// top face lies at z = 0, which isOnTop relies on.
		body.getTransforms()
			.addAll(new Translate(0, 0, -HEIGHT / 2), new Rotate(90, Rotate.X_AXIS));
		label = new Label();
		label.setId("mm-type-barrel-label");
		label.textProperty()
			.bind(new FxWrapper<>(facade.name));
		String color = ColorUtil.adjustColor(facade.color, null)
			.toString();
		// A style is set only when the adjusted color string is not blank.
		if (!color.isBlank()) {
			label.setStyle(color);
		}
		label.setMouseTransparent(true);
		// Measured once with the current text; the centering offset is not updated after a rename.
		Dimension2D size = calculatePrefSize(label);
		final Translate tl = new Translate(-size.getWidth() / 2, 0, -radius - 3);
		label.getTransforms()
			.addAll(new Rotate(-90, Rotate.X_AXIS), toCam, tl);
		getTransforms().addAll(
			new Rotate(180, Rotate.Z_AXIS),
			new Translate(0, 0, HEIGHT / 2));

		getChildren().addAll(body, label);
		final Color fill = new Color(0, 0, 0, 0);
		circle = new Circle(DRAG_RANGE, fill);
		// The invisible circle stays mouse-transparent until a press on the top starts a move,
		// then catches drag events up to DRAG_RANGE around the barrel.
		circle.setTranslateZ(5);
		circle.setMouseTransparent(true);
		getChildren().add(circle);
		try {
			// A NullPointerException while creating the tooltip leaves the barrel without one.
			Tooltip.install(this, EditSupport.createTooltip(label.textProperty()));
		} catch (NullPointerException exc) {
			// No tooltip if it cannot be created.
		}
		hookListeners();
	}

	/**
	 * @return Current radius of representation for type. Barrels are cylinders.
	 */
	public double getRadius() {
		// Half of the extra width widens the radius, for example addWidth 20 gives 45.
		return RADIUS + facade.td.addWidth / 2;
	}

	public StringProperty text() {
		return label.textProperty();
	}

	private void orient() {
		// Guard against nested calls while the angle is being changed.
		if (!orienting) {
			orienting = true;
			final boolean wasMoving = window.barrelMoving;
			window.barrelMoving = true;
			Transform camera = window.camera.getLocalToSceneTransform();
			double currentRotation = window.contentRotation.getAngle();
			Point3D transform = getLocalToSceneTransform().transform(Point3D.ZERO);
			Point3D diff = camera.transform(Point3D.ZERO)
				.subtract(transform);
			Point2D diff2D = new Point2D(diff.getX(), diff.getY());
			// Point2D.angle gives 0 to 180 degrees, so the sign is set from the y direction.
			// Example: diff (0, 10) gives -90, so the label angle becomes -currentRotation.
			double alpha = diff2D.angle(AXIS_LENGTH, 0.0);
			if (diff.getY() > 0) {
				alpha = -alpha;
			}
			toCam.setAngle(-90 - alpha - currentRotation);
			window.barrelMoving = wasMoving;
			orienting = false;
		}
	}

	private Dimension2D calculatePrefSize(final Label label) {
		String currText = label.getText();
		Text text = new Text(currText);
		text.setFont(label.getFont());
		Bounds bnds = text.getLayoutBounds();
		Insets padding = label.getPadding();
		return new Dimension2D(
			bnds.getWidth() + padding.getLeft() + padding.getRight(),
			bnds.getHeight() + padding.getTop() + padding.getBottom());
	}

	private void hookListeners() {
		window.contentRotation.angleProperty()
			.addListener((obs, old, angle) -> orient());
		window.camera.localToSceneTransformProperty()
			.addListener((obs, old, transform) -> orient());
		localToSceneTransformProperty()
			.addListener((obs, old, transform) -> orient());
		setOnMousePressed((MouseEvent me) -> {
			if (facade.isEditEnabled()) {
				window.barrelMoving = true;
				// A press on the top starts moving; elsewhere it starts a relation rubberband.
				// newRel is static, so only one rubberband exists across all barrels.
				isMoving = isOnTop(me);
				if (isMoving) {
					circle.setMouseTransparent(false);
				} else {
					if (newRel == null) {
						newRel = new Relation(this);
					}
				}

			}
			me.consume();
		});

		setOnMouseMoved((MouseEvent me) -> {
			body.setCursor(facade.isEditEnabled() ? (isOnTop(me) ? Cursor.HAND : Cursor.CROSSHAIR) : Cursor.DEFAULT);
		});

		setOnMouseDragged((MouseEvent me) -> {
			if (facade.isEditEnabled()) {
				PickResult pr = me.getPickResult();
				Point3D pt = pr.getIntersectedPoint();
				Node picked = pr.getIntersectedNode();

				if (!isMoving && newRel != null && picked != body) {
					if (picked == window.getMouseEventPane()) {
						if (!((Group) getParent()).getChildren()
							.contains(newRel)) {
							((Group) getParent()).getChildren()
								.add(newRel);
						}
						// Mouse is moving over pane, but is not on barrel for drawing a relation.
						Node pane = picked;
						Bounds bnds = pane.getBoundsInParent();
						// The hit point is in pane coordinates and is shifted by the pane's
						// minimum x and y into parent coordinates.
						double x = pt.getX() + bnds.getMinX();
						double y = pt.getY() + bnds.getMinY();
						newRel.moveRubberband(x, y);
						type2 = null;
					} else {
						// Check that barrel has been hit to connect a relation
						if (picked instanceof Cylinder || picked instanceof Label) {
							picked = picked.getParent();
						}
						// Skips the current target so the rubberband is not moved again to the
						// same barrel.
						if (picked instanceof Barrel && picked != this && picked != type2) {
							type2 = (Barrel) picked;
							newRel.moveRubberband(type2.getTranslateX(), type2.getTranslateY());
						}
					}
				} else if (isMoving) {
					// "Circle" was hit.
					if (picked == circle) {
						vecPos = ((Node) me.getSource()).getLocalToParentTransform()
							.transform(pt);

						// The first drag event only records the start point; deltas come from the
						// previous event.
						if (vecIni != null) {
							double moveX = vecPos.getX() - vecIni.getX();
							double moveY = vecPos.getY() - vecIni.getY();
							// Determine delta to bounds and correct move.
							Bounds bnds = getBoundsInParent();
							final double oldX = bnds.getMinX();
							final double oldY = bnds.getMinY();
							facade.moveLocation(moveX, moveY);
							bnds = getBoundsInParent();
							// If moveLocation shifted the barrel through its bound location, oldX
							// minus the new minX cancels that. Example: oldX 100, new minX 90,
							// moveX 5 adds 15 to the translation.
							setTranslateX(getTranslateX() + moveX + oldX - bnds.getMinX());
							setTranslateY(getTranslateY() + moveY + oldY - bnds.getMinY());
						}
						vecIni = vecPos;
					}
				}
			}
			me.consume();
		});

		addEventHandler(MouseEvent.MOUSE_RELEASED, (me) -> {
			if (facade.isEditEnabled()) {
				window.barrelMoving = false;
				circle.setMouseTransparent(true);

				if (isMoving) {
					isMoving = false;
				} else if (newRel != null) {
					PickResult pr = me.getPickResult();
					Node picked = pr.getIntersectedNode();
					if (picked instanceof Cylinder || picked instanceof Label) {
						picked = picked.getParent();
					}
					// A release over another barrel makes that barrel the host and this one the
					// part.
					if (picked instanceof Barrel && picked != this) {
						((Barrel) picked).facade.createNewRelation(this.facade);
					}
					((Group) getParent()).getChildren()
						.remove(newRel);
				}
				// State is reset only when editing is enabled.
				newRel = null;
				vecIni = null;
				type2 = null;
			}
		});
	}

	/**
	 * Checks mouse event coordinates whether provided event corresponds
	 * to an event affecting the top of a barrel. Movement is only possible if a user
	 * hits the top on a barrel. Else, he creates a new relation to another type.
	 * @param me Mouse event.
	 * @return True, if an attached top has been hit, else false.
	 */
	private boolean isOnTop(final MouseEvent me) {
		// The top face lies at local z = 0, checked with a 0.001 tolerance.
		if (Math.abs(me.getZ()) < 0.001) {
			return true;
		}
		return false;
	}

	private void buildAxes() {
		// Red X axis
		PhongMaterial redMaterial = new PhongMaterial();
		redMaterial.setDiffuseColor(Color.DARKRED);
		redMaterial.setSpecularColor(Color.RED);

		// Green Y axis
		PhongMaterial greenMaterial = new PhongMaterial();
		greenMaterial.setDiffuseColor(Color.DARKGREEN);
		greenMaterial.setSpecularColor(Color.GREEN);

		// Blue Z axis
		PhongMaterial blueMaterial = new PhongMaterial();
		blueMaterial.setDiffuseColor(Color.DARKBLUE);
		blueMaterial.setSpecularColor(Color.BLUE);

		final Axis xAxis = new Axis(AXIS_LENGTH, redMaterial);

		final Axis yAxis = new Axis(AXIS_LENGTH, greenMaterial);
		yAxis.getTransforms()
			.add(new Rotate(90, Rotate.Z_AXIS));

		final Axis zAxis = new Axis(AXIS_LENGTH, blueMaterial);
		zAxis.getTransforms()
			.add(new Rotate(-90, Rotate.Y_AXIS));

		axisGroup.getChildren()
			.addAll(xAxis, yAxis, zAxis);
		getChildren().addAll(axisGroup);
	}

	class Axis extends Group {
		public Axis(final double length, final Material material) {
			final double radius = 4;
			final double height = 10;

			// With length 100 and height 10 the box is 90 long and spans -50 to 40, leaving the
			// end for the cone at 50.
			final Box axis = new Box(length - height, 1.0, 1.0);
			axis.setMaterial(material);
			Translate tb = new Translate(-height / 2, 0);
			axis.getTransforms()
				.add(tb);
			final Cone cone = new Cone(32, radius, height);
			cone.setMaterial(material);
			final Translate tc = new Translate(length / 2, 0);
			final Rotate rx = new Rotate(90);
			cone.getTransforms()
				.addAll(tc, rx);
			this.getChildren()
				.addAll(axis, cone);
		}

	}

	@Override
	public String toString() {
		return new StringBuilder("Barrel[").append(facade.getName())
			.append("]")
			.toString();
	}
}
