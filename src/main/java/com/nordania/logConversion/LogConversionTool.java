/*
 * Runs a log conversion from the command line on the file path given as the first argument. It
 * builds a LogConversion with itself as the event listener and starts it. It then polls a volatile
 * flag every 10 ms until updateCompletion(true) sets it. Progress percentages and status messages
 * are printed to standard output.
 */
package com.nordania.logConversion;

public class LogConversionTool implements LogConversionEvents
{
    /**
     * Volatile so writes from whichever thread calls updateCompletion are seen by the polling loop
     * in main.
     */
    private volatile boolean finished = false;
    public static void main(String[] args)
    {
        if (args.length == 0) 
        {
            System.out.println("Need filename as argument");
            System.exit(0);
        }
        final LogConversionTool logConversionTool = new LogConversionTool();
        final LogConversion logConversion = new LogConversion(args[0], logConversionTool, 16, new float[] {0f, 0f, 0f}, true, true, "Log Conversion Tool");
        logConversion.start();

        // updateCompletion(false) keeps the loop running; an interrupt is printed and polling
        // continues.
        while (!logConversionTool.finished)
            try {Thread.sleep(10);} catch (InterruptedException ex) {ex.printStackTrace();}
    }

    @Override
    public void updatePercentageCompletion(int percentage)
    {
        System.out.println(percentage + "% Complete");
    }

    @Override
    public void updateStatusMessage(String message)
    {
        System.out.println(message);
    }

    @Override
    public void updateCompletion(boolean complete)
    {
        finished = complete;
    }
}
