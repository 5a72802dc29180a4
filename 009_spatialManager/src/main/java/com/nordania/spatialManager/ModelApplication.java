/*
 * Shows a 3D model in a jMonkeyEngine scene and turns it to the latest roll, pitch and yaw.
 * simpleInitApp loads the model and a light. setState stores the angles as three quaternions, and
 * simpleUpdate composes them onto the root node every frame.
 */
package com.nordania.spatialManager;

import com.jme3.app.SimpleApplication;
import com.jme3.light.DirectionalLight;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

public class ModelApplication extends SimpleApplication {
	Vector3f yawAxis = Vector3f.UNIT_Y, rollAxis = Vector3f.UNIT_Z, pitchAxis = Vector3f.UNIT_X;

	/**
	 * Starts at about 90 degrees (1.57 rad) about the roll and yaw axes with zero pitch, until
	 * setState is called.
	 */
	private Quaternion rollNext = new Quaternion().fromAngleAxis(1.57f, rollAxis);
	private Quaternion pitchNext = new Quaternion().fromAngleAxis(0, pitchAxis);
	private Quaternion yawNext = new Quaternion().fromAngleAxis(1.57f, yawAxis);

	private String modelPath;

	public void simpleInitApp() {
		flyCam.setEnabled(false);
		setDisplayFps(false);
		setDisplayStatView(false);
		setPauseOnLostFocus(false);

		// device type is fixed at build time
		switch (26) {
		case 3: // Orientus
			modelPath = "Models/Orientus/orientus.j3o";
			break;
		case 4: // Spatial/Fog
			modelPath = "Models/Spatial_Fog/spatialfog.j3o";
			break;
		case 5: // Spatial/Dual
			modelPath = "Models/Spatial_Dual/spatialdual.j3o";
			break;
		case 11:
			modelPath = "Models/Orientus/orientus.j3o";
			break;
		case 16:
			modelPath = "Models/Spatial_Fog/spatialfog.j3o";
			break;
		case 17:
		case 23:
			modelPath = "Models/Spatial/spatial.j3o";
			break;
		default:
			modelPath = "Models/Spatial/spatial.j3o";
		}

		Spatial model = assetManager.loadModel(modelPath);

		model.scale(1f, 1f, 1f);
		model.setLocalTranslation(0, 0, 0);

		rootNode.attachChild(model);
		rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));

		DirectionalLight sun = new DirectionalLight();
		sun.setDirection(new Vector3f(-0.1f, -0.7f, -10.0f));
		rootNode.addLight(sun);
	}

	public void simpleUpdate(float tpf) {
		rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));
	}

	public void setState(float roll, float pitch, float yaw) {
		// Roll and yaw are negated before use; angles are radians, as fromAngleAxis takes them.
		rollNext = new Quaternion().fromAngleAxis(-roll, rollAxis);
		pitchNext = new Quaternion().fromAngleAxis(pitch, pitchAxis);
		yawNext = new Quaternion().fromAngleAxis(-yaw, yawAxis);
	}
}
