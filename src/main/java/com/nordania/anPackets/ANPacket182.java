/*
 * Converts packet 182 between its raw ANPacket payload and three baud-rate and port-mode settings.
 * The decoding constructor splits each 32-bit register into a 24-bit baud rate and a top-bit mode
 * flag, and toANPacket packs them back. Target 19 uses a two-register layout in which the mode
 * flag's meaning is reversed. modeString turns a mode flag into display text.
 */
package com.nordania.anPackets;

public class ANPacket182
{
    private int targetDevice;
    public Boolean permanent;
    public Boolean primary232Mode;
    /**
     * Left null by the target-only constructor, which is why toANPacket checks it for null before
     * unboxing.
     */
    private Boolean gpio1And2_232Mode;
    public Boolean auxiliary232Mode;
    public Long primaryBaudRate;
    public Long gpio1And2BaudRate;
    public Long auxiliaryBaudRate;
    public final static int LENGTH = 17;

    public ANPacket182(int target)
    {
        targetDevice = target;
    }

    public ANPacket182(ANPacket packet, int target)
    {
        targetDevice = target;
        permanent = (packet.data[0] != 0);
        long primaryBaudRegister = TypeConversion.bytesToUInt32(packet.data, 1);
        long gpio12BaudRegister = TypeConversion.bytesToUInt32(packet.data, 5);
        long auxiliary = TypeConversion.bytesToUInt32(packet.data, 9);

        // The low 24 bits hold the baud rate and the top bit holds the mode. For example, register
        // 0x80002580 gives 9600 baud with the flag set, which decodes as RS-422 for targets other
        // than 19.
        final long BAUD_MASK = 0xffffff;
        primaryBaudRate = primaryBaudRegister & BAUD_MASK;
        gpio1And2BaudRate = gpio12BaudRegister & BAUD_MASK;
        auxiliaryBaudRate = auxiliary & BAUD_MASK;

        final long MODE_MASK = 0x80000000L;
        primary232Mode = (primaryBaudRegister & MODE_MASK) == 0;
        gpio1And2_232Mode = (gpio12BaudRegister & MODE_MASK) == 0;
        auxiliary232Mode = (auxiliary & MODE_MASK) == 0;
        // Target 19 reads the register at offset 5 as the auxiliary port and treats a set top bit
        // as RS-232. It has no GPIO register, so that pair is cleared.
        if (targetDevice == 19)
        {
            primary232Mode = !primary232Mode;
            auxiliary232Mode = !gpio1And2_232Mode;
            auxiliaryBaudRate = gpio1And2BaudRate;

            gpio1And2_232Mode = false;
            gpio1And2BaudRate = 0L;
        }
    }

    public ANPacket toANPacket() throws IndexOutOfBoundsException
    {
        ANPacket packet = new ANPacket(LENGTH, 182);
        packet.data[0] = (byte)(permanent? 1 : 0);

        // Mirrors the decoder. Target 19 writes only offsets 1 and 5 and sets 0x80 for RS-232,
        // while other targets write all three registers and set 0x80 for RS-422.
        if (targetDevice == 19)
        {
            TypeConversion.int32ToBytes(packet.data, 1, primaryBaudRate.intValue());
            if (primary232Mode)
                packet.data[4] = (byte)0x80;
            TypeConversion.int32ToBytes(packet.data, 5, auxiliaryBaudRate.intValue());
            if (auxiliary232Mode)
                packet.data[8] = (byte)0x80;
        }
        else
        {
            TypeConversion.int32ToBytes(packet.data, 1, primaryBaudRate.intValue());
            if (!primary232Mode)
                packet.data[4] = (byte)0x80;
            TypeConversion.int32ToBytes(packet.data, 5, gpio1And2BaudRate.intValue());
            if (gpio1And2_232Mode != null && !gpio1And2_232Mode)
                packet.data[8] = (byte)0x80;
            TypeConversion.int32ToBytes(packet.data, 9, auxiliaryBaudRate.intValue());
            if (!auxiliary232Mode)
                packet.data[12] = (byte)0x80;
        }

        return packet;
    }

    public String modeString(boolean rs232mode)
    {
        if (rs232mode)
            return "RS-232";
        else
            return "RS-422";
    }
}
