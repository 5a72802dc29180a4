/*
 * Window charting raw accelerometer, gyroscope, magnetometer, pressure and temperature readings
 * from decoded packets. update lets packet 28 and packet 85 through at most once per 100 ms each
 * and feeds them to the six graphs, turning gyroscope rates into degrees. A timer started by
 * createContents asks for packet 85 once a second, but only when none has been taken in the last
 * 800 ms, and stops rescheduling once the shell is gone. updateVisibility shows either the
 * two-line IMU temperature graph or the eight-line sensor temperature graph, plus the magnetometer
 * and pressure graphs, from device information, and reruns when packet 3 arrives.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket85;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class RawSensors extends Window
{
	private static final int DEFAULT_WINDOW_WIDTH = 1000;
	private static final int DEFAULT_WINDOW_HEIGHT = 800;
	private static final int MINIMUM_WINDOW_WIDTH = 600;
	private static final int MINIMUM_WINDOW_HEIGHT = 500;
	private static final int HISTORY_SAMPLES = 50;
	private static final String AXES_CHART_SERIES[]  = { "X", "Y", "Z" };
	/**
	 * The order must match the index layout filled in update(ANPacket85).
	 */
	private static final String TEMPERATURE_CHART_SERIES[]  = { "T(Ax)", "T(Ay)", "T(Az)", "T(Gx)", "T(Gy)", "T(Gz)", "T(M)", "T(P)" };
	private static final int RAW_SENSORS_REDRAW_PERIOD = 100;
	private static final int SENSOR_TEMPERATURES_REDRAW_PERIOD = 100;
	private static final int SENSOR_TEMPERATURES_REQUEST_PERIOD = 1000;

	private Graph accelerometersGraph;
	private Graph gyroscopesGraph;
	private Graph magnetometersGraph;
	private Graph imuTemperatureGraph;
	private Graph sensorTemperaturesGraph;
	private Graph pressureGraph;
	/**
	 * Deadlines in epoch milliseconds; zero lets the first packet of each kind through.
	 */
	private long rawSensorsRedrawTimeout = 0;
	private long sensorTemperaturesRedrawTimeout = 0;
	private long sensorTemperaturesTimeout = 0;

	public RawSensors(Main main)
	{
		this.main = main;

		accelerometersGraph = new Graph(main.messages.getString("accelerometers"), main.messages.getString("metres_per_second_per_second"), "m/s\u00B2", AXES_CHART_SERIES, null, HISTORY_SAMPLES, 4, 3);
		String imuTemperatureLabels[] = { main.messages.getString("t_imu"), main.messages.getString("t_p") };
		imuTemperatureGraph = new Graph("Temperatures2", "\u00B0Celsius", "\u00B0C", imuTemperatureLabels, null, HISTORY_SAMPLES, 4, 1);
		sensorTemperaturesGraph = new Graph("Temperatures", "\u00B0Celsius", "\u00B0C", TEMPERATURE_CHART_SERIES, null, HISTORY_SAMPLES, 4, 1);
		gyroscopesGraph = new Graph(main.messages.getString("gyroscopes"), main.messages.getString("degrees_per_second"), "\u00B0/s", AXES_CHART_SERIES, null, HISTORY_SAMPLES, 4, 4);
		magnetometersGraph = new Graph(main.messages.getString("magnetometers"), main.messages.getString("milligauss"), "mG", AXES_CHART_SERIES, null, HISTORY_SAMPLES, 6, 1);
		String pressureLabels[] = { main.messages.getString("p") };
		pressureGraph = new Graph(main.messages.getString("pressure"), main.messages.getString("pascals"), "Pa", pressureLabels, null, HISTORY_SAMPLES, 7, 1);
	}

	@Override
	public void open()
	{
		// Sensor temperature history is emptied each time the window opens.
		sensorTemperaturesGraph.clear();
		super.open(false);
	}

	@Override
	public void update(ANPacket packet)
	{
		long currentTime = System.currentTimeMillis();

		switch(packet.id)
		{
			case 28:
			{
				// Throttle: with packets 28 at 0, 50 and 120 ms, the first sets the deadline to
				// 100 ms, the second is skipped and the third is taken.
				if(rawSensorsRedrawTimeout < currentTime)
				{
					ANPacket28 anPacket28 = new ANPacket28(packet);
					update(anPacket28);
					rawSensorsRedrawTimeout = currentTime + RAW_SENSORS_REDRAW_PERIOD;
				}
				break;
			}
			case 85:
			{
				if(sensorTemperaturesRedrawTimeout < currentTime)
				{
					ANPacket85 anPacket85 = new ANPacket85(packet);
					update(anPacket85);
					sensorTemperaturesRedrawTimeout = currentTime + SENSOR_TEMPERATURES_REDRAW_PERIOD;
					// Taking a packet 85 holds off the timer's request for 800 ms.
					sensorTemperaturesTimeout = currentTime + 800;
				}
				break;
			}
		}
	}

	private void update(ANPacket28 anPacket28)
	{
		double timeSeconds = System.currentTimeMillis() / 1000.0;

		accelerometersGraph.update(anPacket28.accelerometers, timeSeconds);
		float temperatures[] = { anPacket28.imuTemperature, anPacket28.pressureTemperature };
		imuTemperatureGraph.update(temperatures, timeSeconds);
		// Gyroscope readings pass through Graph.toDegrees to match the degrees-per-second axis.
		gyroscopesGraph.update(Graph.toDegrees(anPacket28.gyroscopes), timeSeconds);
		magnetometersGraph.update(anPacket28.magnetometers, timeSeconds);
		float pressure[] = { anPacket28.pressure };
		pressureGraph.update(pressure, timeSeconds);
	}

	private void update(ANPacket85 anPacket85)
	{
		double timeSeconds = System.currentTimeMillis() / 1000.0;
		float temperatures[] = new float[8];

		// Indices 0–2 hold accelerometer, 3–5 gyroscope, 6 magnetometer and 7 pressure
		// temperatures.
		for(int i = 0; i < 3; i++)
		{
			temperatures[i] = anPacket85.accelerometerTemperature[i];
			temperatures[i + 3] = anPacket85.gyroscopeTemperature[i];
		}
		temperatures[6] = anPacket85.magnetometersTemperature;
		temperatures[7] = anPacket85.pressureTemperature;

		sensorTemperaturesGraph.update(temperatures, timeSeconds);
	}

	@Override
	protected void createContents()
	{
		shell = new Shell(main.shell, SWT.CLOSE | SWT.MAX | SWT.RESIZE);
		shell.setMinimumSize(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
		shell.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
		shell.setText(main.messages.getString("raw_sensors"));
		setShellIcon(shell, "/images/an_icon.png");
		shell.addDisposeListener(event -> close());
		// Two-column grid; graphs fill cells in creation order.
		shell.setLayout(new GridLayout(2, false));

		accelerometersGraph.createContents(shell);
		imuTemperatureGraph.createContents(shell, 0, 1, 2);
		sensorTemperaturesGraph.createContents(shell, 0, 1, 2);
		gyroscopesGraph.createContents(shell);
		magnetometersGraph.createContents(shell);
		pressureGraph.createContents(shell);

		timer = new Runnable()
		{
			public void run()
			{
				if(shell != null)
				{
					/* Request sensor temperatures when none have arrived recently */
					if(sensorTemperaturesTimeout < System.currentTimeMillis())
					{
						ANPacket packet = new ANPacket(1, 1);
						packet.data[0] = 85;
						main.transmitData(ANPacketDecoder.packetEncode(packet));
           			}

					// Rescheduling only while the shell exists, so the timer ends after the window
					// closes.
					main.display.timerExec(SENSOR_TEMPERATURES_REQUEST_PERIOD, this);
				}
			}
		};

		updateVisibility();
		timer.run();
	}

	private void updateVisibility()
	{
		boolean hasSensorTemps = main.deviceInformation.hasSensorTemperatures();
		boolean hasMagnetometer = main.deviceInformation.hasMagnetometer();
		boolean hasPressure = main.deviceInformation.hasPressure();

		// The two temperature graphs are mutually exclusive, chosen by whether the device reports
		// per-sensor temperatures.
		imuTemperatureGraph.setVisible(!hasSensorTemps);
		sensorTemperaturesGraph.setVisible(hasSensorTemps);
		magnetometersGraph.setVisible(hasMagnetometer);
		pressureGraph.setVisible(hasPressure);

		if(hasSensorTemps)
		{
			// Magnetometer and pressure temperature lines show only when those sensors are
			// present.
			sensorTemperaturesGraph.setLineVisible(6, hasMagnetometer);
			sensorTemperaturesGraph.setLineVisible(7, hasPressure);
			sensorTemperaturesGraph.layout();
		}
		else
		{
			imuTemperatureGraph.setLineVisible(1, hasPressure);
			imuTemperatureGraph.layout();
		}

		shell.layout();
	}

	@Override
	public void redraw(int packetId)
	{
		/* Packet 3 updates the device information the layout depends on */
		if(shell != null && packetId == 3)
		{
			main.display.asyncExec(() ->
			{
				if(shell != null)
					updateVisibility();
			});
		}
	}

	@Override
	public void clear()
	{
		// Unlike clearHistory, clear also re-lays out the shell on the display thread.
		clearHistory();

		if(shell != null)
			main.display.asyncExec(() ->
			{
				if(shell != null)
					shell.layout();
			});
	}

	public void clearHistory()
	{
		accelerometersGraph.clear();
		imuTemperatureGraph.clear();
		sensorTemperaturesGraph.clear();
		gyroscopesGraph.clear();
		magnetometersGraph.clear();
		pressureGraph.clear();
	}
}
