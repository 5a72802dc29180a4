package com.nordania.spatialManager;

import com.jme3.app.SimpleApplication;
import com.jme3.light.DirectionalLight;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

/**
 * This class sets up the scene of the orientation model
 */
public class ModelApplication extends SimpleApplication {

	private String modelPath; // the model to be rendered

	/**
	 * Y is the yaw axis, Z the roll axis and X the pitch axis in model space.
	 */
	Vector3f yawAxis = Vector3f.UNIT_Y;
	Vector3f rollAxis = Vector3f.UNIT_Z;
	Vector3f pitchAxis = Vector3f.UNIT_X;

	/**
	 * 1.57 radians is about a quarter turn, so the model shows 90 degrees of roll and yaw until
	 * setState is first called.
	 */
	private Quaternion rollNext = new Quaternion().fromAngleAxis(1.57f, rollAxis);

	private Quaternion pitchNext = new Quaternion().fromAngleAxis(0, pitchAxis);

	private Quaternion yawNext = new Quaternion().fromAngleAxis(1.57f, yawAxis);


	@Override
	public void simpleInitApp(){


		flyCam.setEnabled(false);
		setDisplayFps(false);
		setDisplayStatView(false);
		setPauseOnLostFocus(false);

		// Choose the model file for the instrument type
		switch (1) {
		// The selector is the constant 1, so the default branch runs and the Spatial model is the
		// one loaded.
		case 3:
			modelPath = "Models/Orientus/orientus.j3o";
			break;
			
		case 4:
			modelPath = "Models/Spatial_Fog/spatialfog.j3o";
			break;
			
		case 5:
			modelPath = "Models/Spatial_Dual/spatialdual.j3o";
			break;		

		case 11:
			modelPath = "Models/Orientus/orientus.j3o";
			break;
			
		case 17:
			modelPath = "Models/Spatial/spatial.j3o";
			break;

		case 23:
			modelPath = "Models/Spatial/spatial.j3o";
			break;

		default:
			modelPath = "Models/Spatial/spatial.j3o";
			break;
		}

		/* Load the model located at modelPath */
		Spatial spatial = assetManager.loadModel(modelPath);

		// Scale the model
		spatial.scale(1f, 1f, 1f);

		// Place the model at the origin
		spatial.setLocalTranslation(0, 0, 0);

		// Attach the model to the rootNode - which controls the orientation of the model
		rootNode.attachChild(spatial);

		/* Process transform*/
		rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));

		// Set up lighting for the model
		DirectionalLight sun = new DirectionalLight();
		sun.setDirection(new Vector3f(-0.1f, -0.7f, -10));

		// Attach the lighting to the rootNode
		rootNode.addLight(sun);

	}

	// Applies the latest orientation in each frame
	@Override
	public void simpleUpdate(float tpf) {
		// The product yaw × pitch × roll applies roll first, then pitch, then yaw to the model.
		rootNode.setLocalRotation( yawNext.mult(pitchNext).mult(rollNext));
	}

	/**
	 * Angles are in radians. Roll and yaw are negated and pitch is not. The new quaternions take
	 * effect on the next frame.
	 */
	public void setState(float roll, float pitch, float yaw) {

		// Convert the roll, pitch and yaw to a quaternion
		rollNext  = new Quaternion().fromAngleAxis(-roll, rollAxis);
		pitchNext = new Quaternion().fromAngleAxis(pitch, pitchAxis);
		yawNext   = new Quaternion().fromAngleAxis(-yaw, yawAxis);

	}

}
