/*
 * Builds a jMonkeyEngine 3D scene that shows a device model mounted in a wireframe car, with
 * coordinate axes and an antenna model. The scene graph is rootNode → carNode → {car model,
 * spatialNode → device model, axisNode → {axes, antennaNode → antenna model}}, so moving a parent
 * node carries all of its children. updateState stores a new device orientation and antenna offset
 * in fields, and simpleUpdate copies those fields onto the nodes every frame. A ChaseCamera orbits
 * carNode, and the single directional light is re-aimed each frame from the camera angles. All
 * angles passed to getQuaternion are in degrees.
 */
package com.nordania.spatialManager;

import com.jme3.app.SimpleApplication;
import com.jme3.input.ChaseCamera;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Dome;

public class AlignmentModelApplication extends SimpleApplication {

	private Node axisNode;
	private Node carNode;
	private Node spatialNode;
	private Node antennaNode;

	/**
	 * Pose state that simpleUpdate applies to the matching nodes each frame; initialiseNodes sets
	 * every rotation to identity and every translation to zero, except axisRotation.
	 */
	private Quaternion axisRotation;
	private Quaternion carRotation;
	private Quaternion spatialRotation;
	private Quaternion antennaRotation;

	private Vector3f axisTranslation;
	private Vector3f carTranslation;
	private Vector3f spatialTranslation;
	private Vector3f antennaTranslation;

	private String modelPath;

	DirectionalLight sun;
	ChaseCamera chaseCam;

	@Override
	public void simpleInitApp() {

		flyCam.setEnabled(false);

		setDisplayFps(false);
		setDisplayStatView(false);

		setPauseOnLostFocus(false);
		initialiseNodes();

		// Multiplier on the device model's scale: the default branch halves it, so the model is
		// scaled by 2.5/50 × 0.5 = 0.025 instead of 0.05.
		float deviceScale = 1.0F;
		// Device type code: 4 selects the Spatial FOG model, 5 the Spatial Dual model
		switch (19) {
		case 4:
			modelPath = "Models/Spatial_Fog/spatialfog.j3o";
			break;
		case 5:
			modelPath = "Models/Spatial_Dual/spatialdual.j3o";
			break;
		default:
			deviceScale = 0.50F;
			modelPath = "Models/Spatial/spatial.j3o";
			break;
		}

		Spatial car = assetManager.loadModel("Models/Car/car.j3o");
		Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
		mat.getAdditionalRenderState().setWireframe(true);
		mat.setColor("Color", ColorRGBA.Gray);
		car.setMaterial(mat);
		car.scale(3.f / 10);

		// Spatial
		Spatial spatialUnit = assetManager.loadModel(modelPath);
		spatialUnit.scale(2.5f / 50 * deviceScale);
		// Half turn about Y so the device model faces the opposite way inside spatialNode.
		spatialUnit.setLocalRotation(getQuaternion(0, 180, 0));

		// Antenna
		Spatial antenna = assetManager.loadModel("Models/Antenna/antenna.j3o");
		antenna.setLocalRotation(getQuaternion(-90, 0, 0));
		antenna.scale(2.0f / 100);

		// carNode must be attached before the chase camera is added to it, because the camera
		// follows this node.
		rootNode.attachChild(carNode);
		carNode.attachChild(car);

		carNode.attachChild(spatialNode);
		carNode.attachChild(axisNode);

		axisNode.attachChild(getCoordinateAxes());
		axisNode.attachChild(antennaNode);

		spatialNode.attachChild(spatialUnit);
		antennaNode.attachChild(antenna);

		// The near plane of 0.001 keeps the small, scaled-down models from being clipped when the
		// camera zooms in to its 0.001 minimum distance.
		cam.setFrustumPerspective(45f, (float) cam.getWidth() / cam.getHeight(), 0.001f, 500f);

		chaseCam = new ChaseCamera(cam, inputManager);
		chaseCam.setRotationSpeed(3);
		chaseCam.setZoomSensitivity(0.1f);
		chaseCam.setMinDistance(0.001f);
		chaseCam.setMaxDistance(10);
		chaseCam.setDefaultDistance(0.82f);
		// Default orbit angles are in radians: 0.468 rad is about 26.8° of elevation and −0.965
		// rad is about −55.3° around the vertical axis.
		chaseCam.setDefaultVerticalRotation(0.46793473f);
		chaseCam.setDefaultHorizontalRotation(-0.9648435f);
		carNode.addControl(chaseCam);

		flyCam.setEnabled(false);

		sun = new DirectionalLight();
		sun.setDirection(new Vector3f(-1, 0, 0));
		rootNode.addLight(sun);
	}

	@Override
	public void simpleUpdate(float tpf) {

		// Re-applies the pose fields every frame, so a change made by updateState shows up on the
		// next update without touching the nodes directly.
		carNode.setLocalTranslation(carTranslation);
		carNode.setLocalRotation(carRotation);

		spatialNode.setLocalTranslation(spatialTranslation);
		spatialNode.setLocalRotation(spatialRotation);

		antennaNode.setLocalTranslation(antennaTranslation);
		antennaNode.setLocalRotation(antennaRotation);

		// Turns the base light direction (−1,0,0) by the camera's orbit angles, converted from
		// radians to degrees for getQuaternion, so the light follows the view. For example, a
		// horizontal rotation of −0.965 rad gives a yaw of +55.3°.
		Vector3f v = new Vector3f(-1, 0, 0);
		Quaternion q = getQuaternion(0, (float) (-chaseCam.getHorizontalRotation() * 180 / Math.PI), (float) (chaseCam.getVerticalRotation() * 180 / Math.PI));
		q.mult(v, v);	
		sun.setDirection(v);
	}

	public void updateState(float spatialRoll, float spatialPitch, float spatialHeading, float antennaTranslationX, float antennaTranslationY, float antennaTranslationZ) {
		
		// Pitch and heading are negated and mapped to the X and Y arguments, and roll goes
		// unchanged to Z. The result is only stored here; simpleUpdate puts it on spatialNode.
		spatialRotation = getQuaternion(-spatialPitch, -spatialHeading, spatialRoll);

		// Antenna offsets are scaled by 28/45 ≈ 0.622, so an input of 1.0 on X places the antenna
		// 0.622 scene units along X of the axis frame.
		float antennaScale = 28.0f/45.0f;
		antennaTranslation = new Vector3f(antennaTranslationX*antennaScale, antennaTranslationY*antennaScale, antennaTranslationZ*antennaScale);
	}

	private void initialiseNodes() {

		axisNode = new Node("axisPivot");
		// The axis frame is turned 90° about X and 90° about Z relative to the car; the antenna
		// node inherits this turn.
		axisRotation = getQuaternion(90, 0, 90);
		axisTranslation = new Vector3f(0, 0, 0);
		axisNode.setLocalRotation(axisRotation);
		axisNode.setLocalTranslation(axisTranslation);

		// car node
		carNode = new Node("carPivot");
		carRotation = getQuaternion(0, 0, 0);
		carTranslation = new Vector3f(0, 0, 0);
		carNode.setLocalRotation(carRotation);
		carNode.setLocalTranslation(carTranslation);

		// spatial node
		spatialNode = new Node("spatialPivot");
		spatialRotation = getQuaternion(0, 0, 0);
		spatialTranslation = new Vector3f(0, 0, 0);
		spatialNode.setLocalTranslation(spatialTranslation);
		spatialNode.setLocalRotation(spatialRotation);

		// antenna node
		antennaNode = new Node("antennaPivot");
		antennaRotation = getQuaternion(0, 0, 0);
		antennaTranslation = new Vector3f(0, 0, 0);
		antennaNode.setLocalRotation(antennaRotation);
		antennaNode.setLocalTranslation(antennaTranslation);
	}

	private Node getCoordinateAxes() {
		Node node = new Node("coordinateAxesPivot");

		addArrow(node, "x");
		addArrow(node, "y");
		addArrow(node, "z");

		return node;
	}

	private void addArrow(Node parent, String s) {
		// a is the shaft radius (0.025) and b the arrow length (1.5); the cone radius (5a = 0.125)
		// and base radius (4.8a = 0.12) are derived from a.
		float a = 0.025f;
		float b = 1.5f;

		float x = 0;
		float y = 0;
		float z = 0;

		ColorRGBA colour = ColorRGBA.Red;
		// Picks a unit direction and colour from the axis name; any name other than x, y or z
		// returns before anything is attached.
		if (s.equals("x")) {
			x = 1;
			colour = ColorRGBA.Red;
		} else if (s.equals("y")) {
			y = 1;
			colour = ColorRGBA.Green;
		} else if (s.equals("z")) {
			z = 1;
			colour = ColorRGBA.Blue;
		} else
			return;

		// The cylinder is built along local Z, so the x and y shafts are turned onto their axis
		// and moved to b/2 = 0.75 so that they run from the origin to 1.5.
		Cylinder line = new Cylinder(100, 100, a, b, true);

		Geometry g = new Geometry(s + "Line", line);
		Material mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
		mat.setBoolean("UseMaterialColors", true);
		mat.setColor("Ambient", colour);
		mat.setColor("Diffuse", colour);
		g.setMaterial(mat);

		Node lineNode = new Node();
		// For y the −90° turn about X maps local Z onto +Y; for x the 90° turn about Y maps Z onto
		// +X; z needs no turn.
		lineNode.setLocalRotation(getQuaternion(-y * 90, x * 90, 0));
		lineNode.setLocalTranslation(new Vector3f(x * b / 2, y * b / 2, z * b / 2));
		lineNode.attachChild(g);
		parent.attachChild(lineNode);

		// A two-plane Dome forms a cone that points along its local +Y; coneNode turns it onto the
		// arrow's axis (90° about X for z, −90° about Z for x) and places it at the tip, distance
		// b.
		Dome cone = new Dome(Vector3f.ZERO, 2, 32, 5 * a, false);

		g = new Geometry(s + "Cone", cone);
		mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
		mat.setBoolean("UseMaterialColors", true);
		mat.setColor("Ambient", colour);
		mat.setColor("Diffuse", colour);
		g.setMaterial(mat);

		Node coneNode = new Node();
		coneNode.setLocalRotation(getQuaternion(z * 90, 0, -x * 90));
		coneNode.setLocalTranslation(new Vector3f(x * b, y * b, z * b));
		coneNode.attachChild(g);
		parent.attachChild(coneNode);

		// A thin closed disc that caps the open bottom of the cone; it uses the shaft's rotation,
		// so it lies across the arrow at the tip.
		Cylinder coneBase = new Cylinder(100, 32, a * 4.8f, 0.01f, true);

		g = new Geometry(s + "ConeBase", coneBase);
		mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
		mat.setBoolean("UseMaterialColors", true);
		mat.setColor("Ambient", colour);
		mat.setColor("Diffuse", colour);
		g.setMaterial(mat);

		Node coneBaseNode = new Node();
		coneBaseNode.setLocalRotation(getQuaternion(-y * 90, x * 90, 0));
		coneBaseNode.setLocalTranslation(new Vector3f(x * b, y * b, z * b));
		coneBaseNode.attachChild(g);
		parent.attachChild(coneBaseNode);

	}

	/**
	 * Attaches the mesh to the node as a wireframe, unlit geometry in the given colour and returns
	 * that geometry.
	 */
	private Geometry putShape(Mesh shape, Node node, ColorRGBA color) {
		Geometry g = new Geometry("coordinate axis", shape);
		Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
		mat.getAdditionalRenderState().setWireframe(true);
		mat.setColor("Color", color);
		g.setMaterial(mat);
		node.attachChild(g);
		return g;
	}

	/**
	 * Converts degrees to radians and multiplies the rotations as Y·X·Z, so when applied to a
	 * vector the Z turn acts first, then X, then Y.
	 */
	private Quaternion getQuaternion(float x, float y, float z) {
		return new Quaternion().fromAngleAxis(FastMath.PI * y / 180, Vector3f.UNIT_Y)
				.mult(new Quaternion().fromAngleAxis(FastMath.PI * x / 180, Vector3f.UNIT_X))
				.mult(new Quaternion().fromAngleAxis(FastMath.PI * z / 180, Vector3f.UNIT_Z));

	}

}
