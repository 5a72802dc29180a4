/*
 * Models packet 188, which assigns functions to I/O pins and serial ports in one of two payload
 * layouts chosen by isGnssCompass. One layout holds GPIO 1 and 2, auxiliary serial transmit and
 * receive, and a voltage selection; the other holds transmit and receive functions for four ports.
 * GPIO_FUNCTIONS lists each function code with a name and a FunctionType saying which of four pins
 * can carry it, and the String helpers look codes up in that table. Decoding and toANPacket must
 * use the same isGnssCompass value, since both layouts reuse bytes 1 to 5 for different fields.
 */
package com.nordania.anPackets;

public class ANPacket188
{
    /**
     * Payload size. The bytes after the active layout's fields, up to this length, are reserved.
     */
    public static final int LENGTH = 13;
    public boolean permanent;
    /**
     * The fields from here through gpioVoltageSelection belong to the GPIO layout, and the port
     * fields belong to the compass layout. Fields of the inactive layout are neither decoded nor
     * encoded and keep their default of 0.
     */
    public int gpio1Function;
    public int gpio2Function;
    public int auxiliaryRS232TransmitFunction;
    public int auxiliaryRS232ReceiveFunction;
    public int gpioVoltageSelection;
    /**
     * Selects the payload layout for both decoding and encoding. The no-argument constructor
     * leaves it false, which gives the GPIO layout.
     */
    public boolean isGnssCompass;
    public int port1TransmitFunction;
    public int port1ReceiveFunction;
    public int port2TransmitFunction;
    public int port2ReceiveFunction;
    public int port3TransmitFunction;
    public int port3ReceiveFunction;
    public int port4TransmitFunction;
    public int port4ReceiveFunction;

    /**
     * Capability flags for a class of function, in the order GPIO1, GPIO2, auxiliary transmit,
     * auxiliary receive. For example, SERIAL_RECEIVE allows only GPIO2 and auxiliary receive.
     */
    public enum FunctionType
    {
        TRISTATE              (true,  true,  true,  true),
        DIGITAL_OUTPUT        (true,  true,  true,  false),
        DIGITAL_OUTPUT_ONLY   (true,  false, true,  false),
        DIGITAL_INPUT         (true,  true,  false, true),
        ENCODER_INPUT         (true,  true,  false, false),
        FREQUENCY_INPUT       (true,  true,  false, true),
        GPIO2_ONLY            (false, true,  false, false),
        SERIAL_RECEIVE        (false, true,  false, true),
        SERIAL_TRANSMIT       (true,  false, true,  false),
        SERIAL                (true,  true,  true,  true);

        public final boolean GPIO1;
        public final boolean GPIO2;
        public final boolean AUX_TX;
        public final boolean AUX_RX;

        FunctionType(boolean GPIO1, boolean GPIO2, boolean AUX_TX, boolean AUX_RX)
        {
            this.GPIO1 = GPIO1;
            this.GPIO2 = GPIO2;
            this.AUX_TX = AUX_TX;
            this.AUX_RX = AUX_RX;
        }
    }


    /**
     * One entry of GPIO_FUNCTIONS, pairing the code sent in the packet with its display name and
     * its capability class.
     */
    public static class Function
    {
        public final int value;
        public final String name;
        public final FunctionType type;

        public Function(int value, String name, FunctionType type)
        {
            this.value = value;
            this.name = name;
            this.type = type;
        }

        /**
         * Pin numbers 1 to 4 select GPIO1, GPIO2, auxiliary transmit and auxiliary receive, and
         * any other number yields false. For example, NMEA Output, which is SERIAL_TRANSMIT,
         * returns true for 1 and 3 but false for 2 and 4.
         */
        public boolean supportsGPIO(int gpio)
        {
            switch (gpio)
            {
                case 1:
                    return type.GPIO1;
                case 2:
                    return type.GPIO2;
                case 3:
                    return type.AUX_TX;
                case 4:
                    return type.AUX_RX;
                default:
                    return false;
            }
        }
    }

    /**
     * Each entry's value equals its array index, from 0 to 66, and functionString relies on this
     * to look a code up directly. A new function must be appended with the next value so that the
     * two stay equal.
     */
    public static final Function[] GPIO_FUNCTIONS =
            {
                    new Function(0, "Inactive", FunctionType.TRISTATE),
                    new Function(1, "1PPS Output", FunctionType.DIGITAL_OUTPUT),
                    new Function(2, "GNSS Fix Output", FunctionType.DIGITAL_OUTPUT),
                    new Function(3, "Odometer Input", FunctionType.DIGITAL_INPUT),
                    new Function(4, "Zero Velocity Input", FunctionType.DIGITAL_INPUT),
                    new Function(5, "Pitot Tube Input", FunctionType.DIGITAL_INPUT),
                    new Function(6, "NMEA Input", FunctionType.SERIAL_RECEIVE),
                    new Function(7, "NMEA Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(8, "Novatel GNSS Input", FunctionType.SERIAL_RECEIVE),
                    new Function(9, "Topcon GNSS Input", FunctionType.SERIAL_RECEIVE),
                    new Function(10, "Motec Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(11, "ANPP Input", FunctionType.SERIAL_RECEIVE),
                    new Function(12, "ANPP Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(13, "Disable Magnetometers", FunctionType.DIGITAL_INPUT),
                    new Function(14, "Disable GNSS", FunctionType.DIGITAL_INPUT),
                    new Function(15, "Disable Pressure", FunctionType.DIGITAL_INPUT),
                    new Function(16, "Set Zero Orientation Alignment", FunctionType.DIGITAL_INPUT),
                    new Function(17, "System State Packet Trigger", FunctionType.DIGITAL_INPUT),
                    new Function(18, "Raw Sensors Packet Trigger", FunctionType.DIGITAL_INPUT),
                    new Function(19, "RTCM Differential Corrections Input", FunctionType.SERIAL_RECEIVE),
                    new Function(20, "Trimble GNSS Input", FunctionType.SERIAL_RECEIVE),
                    new Function(21, "u-blox GNSS Input", FunctionType.SERIAL_RECEIVE),
                    new Function(22, "Hemisphere GNSS Input", FunctionType.SERIAL_RECEIVE),
                    new Function(23, "Teledyne DVL Input", FunctionType.SERIAL_RECEIVE),
                    new Function(24, "Tritech USBL Input", FunctionType.SERIAL_RECEIVE),
                    new Function(25, "Linkquest DVL Input", FunctionType.SERIAL_RECEIVE),
                    new Function(26, "Pressure Depth Transducer", FunctionType.DIGITAL_INPUT),
                    new Function(27, "Left Wheel Speed Sensor", FunctionType.DIGITAL_INPUT),
                    new Function(28, "Right Wheel Speed Sensor", FunctionType.DIGITAL_INPUT),
                    new Function(29, "1PPS Input", FunctionType.DIGITAL_INPUT),
                    new Function(30, "Wheel Speed Sensor", FunctionType.DIGITAL_INPUT),
                    new Function(31, "Wheel Encoder Phase A", FunctionType.ENCODER_INPUT),
                    new Function(32, "Wheel Encoder Phase B", FunctionType.ENCODER_INPUT),
                    new Function(33, "Event 1 Input", FunctionType.DIGITAL_INPUT),
                    new Function(34, "Event 2 Input", FunctionType.DIGITAL_INPUT),
                    new Function(35, "Linkquest USBL Input", FunctionType.SERIAL_RECEIVE),
                    new Function(36, "ixBlue Input", FunctionType.SERIAL_RECEIVE),
                    new Function(37, "Sonardyne Input", FunctionType.SERIAL_RECEIVE),
                    new Function(38, "GNSS Receiver Passthrough", FunctionType.SERIAL),
                    new Function(39, "TSS1 Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(40, "Simrad 1000 Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(41, "Simrad 3000 Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(42, "Serial Port Passthrough", FunctionType.SERIAL),
                    new Function(43, "Gimbal Phase A", FunctionType.ENCODER_INPUT),
                    new Function(44, "Gimbal Phase B", FunctionType.ENCODER_INPUT),
                    new Function(45, "Odometer Direction, Forward Low", FunctionType.DIGITAL_INPUT),
                    new Function(46, "Odometer Direction, Forward High", FunctionType.DIGITAL_INPUT),
                    new Function(47, "Virtual Odometer Output", FunctionType.DIGITAL_OUTPUT_ONLY),
                    new Function(48, "Novatel Mark Output", FunctionType.DIGITAL_OUTPUT_ONLY),
                    new Function(49, "GPIO2 8MHz Output", FunctionType.GPIO2_ONLY),
                    new Function(50, "NG206 Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(51, "Nortek DVL Input", FunctionType.SERIAL_RECEIVE),
                    new Function(52, "Moving Base Corrections Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(53, "Reverse Alignment, Forward Low", FunctionType.DIGITAL_INPUT),
                    new Function(54, "Reverse Alignment, Forward High", FunctionType.DIGITAL_INPUT),
                    new Function(55, "Zero Angular Velocity Input", FunctionType.DIGITAL_INPUT),
                    new Function(56, "Mavlink Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(57, "GNSS Receiver2 Passthrough", FunctionType.SERIAL),
                    new Function(58, "u-blox Configuration Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(59, "Water Linked DVL Input", FunctionType.SERIAL_RECEIVE),
                    new Function(60, "Quantum Sensor Interrogation Started", FunctionType.DIGITAL_INPUT),
                    new Function(61, "System Message Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(62, "System State Sync Output", FunctionType.DIGITAL_OUTPUT),
                    new Function(63, "Nortek Nucleus DVL Input", FunctionType.SERIAL_RECEIVE),
                    new Function(64, "Nortek Nucleus DVL Output", FunctionType.SERIAL_TRANSMIT),
                    new Function(65, "Valeport SVS Input", FunctionType.SERIAL_RECEIVE),
                    new Function(66, "Odometer 2 Input", FunctionType.DIGITAL_INPUT)
            };

    /**
     * Codes for byte 5 of the GPIO layout, each with a display name.
     */
    public enum GpioVoltage
    {
        _5V(0, "5V"),
        _3V3(1, "3.3V"),
        DISABLED(2, "Power Disabled");

        public final int value;
        public final String name;

        GpioVoltage(int value, String name)
        {
            this.value = value;
            this.name = name;
        }

        /**
         * Linear search by code. For example, 1 gives 3.3V, and a code with no constant, such as
         * 3, gives Unknown.
         */
        public static String getName(int value)
        {
            for (GpioVoltage voltage : GpioVoltage.values())
                if (voltage.value == value)
                    return voltage.name;
            return "Unknown";
        }
    }

    public ANPacket188() {}

    /**
     * Decodes with the GPIO layout; a compass payload needs the two-argument constructor.
     */
    public ANPacket188(ANPacket packet)
    {
        this(packet, false);
    }

    public ANPacket188(ANPacket packet, boolean isGnssCompass)
    {
        this.isGnssCompass = isGnssCompass;

        // Only bit 0 counts here, so a byte of 0x02 decodes as not permanent.
        permanent = (packet.data[0] & 0x01) != 0;
        if (isGnssCompass)
        {
            // Bytes are read as signed, so a stored value above 127 becomes negative and later
            // displays as Unknown.
            port1TransmitFunction = packet.data[1];
            port1ReceiveFunction = packet.data[2];
            port2TransmitFunction = packet.data[3];
            port2ReceiveFunction = packet.data[4];
            port3TransmitFunction = packet.data[5];
            port3ReceiveFunction = packet.data[6];
            port4TransmitFunction = packet.data[7];
            port4ReceiveFunction = packet.data[8];
        }
        else
        {
            gpio1Function = packet.data[1];
            gpio2Function = packet.data[2];
            auxiliaryRS232TransmitFunction = packet.data[3];
            auxiliaryRS232ReceiveFunction = packet.data[4];
            // Holds a GpioVoltage code. Bytes 6 onward are not read when decoding.
            gpioVoltageSelection = packet.data[5];
        }
    }

    public ANPacket toANPacket()
    {
        ANPacket packet = new ANPacket(LENGTH, 188);
        packet.data[0] = (byte)(permanent ? 1 : 0);

        // Marks where the active layout's fields end so the loop below zeroes the rest: bytes 9 to
        // 12 for the compass layout and 6 to 12 otherwise.
        int reservedStartIndex;
        if (isGnssCompass)
        {
            // Each int is cut to its low byte by the cast, so only codes from 0 to 127 survive a
            // decode and encode round trip unchanged.
            packet.data[1] = (byte) port1TransmitFunction;
            packet.data[2] = (byte) port1ReceiveFunction;
            packet.data[3] = (byte) port2TransmitFunction;
            packet.data[4] = (byte) port2ReceiveFunction;
            packet.data[5] = (byte) port3TransmitFunction;
            packet.data[6] = (byte) port3ReceiveFunction;
            packet.data[7] = (byte) port4TransmitFunction;
            packet.data[8] = (byte) port4ReceiveFunction;
            reservedStartIndex = 9;
        }
        else
        {
            packet.data[1] = (byte)gpio1Function;
            packet.data[2] = (byte)gpio2Function;
            packet.data[3] = (byte)auxiliaryRS232TransmitFunction;
            packet.data[4] = (byte)auxiliaryRS232ReceiveFunction;
            packet.data[5] = (byte)gpioVoltageSelection;
            reservedStartIndex = 6;
        }

        for (int i = reservedStartIndex; i < LENGTH; i++)
            packet.data[i] = 0;

        return packet;
    }

    /**
     * Each helper like this turns one stored code into its GPIO_FUNCTIONS name. The helpers read
     * their field whatever isGnssCompass is, so those for the inactive layout return Inactive, the
     * name for code 0.
     */
    public String gpio1FunctionString()
    {
        return functionString(gpio1Function);
    }

    public String gpio2FunctionString()
    {
        return functionString(gpio2Function);
    }

    public String auxiliaryRS232TransmitFunctionString()
    {
        return functionString(auxiliaryRS232TransmitFunction);
    }

    public String auxiliaryRS232ReceiveFunctionString()
    {
        return functionString(auxiliaryRS232ReceiveFunction);
    }

    /**
     * Looks up a GpioVoltage name rather than a function name; for example, 0 gives 5V.
     */
    public String gpioVoltageSelectionString()
    {
        return GpioVoltage.getName(gpioVoltageSelection);
    }

    public String port1TransmitFunctionString()
    {
        return functionString(port1TransmitFunction);
    }

    public String port1ReceiveFunctionString()
    {
        return functionString(port1ReceiveFunction);
    }

    public String port2TransmitFunctionString()
    {
        return functionString(port2TransmitFunction);
    }

    public String port2ReceiveFunctionString()
    {
        return functionString(port2ReceiveFunction);
    }

    public String port3TransmitFunctionString()
    {
        return functionString(port3TransmitFunction);
    }

    public String port3ReceiveFunctionString()
    {
        return functionString(port3ReceiveFunction);
    }

    public String port4TransmitFunctionString()
    {
        return functionString(port4TransmitFunction);
    }

    public String port4ReceiveFunctionString()
    {
        return functionString(port4ReceiveFunction);
    }

    /**
     * The bounds check guards the array index: negative codes and codes of 67 and above give
     * Unknown, while 12 gives ANPP Output.
     */
    private String functionString(int function)
    {
        if (function >= 0 && function < GPIO_FUNCTIONS.length)
            return GPIO_FUNCTIONS[function].name;
        else
            return "Unknown";
    }
}
