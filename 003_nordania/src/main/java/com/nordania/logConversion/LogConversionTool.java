/*
 * Starts a LogConversion on the file named by the first argument, passing itself as the listener,
 * then polls every 10 ms until updateCompletion sets finished; progress and status callbacks print
 * to standard output.
 */
package com.nordania.logConversion;

public class LogConversionTool implements LogConversionEvents {

	/**
	 * Changed only by updateCompletion; main keeps waiting while it is false.
	 */
	private boolean finished = false;

	public static void main(String[] args) {
		if(args.length == 0){
			System.out.println("Need filename as argument");
			System.exit(0);
		}
		LogConversionTool logConversionTool = new LogConversionTool();
		@SuppressWarnings("unused")
		LogConversion logconvert = new LogConversion(args[0], logConversionTool, 4, new float[]{0, 0, 0}, true);

		// A call of updateCompletion(false) keeps this loop waiting.
		while(!logConversionTool.finished){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void updatePercentageCompletion(int percent) {
		System.out.println(percent + "% Complete");
	}

	@Override
	public void updateStatusMessage(String message) {
		System.out.println(message);
	}

	@Override
	public void updateCompletion(boolean finished) {
		this.finished  = finished;
	}
}
