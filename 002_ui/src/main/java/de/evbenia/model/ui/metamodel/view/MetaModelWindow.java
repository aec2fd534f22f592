/*
 * Shows a metamodel editor as a 3D JavaFX scene. The controller's visible types and relations are
 * bound into Barrel and Relation nodes inside a content group that scales itself to fit. That
 * group is seen through a camera on a movable trolley, with lights, textured walls, hidden axes
 * and a hidden legend overlay. opened() fetches the controller once, starts the bindings on a new
 * thread and ties undo registration to stage focus; aboutToClose() reverses that. Mouse drags and
 * scrolls move the camera, the content rotation or the camera light within limits that depend on
 * camera distance, and Ctrl shortcuts adjust the lights, toggle overlays or reset the view.
 */
package de.evbenia.model.ui.metamodel.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.RelationFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.startup.StartUpManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.AmbientLight;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

import org.fxyz3d.shapes.Cone;

public class MetaModelWindow extends WorkbenchWindow {

	private static final int WORLD_LENGTH = 1000;
	/**
	 * Used both for wall placement and as the target radius when scaling content: the content's
	 * half-diagonal is fitted into 300 units.
	 */
	private static final int WORLD_ZERO = 300;
	private static final int WORLD_HEIGHT = 300;
	private static final int WORLD_Z_OFFSET = -50;
	/**
	 * The trolley is first translated to (150, 150, 0), and cameraY starts at -150.
	 */
	private static final int TROLLEY_ZERO = 150;
	private static final double CAMERA_NEAR_CLIP = 0.1;
	private static final double CAMERA_FAR_CLIP = 10000.0;
	private static final double CAMERA_HEIGHT_ANGLE = 30.0;
	private static final double CAMERA_ROTATION_ANGLE = 42.0;
	/**
	 * Starting camera Z, and also the farthest point the camera can scroll back to without Ctrl.
	 */
	private static final double CAMERA_INITIAL_DIST = -650.0;
	private static final double AXIS_LENGTH = 300.0;
	private static final double ROTATION_SPEED = 2.0;
	/**
	 * Per-pixel drag factors: the light moves 0.3 units, the camera rotates 0.09 degrees (0.3 ×
	 * 0.3), and the camera depth changes by 0.9 units; a Ctrl drag rotates the content 2 degrees.
	 */
	private static final double TRACK_SPEED = 0.3;

	@FXML
	private Pane gmmArea;

	/**
	 * Root of the SubScene; it holds the world, the trolley, the ambient light and light2.
	 */
	private final Group threeDee = new Group();
	// flat on top of 3D
	private final Pane flat = new AnchorPane();
	// 3D
	private final Group world = new Group();
	/**
	 * The world holds the walls, the axes and the content; the content holds elements plus
	 * contentPane, which getMouseEventPane hands out for mouse handling.
	 */
	private final Group wallGroup = new Group();
	private final Group axisGroup = new Group();
	private final Group content = new Group();
	private final Group elements = new Group();
	private final Pane contentPane = new Pane();
	/**
	 * Uniform scale written by the bounds listener in buildContent; scrolling also reads it to
	 * limit how close the camera may come.
	 */
	public final Scale contentScale = new Scale();

	/**
	 * Carries the camera and light1, so light1 moves and turns with the camera.
	 */
	private final Group trolley = new Group();
	final PerspectiveCamera camera = new PerspectiveCamera(true);
	private final Label legende = new Label();

	final Rotate contentRotation = new Rotate(0.0, Rotate.Z_AXIS);
	private final Rotate cameraRotation = new Rotate(0.0, Rotate.Z_AXIS);
	private final Translate cameraY = new Translate();

	/**
	 * Filled by typeFactory so that relFactory can look up the Barrels at both ends of a relation.
	 */
	private Map<TypeFacade, Barrel> typeCache = new HashMap<>();

	private TransactionalList<Barrel> types = new TransactionalList<>();
	private TransactionalList<Relation> relations = new TransactionalList<>();
	private MMEditorController controller;

	/**
	 * Runs on the FX thread and replaces all element children with the types followed by the
	 * relations; it fires when either bound list invalidates.
	 */
	private InvalidationListener combiner = c -> {
		FXRunner.runLater(() -> {
			ObservableList<Node> children = elements.getChildren();
			LinkedList<Node> nodes = new LinkedList<>(types);
			nodes.addAll(relations);
			children.setAll(nodes);
		});
	};

	/**
	 * Compares by identity, so a Barrel matches only the exact facade instance it was built from.
	 */
	private BiFunction<TypeFacade, Barrel, Boolean> typeMapper = (t, b) -> t == b.facade;
	/**
	 * Caches the new Barrel before returning it, so relations bound later can find it by facade.
	 */
	private Function<TypeFacade, Barrel> typeFactory = facade -> {
		Barrel type = new Barrel(facade, this);
		typeCache.put(facade, type);
		getContributionAdapter().walkThroughTheTree(type);
		return type;
	};

	private BiFunction<RelationFacade, Relation, Boolean> relMapper = (f, r) -> f == r.facade;

	/**
	 * Returns null when either end type has no Barrel in typeCache yet; the types are bound first
	 * in initialize so their Barrels are usually cached already.
	 */
	private Function<RelationFacade, Relation> relFactory = facade -> {
		Barrel t1 = typeCache.get(facade.end1);
		Barrel t2 = typeCache.get(facade.end2);
		if (t1 != null && t2 != null) {
			Relation rel = new Relation(t1, t2, facade);
			getContributionAdapter().walkThroughTheTree(rel);
			return rel;
		}
		return null;
	};

//	package scope
	PointLight light1 = new PointLight(Color.WHITE);
	/**
	 * Dim fixed light whose grey level Ctrl+A and Ctrl+Q raise or lower.
	 */
	PointLight light2 = new PointLight(Color.color(0.1d, 0.1d, 0.1d));

	private boolean resizing;

	// only register when focused
	private final ChangeListener<Boolean> focusListener = (observable, wasFocused, isFocused) -> {
		if (isFocused) {
			UndoService.getDefault().registerUndoManager(controller);
			controller.opened();
		}
	};

	public boolean barrelMoving;
	/**
	 * Last scene coordinates from a press or drag, used to work out the delta of the next drag.
	 */
	double mousePosX;
	double mousePosY;
	
	public MetaModelWindow() {
		contentPane.setId("mm-content-pane");
	}

	/**
	 * initialize must run first because the controller is null until then; the setOn... handlers
	 * replace earlier ones, so repeated opens do not stack handlers.
	 */
	@Override
	protected void opened() {
		initialize();

		controller.setActive(true, true);
		super.opened();

		hookKeyboardListeners();
		hookMouseListeners();
	}

	/**
	 * The controller lookup and list bindings happen only on the first call; the focus listener is
	 * added on every call and is removed again in aboutToClose.
	 */
	private void initialize() {
		if (controller == null) {
			ModelApplicationComponent cmp = (ModelApplicationComponent) StartUpManager.getDefault().getEnv()
					.getComponent(ModelApplicationComponent.class.getSimpleName());

			controller = cmp.getMMEditorController();
			// Publishes the controller on the window node under the IElementManager key.
			getNode().getProperties().put(IElementManager.class, controller);

			ExecutionEngine.runInNewThread(() -> {
				ListBinding.bind(controller.visibleTypes, types, typeFactory, typeMapper);
				ListBinding.bind(controller.visibleRelations, relations, relFactory, relMapper);

				BindUtils.addAndRunListener(types, combiner);
				BindUtils.addAndRunListener(relations, combiner);
			});
		}
		registerUndoManager();
	}

	private void registerUndoManager() {
		BindUtils.addAndRunListener(stage.focusedProperty(), focusListener);
	}

	@Override
	protected void aboutToClose() {
		// The listener is removed before unregistering, so a later focus change cannot register
		// the controller again.
		stage.focusedProperty().removeListener(focusListener);
		UndoService.getDefault().unregisterUndoManager(controller);
		controller.setActive(false, false);
		super.aboutToClose();
	}

	/**
	 * Closing is allowed only when a controller exists and its cleanup succeeds; before the first
	 * open it is always refused.
	 */
	protected boolean canClose() {
		if (controller != null) {
			if (controller.cleanup())
				return true;
		}
		return false;
	}

	/**
	 * Builds the scene graph. resetMovements sets the transforms before the camera is attached,
	 * and flat is added after the SubScene so it is drawn on top of it.
	 */
	protected void initializeContent() {
		resetMovements();

		threeDee.setDepthTest(DepthTest.ENABLE);
		threeDee.getChildren().add(world);
		world.getChildren().addAll(content);
		content.getChildren().addAll(elements, contentPane);

		buildLights();
		buildCamera();
		buildAxes(axisGroup.getChildren(), AXIS_LENGTH);
		axisGroup.setVisible(false);
		world.getChildren().addAll(axisGroup);

		buildWalls();
		buildLegende();
		buildContent();

		// Created with size 0 and a depth buffer; its size then follows gmmArea through the
		// bindings below.
		SubScene subScene = new SubScene(threeDee, 0, 0, true, SceneAntialiasing.BALANCED);
		threeDee.getProperties().put(SubScene.class, subScene);
		subScene.setPickOnBounds(true);
		subScene.setCamera(camera);
		subScene.widthProperty().bind(gmmArea.widthProperty());
		subScene.heightProperty().bind(gmmArea.heightProperty());

		gmmArea.getChildren().addAll(subScene, flat);

	}
	
	
	public Node getMouseEventPane() {
		return contentPane;
	}

	private void resetMovements() {
		// Sets content rotation to 138°, camera rotation to -42°, camera depth to -150 and camera
		// Z to -650, then refreshes the legend.
		contentRotation.setAngle(180.0 - CAMERA_ROTATION_ANGLE);
		cameraRotation.setAngle(CAMERA_ROTATION_ANGLE * -1.0d);
		cameraY.setY(-TROLLEY_ZERO);
		camera.setTranslateZ(CAMERA_INITIAL_DIST);
		updateText();
	}

	private void buildCamera() {
		threeDee.getChildren().add(trolley);
		trolley.getChildren().add(camera);
		// Tilts the camera by 240° about X; both pivots follow the negated trolley Z.
		Rotate cameraAngle = new Rotate(270.0d - CAMERA_HEIGHT_ANGLE, Rotate.X_AXIS);
		cameraAngle.pivotZProperty().bind(trolley.translateZProperty().negate());
		cameraRotation.pivotZProperty().bind(trolley.translateZProperty().negate());
		// Transform order matters: move to the trolley origin, turn about Z, shift by the depth,
		// then tilt.
		trolley.getTransforms().addAll(new Translate(TROLLEY_ZERO, TROLLEY_ZERO, 0), cameraRotation, cameraY, cameraAngle);
		camera.setNearClip(CAMERA_NEAR_CLIP);
		camera.setFarClip(CAMERA_FAR_CLIP);
		// Vertical field of view of 30 degrees.
		camera.setFieldOfView(CAMERA_HEIGHT_ANGLE);
	}

	private void buildLights() {
		// light1 sits at (0, 30, -450) relative to the trolley; light2 sits at world position
		// (-50, -50, 500) next to a 0.3 grey ambient light.
		trolley.getChildren().addAll(light1);
		light1.setTranslateX(0.0);
		light1.setTranslateY(30.0);
		light1.setTranslateZ(-450);
		AmbientLight ambientLight = new AmbientLight(Color.color(0.3d, 0.3d, 0.3d));
		light2.setTranslateX(-50);
		light2.setTranslateY(-50);
		light2.setTranslateZ(500);
		threeDee.getChildren().addAll(ambientLight, light2);
	}

	private void buildAxes(List<Node> list, double length) {
		final PhongMaterial redMaterial = new PhongMaterial();
		redMaterial.setDiffuseColor(Color.DARKRED);
		redMaterial.setSpecularColor(Color.RED);
		
		final PhongMaterial greenMaterial = new PhongMaterial();
		greenMaterial.setDiffuseColor(Color.DARKGREEN);
		greenMaterial.setSpecularColor(Color.GREEN);
		
		final PhongMaterial blueMaterial = new PhongMaterial();
		blueMaterial.setDiffuseColor(Color.DARKBLUE);
		blueMaterial.setSpecularColor(Color.BLUE);

		// Each Axis is built along X; the Y axis is turned 90° about Z and the Z axis -90° about
		// Y.
		Axis xAxis = new Axis(length, redMaterial);
		Axis yAxis = new Axis(length, greenMaterial);
		yAxis.getTransforms().add(new Rotate(90.0, Rotate.Z_AXIS));
		Axis zAxis = new Axis(length, blueMaterial);
		zAxis.getTransforms().add(new Rotate(-90.0, Rotate.Y_AXIS));
		list.addAll(Arrays.asList(xAxis, yAxis, zAxis));
	}

	private void buildWalls() {
		PhongMaterial groundMaterial = new PhongMaterial();
		// A URL without a scheme is resolved as a classpath resource by Image.
		groundMaterial.setDiffuseMap(new Image("fxml/metamodel/ground.png"));
		
		PhongMaterial wallMaterial = new PhongMaterial();
		wallMaterial.setDiffuseMap(new Image("fxml/metamodel/wall.png"));

		// Walls are boxes 1 unit thick. The ground sits at Z = -300 + 300 - 50 = -50 and is
		// centred at (-200, -200).
		Box xWall = new Box(1.0, WORLD_HEIGHT, WORLD_LENGTH);
		Box yWall = new Box(WORLD_LENGTH, 1.0, WORLD_HEIGHT);
		Box zWall = new Box(WORLD_LENGTH, WORLD_LENGTH, 1.0d);
		xWall.setMaterial(wallMaterial);
		yWall.setMaterial(wallMaterial);
		zWall.setMaterial(groundMaterial);

		xWall.setTranslateX(WORLD_ZERO);
		xWall.setTranslateY(-WORLD_ZERO + 100);
		xWall.setTranslateZ(100);
		xWall.getTransforms().add(new Rotate(90, Rotate.X_AXIS));
		yWall.setTranslateY(WORLD_ZERO);
		yWall.setTranslateX(-WORLD_ZERO + 100);
		yWall.setTranslateZ(100);
		zWall.setTranslateZ(-WORLD_ZERO + WORLD_ZERO + WORLD_Z_OFFSET);
		zWall.setTranslateX(-WORLD_ZERO + 100);
		zWall.setTranslateY(-WORLD_ZERO + 100);
		wallGroup.getChildren().addAll(xWall, yWall, zWall);
		world.getChildren().addAll(wallGroup);
	}

	private void buildLegende() {
		legende.setWrapText(true);
		legende.setStyle("-fx-background-color: white");
		updateText();
		// Freezes the minimum size at the preferred size computed from the current text.
		legende.setMinWidth(legende.getPrefWidth());
		legende.setMinHeight(legende.getPrefHeight());
		AnchorPane.setLeftAnchor(legende, 10.0d);
		AnchorPane.setTopAnchor(legende, 10.0d);
		legende.setVisible(false);
		flat.getChildren().add(legende);
		// Lets clicks pass through the overlay to the 3D scene.
		flat.setMouseTransparent(true);
	}

	/**
	 * Shows the current values; the light coordinates are cut to int.
	 */
	private void updateText() {
		legende.setText(new StringBuilder("\n\nContent:\nScale: ").append(content.getScaleX()).append("\nRotation: ")
				.append(contentRotation.getAngle()).append("\n\nCamera:").append("\ncamera rotation: ")
				.append(cameraRotation.getAngle()).append("\ncamera depth: ").append(cameraY.getY())
				.append("\ncamera height: ").append(camera.getTranslateZ()).append("\n\nLight:")
				.append("\ncamera light: ").append((int) light1.getTranslateX()).append(", ")
				.append((int) light1.getTranslateY()).append(", ").append((int) light1.getTranslateZ())
				.toString());
	}

	private void buildContent() {
		// Scale is applied before rotation on the content group.
		content.getTransforms().addAll(contentScale, contentRotation);

		contentPane.setTranslateZ(-20.0d);
		elements.boundsInLocalProperty().addListener((observable, old, bnds) -> {
			// Guards against re-entering while contentPane and the scale are updated in response to a
			// bounds change.
			if (!resizing) {
				resizing = true;
				double width = bnds.getWidth();
				double height = bnds.getHeight();
				// Centers contentPane on the content origin and sizes it like the element bounds;
				// line 339 puts it 20 units toward the camera.
				contentPane.setTranslateX(-width / 2d);
				contentPane.setTranslateY(-height / 2d);
				contentPane.setPrefWidth(width);
				contentPane.setPrefHeight(height);

				// Bounds below 600 count as 600. Example 1200×800: w=600, h=400,
				// sqrt(520000)≈721.1, scale≈0.416. With both sides at most 600:
				// sqrt(180000)≈424.3, so the scale is about 0.707, which is its largest value.
				double w = Math.max(width, 600.0d) / 2.0d;
				double h = Math.max(height, 600.0d) / 2.0d;
				double scale2 = WORLD_ZERO / Math.sqrt(w * w + h * h);
				double scale = Math.min(1, scale2);
				contentScale.setX(scale);
				contentScale.setY(scale);
				contentScale.setZ(scale);

				resizing = false;
			}
		});

	}

	private void hookMouseListeners() {
		// Stores the press position so the first drag delta is measured from it.
		threeDee.setOnMousePressed(me -> {
			mousePosX = me.getSceneX();
			mousePosY = me.getSceneY();
		});

		threeDee.setOnMouseDragged(me -> {
			double mouseOldX = mousePosX;
			double mouseOldY = mousePosY;
			mousePosX = me.getSceneX();
			mousePosY = me.getSceneY();
			double mouseDeltaX = (mousePosX - mouseOldX);
			double mouseDeltaY = (mousePosY - mouseOldY);
			// Alt moves light1 in X and Y, Ctrl rotates the content, and a plain drag orbits and
			// shifts the camera. For example, 10 px right and down turns the camera by -0.9° and
			// raises its depth by 9 before clamping.
			if (me.isAltDown()) {
				light1.setTranslateX(light1.getTranslateX() + mouseDeltaX * TRACK_SPEED);
				light1.setTranslateY(light1.getTranslateY() - mouseDeltaY * TRACK_SPEED);
			} else if (me.isControlDown()) {
				contentRotation.setAngle(contentRotation.getAngle() + mouseDeltaX * ROTATION_SPEED);
			} else {
				double newAlpha = cameraRotation.getAngle() - mouseDeltaX * TRACK_SPEED * TRACK_SPEED;
				newAlpha = getCameraRotation(newAlpha);
				cameraRotation.setAngle(newAlpha);

				double newY = cameraY.getY() + mouseDeltaY * 3.0 * TRACK_SPEED;
				newY = getCameraY(newY);

				cameraY.setY(newY);
			}
			updateText();
		});

		threeDee.setOnScroll(me -> {
			double mouseDeltaY = me.getDeltaY();
			// Alt-scroll moves light1 in depth and consumes the event.
			if (me.isAltDown()) {
				light1.setTranslateZ(light1.getTranslateZ() - mouseDeltaY);
				me.consume();
			} else {
				double z = camera.getTranslateZ();
				double newZ = z - mouseDeltaY;
				// Without Ctrl, Z is kept between -650 and -scale×400+14; at scale 0.5 the upper
				// bound is -186. Ctrl skips the limit.
				if (!me.isControlDown()) {
					newZ = Math.max(CAMERA_INITIAL_DIST, Math.min(newZ, -contentScale.getX() * 400 + 14));
				}
				camera.setTranslateZ(newZ);
				// The rotation and depth limits depend on camera Z, so both are clamped again
				// after every zoom.
				cameraY.setY(getCameraY(cameraY.getY()));
				cameraRotation.setAngle(getCameraRotation(cameraRotation.getAngle()));
			}
			updateText();
		});
	}

	// clamps the camera rotation to a range depending on the camera distance
	private double getCameraRotation(double alpha) {
		// At Z=-650 the range is about -93.0° to 3.3°, which contains the initial -42°.
		double minAlpha = (-camera.getTranslateZ()) * 0.02691 - 110.5;
		double maxAlpha = camera.getTranslateZ() * 0.02629 + 20.4;
		return Math.max(minAlpha, Math.min(alpha, maxAlpha));
	}

	private double getCameraY(double value) {
		// At Z=-650 the depth is kept between -214.5 and 15; when the lower bound would pass 15,
		// 15 wins.
		return Math.min(15.0, Math.max(value, (-camera.getTranslateZ()) * 0.35 - 442));
	}

	private void hookKeyboardListeners() {
		// Installed on the whole scene, and only Ctrl combinations are handled.
		getScene().setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.isControlDown()) {
					double col;
					switch (event.getCode()) {
					case A:
						// The red channel serves as the grey level, moving in steps of 0.05 within
						// 0 to 1.
						col = Math.min(1.0, light2.getColor().getRed() + 0.05);
						light2.setColor(new Color(col, col, col, 1.0));
						break;
					case Q:
						col = Math.max(0.0, light2.getColor().getRed() - 0.05);
						light2.setColor(new Color(col, col, col, 1.0));
						break;
					case L:
						legende.setVisible(!legende.isVisible());
						break;
					case X:
						axisGroup.setVisible(!axisGroup.isVisible());
						break;
					case Z:
						resetMovements();
						break;
					default:
						break;
					}
				}

			}
		});

	}

	class Axis extends Group {
		
		
		public Axis(double length, Material material) {
			double radius = 4;
			double height = 10;
			// The shaft is shortened by the cone height and shifted by -5, so for length 300 it
			// spans -150 to 140 and the cone sits at 150.
			Box axis = new Box(length - height, 1, 1);
			axis.setMaterial(material);
			Translate tb = new Translate(-height / 2.0, 0);
			axis.getTransforms().add(tb);

			Cone cone = new Cone(32, radius, height);
			cone.setMaterial(material);
			Translate tc = new Translate(length / 2, 0);
			Rotate rx = new Rotate(90.0);
			cone.getTransforms().addAll(tc, rx);

			getChildren().addAll(axis, cone);
		}
	}

	/**
	 * Static cache shared by every window, with one material per colour value.
	 */
	private static final Map<Color, PhongMaterial> materials = new HashMap<>();

	public static PhongMaterial getOrCreateMaterial(Color color) {
		PhongMaterial material = materials.get(color);
		if (material == null) {
			material = new PhongMaterial();
			material.setDiffuseColor(color);
			materials.put(color, material);
		}
		return material;
	}

}
