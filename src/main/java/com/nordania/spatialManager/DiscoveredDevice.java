package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket204;
import com.nordania.anPackets.ANPacket3;

import java.net.InetAddress;
import java.util.Date;

/**
 * One device seen at an InetAddress, with its packet 3 and last-seen time. deviceName stays null
 * until SetDeviceName is called.
 */
public class DiscoveredDevice
{
    InetAddress address;

    ANPacket3 deviceInfo;

    Date last_update;

    ANPacket204 deviceName;

    // Constructor for the DiscoveredDevice class
    public DiscoveredDevice(InetAddress address_in, ANPacket3 deviceInfo_in, Date last_update_in)
    {
        this.address = address_in;
        this.deviceInfo = deviceInfo_in;
        this.last_update = last_update_in;
        this.deviceName = null;
    }

    // Update the last seen timestamp for the device
    public void UpdateTimestamp(Date timestamp)
    {
        this.last_update = timestamp;
    }

    // Set the device name based on the ANPacket204 newDeviceName
    public void SetDeviceName(ANPacket204 newDeviceName)
    {
        this.deviceName = newDeviceName;
    }
}
