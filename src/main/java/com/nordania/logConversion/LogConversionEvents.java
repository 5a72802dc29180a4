package com.nordania.logConversion;

/**
 * Callbacks for a log conversion to report progress, status text and completion.
 */
public interface LogConversionEvents {

	/**
	 * Called whenever the completion percentage is updated.
	 */
	public void updatePercentageCompletion(int percent);
	
	/**
	 * Called whenever a status message is available.
	 */
	public void updateStatusMessage(String message);
		
	/**
	 * Called whenever the completion status is updated or changed.
	 */
	public void updateCompletion(boolean finished);
}
