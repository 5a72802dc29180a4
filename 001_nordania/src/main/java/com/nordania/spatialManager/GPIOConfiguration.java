/*
 * Presents a dialog for choosing the function of four GPIO pins and sending the choice to the
 * device as packet 188. The constructor picks one set of allowed function codes per pin, and
 * createContents turns each set into a read-only combo in the same order. Saving encodes the
 * selected codes and sends them, disables the controls and starts a one-second repeating send
 * through timer. update, fed packets from outside, maps a 188 reply back onto the combos and
 * re-enables them, which also cancels the timer. Packet 13 sets isCertusOem.
 */
package com.nordania.spatialManager;

import java.io.IOException;
import java.io.InputStream;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket188;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * All widget access is posted to main.display, so shell, the combos, upToDate and timer are only
 * touched from the display thread.
 */
public class GPIOConfiguration {
	/**
	 * Null means no window is open; open(), update() and the dispose listener all rely on this.
	 */
	private Shell shell = null;
	private Main main;
	
	/**
	 * Each value is an index into ANPacket188.GPIO_FUNCTIONS for the combo label, and is also the
	 * raw byte sent in data[1] to data[4]. Position i in the array is combo item i. These four
	 * default arrays are kept only if the constructor's switch matches no case.
	 */
	private int [] gpio1Functions = { 0, 1, 2,  3,  4,  5,  7, 10, 12, 13, 14, 
            15, 16, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 
            41, 42, 43, 44, 45, 46, 52, 53, 54, 55, 56, 64 };

	private int [] gpio2Functions = { 0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 13, 14, 
			15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 
			32, 33, 34, 35, 36, 37, 38, 42, 43, 44, 45, 46, 51, 53, 54, 55, 59, 63 };

	private int [] gpio3Functions = { 0, 1, 2,  3,  4,  5,  7, 10, 12, 13, 14,
            15, 16, 17, 18, 26, 27, 28, 29, 30, 33, 34, 38, 39, 40, 41, 42, 45, 
            46, 52, 64 };
	
	private int [] gpio4Functions = { 0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 13, 14, 15, 16,
			17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 36, 37, 38, 
			42, 45, 46, 51, 59, 63 };
	
	private int [] auxiliaryTxFunctions = { 0, 1, 2, 7, 12, 38, 39, 40, 41, 42, 52, 56};
	private int [] auxiliaryRxFunctions = { 0, 3, 4, 6, 8, 9, 11, 13, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 29, 30, 33, 34, 38, 42, 45, 46, 51 };
	private int [] gpioVoltages = {0,1,2};
	
	//Spatial
	private int [] spatialGpio1Functions = { 
			0, 1, 2,  3,  4,  5,  7, 12, 13, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30,
			31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55, 56, 62, 64 };

	private int [] spatialGpio2Functions = {
			0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21,
			22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 45, 46, 51, 53,
			54, 55, 59, 62, 63 };
	
	/**
	 * Same array objects as the GPIO1/GPIO2 tables, not copies.
	 */
	private int [] spatialGpio3Functions = spatialGpio1Functions;
	private int [] spatialGpio4Functions = spatialGpio2Functions;
			
	private int [] spatialAuxiliaryTxFunctions = { 0, 1, 2,  7, 12, 38, 39, 40, 41, 42, 56, 64 };

	private int [] spatialAuxiliaryRxFunctions = {0,  3,  4,  5,  6,  8,  9, 11, 13, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 42, 45, 46, 51,
			53, 54, 55, 59, 63 };
	
	//Spatial Dual
	private int [] spatialDualGpio1Functions = { 
			0, 1, 2,  3,  4,  5,  7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 
			30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 52, 53, 54, 55, 56, 62, 64 };

	private int [] spatialDualGpio2Functions = {
			0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 14, 15, 16, 17, 18, 19, 
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 
			45, 46, 51, 53, 54, 55, 59, 62, 63 };
	
	private int [] spatialDualAuxiliaryTxFunctions = { 0, 1, 2,  7, 12, 38, 39, 40, 41, 42, 52, 56, 64 };

	private int [] spatialDualAuxiliaryRxFunctions = {0, 3,  4,  5,  6,  8,  9, 11, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 
			42, 45, 46, 51, 53, 54, 55, 59, 63 };

	//Spatial FOG
	private int [] spatialFOGGpio1Functions = { 
			0, 1, 2,  3,  4,  5,  7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 
			30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 52, 53, 54, 55, 56, 62, 64 };

	private int [] spatialFOGGpio2Functions = {
			0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 14, 15, 16, 17, 18, 19, 
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 
			45, 46, 51, 53, 54, 55, 59, 62, 63 };
	
	private int [] spatialFOGAuxiliaryTxFunctions = { 0, 1, 2,  7, 12, 38, 39, 40, 41, 42, 52, 56, 64 };

	private int [] spatialFOGAuxiliaryRxFunctions = {0, 3,  4,  5,  6,  8,  9, 11, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 
			42, 45, 46, 51, 53, 54, 55, 59, 63 };
	
	//Sublocus
	private int [] sublocusGpio1Functions = { 
			0, 1, 2,  3,  4,  5,  7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 
			30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55, 56 };

	private int [] sublocusGpio2Functions = {
			0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 14, 15, 16, 17, 18, 19, 
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 
			45, 46, 51, 53, 54, 55 };
	
	private int [] sublocusAuxiliaryTxFunctions = { 0, 1, 2,  7, 12, 38, 39, 40, 41, 42, 56 };

	private int [] sublocusAuxiliaryRxFunctions = {0, 3,  4,  5,  6,  8,  9, 11, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 
			42, 45, 46, 51, 53, 54, 55 };
	
	//Spatial FOG Dual
	private int [] spatialFOGDualGpio1Functions = { 
			0, 1, 2,  3,  4,  5,  7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 
			30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55, 56, 62, 64 };

	private int [] spatialFOGDualGpio2Functions = {
			0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 14, 15, 16, 17, 18, 19, 
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 42, 43, 44, 
			45, 46, 51, 53, 54, 55, 59, 62, 63 };
	
	private int [] spatialFOGDualAuxiliaryTxFunctions = { 0, 1, 2,  7, 12, 38, 39, 40, 41, 42, 56, 64 };
	
	private int [] spatialFOGDualAuxiliaryRxFunctions = {0, 3,  4,  5,  6,  8,  9, 11, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 38, 
			42, 45, 46, 51, 53, 54, 55, 59, 63 };
	
	//Orientus
	private int [] orientusGpio1Functions = { 0, 7, 12, 13, 16, 17,
			 18, 39, 40, 41, 62 };

	private int [] orientusGpio2Functions = {0,  6,  8,  9, 11, 13, 16, 17,
			18, 20, 21, 22, 62};

	private int [] orientusAuxiliaryTxFunctions = {0, 7, 12, 39, 40, 41};
	private int [] orientusAuxiliaryRxFunctions = {0, 6, 8, 9, 11, 13, 16, 17, 18, 20, 21, 22};
	
	//Motus
	private int [] motusGpio1Functions = { 0, 1, 2,  3,  4,  5,  7, 12, 13, 16, 17, 
	         18, 26, 27, 28, 29, 30, 31, 32, 33, 34, 39, 40, 41, 42, 43, 44, 45, 46, 53, 
	         54, 55, 62, 64 };

	private int [] motusGpio2Functions = { 0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 13, 16, 17,
			18, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 42, 43, 44, 45, 46, 51, 53,
			54, 55, 59, 62, 63 };
	
	private int [] motusAuxiliaryTxFunctions = { 0, 1, 2,  7, 12, 39, 40, 41, 42, 64 };
	private int [] motusAuxiliaryRxFunctions = { 0,  3,  4,  5,  6,  8,  9, 11, 13, 16, 17, 18, 20,
 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 42, 45, 46, 51, 53, 54, 55, 59, 63 };

	//Certus
	private int [] certusGpio1Functions = { 
			0, 1, 2,  3,  4,  5,  7, 12, 13, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30,
			31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55, 64 };

	private int [] certusGpio2Functions = {
			0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21,
			22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 42, 43, 44, 45, 46, 51, 53,
			54, 55, 59, 63 };

	private int [] certusAuxiliaryTxFunctions = { 0, 1, 2,  7, 12, 38, 39, 40, 41, 42, 64 };

	private int [] certusAuxiliaryRxFunctions = {0, 3,  4,  5,  6,  8,  9, 11, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 38, 
			42, 45, 46, 51, 53, 54, 55, 59, 63 };

	//Boreas
	private int [] boreasGpio1Functions = { 
			0, 1, 2,  3,  4,  5,  7, 12, 14, 15, 16, 17, 18, 26, 27, 28, 29, 30,
			31, 32, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 46, 53, 54, 55, 64 };

	private int [] boreasGpio2Functions = {
			0,  1,  2,  3,  4,  5,  6,  8,  9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
			24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 38, 42, 43, 44, 45, 46, 51, 53,
			54, 55, 59, 63 };

	private int [] boreasAuxiliaryTxFunctions = { 0, 1, 2,  7, 12, 38, 39, 40, 41, 42, 64 };

	private int [] boreasAuxiliaryRxFunctions = {0, 3,  4,  5,  6,  8,  9, 11, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 38, 
			42, 45, 46, 51, 53, 54, 55, 59, 63 };

	/**
	 * Used for all four pins in case 19, so GPIO1 and GPIO3 share one list and GPIO2 and GPIO4
	 * share the other.
	 */
	private int [] compassAuxiliaryTxFunctions = {0, 7, 12, 38, 40, 57};
	private int [] compassAuxiliaryRxFunctions = {0, 6, 11, 38, 57};

	private Combo comboGPIO1Function;
	private Combo comboGPIO2Function;
	private Combo comboGPIO3Function;
	private Combo comboGPIO4Function;
	private Combo comboGpioVoltage;
	private Button btnPermanent;
	private Button btnSave;

	/**
	 * Built in createContents; setUpToDate must not run before it is assigned.
	 */
	private Runnable timer;
	
	/**
	 * False while a save is waiting for its 188 reply. The timer keeps sending only while this is
	 * false.
	 */
	private Boolean upToDate;
	/**
	 * Set from packet 13. It only affects comboGpioVoltage, and only when that combo exists.
	 */
	private Boolean isCertusOem;

	/**
	 * Replaces the four working tables with one device family's tables. It must run before
	 * createContents, which reads them to fill the combos.
	 */
	public GPIOConfiguration(Main main) {
		this.main = main;
		
		isCertusOem = false;
		// product ID is fixed at build time
		switch (17) {
		case 1:
			gpio1Functions = spatialGpio1Functions;
			gpio2Functions = spatialGpio2Functions;
			gpio3Functions = spatialAuxiliaryTxFunctions;
			gpio4Functions = spatialAuxiliaryRxFunctions;
			
			boolean SPATIAL_OEM = false;
			break;
		case 4:
			gpio1Functions = spatialFOGGpio1Functions;
			gpio2Functions = spatialFOGGpio2Functions;
			gpio3Functions = spatialFOGAuxiliaryTxFunctions;
			gpio4Functions = spatialFOGAuxiliaryRxFunctions;
			break;
		case 5:
			gpio1Functions = spatialDualGpio1Functions;
			gpio2Functions = spatialDualGpio2Functions;
			gpio3Functions = spatialDualAuxiliaryTxFunctions;
			gpio4Functions = spatialDualAuxiliaryRxFunctions;
			break;
		case 6:
			gpio1Functions = sublocusGpio1Functions;
			gpio2Functions = sublocusGpio2Functions;
			gpio3Functions = sublocusAuxiliaryTxFunctions;
			gpio4Functions = sublocusAuxiliaryRxFunctions;
			break;
		case 3:
		case 11:
			gpio1Functions = orientusGpio1Functions;
			gpio2Functions = orientusGpio2Functions;
			gpio3Functions = orientusAuxiliaryTxFunctions;
			gpio4Functions = orientusAuxiliaryRxFunctions;
			break;
		case 16:
			gpio1Functions = spatialFOGDualGpio1Functions;
			gpio2Functions = spatialFOGDualGpio2Functions;
			gpio3Functions = spatialFOGDualAuxiliaryTxFunctions;
			gpio4Functions = spatialFOGDualAuxiliaryRxFunctions;
			break;
		// The switch constant is 17, so only this case runs, and the motus tables are always the
		// ones used.
		case 17:
			gpio1Functions = motusGpio1Functions;
			gpio2Functions = motusGpio2Functions;
			gpio3Functions = motusAuxiliaryTxFunctions;
			gpio4Functions = motusAuxiliaryRxFunctions;
			break;
		case 19:
			gpio1Functions = compassAuxiliaryTxFunctions;
			gpio2Functions = compassAuxiliaryRxFunctions;
			gpio3Functions = compassAuxiliaryTxFunctions;
			gpio4Functions = compassAuxiliaryRxFunctions;
			break;
		case 26:
			gpio1Functions = certusGpio1Functions;
			gpio2Functions = certusGpio2Functions;
			gpio3Functions = certusAuxiliaryTxFunctions;
			gpio4Functions = certusAuxiliaryRxFunctions;
			break;
		case 28:
			gpio1Functions = boreasGpio1Functions;
			gpio2Functions = boreasGpio2Functions;
			gpio3Functions = boreasAuxiliaryTxFunctions;
			gpio4Functions = boreasAuxiliaryRxFunctions;
			break;
		}
	}

	/**
	 * On the first call it builds the widgets and sizes the shell to their preferred size. Later
	 * calls only reopen the existing shell. After disposal, shell is null again, so the next call
	 * rebuilds everything.
	 */
	public void open(){
		if(shell == null){
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}	
	}

	/**
	 * Can be called from any thread. Packets that arrive while no window exists are dropped.
	 */
	public void update(final ANPacket packet) {

		if(shell != null){
			// Widget calls must run on the display thread, so the work is queued there and packet
			// is read later, when the runnable runs.
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Checked again because the shell may have been disposed between queuing and
					// running.
					if (shell != null) {
						switch(packet.id) {
						case 188:
							// A code in data[1] that is missing from the table leaves index at 0,
							// so the first entry is shown. For example, with motusGpio1Functions,
							// a value of 7 selects item 6.
							int index = 0;
							for (int gpioFunction=0; gpioFunction < gpio1Functions.length; gpioFunction++) {
								// Compares the table value with the packet byte after widening.
								// Every table value is at most 64, so it fits in a byte.
								if (gpio1Functions[gpioFunction] == packet.data[1]) {
									index = gpioFunction;
									break;
								}
							}
							comboGPIO1Function.select(index);
							index = 0;
							for (int gpioFunction=0; gpioFunction < gpio2Functions.length; gpioFunction++) {
								if (gpio2Functions[gpioFunction] == packet.data[2]) {
									index = gpioFunction;
									break;
								}							
							}
							comboGPIO2Function.select(index);
							index = 0;
							for (int gpioFunction=0; gpioFunction < gpio3Functions.length; gpioFunction++) {
								if (gpio3Functions[gpioFunction] == packet.data[3]) {
									index = gpioFunction;
									break;
								}							
							}
							comboGPIO3Function.select(index);
							index = 0;

							for (int gpioFunction=0; gpioFunction < gpio4Functions.length; gpioFunction++) {
								if (gpio4Functions[gpioFunction] == packet.data[4]) {
									index = gpioFunction;
									break;
								}							
							}
							comboGPIO4Function.select(index);
							// The checkbox exists only in debugging mode, so it is skipped
							// otherwise.
							if(btnPermanent != null) {
								btnPermanent.setSelection(packet.data[0] != 0);
							}
							// A 188 reply is what ends the waiting state, and it also stops the
							// resend timer.
							setUpToDate(true);
							break;
						case 13:
							ANPacket13 packet13 = new ANPacket13(packet);
							// True only for deviceID 26 with subtype 2 or 3. The voltage combo is
							// then enabled only when also upToDate.
							isCertusOem = (packet13.deviceID == 26) && (packet13.deviceSubType == 2 || packet13.deviceSubType == 3);
							if (comboGpioVoltage != null) {
								comboGpioVoltage.setEnabled(upToDate && !isCertusOem);
							}
							break;
						}
					}
				}
			});
		}

	}

	/**
	 * Enables or disables every editable control together and starts or stops polling. It relies
	 * on the combos, btnSave and timer having been built by createContents.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		comboGPIO1Function.setEnabled(upToDate);
		comboGPIO2Function.setEnabled(upToDate);
		comboGPIO3Function.setEnabled(upToDate);
		comboGPIO4Function.setEnabled(upToDate);
		if(btnPermanent != null){
			btnPermanent.setEnabled(upToDate);
		}
		btnSave.setEnabled(upToDate);

		// An 'out of date' shell (waiting for the response) needs a timeout
		// in case the message goes unanswered and unnoticed.
		if (!upToDate) {
			// Runs the first send right away. The runnable then reschedules itself every 1000 ms
			// until upToDate turns true.
			timer.run();
		} else {
			// A delay of -1 cancels any pending run of this runnable.
			main.display.timerExec(-1, timer); // cancel any outstanding timers
		}
	}

	/**
	 * The order matters: widgets are created, then timer is assigned, and only then is
	 * setUpToDate(false) called.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);

		String title = main.messages.getString("gpios");
		shell.setText(title);
		// The stream is only needed to decode the image, so it is closed at once. A close failure
		// is ignored because the Image already exists.
		InputStream iconStream = Main.class.getResourceAsStream("/images/an_icon.png");
		final Image icon = new Image(main.display, iconStream);
		try {
			iconStream.close();
		} catch (IOException ioe) {
		}
		shell.setImage(icon);
		// Two columns: each row pairs a right-aligned label with a combo that fills the rest. The
		// checkbox and the Save button span both columns.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		// Disposing the shell does not free the Image or the scheduled timer, so both are released
		// here.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// cancel any outstanding timers
				main.display.timerExec(-1, timer);
				icon.dispose();
				shell.dispose();
				// Resetting to null makes update() ignore later packets and lets open() rebuild.
				shell = null; 
			}
		});

		Label lblGPIO1Function = new Label(shell, SWT.NONE);
		lblGPIO1Function.setAlignment(SWT.RIGHT);
		lblGPIO1Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO1Function.setText(main.messages.getString("gpio") + "1 " + main.messages.getString("function") + ":");

		// Items are added in table order, so the selection index maps back through gpio1Functions
		// both in update and on save.
		comboGPIO1Function = new Combo(shell, SWT.READ_ONLY);
		for (int i=0; i<gpio1Functions.length; i++) {
			comboGPIO1Function.add(ANPacket188.GPIO_FUNCTIONS[gpio1Functions[i]]);
		}
		comboGPIO1Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO1Function.select(0);

		Label lblGPIO2Function = new Label(shell, SWT.NONE);
		lblGPIO2Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO2Function.setAlignment(SWT.RIGHT);
		lblGPIO2Function.setText(main.messages.getString("gpio") + "2 " + main.messages.getString("function") + ":");

		comboGPIO2Function = new Combo(shell, SWT.READ_ONLY);
		for(int i=0; i<gpio2Functions.length; i++) {
			comboGPIO2Function.add(ANPacket188.GPIO_FUNCTIONS[gpio2Functions[i]]);
		}
		comboGPIO2Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO2Function.select(0);

		Label lblGPIO3Function = new Label(shell, SWT.NONE);
		lblGPIO3Function.setAlignment(SWT.RIGHT);
		lblGPIO3Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO3Function.setText("Auxiliary Tx " + main.messages.getString("function") + ":");

		comboGPIO3Function = new Combo(shell, SWT.READ_ONLY);
		for (int i=0; i<gpio3Functions.length; i++) {
			comboGPIO3Function.add(ANPacket188.GPIO_FUNCTIONS[gpio3Functions[i]]);
		}
		comboGPIO3Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO3Function.select(0);

		Label lblGPIO4Function = new Label(shell, SWT.NONE);
		lblGPIO4Function.setAlignment(SWT.RIGHT);
		lblGPIO4Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO4Function.setText("Auxiliary Rx " + main.messages.getString("function") + ":");

		comboGPIO4Function = new Combo(shell, SWT.READ_ONLY);
		for (int i=0; i<gpio4Functions.length; i++) {
			comboGPIO4Function.add(ANPacket188.GPIO_FUNCTIONS[gpio4Functions[i]]);
		}
		comboGPIO4Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO4Function.select(0);

		// Without debugging, btnPermanent stays null, and every use of it checks for that.
		if (Main.debugging) {
			btnPermanent = new Button(shell, SWT.CHECK);
			btnPermanent.setEnabled(false);
			btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
			btnPermanent.setText("Permanent");
			btnPermanent.setSelection(true);
		}

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {

					// Fills 13 data bytes, indices 0 to 12, under id 188, the same id update()
					// handles for the reply.
					ANPacket packet = new ANPacket(13, 188);

					// Yields 0 only when the checkbox exists and is unchecked. Without the
					// checkbox, the value is always 1.
					packet.data[0] = (byte) ((btnPermanent != null) && (!btnPermanent.getSelection())?0:1);  // permanent save (1/0)
					// Turns the combo position back into the function code. For example, item 6 of
					// motusGpio1Functions sends 7.
					packet.data[1] = (byte) gpio1Functions[comboGPIO1Function.getSelectionIndex()];
					packet.data[2] = (byte) gpio2Functions[comboGPIO2Function.getSelectionIndex()];
					packet.data[3] = (byte) gpio3Functions[comboGPIO3Function.getSelectionIndex()];	
					packet.data[4] = (byte) gpio4Functions[comboGPIO4Function.getSelectionIndex()];
					packet.data[5] = 0;
					
					// Indices 5 to 12 carry nothing here and are sent as zeros.
					for (int i = 6; i < 13; i++) {
						packet.data[i] = 0;
					}

					main.transmitData(ANPacketDecoder.packetEncode(packet));

					// Greys out the controls until the device answers with a 188 packet, and
					// starts the resend timer.
					setUpToDate(false);
				} catch(Exception ex) {
					// Any exception during building, encoding or sending is shown to the user
					// instead of escaping the listener. The controls then stay enabled, because
					// setUpToDate(false) was not reached.
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					messageBox.setText(main.messages.getString("gpios"));
					messageBox.setMessage("The GPIO configuration could not be saved: " + ex);
					messageBox.open();
				}
			}
		});

		// Sends one packet per run and reschedules itself only while still waiting. Once upToDate
		// is true, the next run sends nothing and the chain stops.
		timer = new Runnable(){
			public void run(){
				if(!upToDate){
					ANPacket packet = new ANPacket(1, 1);
					// 0xBC is 188, the same id as the packet this window saves and handles in
					// update().
					packet.data[0] = (byte) 0xBC;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Re-arming for the same runnable replaces any pending run, so only one send
					// is scheduled at a time.
					main.display.timerExec(1000, this); // alarm again in 1000ms time
				}
			}
		};

		// Opens in the waiting state: controls are disabled and the first send goes out, so the
		// combos show the defaults until the 188 reply fills them in.
		setUpToDate(false);
	}

}
