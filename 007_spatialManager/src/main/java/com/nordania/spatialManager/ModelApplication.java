/*
 * Renders a 3D device model in a jMonkeyEngine scene and turns it to match a given roll, pitch and
 * yaw. setState swaps in new quaternions, and each frame simpleUpdate applies their product to the
 * root node, so the model follows the last state set. Camera control, the frame-rate display and
 * pausing on lost focus are switched off.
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
     * Start-up pose before any setState call: roll and yaw a quarter turn (1.57 rad), pitch zero.
     */
    private Quaternion rollNext = (new Quaternion()).fromAngleAxis(1.57f, rollAxis);
    private Quaternion pitchNext = (new Quaternion()).fromAngleAxis(0f, pitchAxis);
    private Quaternion yawNext = (new Quaternion()).fromAngleAxis(1.57f , yawAxis);
    private String modelPath;

    public void simpleInitApp(){
        flyCam.setEnabled(false);
        this.setDisplayFps(false);
        this.setDisplayStatView(false);
        this.setPauseOnLostFocus(false);
        // Model is chosen by the device type this build targets
        switch (28) {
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
            case 16:
                modelPath = "Models/Spatial_Fog/spatialfog.j3o";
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

        Spatial spatial = assetManager.loadModel(modelPath);
        spatial.scale(1.0f, 1.0f, 1.0f);
        spatial.setLocalTranslation(0f, 0f, 0f);
        rootNode.attachChild(spatial);
        // The product yaw times pitch times roll rotates a vector by roll first, then by pitch,
        // then by yaw.
        rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));
        DirectionalLight sun = new DirectionalLight();
        sun.setDirection(new Vector3f(-0.1f, -0.7f, -10.0f));
        rootNode.addLight(sun);
    }

    public void simpleUpdate(float tpf){
    rootNode.setLocalRotation(yawNext.mult(pitchNext).mult(rollNext));
    }

    /**
     * Roll and yaw are negated before use while pitch is kept as given; fromAngleAxis takes the
     * angles in radians.
     */
    public void setState(float roll, float pitch, float yaw) {
        rollNext = (new Quaternion()).fromAngleAxis(- roll, rollAxis);
        pitchNext = (new Quaternion()).fromAngleAxis(pitch, pitchAxis);
        yawNext = (new Quaternion()).fromAngleAxis(- yaw, yawAxis);
    }
}
