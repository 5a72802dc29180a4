/*
 * Splits a packet into ANPacket3 subcomponents of 24 bytes each, up to ten of them. If the length
 * isn't a multiple of 24 or exceeds 240 bytes, subcomponents stays null, and isPacketValid reports
 * the packet as invalid.
 */
package com.nordania.anPackets;

import java.util.Arrays;

public class ANPacket14 {
    private final int SUBCOMPONENT_LENGTH = 24;
    private final int MAX_SUBCOMPONENTS = 10;

    public ANPacket3[] subcomponents;

    /** Packet is invalid */
    public ANPacket14(){}

    /** Default Constructor for decoded packet */
    public ANPacket14(ANPacket packet) {
        if (packet.length % SUBCOMPONENT_LENGTH != 0) {
            return;
        }

        int total_subcomponents = packet.length / SUBCOMPONENT_LENGTH;

        if (total_subcomponents > MAX_SUBCOMPONENTS) {
            return;
        }

        this.subcomponents = new ANPacket3[total_subcomponents];

        // With a length of 72, three subcomponents are built from bytes 0-23, 24-47 and 48-71,
        // each from its own copied range. A length of 0 gives an empty array, which still counts
        // as valid.
        for (int i = 0; i < total_subcomponents; i++) {
            subcomponents[i] = new ANPacket3(Arrays.copyOfRange(packet.data, i * SUBCOMPONENT_LENGTH, (i + 1) * SUBCOMPONENT_LENGTH));
        }
    }

    /** Packet is valid when its subcomponents were decoded */
    public Boolean isPacketValid() {
        return this.subcomponents != null;
    }

    /** Return total subcomponents */
    public int totalSubcomponents() {
        return this.subcomponents == null ? 0 : this.subcomponents.length;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (o == null) { return false; }
        if (!(o instanceof ANPacket14)) { return false; }

        ANPacket14 packet = (ANPacket14)o;

        // Compares the arrays element by element using ANPacket3.equals. Two invalid packets,
        // whose arrays are both null, compare equal.
        return Arrays.equals(this.subcomponents, packet.subcomponents);
    }
}
