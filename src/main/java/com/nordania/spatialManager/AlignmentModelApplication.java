/*
 * Renders a jME3 scene of a wireframe car carrying a device model, an axis triad, and optional
 * markers for antenna, odometer and external offsets. createJmeCanvas builds the settings and
 * starts a canvas context, and the engine then calls simpleInitApp to build the scene graph once
 * OpenGL 2.0 is confirmed. redraw and updateState only store the new choice, rotation and offsets
 * in fields; simpleUpdate copies them onto the pivot nodes every frame and turns the light to
 * follow the chase camera. The initialised flag lets both methods be called before the scene
 * exists, and simpleInitApp ends by applying the stored showOffsets through redraw.
 */
package com.nordania.spatialManager;

import com.jme3.app.SimpleApplication;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.input.ChaseCamera;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Caps;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Dome;
import com.jme3.scene.shape.Sphere;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Collection;

public class AlignmentModelApplication extends SimpleApplication {

    /**
     * Pivots: carNode hangs from rootNode, spatialNode and axisNode hang from carNode, and
     * antennaNode, odometerNode and externalNode hang from axisNode only while updateVisibility
     * attaches them.
     */
    private Node axisNode;
    private Node carNode;
	private Node spatialNode;
	private Node antennaNode;
	private Node odometerNode;
	private Node externalNode;
	private BitmapText warningLabel;

	/**
	 * Angles are degrees for getQuaternion, which turns about Z, then X, then Y, so local x ends
	 * on world +Z, y on world −X and z on world −Y (down in jME's Y-up world).
	 */
	private Quaternion axisRotation = getQuaternion(90.0f,0.0f,90.0f);
	private Quaternion carRotation = getQuaternion(0.0f, 0.0f, 0.0f);
	private Quaternion spatialRotation = getQuaternion(0.0f, 0.0f, 0.0f);
	private Quaternion antennaRotation = getQuaternion(0.0f, 0.0f, 0.0f);
	private Quaternion odometerRotation = getQuaternion(0.0f, 0.0f, 0.0f);
	private Quaternion externalRotation = getQuaternion(0.0f, 0.0f, 0.0f);
	
	/**
	 * These fields are only reassigned, never mutated, so sharing the ZERO constant is not altered
	 * by this class.
	 */
	private Vector3f axisTranslation = Vector3f.ZERO;
	private Vector3f carTranslation = Vector3f.ZERO;
	private Vector3f spatialTranslation = Vector3f.ZERO;
	private Vector3f antennaTranslation = Vector3f.ZERO;
	private Vector3f odometerTranslation = Vector3f.ZERO;
	private Vector3f externalTranslation = Vector3f.ZERO;
	
	private String modelPath;

	private DirectionalLight sun;

	private ChaseCamera chaseCam;

	private Spatial deviceModel;

	/**
	 * Null when run from main; every use checks for null or falls back to a default.
	 */
	private AlignmentConfiguration alignmentConfiguration;

	/**
	 * Set only at the end of a successful simpleInitApp, so it stays false when OpenGL 2.0 is
	 * missing.
	 */
	private boolean initialised;

	/**
	 * Kept so a redraw requested before initialisation is applied by simpleInitApp.
	 */
	private boolean showOffsets;
	
	/**
	 * Stores the configuration, then builds the settings, creates and starts a canvas and returns
	 * its context for embedding; settings must be set before createCanvas so the context is built
	 * with them.
	 */
	public JmeCanvasContext createJmeCanvas (AlignmentConfiguration alignmentConfiguration) {
		this.alignmentConfiguration = alignmentConfiguration;

		AppSettings settings = new AppSettings(true);

		settings.setRenderer(AppSettings.LWJGL_OPENGL2);
	
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		DisplayMode[] modes = device.getDisplayModes();
		// Refresh rate and bit depth come from the first mode the default screen lists, and stay
		// at the defaults when it lists none.
		if (modes.length > 0) {
			settings.setFrequency(modes[0].getRefreshRate());
			settings.setBitsPerPixel(modes[0].getBitDepth());
		}
		settings.setStencilBits(0);
		settings.setDepthBits(16);
		settings.setSamples(1);
		settings.setTitle("Alignment Model Application");
		settings.setAudioRenderer(null);
		settings.setFrameRate(30);

		setSettings(settings);
		setShowSettings(false);
		createCanvas();

		startCanvas();

		JmeCanvasContext ctx = (JmeCanvasContext) getContext();

		// Registers this application as the context's listener, so its init, update and
		// handleError callbacks are the ones invoked.
		ctx.setSystemListener(this);

		return ctx;
	}
	
    @Override
    public void simpleInitApp() {

    	Collection<Caps> caps = renderer.getCaps();
    	// Without OpenGL 2.0 the configuration is told to disable the model and no scene is built.
    	if(!caps.contains(Caps.OpenGL20)){
    		if(alignmentConfiguration != null) alignmentConfiguration.disableModel();    		
    		return;
    	}
    	
        flyCam.setEnabled(false);
        setDisplayFps(false);
        setDisplayStatView(false);
        setPauseOnLostFocus(false);
        
        viewPort.setBackgroundColor(ColorRGBA.DarkGray.mult(0.5f));

        // Nodes are built first so the loaded pieces can attach to them, taking any values
        // updateState stored earlier.
        initialiseNodes();
        
        Spatial car = assetManager.loadModel("Models/car.j3o");
        Material carMaterial = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        carMaterial.getAdditionalRenderState().setWireframe(true);
        carMaterial.setColor("Color", ColorRGBA.Gray);
        car.setMaterial(carMaterial);
        car.scale(0.3f);
        
        Spatial antenna = assetManager.loadModel("Models/antenna.j3o");
        antenna.scale(1.5f);

        Sphere odometerSphere = new Sphere(10, 10, 0.04f);
        Geometry odometer = new Geometry("Odometer Sphere", odometerSphere);
        Material odometerMaterial = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
        odometerMaterial.setBoolean("UseMaterialColors", true);
        odometerMaterial.setColor("Diffuse", ColorRGBA.Orange.mult(0.5f));
        odometer.setMaterial(odometerMaterial);

        Sphere externalSphere = new Sphere(10, 10, 0.04f);
        Geometry external = new Geometry("External Sphere", externalSphere);
        Material externalMaterial = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
        externalMaterial.setBoolean("UseMaterialColors", true);
        externalMaterial.setColor("Diffuse", ColorRGBA.Magenta.mult(0.5f));
        external.setMaterial(externalMaterial);

        // Everything hangs under carNode so the camera control orbits the whole assembly; offsets
        // under axisNode are expressed in the axis frame rather than the car's.
        rootNode.attachChild(carNode);
        carNode.attachChild(car);
        carNode.attachChild(spatialNode);
        carNode.attachChild(axisNode);
        axisNode.attachChild(getCoordinateAxes());
        axisNode.attachChild(odometerNode);
        axisNode.attachChild(externalNode);
        antennaNode.attachChild(antenna);
        odometerNode.attachChild(odometer);
        externalNode.attachChild(external);

        // The 0.001 near plane keeps the small model from being clipped when zoomed to the 0.2
        // minimum distance.
        cam.setFrustumPerspective(45f, (float)cam.getWidth()/cam.getHeight(), 0.001f, 500f);
        chaseCam = new ChaseCamera(cam, inputManager);
        chaseCam.setRotationSpeed(3);
        chaseCam.setZoomSensitivity(0.1f);
        chaseCam.setMinDistance(0.2f);
        chaseCam.setMaxDistance(10f);
        chaseCam.setDefaultDistance(1f);
        chaseCam.setDefaultVerticalRotation(0.45f);
        chaseCam.setDefaultHorizontalRotation(-0.95f);
        carNode.addControl(chaseCam);
        
        flyCam.setEnabled(false);
        
        // The lit materials need this light; its direction is replaced every frame in
        // simpleUpdate.
        sun = new DirectionalLight();
        sun.setColor(ColorRGBA.White.mult(2f));
        sun.setDirection(new Vector3f(-1, 0f, 0));
        rootNode.addLight(sun);

        BitmapFont font = assetManager.loadFont("Interface/Fonts/Default.fnt");
        warningLabel = new BitmapText(font);
        warningLabel.setSize(font.getCharSet().getRenderedSize());
        warningLabel.setColor(ColorRGBA.White);
        warningLabel.setText("Not to Scale");
        guiNode.attachChild(warningLabel);
        
        // The flag must be set before redraw, which otherwise does nothing; this loads the device
        // model and applies the stored showOffsets.
        initialised = true;
        
        redraw(showOffsets);
    }
	
	@Override
    public void simpleUpdate(float tpf) {

        // Pushing the fields each frame means updateState only has to replace them; odometer and
        // external pivots take translation only.
        carNode.setLocalTranslation(carTranslation);
        carNode.setLocalRotation(carRotation);
        spatialNode.setLocalTranslation(spatialTranslation);
        spatialNode.setLocalRotation(spatialRotation);
        antennaNode.setLocalTranslation(antennaTranslation);
        antennaNode.setLocalRotation(antennaRotation);
        odometerNode.setLocalTranslation(odometerTranslation);
        externalNode.setLocalTranslation(externalTranslation);

        // The light starts along −X, is turned about Z by the camera's vertical angle, then about
        // Y by the negated horizontal angle; at 0 and 0 it stays (−1, 0, 0).
        float horizontalRotation = chaseCam.getHorizontalRotation();
		float verticalRotation = chaseCam.getVerticalRotation();
        float distance = chaseCam.getDistanceToTarget();
        Vector3f v = new Vector3f(-1,0,0);
        Quaternion q = getQuaternion(0.0f, (float)Math.toDegrees(-horizontalRotation), (float)Math.toDegrees(verticalRotation));
        q.mult(v, v);
        sun.setDirection(v);
        
        int margin = 5;
        // GUI coordinates start bottom-left, so this pins the label 5 px in from the bottom-right
        // corner; with width 800 and line width 80, x is 715.
        warningLabel.setLocalTranslation(settings.getWidth() - warningLabel.getLineWidth() -5, warningLabel.getLineHeight() + 5, 0);
    }
	
	@Override
    public void handleError(String errMsg, Throwable t) {
		// Only acts while the configuration shows the model: it prints the message and disables
		// the model; otherwise the error is ignored.
		if(alignmentConfiguration != null && alignmentConfiguration.showModel){
			System.out.println("JME3 Error: " + t.getMessage());
	    	alignmentConfiguration.disableModel();    		    
		}
    }

	public void redraw(boolean showOffsets) {
		this.showOffsets = showOffsets;

		if(initialised){
	        // The old model is removed before a new one is loaded, so spatialNode holds one device
	        // model from this method.
	        if(deviceModel != null && spatialNode.hasChild(deviceModel)){
	        	spatialNode.detachChild(deviceModel);
	        }
	
	        float deviceScale = 1.0f;
	        // The device id is truncated to int. Ids not listed, and main's run without a
	        // configuration, fall back to the spatial model at scale 3.
	        switch(alignmentConfiguration == null ? 0 : (int)alignmentConfiguration.main.deviceInformation.getDeviceId()){
	            case 3:
	            case 11:
	            	deviceScale = 3.0f;
	            	modelPath = "Models/orientus.j3o";
	            	break;
	
	            case 4:
	            case 16:
	            	deviceScale = 1.6f;
	            	modelPath = "Models/spatial_fog_dual.j3o";
	            	break;
	
	            case 5:
	            	deviceScale = 1.5f;
	            	modelPath = "Models/spatial_dual.j3o";
	            	break;
	
	            case 17:
	            	deviceScale = 3.0f;    	
	            	modelPath = "Models/motus.j3o";
	            	break;
	            	
	            case 26:
	            	deviceScale = 2.0f;    	
	            	modelPath = "Models/certus.j3o";
	            	break;
	
	            case 28:
	            	deviceScale = 1.2f;    	
	            	modelPath = "Models/boreas_d90.j3o";
	            	break;
	
	            case 49:
	            case 50:
	            case 51:
	            	deviceScale = 3.0f;    	
	            	modelPath = "Models/certus_mini_d.j3o";
	            	break;
	                    
	            default:
	            	deviceScale = 3.0f;    	
	            	modelPath = "Models/spatial.j3o";
	            	break;
	        }
	
	        // The scale is applied to the freshly loaded spatial; for example id 16 takes the same
	        // path and scale 1.6 as id 4, and an unlisted id 99 takes the default path at 3.0.
	        deviceModel = assetManager.loadModel(modelPath);
	        deviceModel.scale(deviceScale);
	        spatialNode.attachChild(deviceModel);
	                
	        // Reapplies marker visibility with the showOffsets just stored.
	        updateVisibility();
		}
    }
	
	/**
	 * Each array needs at least three elements, or an ArrayIndexOutOfBoundsException is thrown.
	 * Degrees are mapped as X = −rpy[1], Y = −rpy[2], Z = rpy[0]; for example {45, 0, 0} becomes a
	 * 45° turn about Z. Values reach the nodes on the next simpleUpdate; before initialisation the
	 * visibility is left for simpleInitApp.
	 */
	public void updateState(float[] spatialRotationRPY, float[] antennaTranslationXYZ, float[] odometerTranslationXYZ, float[] externalTranslationXYZ) {
        spatialRotation = getQuaternion(-spatialRotationRPY[1], -spatialRotationRPY[2], spatialRotationRPY[0]);

        antennaTranslation = calculateScaledTranslation(antennaTranslationXYZ);
        odometerTranslation = calculateScaledTranslation(odometerTranslationXYZ);
        externalTranslation = calculateScaledTranslation(externalTranslationXYZ);
        
        if(initialised){
            updateVisibility();
        }
	}

	/**
	 * Each component is clamped to ±10 and then multiplied by 0.28/0.45 ≈ 0.622, so {0, 12.5,
	 * −0.5} gives (0, 6.22, −0.311). Elements past the third are clamped but ignored, and NaN
	 * passes the clamp unchanged.
	 */
	private Vector3f calculateScaledTranslation(float[] translationXYZ) {
		float carScale = 0.28f / 0.45f;
        float maximumTranslationValue = 10.0f;
        translationXYZ = translationXYZ.clone();
        
        for(int i = 0; i < translationXYZ.length; i++){
			float translation = translationXYZ[i];
        	if(Math.abs(translation) > maximumTranslationValue){
        		translation = maximumTranslationValue * Math.signum(translation);
	        }
        	// The clamped values go into a copy, so the caller's array is left as it was.
        	translationXYZ[i] = translation;
        }
        
		return new Vector3f(
        		carScale * translationXYZ[0],
        		carScale * translationXYZ[1],
        		carScale * translationXYZ[2]);
	}
	

	/**
	 * The antenna marker shows whenever offsets are on, even at zero offset; the odometer and
	 * external markers also need a translation with some component farther than 0.0001 from zero.
	 * The hasChild checks avoid attaching or detaching twice.
	 */
	private void updateVisibility(){
        if(showOffsets){
        	if(!axisNode.hasChild(antennaNode))
        		axisNode.attachChild(antennaNode);
        }else{
        	if(axisNode.hasChild(antennaNode))
        		axisNode.detachChild(antennaNode);
        }

        if(showOffsets && !odometerTranslation.isSimilar(Vector3f.ZERO, 0.0001f)){
        	if(!axisNode.hasChild(odometerNode))
        		axisNode.attachChild(odometerNode);
        }else{
        	if(axisNode.hasChild(odometerNode))
        		axisNode.detachChild(odometerNode);
        }

        if(showOffsets && !externalTranslation.isSimilar(Vector3f.ZERO, 0.0001f)){
        	if(!axisNode.hasChild(externalNode))
        		axisNode.attachChild(externalNode);
        }else{
        	if(axisNode.hasChild(externalNode))
        		axisNode.detachChild(externalNode);
        }
	}

    /**
     * Rotations of the axis, odometer and external pivots are set only here; simpleUpdate never
     * changes them.
     */
    private void initialiseNodes() {
        axisNode = new Node("axisPivot");
        axisNode.setLocalRotation(axisRotation);
        axisNode.setLocalTranslation(axisTranslation);

        carNode = new Node("carPivot");
        carNode.setLocalRotation(carRotation);
        carNode.setLocalTranslation(carTranslation);

        spatialNode = new Node("spatialPivot");
        spatialNode.setLocalTranslation(spatialTranslation);
        spatialNode.setLocalRotation(spatialRotation);

        antennaNode = new Node("antennaPivot");
        antennaNode.setLocalRotation(antennaRotation);
        antennaNode.setLocalTranslation(antennaTranslation);

        odometerNode = new Node("odometerPivot");
        odometerNode.setLocalRotation(odometerRotation);
        odometerNode.setLocalTranslation(odometerTranslation);

        externalNode = new Node("externalPivot");
        externalNode.setLocalRotation(externalRotation);
        externalNode.setLocalTranslation(externalTranslation);
	}
    
    /**
     * Builds red, green and blue arrows for x, y and z under one pivot that axisNode holds.
     */
    private Node getCoordinateAxes() {

    	Node node = new Node("coordinateAxesPivot");

        addArrow(node, "x");
        addArrow(node, "y");
        addArrow(node, "z");
        
        return node;
    }

	/**
	 * One flag of x, y and z is set to 1 to pick the direction; an unknown axis adds nothing. Each
	 * arrow has a 0.8-long shaft, a cone tip and a thin disc closing the cone's open base.
	 */
	private void addArrow(Node parent, String axis) {
		
		float radius = 0.02f;
		float length = 0.8f;
		float coneBaseHeight = 0.001f;
		String material = "Common/MatDefs/Light/Lighting.j3md";

		float x=0.0f, y=0.0f, z=0.0f;
		ColorRGBA colour;
		switch(axis){
		case "x": x = 1.0f; colour = ColorRGBA.Red.mult(0.5f); break;
		case "y": y = 1.0f; colour = ColorRGBA.Green.mult(0.5f); break;
		case "z": z = 1.0f; colour = ColorRGBA.Blue.mult(0.5f); break;
		default:
			return;
		}

        Cylinder line = new Cylinder(100, 100, radius, length, true);
        Geometry g = new Geometry(axis + "Line", line);
        Material mat = new Material(assetManager, material);
        mat.setBoolean("UseMaterialColors", true);
        mat.setColor("Ambient", colour);
        mat.setColor("Diffuse", colour);
        g.setMaterial(mat);
        Node lineNode = new Node();
        // The cylinder lies along Z and is centred, so it is turned onto the axis (90° about Y for
        // x, −90° about X for y) and moved half its length to run from 0 to 0.8.
        lineNode.setLocalRotation(getQuaternion(-y * 90, x * 90, 0.0f));
        lineNode.setLocalTranslation(new Vector3f(x * length / 2, y * length / 2, z * length / 2));
        lineNode.attachChild(g);
        parent.attachChild(lineNode);

        // A Dome with two planes is a cone pointing along +Y; it is turned 90° about X for z and
        // −90° about Z for x, then placed at 0.8005, just past the base disc.
        Dome cone = new Dome(Vector3f.ZERO, 2, 32, 0.06f, false);
        g = new Geometry(axis + "Cone", cone);
        mat = new Material(assetManager, material);
        mat.setBoolean("UseMaterialColors", true);
        mat.setColor("Ambient", colour);
        mat.setColor("Diffuse", colour);
        g.setMaterial(mat);
        Node coneNode = new Node();
        coneNode.setLocalRotation(getQuaternion(z * 90, 0.0f, -x * 90));
        coneNode.setLocalTranslation(new Vector3f(x * (length + coneBaseHeight / 2), y * (length + coneBaseHeight / 2), z * (length + coneBaseHeight / 2)));
        coneNode.attachChild(g);
        parent.attachChild(coneNode);
        
        // This disc, 0.06 in radius and 0.001 thick, sits at 0.8 so it closes the base of the
        // cone.
        Cylinder coneBase = new Cylinder(100, 32, 0.06f, coneBaseHeight, true);
        g = new Geometry(axis + "ConeBase", coneBase);
        mat = new Material(assetManager, material);
        mat.setBoolean("UseMaterialColors", true);
        mat.setColor("Ambient", colour);
        mat.setColor("Diffuse", colour);
        g.setMaterial(mat);
        Node coneBaseNode = new Node();
        coneBaseNode.setLocalRotation(getQuaternion(-y * 90, x * 90, 0.0f));
        coneBaseNode.setLocalTranslation(new Vector3f(x * (length), y * (length), z * (length)));
        coneBaseNode.attachChild(g);
        parent.attachChild(coneBaseNode);
	}
    
    /**
     * Angles are degrees; the product qY·qX·qZ applied to a vector turns it about Z first, then X,
     * then Y.
     */
    private Quaternion getQuaternion(float x,float y,float z){
		return new Quaternion().fromAngleAxis((float) Math.toRadians(y), Vector3f.UNIT_Y).mult(
				new Quaternion().fromAngleAxis((float) Math.toRadians(x), Vector3f.UNIT_X)).mult(
				new Quaternion().fromAngleAxis((float) Math.toRadians(z), Vector3f.UNIT_Z));
    }

    /**
     * Runs without a configuration, so redraw uses the default model and handleError does nothing.
     * The sample state is then stored; showOffsets stays false, so the offset markers are kept
     * detached.
     */
    public static void main(String[] args){
        AlignmentModelApplication app = new AlignmentModelApplication();
        app.start();
        app.updateState(new float[]{45.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.5f, 0.5f}, new float[]{-0.5f, -0.5f, 0.0f}, new float[]{0.5f, 0.5f, 0.0f});
    }

}
