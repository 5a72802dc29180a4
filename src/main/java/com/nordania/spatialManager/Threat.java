package com.nordania.spatialManager;

/**
 * One row of the GPR threat table (only used for GPR, see Main.SPECIAL_BUILD_GPR).
 * <p>
 * Holds the threat number and its position in degrees, as shown by {@link Main}'s threat table.
 */
public class Threat {
	public int threatNumber;
	public double latitude;
	public double longitude;
}
