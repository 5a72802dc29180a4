/*
 * Builds and runs a dialog for the device's IP and serial data ports, fills it from incoming
 * packets and sends edits back as encoded packets. open() builds the shell on first use; update()
 * passes each packet to four PortPacketRates helpers and then, on the display thread, loads packet
 * 188 function choices, 202 IP settings or 182 serial settings into the widgets. A 202 shows the
 * IP group and a 182 shows the serial group. Separate ports and modes flags combine into upToDate;
 * while it is false, most inputs are disabled and a timer re-requests data every second. Each save
 * button sends 188 plus 202 or 182, then clears the flags 500 ms later so fresh values are
 * fetched.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket182;
import com.nordania.anPackets.ANPacket188;
import com.nordania.anPackets.ANPacket201;
import com.nordania.anPackets.ANPacket202;
import com.nordania.anPackets.ANPacketDecoder;

import java.net.InetAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Extends SelectionAdapter so an instance can be added as a selection listener, and selecting that
 * widget opens the dialog.
 */
public class DataPortsConfig extends SelectionAdapter {
	public void widgetSelected(SelectionEvent e){
		open();
	}
	
	private Shell shell = null;
	private Main main;
	/**
	 * Entries are indexes into ANPacket201.ipModes. Each mode combo stores a name-to-code mapping
	 * through setData, so lookups need the names to be unique.
	 */
	private int[] serialModes = {5,6};
	private int[] ipModes = {0,2,3,4};
	/**
	 * Entries are indexes into ANPacket188.gpioFunctions. Combo item j is built from entry j, so
	 * update() and the save handlers translate between codes and positions through this array
	 * order.
	 */
	private int[] inputFunctions = {0,6,11,42};
	private int[] outputFunctions = {0,12,7,40,42,47};
	private int[] auxiliaryTxFunctions = {0,1,2,7,12,38,39,40,41,42};
	private int[] auxiliaryRxFunctions = {0,3,4,6,8,9,11,13,14,15,16,17,18,19,20,21,22,23,24,27,28,29,30,33,34,38,42,45,46};
	/**
	 * IP widget arrays hold four ports and serial arrays hold two. The index i is the port number
	 * used in the packet offsets below.
	 */
	private Combo[] ipComboModes = new Combo[4];
	private Text[] ipTextIPs = new Text[4];
	private Text[] ipTextPorts = new Text[4];
	private Combo[] ipComboInputs = new Combo[4];
	private Combo[] ipComboOutputs = new Combo[4];
	private Button[] ipBtnSaves = new Button[4];
	private Button[] ipBtnRates = new Button[4];
	private Combo[] serialComboModes = new Combo[2];
	private Combo[] serialComboInputs = new Combo[2];
	private Combo[] serialComboOutputs = new Combo[2];
	private Button[] serialBtnSaves = new Button[2];
	private Button[] serialBtnRates = new Button[2];
	private Button[] serialBtnPerms = new Button[2];
	private Combo[] serialComboBauds = new Combo[2];
	private Group grpIp;
	private Group grpSerial;
	private GridData gd_gl_grpSerial;
	private GridData gd_gl_grpIp;
	/**
	 * One helper per IP port. The serial rows' rate buttons reuse entries 0 and 1.
	 */
	private PortPacketRates[] portPacketRates= new PortPacketRates[4];
	/**
	 * Stays null until createContents assigns it. setUpToDate runs or cancels it, so it must exist
	 * before the first setUpToDate call.
	 */
	private Runnable timer;
	
	/**
	 * upToDate is always recomputed as portsUpToDate && modesUpToDate. The timer reads it to
	 * decide whether to keep requesting.
	 */
	private Boolean upToDate = false;
	private Boolean portsUpToDate = false;
	private Boolean modesUpToDate = false;
	
	public DataPortsConfig(Main m){
		main = m;
	}
	
	/**
	 * The dispose listener sets shell back to null, so opening after a close builds a fresh
	 * dialog. Otherwise the existing shell is reused as is.
	 */
	public void open(){
		if(shell==null){
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else{
			shell.open();
		}
	}
	
	/**
	 * Returns early before the first open, because the portPacketRates entries are only created in
	 * createContents. Widgets are touched only inside asyncExec, because SWT allows widget access
	 * only from the display thread.
	 */
	public void update(final ANPacket packet){
		if(shell==null)
			return;
		for(int i=0;i<4;++i)
			portPacketRates[i].update(packet);
		main.display.asyncExec(new Runnable(){
			public void run(){
				// Checked again because the dialog may be closed between queueing this runnable
				// and running it.
				if(shell==null)
					return;
				switch(packet.id){					
					// The data holds a flags byte, then an output/input code pair per port:
					// data[1+2i] and data[2+2i]. For port 2 these are data[5] and data[6]. A code
					// missing from the list leaves that combo unchanged.
					case 188:{
						for(int i=0;i<4;++i){
							for(int j=0;j<outputFunctions.length;++j){
								if(outputFunctions[j]==packet.data[1+2*i]){
									ipComboOutputs[i].select(j);
									break;
								}
							}
							for(int j=0;j<inputFunctions.length;++j){
								if(inputFunctions[j]==packet.data[1+2*i+1]){
									ipComboInputs[i].select(j);
									break;
								}
							}
						}
						// Reads the same pairs as IP ports 0 and 1, here for the primary and
						// secondary serial rows.
						for(int i=0;i<2;++i){
							for(int j=0;j<outputFunctions.length;++j){
								if(outputFunctions[j]==packet.data[1+2*i]){
									serialComboOutputs[i].select(j);
									break;
								}
							}
							for(int j=0;j<inputFunctions.length;++j){
								if(inputFunctions[j]==packet.data[1+2*i+1]){
									serialComboInputs[i].select(j);
									break;
								}
							}
						}
						// The combined flag turns true only if a 202 or 182 has also set
						// portsUpToDate.
						setModesUpToDate(true);
						break;
					}
					case 202:{
						// With exclude true, GridLayout skips the hidden group, so pack() shrinks
						// the shell to the group that is shown.
						gd_gl_grpIp.exclude = false;
						grpIp.setVisible(true);
						gd_gl_grpSerial.exclude = true;
						grpSerial.setVisible(false);
						shell.pack();
						
						ANPacket202 anPacket202 = new ANPacket202(packet);
						for(int i=0;i<4;++i){
							// Ports the packet marks invalid keep whatever their widgets showed
							// before.
							if(anPacket202.port_valid[i]){
								for(int j=0;j<ipComboModes[i].getItemCount();++j){
									// The item text is the setData key, so the stored Integer code
									// is compared with the packet's mode for each item.
									if(((Integer) ipComboModes[i].getData(ipComboModes[i].getItem(j))).intValue()==anPacket202.ipModes[i]){
										ipComboModes[i].select(j);
										break;
									}
								}
								ipTextPorts[i].setText(""+anPacket202.ipPorts[i]);
								// Java bytes are signed, so the mask turns a byte such as -64 into
								// 192 before the dotted address is built.
								String ip = ""+(anPacket202.ipAddresses[i][0]&0xff) + "." + (anPacket202.ipAddresses[i][1]&0xff) + "." + (anPacket202.ipAddresses[i][2]&0xff) + "." + (anPacket202.ipAddresses[i][3]&0xff);
								// An all-zero address is replaced by the resolved address of
								// main.networkAddress. If resolution throws, the zero address
								// stays.
								if(ip.compareTo("0.0.0.0") == 0){
									try{
										ip = InetAddress.getByName(main.networkAddress).getHostAddress().toString();
									}catch(Exception e){}
								}
								ipTextIPs[i].setText(ip);
							}
						}
						setPortsUpToDate(true);
						break;
					}
					case 182:{
						gd_gl_grpSerial.exclude = false;
						grpSerial.setVisible(true);
						gd_gl_grpIp.exclude = true;
						grpIp.setVisible(false);
						shell.pack();
							
						// Bit 0 of the first byte is the permanent flag, and it is applied to both
						// serial checkboxes.
						Boolean permanent = (packet.data[0] & 1) != 0;
						for(int i=0;i<2;++i){
							serialBtnPerms[i].setSelection(permanent);
							// Each serial port has a four-byte block starting at 1+4i. The first
							// three bytes are a little-endian baud rate, for example
							// 0x00,0xC2,0x01 gives 0 + 49664 + 65536 = 115200, and bit 7 of the
							// fourth byte selects RS232.
							int baud = (packet.data[1+4*i]&0xff) + ((packet.data[2+4*i]&0xff)<<8) + ((packet.data[3+4*i]&0xff)<<16);
							Boolean mode232 = (packet.data[4+4*i]&0x80) != 0;
							for(int j=0;j<serialComboBauds[i].getItemCount();++j){
								// Items come from ANPacket182.bauds and are compared numerically.
								// A rate not in the list leaves the selection unchanged.
								if(baud==Long.parseLong(serialComboBauds[i].getItem(j))){
									serialComboBauds[i].select(j);
									break;
								}
							}
							String mode;
							if(mode232) mode = "RS232";
							else mode = "RS422";
							// The selection changes only when an item's text exactly matches
							// "RS232" or "RS422".
							for(int j=0;j<serialComboModes[i].getItemCount();++j){
								if(mode.compareTo(serialComboModes[i].getItem(j))==0){
									serialComboModes[i].select(j);
									break;
								}
							}

						}
						setPortsUpToDate(true);
						break;
					}
				}
			}
		});
		
	}

	/**
	 * Both setters store their own flag and recompute the combined state, so a single false
	 * disables the dialog.
	 */
	private void setPortsUpToDate(Boolean upToDate){
		portsUpToDate = upToDate;
		Boolean everythingUpToDate = portsUpToDate && modesUpToDate;
		setUpToDate(everythingUpToDate);
	}
	
	private void setModesUpToDate(Boolean upToDate){
		modesUpToDate = upToDate;
		Boolean everythingUpToDate = portsUpToDate && modesUpToDate;
		setUpToDate(everythingUpToDate);
	}
	
	/**
	 * IP port 0's inputs are disabled in both states. The primary serial row keeps its function
	 * combos disabled, while its mode and baud follow the state. IP rate buttons are not changed
	 * here.
	 */
	private void setUpToDate(Boolean upToDate){
		this.upToDate = upToDate;
		for(int i=0;i<4;++i){
			if(i==0){
				ipComboModes[i].setEnabled(false);
				ipTextIPs[i].setEnabled(false);
				ipTextPorts[i].setEnabled(false);
				ipComboInputs[i].setEnabled(false);
				ipComboOutputs[i].setEnabled(false);
				ipBtnSaves[i].setEnabled(false);
				
			}
			else{
				ipComboModes[i].setEnabled(upToDate);
				ipTextIPs[i].setEnabled(upToDate);
				ipTextPorts[i].setEnabled(upToDate);
				ipComboInputs[i].setEnabled(upToDate);
				ipComboOutputs[i].setEnabled(upToDate);
				ipBtnSaves[i].setEnabled(upToDate);
			}
		}
		for(int i=0;i<2;++i){
			if(i==0){
				serialComboModes[i].setEnabled(upToDate);
				serialComboInputs[i].setEnabled(false);
				serialComboOutputs[i].setEnabled(false);
				serialComboBauds[i].setEnabled(upToDate);
			}
			else{
				serialComboModes[i].setEnabled(upToDate);
				serialComboInputs[i].setEnabled(upToDate);
				serialComboOutputs[i].setEnabled(upToDate);
				serialComboBauds[i].setEnabled(upToDate);
			}
			
			serialBtnSaves[i].setEnabled(upToDate);
			serialBtnRates[i].setEnabled(upToDate);
		}
		
		// When false, the timer runs at once, sends a request and reschedules itself. When true,
		// timerExec with -1 cancels its pending run.
		if(!upToDate){
			timer.run();
		}
		else{
			main.display.timerExec(-1, timer);
		}
	}
	
	/**
	 * Order matters: portPacketRates entries are created first because update() and the rate
	 * buttons use them, and timer is assigned before the final setUpToDate(false) runs it.
	 */
	protected void createContents(){
		for(int i=0;i<4;++i){
			portPacketRates[i] = new PortPacketRates(main,i);
		}
		
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("data_ports_configuration"));
		// The image is freed in the dispose listener below, since SWT images are not released with
		// the shell.
		final Image icon = new Image(main.display, Main.class.getResourceAsStream("/com/nordania/images/an_icon.png"));
		shell.setImage(icon);
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Cancels the polling timer and frees the icon. Setting shell to null makes update()
		// ignore packets and makes open() rebuild.
		shell.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent disposeEvent){
				main.display.timerExec(-1, timer);
				icon.dispose();
				shell.dispose();
				shell = null;
			}
		});
		
		grpIp = new Group(shell, SWT.NONE);
		// Twelve columns fit one IP port per row: five label/input pairs plus the save and rates
		// buttons.
		GridLayout gl_grpIp = new GridLayout(12, false);
		gl_grpIp.marginHeight = 10;
		gl_grpIp.marginWidth = 10;
		gl_grpIp.horizontalSpacing = 10;
		grpIp.setLayout(gl_grpIp);
		gd_gl_grpIp = new GridData(SWT.LEFT, 0, false, true, 1, 1);
		grpIp.setLayoutData(gd_gl_grpIp);
		grpIp.setText("IP Ports");
		
		grpSerial = new Group(shell, SWT.NONE);
		// Thirteen columns fit one serial port per row, with the baud combo spanning three.
		GridLayout gl_grpSerial = new GridLayout(13, false);
		gl_grpSerial.marginHeight = 10;
		gl_grpSerial.marginWidth = 10;
		gl_grpSerial.horizontalSpacing = 10;
		grpSerial.setLayout(gl_grpSerial);
		gd_gl_grpSerial = new GridData(SWT.LEFT, 0, false, true, 1, 1);
		grpSerial.setLayoutData(gd_gl_grpSerial);
		grpSerial.setText("Serial Ports");

		//Populate drop downs, text boxes etc
		for(int i=0;i<4;++i){
			Label label = new Label(grpIp, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("IP " + (i+1) + " Mode:");
			
			ipComboModes[i] = new Combo(grpIp, SWT.READ_ONLY);
			for(int j=0;j<ipModes.length;++j){
				// The display name comes from the ANPacket201 table and is also the key for the
				// stored mode code.
				String modeName = ANPacket201.ipModes[ipModes[j]];
				ipComboModes[i].add(modeName);
				ipComboModes[i].setData(modeName, ipModes[j]);
			}
			ipComboModes[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			ipComboModes[i].select(0);

			label = new Label(grpIp, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("IP Address:");
			
			ipTextIPs[i] = new Text(grpIp, SWT.BORDER);
			GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_text.widthHint = 80;
			ipTextIPs[i].setLayoutData(gd_text);
			// Placeholder text until a 202 supplies the real address and port.
			ipTextIPs[i].setText("0");
			ipTextIPs[i].addModifyListener(new ModifyListener(){
				public void modifyText(ModifyEvent mEvent){
				}
			});
			
			label = new Label(grpIp, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("Port:");
			
			ipTextPorts[i] = new Text(grpIp, SWT.BORDER);
			gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_text.widthHint = 80;
			ipTextPorts[i].setLayoutData(gd_text);
			ipTextPorts[i].setText("0");
			ipTextPorts[i].addModifyListener(new ModifyListener(){
				public void modifyText(ModifyEvent mEvent){
				}
			});
			
			label = new Label(grpIp, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("Input Function:");
			
			ipComboInputs[i] = new Combo(grpIp, SWT.READ_ONLY);
			for(int j=0;j<inputFunctions.length;++j){
				ipComboInputs[i].add(ANPacket188.gpioFunctions[inputFunctions[j]]);
			}
			ipComboInputs[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			ipComboInputs[i].select(0);
			
			label = new Label(grpIp, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("Output Function:");
			
			ipComboOutputs[i] = new Combo(grpIp, SWT.READ_ONLY);
			for(int j=0;j<outputFunctions.length;++j){
				ipComboOutputs[i].add(ANPacket188.gpioFunctions[outputFunctions[j]]);
			}
			ipComboOutputs[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			ipComboOutputs[i].select(0);
			
			ipBtnSaves[i] = new Button(grpIp, SWT.NONE);
			ipBtnSaves[i].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			ipBtnSaves[i].setText(main.messages.getString("save"));
			// One handler type serves all four buttons. It finds its port by comparing the event
			// source with ipBtnSaves, and the loop's i shadows the outer one.
			ipBtnSaves[i].addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent selectionEvent){
					try{
						int i = 0;
						for(int j=0;j<4;++j){
							if(selectionEvent.getSource()==ipBtnSaves[j]){
								i = j;
							}
						}
						// The 188 packet has 13 data bytes: a flags byte plus six pairs, with only
						// port i's pair filled. The flags are permanent (bit 0), the port index
						// shifted left by one, and valid (bit 4). Port 2 gives 1 + 4 + 16 = 21.
						ANPacket packet = new ANPacket(13, 188);
						int permanent = 1;
						int portshift = i<<1;
						int portvalid = 1<<4;
						int flags = permanent + portshift + portvalid;
						packet.data[0] = (byte)flags;
						packet.data[2*i+1] = (byte)outputFunctions[ipComboOutputs[i].getSelectionIndex()];
						packet.data[2*i+2] = (byte)inputFunctions[ipComboInputs[i].getSelectionIndex()];
						// A fresh 202 that carries only entry i and marks it valid.
						ANPacket202 anPacket202 = new ANPacket202();
						anPacket202.ipAddresses[i] = ANPacket202.stringToIpArr(ipTextIPs[i].getText());
						// Recovers the numeric mode code that setData stored under the selected
						// item's text.
						anPacket202.ipModes[i] = (Integer) ipComboModes[i].getData(ipComboModes[i].getItem(ipComboModes[i].getSelectionIndex()));
						// A port that is not a number throws here, before either packet has
						// been sent.
						anPacket202.ipPorts[i] = Integer.parseInt(ipTextPorts[i].getText());
						anPacket202.port_valid[i] = true;
						// The 188 is sent first, then the 202 built from the same edits.
						main.transmitData(ANPacketDecoder.packetEncode(packet));
						packet = anPacket202.toANPacket();
						main.transmitData(ANPacketDecoder.packetEncode(packet));
						// After 500 ms this clears both flags and marks every rate helper stale,
						// which disables editing and restarts the one-second requests until the
						// device replies again.
						Runnable tmr = new Runnable(){
							public void run(){
								setModesUpToDate(false);
								setPortsUpToDate(false);
								for(int i=0;i<4;++i){
									portPacketRates[i].setPacketPeriodsUpToDate(false);
									portPacketRates[i].setPacketFunctionsUpToDate(false);
								}
							}
						};
						main.display.timerExec(500, tmr);
					}
					catch(Exception e){
						// Any failure, such as a port or address that will not parse, is shown in
						// an error box titled with the save string, and nothing further is done.
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						messageBox.setText(main.messages.getString("save"));
						messageBox.setMessage(String.valueOf(e));
						messageBox.open();
					}
				}
			});
			
			ipBtnRates[i] = new Button(grpIp, SWT.NONE);
			ipBtnRates[i].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			ipBtnRates[i].setText(main.messages.getString("packet_rates"));
			// The PortPacketRates helper for this index handles the click itself.
			ipBtnRates[i].addSelectionListener(portPacketRates[i]);
			
		}

		for(int i=0;i<2;++i){
			Label label = new Label(grpSerial, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			// Row 0 is the primary port and row 1 the secondary. The save handler treats row 1 as
			// the port for GPIO 1 and 2.
			if(i==0)label.setText("Primary:");
			else label.setText("Secondary:");
			
			serialComboModes[i] = new Combo(grpSerial, SWT.READ_ONLY);
			for(int j=0;j<serialModes.length;++j){
				String modeName = ANPacket201.ipModes[serialModes[j]];
				serialComboModes[i].add(modeName);
				serialComboModes[i].setData(modeName, serialModes[j]);
			}
			serialComboModes[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			serialComboModes[i].select(0);

			label = new Label(grpSerial, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("Baud Rate:");
			
			serialComboBauds[i] = new Combo(grpSerial, SWT.READ_ONLY);
			// Spans three columns. No item is selected until a 182 arrives or the user picks one.
			serialComboBauds[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));
			for(int j=0;j<ANPacket182.bauds.length;++j){
				String baudName = ANPacket182.bauds[j];
				serialComboBauds[i].add(baudName);
			}
			
			serialBtnPerms[i] = new Button(grpSerial, SWT.CHECK);
			serialBtnPerms[i].setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
			serialBtnPerms[i].setText(main.messages.getString("permanent"));
			
			label = new Label(grpSerial, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("Input Function:");
			
			serialComboInputs[i] = new Combo(grpSerial, SWT.READ_ONLY);
			for(int j=0;j<inputFunctions.length;++j){
				serialComboInputs[i].add(ANPacket188.gpioFunctions[inputFunctions[j]]);
			}
			serialComboInputs[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			serialComboInputs[i].select(0);
			
			label = new Label(grpSerial, SWT.NONE);
			label.setAlignment(SWT.LEFT);
			label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			label.setText("Output Function:");
			
			serialComboOutputs[i] = new Combo(grpSerial, SWT.READ_ONLY);
			for(int j=0;j<outputFunctions.length;++j){
				serialComboOutputs[i].add(ANPacket188.gpioFunctions[outputFunctions[j]]);
			}
			serialComboOutputs[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			serialComboOutputs[i].select(0);
			
			serialBtnSaves[i] = new Button(grpSerial, SWT.NONE);
			serialBtnSaves[i].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			serialBtnSaves[i].setText(main.messages.getString("save"));
			serialBtnSaves[i].addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent selectionEvent){
					try{
						/* port 0 = primary, port 1 = gpio 1 & 2 */
						ANPacket packet1, packet2;
						int i = 0, flags;
						for(int j=0;j<2;++j){
							if(selectionEvent.getSource()==serialBtnSaves[j]){
								i = j;
							}
						}
						
						int permanent = 1;
						int portshift = i<<1;
						int portvalid = 1<<4;
						// Unlike the IP save, the permanent bit follows the checkbox here.
						if(serialBtnPerms[i].getSelection()) permanent = 1;
						else permanent = 0;
						flags = permanent + portshift + portvalid;
						
						// Same 188 layout as the IP save, with serial index i (0 or 1) in the port
						// bits of the flags.
						packet1 = new ANPacket(13, 188);
						packet1.data[0] = (byte)flags;
						packet1.data[2*i+1] = (byte)outputFunctions[serialComboOutputs[i].getSelectionIndex()];
						packet1.data[2*i+2] = (byte)inputFunctions[serialComboInputs[i].getSelectionIndex()];
						
						// The 182 always carries both serial rows, so both baud and mode
						// selections are read whichever row's save was pressed.
						ANPacket182 baud_packet = new ANPacket182();
						baud_packet.permanent = permanent!=0;
						final long primaryBaud = Integer.parseInt(serialComboBauds[0].getItem(serialComboBauds[0].getSelectionIndex()));
						final long secondyBaud = Integer.parseInt(serialComboBauds[1].getItem(serialComboBauds[1].getSelectionIndex()));
						baud_packet.primaryBaudRate = primaryBaud;
						baud_packet.gpio1And2BaudRate = secondyBaud;
						if("RS232".equals(serialComboModes[0].getItem(serialComboModes[0].getSelectionIndex()))){
							baud_packet.primary232Mode = true;
						}
						else{
							baud_packet.primary232Mode = false;
						}
						if("RS232".equals(serialComboModes[1].getItem(serialComboModes[1].getSelectionIndex()))){
							baud_packet.gpio1And2232Mode = true;
						}
						else{
							baud_packet.gpio1And2232Mode = false;
						}
						baud_packet.auxiliaryRS232BaudRate = 0;
						packet2 = baud_packet.toANPacket();
						// The first byte from toANPacket is replaced with the same flags as the
						// 188, so it also holds the port and valid bits.
						packet2.data[0] = (byte) flags;
						
						
						main.transmitData(ANPacketDecoder.packetEncode(packet1));
						main.transmitData(ANPacketDecoder.packetEncode(packet2));
						// Only a primary-port save calls main.setPrimaryBaud with the new rate,
						// 500 ms after the two packets are handed to transmitData.
						if(i==0){							
							Runnable tmr = new Runnable(){
								public void run(){
									main.setPrimaryBaud(primaryBaud);
								}
							};
							main.display.timerExec(500, tmr);
						}
						
						// Same delayed refresh as the IP save, but it marks only rate helpers 0
						// and 1 stale.
						Runnable tmr = new Runnable(){
							public void run(){
								setModesUpToDate(false);
								setPortsUpToDate(false);
								for(int i=0;i<2;++i){
									portPacketRates[i].setPacketPeriodsUpToDate(false);
									portPacketRates[i].setPacketFunctionsUpToDate(false);
								}
							}
						};
						main.display.timerExec(500, tmr);
					}
					catch(Exception e){
						
					}
				}
			});
			
			serialBtnRates[i] = new Button(grpSerial, SWT.NONE);
			serialBtnRates[i].setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			serialBtnRates[i].setText(main.messages.getString("packet_rates"));
			serialBtnRates[i].addSelectionListener(portPacketRates[i]);
		}
		
		// Both groups start hidden and excluded from layout until the first 202 or 182 decides
		// which one is shown.
		gd_gl_grpIp.exclude = true;
		gd_gl_grpSerial.exclude = true;
		grpIp.setVisible(false);
		grpSerial.setVisible(false);
		shell.pack();
		
		// Request packets 188, 202 and 182 every second until everything is up to date
		timer = new Runnable() {
			// Sends a three-byte request packet with id 1 and reschedules itself every 1000 ms
			// while upToDate is false. Once the flag is true, the next run neither sends nor
			// reschedules.
			public void run() {
				if(!upToDate){
					ANPacket packet;
					packet = new ANPacket(3, 1);
					packet.data[0] = (byte) 0xbc;
					packet.data[1] = (byte) 0xca;
					packet.data[2] = (byte) 0xb6;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};
		
		// Starts with the dialog disabled and sends the first request straight away.
		setUpToDate(false);
	}
	
}
