/*
 * Runs a jME scene that shows a device model whose orientation follows roll, pitch and yaw angles
 * supplied from another thread. setState builds new per-axis quaternions under the object's lock.
 * simpleUpdate, on the render loop, combines them under the same lock each frame, so a frame never
 * mixes angles from two different updates.
 */
package com.nordania.spatialManager;

import com.jme3.app.SimpleApplication;
import com.jme3.light.DirectionalLight;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

public class ModelApplication extends SimpleApplication {
	Vector3f yawAxis = Vector3f.UNIT_Y;
    Vector3f rollAxis = Vector3f.UNIT_Z;
    Vector3f pitchAxis = Vector3f.UNIT_X;
    /**
     * Until setState is first called, the model is turned 1.57 rad about Z and about Y, with no
     * pitch.
     */
    private Quaternion rollNext = new Quaternion().fromAngleAxis(1.57f, rollAxis);
    private Quaternion pitchNext = new Quaternion().fromAngleAxis(0.0f, pitchAxis);
    private Quaternion yawNext = new Quaternion().fromAngleAxis(1.57f, yawAxis);
    private String modelPath;
    
	@Override
	public void simpleInitApp() {
		flyCam.setEnabled(false);
        setDisplayFps(false);
        setDisplayStatView(false);
        setPauseOnLostFocus(false);
       // The device type is fixed here, so the default model is always chosen
       switch(19) {
       case 4:
    	   modelPath = "Models/Spatial_Fog/spatialfog.j3o";
    	   break;
       case 5:
    	   modelPath = "Models/Spatial_Dual/spatialdual.j3o";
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
		// The default branch and cases 17 and 23 all load the same model file.
		Spatial spatial = assetManager.loadModel(modelPath);
		spatial.scale(1f, 1f, 1f);
		spatial.setLocalTranslation(0.0f, 0.0f, 0.0f);
		rootNode.attachChild(spatial);
		// The product yaw*pitch*roll applies roll first, then pitch, then yaw. Setting it here
		// makes the first frame match the initial angles.
		rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));
        DirectionalLight sun = new DirectionalLight();
        sun.setDirection(new Vector3f(-0.1f, -0.7f, -10));
        rootNode.addLight(sun);
	}
	@Override
	public void simpleUpdate(float tpf) {
		synchronized (this) {
			rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));
		}
	}
	public synchronized void setState(float roll, float pitch, float yaw) {
		// Roll and yaw are negated while pitch is used unchanged. For example, a roll of 0.5 rad
		// becomes a -0.5 rad turn about Z.
		rollNext = new Quaternion().fromAngleAxis(-roll, rollAxis);
		pitchNext = new Quaternion().fromAngleAxis(pitch, pitchAxis);
		yawNext = new Quaternion().fromAngleAxis(-yaw, yawAxis);
	}
}
