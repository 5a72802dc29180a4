package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket29;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.BasicShapeAttributes;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.Path;
import gov.nasa.worldwind.render.PointPlacemark;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.nasa.worldwind.render.markers.BasicMarker;
import gov.nasa.worldwind.render.markers.BasicMarkerAttributes;
import gov.nasa.worldwind.render.markers.Marker;
import gov.nasa.worldwind.render.markers.MarkerAttributes;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.nasa.worldwind.view.orbit.OrbitViewLimits;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class Map extends Composite {
	
	private static final boolean CLAMP_TO_GROUND = true;
	private static final double MINIMUM_ZOOM_HEIGHT_M = 100;
	private static final double MAXIMUM_ZOOM_HEIGHT_M = 2.0e7;
	private static final double DEFAULT_ZOOM_HEIGHT_M = 3000;

	// Position: Australia
	private static final Position DEFAULT_POSITION = Position.fromDegrees(-25.450, 134.820, 20.0e6);

	// Frequency to update the map view
	private static final int REDRAW_PERIOD_MS = 250;
	// Maximum positions in the history path
	private static final int MAXIMUM_HISTORY_POSITIONS = 200;
	// Maximum time to store vehicle history
	private static final int HISTORY_DURATION_MILLIS = (int) 60e3;
	// Resolution of the history path (metres)
	private static final double HISTORY_RESOLUTION_M = 0.2;
	// Maximum number of events to display before removing old ones
	private static final int MAXIMUM_NUMBER_OF_EVENTS = 200;

	// The main display to render the map on
	private Main main;
	// The world wind canvas object
	WorldWindowGLCanvas worldWindCanvas;

	// Markers
	private MarkerLayer vehicleMarkerLayer;
	private Marker vehicleMarker;
	private MarkerLayer rawGnssMarkerLayer;
	private Marker rawGnssMarker;

	// Position history and rendering path
	ArrayList<TimedPosition> positionHistory;
	Path positionHistoryPath;
	RenderableLayer positionHistoryLayer;

	// Events positions
	private RenderableLayer eventPositionsLayer;

	// Whether the zoom level has been set yet
	private boolean zoomSet;

	// The runnable for the redraw timer
	private Runnable timer;

	
	/**
	 * Constructor
	 */
	public Map(Main main) {

		// Initialise this object
		super(main.shell, SWT.EMBEDDED | SWT.NO_BACKGROUND);

		// Store the main display to render the map onto
		this.main = main;

		// Set the layout
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		// Preferred height of 600 px within a cell spanning 3 grid columns.
		gd_composite.heightHint = 600;
		setLayoutData(gd_composite);

		// Prevent the WorldWind canvas colour from being erased mid-frame and causing a flash
		System.setProperty("sun.awt.noerasebackground", "true");

		// Create the WorldWind canvas
		worldWindCanvas = new WorldWindowGLCanvas();
		worldWindCanvas.setModel(new BasicModel());

		// Create an AWT frame to hold the AWT elements
		Frame frame = SWT_AWT.new_Frame(this);
		Panel panel = new Panel(new BorderLayout());
		frame.add(panel);

		// Put the WorldWind element inside the AWT frame
		panel.add(worldWindCanvas, BorderLayout.CENTER);

		// Add the layers to the World Wind canvas
		LayerList layers = worldWindCanvas.getModel().getLayers();

		// Vehicle history
		positionHistory = new ArrayList<TimedPosition>();
		positionHistoryPath = new Path();
		positionHistoryPath.setFollowTerrain(CLAMP_TO_GROUND);
		// Draw the path on the terrain, matching the ground-clamped points from
		// getVisiblePosition.
		positionHistoryPath.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);

		// Set the vehicle history path attributes
		ShapeAttributes pathAttrs = new BasicShapeAttributes();
		pathAttrs.setOutlineWidth(5);
		pathAttrs.setEnableAntialiasing(true);
		pathAttrs.setOutlineMaterial(Material.RED);
		positionHistoryPath.setAttributes(pathAttrs);
		positionHistoryPath.setPositions(getPositionHistory());

		// Add the vehicle history path to the layer
		positionHistoryLayer = new RenderableLayer();
		positionHistoryLayer.setName("Position History");
		positionHistoryLayer.addRenderable(positionHistoryPath);
		layers.add(positionHistoryLayer);

		// Create the event positions layer
		eventPositionsLayer = new RenderableLayer();
		eventPositionsLayer.setName("Event Positions");
		layers.add(eventPositionsLayer);

		// Raw GNSS marker
		BasicMarkerAttributes rawGnssMarkerAttribs = new BasicMarkerAttributes(Material.BLUE,
				"gov.nasa.worldwind.render.markers.DirectionalSphere", 1.0, 10, 0.1);
		rawGnssMarkerAttribs.setHeadingMaterial(Material.BLUE);
		// A heading scale of 0 hides the arrow until a usable heading arrives.
		rawGnssMarkerAttribs.setHeadingScale(0);

		// Add the marker to the layer
		rawGnssMarker = new BasicMarker(DEFAULT_POSITION, rawGnssMarkerAttribs);
		List<Marker> rawGnssMarkers = Arrays.asList(rawGnssMarker);
		rawGnssMarkerLayer = new MarkerLayer(rawGnssMarkers);
		rawGnssMarkerLayer.setName("Raw GNSS Marker");
		// Hidden until the first raw GNSS fix arrives.
		rawGnssMarkerLayer.setEnabled(false);
		layers.add(rawGnssMarkerLayer);

		// Vehicle marker
		BasicMarkerAttributes vehicleMarkerAttribs = new BasicMarkerAttributes(Material.RED,
				"gov.nasa.worldwind.render.markers.DirectionalSphere", 1.0, 10, 0.1);
		vehicleMarkerAttribs.setHeadingMaterial(Material.RED);
		// A heading scale of 0 hides the arrow until the orientation filter is initialised.
		vehicleMarkerAttribs.setHeadingScale(0);

		// Add the marker to the layer
		vehicleMarker = new BasicMarker(DEFAULT_POSITION, vehicleMarkerAttribs);
		List<Marker> vehicleMarkers = Arrays.asList(vehicleMarker);
		vehicleMarkerLayer = new MarkerLayer(vehicleMarkers);
		vehicleMarkerLayer.setName("Vehicle Marker");
		// Hidden until the first INS update with an initialised filter.
		vehicleMarkerLayer.setEnabled(false);
		layers.add(vehicleMarkerLayer);

		// Get the view
		BasicOrbitView view = (BasicOrbitView) worldWindCanvas.getView();
		// The marker was created at DEFAULT_POSITION, so the view starts centred there.
		view.setCenterPosition(vehicleMarker.getPosition());
		// Set the initial zoom
		view.setZoom(1.0);
		
		// Configure constraints on the view
		OrbitViewLimits limits = view.getOrbitViewLimits();
		if (limits != null) {
			// Pitch and heading are locked to zero, so the view always looks straight down with
			// north up.
			limits.setPitchLimits(Angle.ZERO, Angle.ZERO);
			limits.setHeadingLimits(Angle.ZERO, Angle.ZERO);
			// Zoom is bounded between 100 m and 2.0e7 m.
			limits.setZoomLimits(MINIMUM_ZOOM_HEIGHT_M, MAXIMUM_ZOOM_HEIGHT_M);
			view.setOrbitViewLimits(limits);
		}

		// Create the redraw timer (used with Display.timerExec to run on the SWT thread)
		timer = new Runnable() {
			@Override
			public void run() {

				// Redraw the view
				worldWindCanvas.redraw();
				// Reschedule itself so the canvas is redrawn every 250 ms. This repeats until
				// dispose cancels it with timerExec(-1, timer).
				main.display.timerExec(REDRAW_PERIOD_MS, this);
			}
		};
		// Start the cycle now, on the SWT thread that is building this composite.
		timer.run();
	}

	/**
	 * On disposal
	 */
	@Override
	public void dispose() {
		
		// Stop the redraw timer
		if (timer != null)
			main.display.timerExec(-1, timer);
		
		// Call the super
		super.dispose();
	}

	/**
	 * Update the map with the given packet
	 */
	public void update(ANPacket packet) {
		
		switch (packet.id) {
			
		case 20: // INS
			ANPacket20 anPacket20 = new ANPacket20(packet);
			update(anPacket20);
			break;
			
		case 29: // Raw GNSS
			// Raw GNSS packets are shown only while debugging. Otherwise the marker layer stays
			// disabled.
			if (Main.debugging) {
				ANPacket29 anPacket29 = new ANPacket29(packet);
				update(anPacket29);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Update the map with the given ANPacket20 (System State)
	 */
	private void update(ANPacket20 anPacket20) {
		
		// Find the position to show on the map
		final Position currentPosition = getVisiblePosition(anPacket20.position);
		
		// Store the current time used in the lambda expression
		final long currentTimeMillis = System.currentTimeMillis();
		
		// Update on the AWT event thread
		SwingUtilities.invokeLater(() -> {

			// Update the position history if the position filter is initialised
			if (anPacket20.status.insFilterInitialised && main.deviceInformation.isINS()) {
				// Record history and set the zoom only when the INS filter is initialised and the
				// device is an INS. Otherwise only the marker moves, and it stays hidden.
				positionHistory.add(new TimedPosition(currentPosition, currentTimeMillis));
				// Drop the oldest point once the list reaches the cap, so after any add it holds
				// at most 199 points. For example, the 200th add removes one and leaves 199.
				if (positionHistory.size() >= MAXIMUM_HISTORY_POSITIONS) {
					positionHistory.remove(0);
				}
				vehicleMarkerLayer.setEnabled(true);
				positionHistoryPath.setPositions(getPositionHistory());

				// Set the zoom if not done already
				if (!zoomSet) {
					// Set before resetView so that only the first qualifying fix pans the view.
					// clear() resets it for the next fix.
					zoomSet = true;
					resetView();
				}
			}

			// Get the vehicle marker attributes
			MarkerAttributes vehicleMarkerAttribs = vehicleMarker.getAttributes();

			// Show the heading if the orientation filter is initialised
			if (anPacket20.status.orientationFilterInitialised)
				vehicleMarkerAttribs.setHeadingScale(3);
			else
				vehicleMarkerAttribs.setHeadingScale(0);

			// Update the vehicle marker
			vehicleMarker.setHeading(Angle.fromRadians(anPacket20.orientation[2]));
			vehicleMarker.setPosition(currentPosition);
		});
	}

	/**
	 * Update the map with the given ANPacket29 (Raw GNSS)
	 */
	private void update(ANPacket29 anPacket29) {
		
		// Update on the AWT event thread
		SwingUtilities.invokeLater(() -> {

			// Get the raw GNSS marker attributes
			MarkerAttributes rawGnssMarkerAttribs = rawGnssMarker.getAttributes();

			// Without a fix, the marker keeps its last position and visibility. The heading below
			// is still updated.
			if (anPacket29.fixType > 0) {
				rawGnssMarkerLayer.setEnabled(true);
				rawGnssMarker.setPosition(getVisiblePosition(anPacket29.position));
			}

			// Show the heading arrow only for a valid heading that is not floating.
			if (anPacket29.headingValid && !anPacket29.floatingHeading) {
				rawGnssMarkerAttribs.setHeadingScale(3);
			} else {
				rawGnssMarkerAttribs.setHeadingScale(0);
			}
			rawGnssMarker.setHeading(Angle.fromRadians(anPacket29.heading));
			
		});
	}

	/**
	 * Hide the vehicle and raw GNSS markers, reset the zoom and clear the history
	 */
	public void clear() {
		
		// Set the zoom on the next position
		zoomSet = false;
		
		SwingUtilities.invokeLater(() -> {
			
			// Hide the vehicle marker
			vehicleMarkerLayer.setEnabled(false);
			
			// Hide the raw gnss marker
			rawGnssMarkerLayer.setEnabled(false);
		});
		// Queued after the hide task, and both run in order on the AWT event thread.
		clearHistory();
	}

	/**
	 * Clear the vehicle position history
	 */
	public void clearHistory() {
		SwingUtilities.invokeLater(() -> {
			positionHistory.clear();
			positionHistoryPath.setPositions(getPositionHistory());
			// Clearing history also removes every event placemark.
			eventPositionsLayer.removeAllRenderables();
			worldWindCanvas.redraw();
		});
	}

	/**
	 * Reset the view to the vehicle position or default position
	 */
	public void resetView() {
		
		// Get the view
		BasicOrbitView view = (BasicOrbitView) worldWindCanvas.getView();
		
		// Pan to the vehicle position
		Position resetPosition;
		
		// With no history, pan to DEFAULT_POSITION, whose altitude equals MAXIMUM_ZOOM_HEIGHT_M.
		// Otherwise pan to the newest point at DEFAULT_ZOOM_HEIGHT_M.
		if (positionHistory.isEmpty()) {
			resetPosition = DEFAULT_POSITION;
		} else {
			Position lastPosition = positionHistory.get(positionHistory.size() - 1).position;
			resetPosition = new Position(lastPosition.getLatitude(), lastPosition.getLongitude(), DEFAULT_ZOOM_HEIGHT_M);
		}
		
		// Pan to the position
		view.addPanToAnimator(resetPosition, Angle.fromRadians(0.0), Angle.fromRadians(0.0), 1, 2000, false);
	}

	/**
	 * Remove old history positions
	 */
	public void truncateHistory() {

		// Store the current time used in the lambda expression
		final long currentTimeMillis = System.currentTimeMillis();

		// Update on the AWT event thread
		SwingUtilities.invokeLater(() -> {

			// Remove old history points
			while (!positionHistory.isEmpty() && positionHistory.get(0).getTimestampMillis() < (currentTimeMillis - HISTORY_DURATION_MILLIS)) {

				// Points are appended in arrival order, oldest first. The loop can therefore stop
				// at the first point newer than 60 s before the call.
				positionHistory.remove(0);
			}

			// Remove too-close history points
			int i = 0;
			// The bound size - 2 means the last pair is never compared, so the newest point is
			// never removed here. With 5 points, i runs only to 2.
			while (!positionHistory.isEmpty() && i < positionHistory.size() - 2) {

				Position a = positionHistory.get(i).getPosition();
				Position b = positionHistory.get(i + 1).getPosition();

				if (arePositionsTooClose(a, b)) {
					// Keep i where it is after a removal, so a run of close points collapses onto
					// its first point.
					positionHistory.remove(i + 1);
				} else {
					i++;
				}
			}

			// Store the new positions in the path
			positionHistoryPath.setPositions(getPositionHistory());
		});
	}

	/**
	 * Get the ground elevation at the given position
	 */
	public double getGroundElevation(double[] positionRadians) {

		// Index 0 is latitude and index 1 is longitude, both in radians. getVisiblePosition reads
		// index 2 as height.
		return getGroundElevation(Math.toDegrees(positionRadians[0]), Math.toDegrees(positionRadians[1]));
	}

	/**
	 * Get the ground elevation at the given position in degrees
	 */
	public double getGroundElevation(double latitude, double longitude) {

		return worldWindCanvas.getModel().getGlobe().getElevation(Angle.fromDegreesLatitude(latitude), Angle.fromDegreesLongitude(longitude));
	}

	/**
	 * Add a placemark at the given position
	 */
	public void addPlacemark(String message, double[] positionRadians) {

		// Get the visible position
		Position position = getVisiblePosition(positionRadians);

		// Create the placemark
		PointPlacemark pp = new PointPlacemark(position);
		// The placemark is built on the calling thread. Only the layer change is queued to the AWT
		// thread.
		pp.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
		pp.setLabelText(message);
		SwingUtilities.invokeLater(() -> {
			eventPositionsLayer.addRenderable(pp);

			// Remove the oldest renderable if there are more than the maximum
			if (eventPositionsLayer.getNumRenderables() > MAXIMUM_NUMBER_OF_EVENTS) {
				// This keeps at most 200 placemarks: the 201st add removes the first renderable in
				// the layer's iteration order.
				eventPositionsLayer.removeRenderable(eventPositionsLayer.getRenderables().iterator().next());
			}
		});
	}

	/**
	 * Find the position to show on the map
	 */
	private Position getVisiblePosition(double[] positionRadians) {

		// Get the ground elevation
		double groundElevationOffsetM = 1.0;
		// Lift the point 1 m above the terrain elevation.
		double groundElevationM = getGroundElevation(positionRadians) + groundElevationOffsetM;

		// Clamp the elevation to just above the ground
		double elevationM = positionRadians[2];
		// Always true here, so the packet's own height is discarded. A point over terrain at 250 m
		// is drawn at 251 m.
		if (CLAMP_TO_GROUND) {
			elevationM = groundElevationM;
		}
		// Create the position
		Position visiblePosition = Position.fromRadians(positionRadians[0], positionRadians[1], elevationM);

		// Return the position
		return visiblePosition;
	}

	/**
	 * Check if two positions are too close
	 */
	private boolean arePositionsTooClose(Position a, Position b) {

		if (a != null && b != null) {

			// Find the on-ground distance between the two positions
			Angle distance = LatLon.rhumbDistance(a, b);
			Globe globe = worldWindCanvas.getModel().getGlobe();

			// Convert the angle to physical distance
			double distanceM = distance.sin() * globe.getRadiusAt(a);
			return distanceM < HISTORY_RESOLUTION_M;
		}

		// If either position is null, treat the pair as far apart so that neither point is
		// dropped.
		return false;
	}

	/**
	 * Returns a list of Position objects for the vehicle path
	 */
	List<Position> getPositionHistory() {

		// Build a new list of positions on each call for the path, leaving the timestamps behind.
		return positionHistory.stream().map(t -> t.getPosition()).collect(Collectors.toList());
	}

	/**
	 * Private class to store a position and timestamp
	 */
	private class TimedPosition {

		private final Position position;
		private final long timestampMillis;

		TimedPosition(Position p, long timestampMillis) {

			// Store the given attributes of the timed position
			this.position = p;
			this.timestampMillis = timestampMillis;
		}

		public Position getPosition() {
			return this.position;
		}

		public long getTimestampMillis() {
			return this.timestampMillis;
		}
	}

}
