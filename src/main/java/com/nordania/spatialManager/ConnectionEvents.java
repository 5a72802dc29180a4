package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

/**
 * ConnectionEvents defines the set of methods that can be used to make GUI
 * updates from the connection thread. 
 *
 */
public interface ConnectionEvents {
    /**
     * Called from the connection thread; implementations must post GUI changes to the display
     * thread.
     */
    public void updateStatusMessage(String message);

    /**
     * Method to set the GUI to the appropriate state for a closed connection.
     */
    public void connectionClosed();

    /**
     * Method to set the GUI to the appropriate state for an open connection.
     */
    public void connectionConnected();

    public void networkEventANPacketReceived(ANPacket packet);
    /**
     * The decoder passed here carries the running counters shown in the statistics window.
     */
    public void networkEventUpdateCommunicationsStatistics(ANPacketDecoder packetDecoder);
}
