/*
 * Replays two recorded CSV logs in an SWT window and estimates, for each epoch, the direction of
 * the vector between two receivers from their carrier-phase difference. createContents opens the
 * logs, sets an initial direction in vec and starts a timer that reschedules itself; each tick
 * calls updatePosition many times. updatePosition advances the satellite log (getSats: elevation
 * and azimuth) and the raw log (getRaw: phase and Doppler per receiver) in step, sharing the map
 * list and the epoch times sattime and rawtime. Each satellite gives a phase estimate projected on
 * its line of sight; a circular mean removes a common phase offset, and a Kalman-style update
 * fuses the projections into one vector. That vector is reported as azimuth and elevation to an
 * output CSV, the console and a chart.
 */
package com.nordania.spatialManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.swtchart.Chart;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;
import org.swtchart.Range;

/**
 * Acts as a selection listener, so any widget it is attached to opens the window; widgetSelected
 * only calls open.
 */
public class fastrtkcalc extends SelectionAdapter {
    /**
     * Number of samples in each plotted history; the clear button pushes this many zeros into each
     * history, and the X axis starts with the matching range 0..2000.
     */
    private static final int historySamples = 2000;

    @Override
    public void widgetSelected(SelectionEvent e) {
        open();
    }

    /**
     * Null while no window exists. open() builds the contents only then, and the dispose listener
     * sets it back to null, so the next open rebuilds the window and reopens the logs from their
     * start.
     */
    private Shell shell = null;
    private Main main;
    private Button btnClear;
    private Chart heightChart;
    /**
     * Azimuth history, plotted as the red series "H".
     */
    private LinkedList headingHistory;
    /**
     * History of five times the counted satellites, plotted as the blue series "A".
     */
    private LinkedList newHistory;

    /**
     * Kept in a field so the dispose listener can cancel the pending run with timerExec(-1,
     * timer).
     */
    private Runnable timer;
    /**
     * Create the dialog.
     *
     * @param main
     */
    public fastrtkcalc(Main main) {
        this.main = main;
        headingHistory = new LinkedList(historySamples);
        newHistory = new LinkedList(historySamples);
    }

    /**
     * Open the dialog.
     */
    public void open() {
        if (shell == null) {
            createContents();
            shell.open();
            shell.layout();
        } else {
            shell.open();
        }
    }

    double lastRawTime = 0.0;

    /**
     * Per-satellite state for one epoch. Elevation and azimuth come from the satellite log; phase,
     * Doppler and time come from the raw log and are indexed by receiver number 0 or 1. cp[2]
     * holds the corrected fractional phase difference set by correct(), and ned and covariance are
     * derived from alt and azi. A zero in cp or dop marks a missing or rejected receiver value,
     * and updatePosition skips any satellite that has one.
     */
    private class satData {
        public float alt;
        public float azi;
        public float snr;
        public int prn;
        public int sys;
        public double []cp = new double[3];
        public double []dop = new double[2];
        public double []time = new double[2];
        public boolean cpv; // carrier phase valid
        public boolean cycleslip; // the cycle slip flag
        public boolean halfcycle;
        public boolean psv;
        public boolean dopv;
        public boolean snrv;
        public double [] ned = new double[3]; //The direction the sat is in, in NED format
        public double [][] covariance = new double[3][3];
        public satData() {
        }

        /**
         * Zeroing both receiver phases makes updatePosition skip this satellite.
         */
        public void clear() {
            cp[0] = 0.0;
            cp[1] = 0.0;
        }

        /**
         * Builds a unit line-of-sight vector in north-east-down from degrees; the down part is
         * negative above the horizon. Example: azi 90, alt 30 gives (0, 0.866, -0.5). A zero alt
         * or azi leaves ned as it was.
         */
        public void toNED() {
            if(alt == 0.0f || azi == 0.0f) {
                return;
            }
            //Calculate and store the NED direction vector of this sat
            //      N                      E                         D
            ned[0] = Math.cos(azi/180.0f*Math.PI) * Math.cos(alt/180.0f*Math.PI);
            ned[1] = Math.sin(azi/180.0f*Math.PI) * Math.cos(alt/180.0f*Math.PI);
            ned[2] = -Math.sin(alt/180.0f*Math.PI);
        }

        /**
         * Moves receiver 1's phase to receiver 0's sample instant, then keeps only the fractional
         * difference. If either Doppler is zero it returns early and leaves cp[2] unchanged.
         */
        public void correct() {
            if(dop[0] == 0.0 || dop[1] == 0.0) {
                return;
            }
            double avdop = (dop[0] + dop[1]) / 2.0;
            //Correct for the surrounding double GPS time stamping
            time[0] = mod_one((time[0] + 0.0005) * 1000.0)/1000.0 - 0.0005;
            time[1] = mod_one((time[1] + 0.0005) * 1000.0)/1000.0 - 0.0005;
            double deltatime = time[1]-time[0];
            // Phase advance in cycles over the time gap, at the carrier frequency plus the mean
            // Doppler. Subtracting it from cp[1] aligns the two receivers in time.
            double deltaphase = deltatime * (avdop + l1freq);

            cp[1] -= deltaphase;
            // cp[2] ends in [0, 1); for example, a raw difference of -3.3 cycles becomes 0.7.
            cp[2] = cp[1] - cp[0];
            cp[2] -= Math.floor(cp[2]);
        }

        //Works out dot product
        double vector_multiply(double [] a, double [] b) {
            return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        }

        double speedoflight = 299792458;
        double l1freq =1.57542E9;
        /**
         * Carrier wavelength of about 0.1903 m; it converts metres along a line of sight into
         * phase cycles and back.
         */
        double l1lambda = speedoflight/l1freq;

        //Return a number modded by one (eg 0.4 for both 2.4 and -0.6)
        double mod_one(double a) {
            return a - Math.floor(a);
        }

        /**
         * Grows with the absolute projection of the satellite direction on vec and never falls
         * below 0.1. updatePosition weights by its inverse square, so a satellite at right angles
         * to vec gets weight 100 and one along vec about 0.83.
         */
        double getPhaseOffsetVariance(double [] vec) {
            double dot = vector_multiply(ned, vec);
            return Math.abs(dot) + 0.1f;
        }

        /**
         * Residual between the measured fractional phase difference and the phase expected from
         * half of vec's projection on the line of sight, wrapped into [-0.5, 0.5). Example:
         * projection 0.3 gives 0.15 m, about 0.788 cycles; with cp[2] at 0.2 the raw residual
         * -0.588 wraps to 0.412.
         */
        double diffFromExpectedPhaseDelta(double [] vec) {
            double baselineSpaceDelta = 0.5 * vector_multiply(ned, vec);
            double baselinePhaseDelta = baselineSpaceDelta / l1lambda;
            double actualPhaseDelta = cp[2];
            double ans = actualPhaseDelta - baselinePhaseDelta;
            ans = mod_one(ans+0.5) - 0.5;
            return ans;
        }

        //Multiply a vector by a number
        void vector_multiply_scalar(double [] result, double [] a,double b) {
            result[0] = a[0] * b;
            result[1] = a[1] * b;
            result[2] = a[2] * b;
        }

        //Gets the delta NED vector
        void getDeltaNED(double [] deltaNED, double phaseOffset, double [] vec) {
            double expectedPhase = 0.5/l1lambda * vector_multiply(ned, vec);
            double actualPhaseDelta = cp[2];
            double phase = actualPhaseDelta - phaseOffset;
            //Wrap phase so that it lies between expectedPhase-0.5 and expectedPhase+0.5
            phase = expectedPhase - 0.5 + mod_one(phase - expectedPhase + 0.5);
            vector_multiply_scalar(deltaNED, ned, phase*l1lambda);
        }

        void vector_cross_product(double [] result, double [] a, double [] b) {
            result[0] = a[1] * b[2] - a[2] * b[1];
            result[1] = a[2] * b[0] - a[0] * b[2];
            result[2] = a[0] * b[1] - a[1] * b[0];
        }

		// Transposes a 3x3 matrix in place
        void matrix_transpose_3x3(double [][] a) {
            //Swap (i,j) with (j,i)
            double temp = a[1][0]; a[1][0] = a[0][1]; a[0][1] = temp;
            temp = a[2][0]; a[2][0] = a[0][2]; a[0][2] = temp;
            temp = a[1][2]; a[1][2] = a[2][1]; a[2][1] = temp;
        }

        //Multiplies two 3x3 matrices together
        void matrix_3x3_multiply_3x3(double [][] result, double [][] a, double [][] b) {
            // result must be a separate array from a and b, because its entries are written while
            // a and b are still being read.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    double accumulator = a[i][0] * b[0][j];
                    accumulator += a[i][1] * b[1][j];
                    accumulator += a[i][2] * b[2][j];
                    result[i][j] = accumulator;
                }
            }
        }

        //Builds the covariance matrix in the NED frame from eigenvalues along the
        //sat direction and two axes perpendicular to it.
        void getCovariance() {
            //Create the diagonal matrix
            double [][] eigenvalues = new double[3][3];
            // Variance is 0.05 along the line of sight and 50 on both perpendicular axes, so one
            // satellite fixes the estimate only along its own direction.
            eigenvalues[0][0] = 0.05;
            eigenvalues[1][1] = 50;
            eigenvalues[2][2] = 50;

            double [][] eigenvectors = new double[3][3];
            eigenvectors[0][0] = ned[0];
            eigenvectors[0][1] = ned[1];
            eigenvectors[0][2] = ned[2];

            // The second axis (1, 1, -(n0+n1)/n2) is perpendicular to ned because its dot product
            // with ned is n0+n1-(n0+n1) = 0. It needs ned[2] to be nonzero; a diagnostic line is
            // printed when it is zero.
            eigenvectors[1][0] = 1;
            eigenvectors[1][1] = 1;
            eigenvectors[1][2] = -(ned[0]+ned[1])/ned[2];
            if(ned[2] == 0.0) {
                System.out.println(alt + "  " + azi + "KJERLKJER:LKERJELRKJER:LKJ");
            }
            vector_normalize(eigenvectors[1]);
            // The cross product completes an orthonormal set, because ned has unit length and the
            // second axis has just been normalised.
            vector_cross_product(eigenvectors[2], eigenvectors[0], eigenvectors[1]);
            // After the transpose each column is one axis, so the two products below form V times
            // D times the inverse of V: the covariance with those axes and variances.
            matrix_transpose_3x3(eigenvectors);

            double [][] SM = new double[3][3];
            double [][] eigenvectorsInv = new double[3][3];
            matrix_inverse_3x3_new(eigenvectorsInv, eigenvectors);
            matrix_3x3_multiply_3x3(SM, eigenvectors, eigenvalues);
            matrix_3x3_multiply_3x3(covariance, SM, eigenvectorsInv);
        }
    }

    /**
     * Divides in place by the Euclidean length; a zero vector gives NaN components.
     */
    void vector_normalize(double [] a) {
        double magnitude = vector_magnitude(a);
        a[0] = a[0] / magnitude;
        a[1] = a[1] / magnitude;
        a[2] = a[2] / magnitude;
    }

    double vector_magnitude(double [] a) {
        return Math.sqrt((a[0] * a[0]) + (a[1] * a[1]) + (a[2] * a[2]));
    }

    /**
     * Inverts by the adjugate. temp holds the transposed cofactors, the determinant is expanded
     * along the first row with them, and each entry is scaled by the reciprocal. A determinant of
     * exactly zero yields the zero matrix and no division takes place.
     */
    void matrix_inverse_3x3_new(double [][] result, double [][] a) {
        double determinant;
        double determinant_inverse;

        double [][] temp = new double[3][3];

        temp[0][0] = ((a[1][1]*a[2][2]) - (a[1][2]*a[2][1]));
        temp[0][1] = ((a[0][2]*a[2][1]) - (a[0][1]*a[2][2]));
        temp[0][2] = ((a[0][1]*a[1][2]) - (a[0][2]*a[1][1]));
        temp[1][0] = ((a[1][2]*a[2][0]) - (a[1][0]*a[2][2]));
        temp[1][1] = ((a[0][0]*a[2][2]) - (a[0][2]*a[2][0]));
        temp[1][2] = ((a[0][2]*a[1][0]) - (a[0][0]*a[1][2]));
        temp[2][0] = ((a[1][0]*a[2][1]) - (a[1][1]*a[2][0]));
        temp[2][1] = ((a[0][1]*a[2][0]) - (a[0][0]*a[2][1]));
        temp[2][2] = ((a[0][0]*a[1][1]) - (a[0][1]*a[1][0]));

        determinant = ((a[0][0]*temp[0][0]) + (a[0][1]*temp[1][0]) + (a[0][2]*temp[2][0]));

        if (determinant != 0.0) {
            determinant_inverse = 1.0f / determinant;
            result[0][0] = (temp[0][0] * determinant_inverse);
            result[0][1] = (temp[0][1] * determinant_inverse);
            result[0][2] = (temp[0][2] * determinant_inverse);
            result[1][0] = (temp[1][0] * determinant_inverse);
            result[1][1] = (temp[1][1] * determinant_inverse);
            result[1][2] = (temp[1][2] * determinant_inverse);
            result[2][0] = (temp[2][0] * determinant_inverse);
            result[2][1] = (temp[2][1] * determinant_inverse);
            result[2][2] = (temp[2][2] * determinant_inverse);
        }
        else {
            result[0][0] = 0.0f;
            result[0][1] = 0.0f;
            result[0][2] = 0.0f;
            result[1][0] = 0.0f;
            result[1][1] = 0.0f;
            result[1][2] = 0.0f;
            result[2][0] = 0.0f;
            result[2][1] = 0.0f;
            result[2][2] = 0.0f;
        }
    }

    //Generate a unique number to check against so we can have PRNs by System
    int unique(int prn, int sys) {
        // Example: PRN 12 on system 3 gives key 12003. Keys stay distinct while system numbers are
        // below 1000.
        return prn*1000 + sys;
    }

    int unique(satData s) {
        // Builds the same key from a satData, so getSats stores and getRaw looks up under matching
        // keys.
        return s.prn*1000 + s.sys;
    }

    /**
     * sattime is the time of the satellite epoch now in list. rawtime is the time of the first raw
     * row after the last raw epoch read. Because rawtime starts above sattime, the first
     * updatePosition reads a satellite epoch first.
     */
    double sattime = 0.0;
    double rawtime = 0.01;

    /**
     * Each reader is marked before every line read. The row that opens a new epoch ends the loop
     * and is read again after reset() on the next call. A mark is lost once more than 1000
     * characters are read past it, and reset() then throws.
     */
    BufferedReader rawr;
    BufferedReader satr;

    HashMap<Integer,satData> list;
    /**
     * Reads one satellite epoch: the rows that share the first row's microsecond field. The first
     * row replaces list with a fresh map and sets sattime from seconds plus microseconds. At end
     * of file readLine returns null and the tokenizer throws; the exception is printed and sattime
     * stays unchanged, which updatePosition reads as the end of data.
     */
    public void getSats() {
        try {
            satr.reset();
            boolean first = true;
            double firstMicro = 0.0;
            while(true) {
                satr.mark(1000);
                String line = satr.readLine();

                if(printout) System.out.println(line);
                StringTokenizer st = new StringTokenizer(line, ",", false);
                st.nextToken();                                    //  Line=int (comes from certus generator)
                double unix = Double.parseDouble(st.nextToken());    //    UNIX time (1/10^0 seconds)
                double micro = Double.parseDouble(st.nextToken());   //    Microseconds (10^-6 seconds).  Add to UNIX time for corrected time (10^-6 seconds).
                st.nextToken();                                    //    Count=int (Count of satellites.  Not used currently)
                if(first) {
                    list = new HashMap<Integer,satData>();

                    firstMicro = micro;
                    first = false;
                    double oldsattime = sattime;
                    sattime = unix + micro/1e6;
                } else if(micro != firstMicro){
                    return;
                }

                int system = Integer.parseInt(st.nextToken());       //      Satellite system number (1-5):
                int prn = Integer.parseInt(st.nextToken());          //      PRN number of this satellite
                st.nextToken();                                    //      SNR timer=int
                st.nextToken();                                    //      Tracking timer=int
                st.nextToken();                                    //      Tracking complete timer=int
                st.nextToken();                                    //      Acquisition timer=int
                st.nextToken();                                    //      Acquisition complete timer=int
                st.nextToken();                                    //      Phase lock=Int 0=Unlocked, 1=locked
                st.nextToken();                                    //      Time since last PLL=int
                st.nextToken();                                    //      Time since useful PLL=int

                float alt = Float.parseFloat(st.nextToken());      //      Elevation=float deg
                float azi = Float.parseFloat(st.nextToken());      //      Azimuth=float deg
                // Parsed only to step past the field; the value is dropped and snr is never set.
                Float.parseFloat(st.nextToken());                  //      SNR=float db-hz

                satData sat = new satData();
                sat.prn = prn;
                sat.sys = system;
                sat.alt = alt;
                sat.azi = azi;
                sat.prn = prn;
                // Rows with zero elevation are not stored, so they are never matched by getRaw.
                if(alt != 0.0f)
                    list.put(unique(sat), sat);
            }
        } catch(Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Reads one raw epoch: the rows whose seconds-plus-nanoseconds time lies within 0.05 s of the
     * first row. The first row outside that window sets rawtime and stays for the next call
     * through the mark. Rows apply only to satellites already in list, and rec indexes the
     * two-element dop and time arrays, so it must be 0 or 1.
     */
    public void getRaw() {
        try {
            rawr.reset();

            boolean first = true;
            double firsttime = 0.0;
            while(true) {
                rawr.mark(1000);
                String line = rawr.readLine();
                // Echoes the raw row while the current satellite map holds more than 30 entries.
                if(list.size() > 30) System.out.println(line);
                StringTokenizer st = new StringTokenizer(line, ",", false);
                st.nextToken();               //  Line=int (comes from certus generator)
                String unix = st.nextToken(); //    UNIX time (1/10^0 seconds)
                String micro = st.nextToken();   //    Nanoseconds (10^-9 seconds)
                double microf = Double.parseDouble(micro)/1e9 + Double.parseDouble(unix);
                if(first) {
                    firsttime = microf;
                    first = false;
                } else if(Math.abs(firsttime - microf) > 0.05f){
                    rawtime = microf;
                    return;
                }

                st.nextToken();               //  WeekNumber=int
                double offset = Double.parseDouble(st.nextToken()); //  WeekMilliseconds=uint
                int rec = Integer.parseInt(st.nextToken());   //  Reciever Number=int

                st.nextToken();               ///    Message Type=int
                int sys = Integer.parseInt(st.nextToken());    //    Satellite system number
                int prn = Integer.parseInt(st.nextToken());    //    PRN number of this satellite
                st.nextToken();              //  Glonass Frequency=int
                double cp = Double.parseDouble(st.nextToken());   //    Carrier phase=double cycles
                st.nextToken();              //  Pseudorange=double m
                float dop= Float.parseFloat(st.nextToken());    //    Doppler=float Hz: positive Doppler implies SV approaching
                Float.parseFloat(st.nextToken());               //    C / No = float dB-Hz

                boolean cpv = st.nextToken().compareTo("1") == 0;         //   Carrier phase valid=int 0=Not valid 1=Valid
                boolean cycleslip = st.nextToken().compareTo("1") == 0;    //   Cycle slip flag =int 0=No slip 1=Slip
                boolean halfcycle = st.nextToken().compareTo("1") == 0;    //   Half cycle add flag =int 0=Not added 1=Added
                boolean psv = st.nextToken().compareTo("1") == 0;         //   Pseudorange sigma valid=int 0=Not valid 1=Valid
                boolean dopv = st.nextToken().compareTo("1") == 0;        //   Doppler valid=int 0=Not valid 1=Valid
                boolean snrv = st.nextToken().compareTo("1") == 0;        //   C / No valid=int 0=Not valid 1=Valid

                int uniqued = unique(prn, sys);
                if(list.containsKey(uniqued)) {
                    satData s = list.get(uniqued);
                    // An invalid phase or Doppler is stored as zero, which excludes the satellite
                    // for this epoch.
                    if(cpv) {
                        s.cp[rec] = cp;
                    } else {
                        s.cp[rec] = 0;
                    }
                    if(dopv) {
                        s.dop[rec] = dop;
                    } else {
                        s.dop[rec] = 0;
                    }
                    // Stores the week-millisecond field divided by 1e9; correct() uses it only
                    // modulo one millisecond after scaling.
                    s.time[rec] = offset/1e9;

                    // A half-cycle addition or a cycle slip also zeroes the phase and discards
                    // that receiver's measurement.
                    if(halfcycle) {
                        s.cp[rec] = 0;
                    }
                    if(cycleslip) {
                        s.cp[rec] = 0;
                    }
                    s.cpv = cpv;
                    s.cycleslip = cycleslip;
                    s.halfcycle = halfcycle;
                    s.psv = psv;
                    s.dopv = dopv;
                    s.snrv = snrv;
                }
            }
        } catch(Exception e) {
            System.out.println(e);
        }
    }

    //Stores a minus b in result
    void vector_subtract(double [] result, double [] a, double [] b) {
        // result may be a or b, because each component is read before it is written.
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        result[2] = a[2] - b[2];
    }

    /**
     * result must be a separate array from a and b, because its entries are written while a and b
     * are still being read.
     */
    void matrix_3x3_multiply_3x3(double [][] result, double [][] a, double [][] b) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double accumulator = a[i][0] * b[0][j];
                accumulator += a[i][1] * b[1][j];
                accumulator += a[i][2] * b[2][j];
                result[i][j] = accumulator;
            }
        }
    }

    /**
     * result must be a separate array from b.
     */
    void matrix_3x3_multiply_3x1(double [] result, double [][] a, double [] b) {
        result[0] = (a[0][0] * b[0]) + (a[0][1] * b[1]) + (a[0][2] * b[2]);
        result[1] = (a[1][0] * b[0]) + (a[1][1] * b[1]) + (a[1][2] * b[2]);
        result[2] = (a[2][0] * b[0]) + (a[2][1] * b[1]) + (a[2][2] * b[2]);
    }

    /**
     * Switches the echo of satellite rows in getSats; updatePosition sets it from the satellite
     * count.
     */
    boolean printout = false;
    BufferedWriter systemStateWriter = null;

    double [] vec = new double[3];
    int line = 0;

    /**
     * Processes one epoch. Satellite epochs are read until sattime reaches rawtime, and the method
     * returns early when getSats makes no progress. A raw epoch is then read only when rawtime is
     * strictly below sattime. After that it estimates the phase offset, fuses the per-satellite
     * estimates, and reports and records the result.
     */
    public void updatePosition() {
        while(sattime < rawtime) {
            double previousSattime = sattime;
            getSats();
            if(sattime == previousSattime) {
                return;
            }
        }
        if(rawtime < sattime) {
            getRaw();
        }
        // Counts processed epochs; the count drives the diagnostic windows, the output rows and
        // the chart refresh on every 25th epoch.
        line++;

        //Calculate the phase offset
        double sumweightdotsx = 0.0;
        double sumweightdotsy = 0.0;
        double sumweightdotsbx = 0.0;
        double sumweightdotsby = 0.0;
        int satcount = 0;

        for (Map.Entry<Integer, satData> sat : list.entrySet()) {
            satData s = sat.getValue();
            // A satellite counts only when both receivers have nonzero phase and Doppler and its
            // elevation and azimuth are nonzero. The same test guards the dump and the fusion loop
            // below.
            if(s.cp[0] == 0 || s.cp[1] == 0 || s.dop[0] == 0 || s.dop[1] == 0 || s.alt == 0.0f || s.azi == 0.0f) {
                continue;
            }
            // The order matters: the covariance and both vec-based calls need ned from toNED, and
            // the residual needs cp[2] from correct(). correct() changes cp[1] in place.
            s.toNED();
            s.correct();
            s.getCovariance();
            double delta = s.diffFromExpectedPhaseDelta(vec);
            double variance = s.getPhaseOffsetVariance(vec);
            double weight = 1.0f/(variance*variance);
            if(s.sys == 3) { //BEIDOU
                // Residuals are averaged as angles. delta*PI/0.5 is 2*PI*delta radians, so
                // residuals near +0.5 and -0.5 reinforce each other instead of cancelling.
                sumweightdotsbx += weight*Math.sin(delta*Math.PI / 0.5);
                sumweightdotsby += weight*Math.cos(delta*Math.PI / 0.5);
            } else {
                sumweightdotsx += weight*Math.sin(delta*Math.PI / 0.5);
                sumweightdotsy += weight*Math.cos(delta*Math.PI / 0.5);
            }
            satcount++;
        }

        // Diagnostic dump of every counted satellite for a fixed window of epoch numbers.
        if(line > 12977 && line < 12983) {
            for (Map.Entry<Integer, satData> sat : list.entrySet()) {
                satData s = sat.getValue();
                if(s.cp[0] == 0 || s.cp[1] == 0 || s.dop[0] == 0 || s.dop[1] == 0 || s.alt == 0.0f || s.azi == 0.0f) {
                    continue;
                }
                System.out.print("\r\n\tprn");
                System.out.print("\t" + s.prn);
                System.out.print("\tsys");
                System.out.print("\t" + s.sys);
                System.out.print("\tdop");
                System.out.print("\t" + (long)s.dop[0]);
                System.out.print("\tdop");
                System.out.print("\t" + (long)s.dop[1]);
                System.out.print("\tsnr");
                System.out.print("\t" + s.snr);
                System.out.print("\tcpv");
                System.out.print("\t" + s.cpv);
                System.out.print("\tcycleslip");
                System.out.print("\t" + s.cycleslip);
                System.out.print("\thalfcycle");
                System.out.print("\t" + s.halfcycle);
                System.out.print("\tpsv");
                System.out.print("\t" + s.psv);
                System.out.print("\tdopv");
                System.out.print("\t" + s.dopv);
                System.out.print("\tsnrv");
                System.out.print("\t" + s.snrv);
                System.out.print("\tcp");
                System.out.print("\t" + (long)s.cp[0]);
                System.out.print("\tcp");
                System.out.print("\t" + (long)s.cp[1]);
                System.out.print("\tcp");
                System.out.print("\t" + (long)s.cp[2]);
                System.out.print("\tcp");
                System.out.print("\t" + ((long)s.cp[0]-(long)s.dop[0]));
                System.out.print("\tcp");
                System.out.print("\t" + ((long)s.cp[1]-(long)s.dop[1]));
                System.out.print("\tcp");
                System.out.print("\t" + ((long)s.cp[2]-(long)s.dop[0]));
            }
        }
        // Weighted circular mean in cycles, in (-0.5, 0.5]. Example: equal weights with residuals
        // 0.45 and -0.45 give a sine sum of 0 and a cosine sum of about -1.902, so atan2 is PI and
        // the offset 0.5, where a plain mean would give 0. With no counted satellites both sums
        // are 0 and the offset is 0.
        double phaseOffset = Math.atan2(sumweightdotsx, sumweightdotsy) * 0.5 / Math.PI;
        double phaseOffsetb = Math.atan2(sumweightdotsbx, sumweightdotsby) * 0.5 / Math.PI;

        boolean firstValid = true;
        // filteredEstimate and filteredCovariance hold the running fused result; the kalman arrays
        // are scratch space reused for each satellite.
        double [] filteredEstimate = new double[3];
        double [] singleEstimate = new double[3];
        double [] kalmanDeltaPosition = new double[3];
        double [] kalmanKDeltaPosition = new double[3];
        double [][] filteredCovariance = new double[3][3];
        double [][] kalmanSumCovariance = new double[3][3];
        double [][] kalmanSumCovarInverse = new double[3][3];
        double [][] kalmanKalmanGain = new double[3][3];
        double [][] kalmanKCovariance = new double[3][3];
        //Fuse the estimates of every sat that has CP, DOP, elevation and azimuth defined
        for (Map.Entry<Integer, satData> sat : list.entrySet()) {
            satData s = sat.getValue();
            if(s.cp[0] == 0 || s.cp[1] == 0 || s.dop[0] == 0 || s.dop[1] == 0 || s.alt == 0.0f || s.azi == 0.0f) {
                continue;
            }

            if(s.sys == 3) {
                s.getDeltaNED(singleEstimate, phaseOffsetb, vec);
            } else {
                s.getDeltaNED(singleEstimate, phaseOffset, vec);
            }

            // The first counted satellite seeds the estimate and covariance unchanged, and later
            // ones are merged in. If no satellite counts, filteredEstimate stays zero.
            if(firstValid) {
                firstValid = false;
                for(int NEDi = 0; NEDi < 3; NEDi++) {
                    filteredEstimate[NEDi] = singleEstimate[NEDi];
                    for(int NEDj = 0; NEDj < 3; NEDj++) {
                        filteredCovariance[NEDi][NEDj] = s.covariance[NEDi][NEDj ];
                    }
                }
                continue;
            }

            //      Sum = filtered covariance + single covariance
            //      Sum inverse = inverse sum
            //      kalman gain = (filtered covariance) (sum inverse)
            //Add the two filtered and single covariance matrix together
            for(int NEDi = 0; NEDi < 3; NEDi++) {
                for(int NEDj = 0; NEDj < 3; NEDj++) {
                    kalmanSumCovariance[NEDi][NEDj] = filteredCovariance[NEDi][NEDj] + s.covariance[NEDi][NEDj ];
                }
            }

            //      Delta position = singleEstimate - filteredEstimate
            vector_subtract(kalmanDeltaPosition, singleEstimate, filteredEstimate);

            if(line > 12978 && line < 12983) {
                System.out.println("");
                System.out.print(" " + kalmanSumCovariance[0][0] + "\t");
            }
            // A singular sum yields the zero matrix, which gives zero gain, so that satellite
            // leaves the estimate unchanged.
            matrix_inverse_3x3_new(kalmanSumCovarInverse, kalmanSumCovariance);
            if(line > 12978 && line < 12983) {
                System.out.print("  " + kalmanSumCovarInverse[0][0] + "\t");
            }

            // Example on one axis: with running variance 50 and satellite variance 0.05 the gain
            // is 50/50.05, about 0.999, and the estimate moves almost fully to the satellite. With
            // the variances swapped the gain is about 0.001.
            matrix_3x3_multiply_3x3(kalmanKalmanGain, filteredCovariance, kalmanSumCovarInverse);


            //Now multiply the Kalman gain by the delta position and Kalman gain by the filtered covariance
            matrix_3x3_multiply_3x1(kalmanKDeltaPosition, kalmanKalmanGain, kalmanDeltaPosition);
            matrix_3x3_multiply_3x3(kalmanKCovariance, kalmanKalmanGain, filteredCovariance);

            //Now subtract KCovariance from filtered covariance and add KDeltaPosition to filtered position
            for(int NEDi = 0; NEDi < 3; NEDi++) {
                for(int NEDj = 0; NEDj < 3; NEDj++) {
                    // P minus K P shrinks the running covariance along the axes this satellite
                    // constrained, so later satellites move the estimate less along them.
                    filteredCovariance[NEDi][NEDj] -= kalmanKCovariance[NEDi][NEDj];
                }
                filteredEstimate[NEDi] += kalmanKDeltaPosition[NEDi];
            }

        }
        // Only the direction is reported, so the fused vector is scaled to unit length before the
        // angles are taken.
        vector_normalize(filteredEstimate);
        vector_normalize(vec);
        // Azimuth is atan2(east, north) in degrees, in (-180, 180]. Elevation is the negated
        // arcsine of the down part, positive above the horizon. Example: (0, 0.866, -0.5) gives
        // azimuth 90 and elevation 30.
        double azi = Math.atan2(filteredEstimate[1], filteredEstimate[0])*180/Math.PI;
        double alt = -Math.asin(filteredEstimate[2])*180/Math.PI;
        System.out.print("\tAZI = ");
        System.out.print(azi);
        System.out.print("\tALT = ");
        System.out.print(alt);
        System.out.print("\tCNT = ");
        System.out.print(satcount);
        System.out.print("\tCdT = ");
        System.out.println(list.size());

        // Turns on the echo in getSats for the following epochs only while more than 30 satellites
        // count.
        if(satcount > 30) {
            printout = true;
        } else {
            printout = false;
        }
        headingHistory.pushPop(azi);
        newHistory.pushPop(satcount*5);

        // Write failures are ignored so processing continues; this includes a writer left null
        // when the files failed to open.
        try{
            systemStateWriter.write("\r\n" + line + ",\t" + alt + ",\t" + azi + ",\t" + satcount + "," );
        } catch(Exception e) {

        }
        // Chart refresh runs only on every 25th epoch and is queued with asyncExec. The inner
        // shell check covers a window disposed before the queued runnable runs.
        if(line%25 == 0 && shell != null) {
            main.display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    if(shell != null) {
                        heightChart.getSeriesSet().getSeries("H").setYSeries(headingHistory.getArray());
                        heightChart.getSeriesSet().getSeries("A").setYSeries(newHistory.getArray());
                        heightChart.getAxisSet().adjustRange();
                        heightChart.redraw();
                    }
                }
            });
        }
    }
    /**
     * Create contents of the dialog.
     */
    protected void createContents() {
        // Builds a window with one group that holds the clear button and the chart, opens the two
        // input logs and the output file, sets vec and starts the timer. It needs shell to be
        // null, which open() ensures.
        shell = new Shell(main.shell, SWT.SHELL_TRIM);
        shell.setSize(800, 800);
        shell.setText(main.messages.getString("position"));
        Window.setShellIcon(shell, "/com/nordania/images/an_icon.png");
        shell.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent disposeEvent) {
                // A negative delay cancels the pending run and stops the reschedule loop before
                // the readers close. Each close is tried on its own, so one failure doesn't skip
                // the others.
                main.display.timerExec(-1, timer);
                try {
                    systemStateWriter.close();
                } catch(Exception e) {
                }
                try {
                    rawr.close();
                } catch(Exception e) {
                }
                try {
                    satr.close();
                } catch(Exception e) {
                }
                shell.dispose();
                // Setting shell back to null lets open() rebuild the window.
                shell = null;
            }
        });
        shell.setLayout(new GridLayout(1, false));
        Group grpPosition = new Group(shell, SWT.NONE);
        grpPosition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        grpPosition.setLayout(new GridLayout(3, false));
        grpPosition.setText(main.messages.getString("position"));

        btnClear = new Button(grpPosition, SWT.NONE);
        btnClear.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Pushes historySamples zeros into both histories; the chart shows the change at
                // its next refresh.
                for (int i = 0; i < historySamples; i++) {
                    headingHistory.pushPop(0.0);
                    newHistory.pushPop(0.0);
                }
            }
        });
        btnClear.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        btnClear.setText(main.messages.getString("reset"));

        heightChart = new Chart(grpPosition, SWT.NONE);
        heightChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4));
        heightChart.getTitle().setVisible(false);
        heightChart.getLegend().setVisible(false);
        heightChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
        heightChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres"));

        ILineSeries lineSeries = (ILineSeries) heightChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "H");
        lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        lineSeries.setAntialias(SWT.ON);
        lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
        lineSeries.setYSeries(headingHistory.getArray());
        lineSeries = (ILineSeries) heightChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "A");
        lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        lineSeries.setAntialias(SWT.ON);
        lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
        lineSeries.setYSeries(newHistory.getArray());

        heightChart.getAxisSet().adjustRange();
        // Fixed starting ranges; the periodic refresh calls adjustRange, which replaces them.
        heightChart.getAxisSet().getAxes()[1].setRange(new Range(60, 80));
        heightChart.getAxisSet().getAxes()[0].setRange(new Range(0, 2000));

        try {
            FileReader rawinput = new FileReader("Packet60Debugging.csv");
            FileReader satinput = new FileReader("DetailedSatellites.csv");
            systemStateWriter = new BufferedWriter( new FileWriter( "output.csv" ) );
            // Header row of the output; updatePosition appends one row per epoch, each starting
            // with a line break.
            systemStateWriter.write("Line,Alt,Azi,Count,");

            rawr = new BufferedReader(rawinput);
            satr = new BufferedReader(satinput);

            // Header rows are skipped and both readers are marked at the first data row, so the
            // first reset() in getSats and getRaw lands there.
            rawr.readLine();
            satr.readLine();
            rawr.mark(1000);
            satr.mark(1000);
        } catch( Exception e ) {
            System.out.println( e );
        }

        // Starting unit vec: horizontal, with a zero down part, at a fixed azimuth in radians;
        // north and east are the cosine and sine of that angle.
        vec[0] = Math.cos(1.1868238913561442 )*Math.cos(0) ;
        vec[1] = Math.sin(1.1868238913561442 )*Math.cos(0);
        vec[2] = -Math.sin(0);
    // Each run processes 75 epochs in sequence on the UI thread, then schedules itself again after
    // 1 ms through timerExec. The direct call below starts the first batch at once.
    timer = new Runnable() {

            @Override
            public void run() {
                updatePosition();
                updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();
                updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();
                updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();
                updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();
                updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();
                updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();
                updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();updatePosition();
                updatePosition();updatePosition();updatePosition();updatePosition();
                main.display.timerExec(1, this);
            }
        };
        timer.run();
    }
}
