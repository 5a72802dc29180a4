/*
 * Extends the standard buffered writer so arrays of primitives are written as comma-separated
 * text. Each public overload boxes its primitives into a wrapper array and hands it to the private
 * generic write with two flags. write keeps a trailing comma so the next call continues the same
 * row, writel drops it, and writeln drops it and then ends the line. elementsToString formats each
 * element: float and double infinities become Inf or -Inf, booleans become 1 or 0, and anything
 * else uses string concatenation.
 */
package com.nordania.logConversion;

import java.io.IOException;
import java.io.Writer;
import java.util.stream.IntStream;

public class BufferedWriter extends java.io.BufferedWriter
{
    public BufferedWriter(Writer out)
    {
        super(out);
    }

    public final void write(float... elements) throws IOException
    {
        // Boxes each float so the generic path can format it, e.g. write(1.5f, 2f) emits
        // "1.5,2.0," and leaves the row open for more values.
        write(true, false, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Float[]::new));
    }

    public final void writel(float... elements) throws IOException
    {
        // Same as write but without the trailing comma, e.g. writel(1.5f, 2f) emits "1.5,2.0", for
        // the last values of a row that another call will end.
        write(false, false, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Float[]::new));
    }

    public final void writeln(float... elements) throws IOException
    {
        // Closes a row: writeln(1.5f, 2f) emits "1.5,2.0" followed by a line separator.
        write(false, true, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Float[]::new));
    }

    public final void write(double... elements) throws IOException
    {
        write(true, false, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Double[]::new));
    }

    public final void writel(double... elements) throws IOException
    {
        write(false, false, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Double[]::new));
    }

    public final void writeln(double... elements) throws IOException
    {
        write(false, true, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Double[]::new));
    }

    @Override
    public final void write(int value) throws IOException
    {
        // Unlike the inherited single-character write, this boxes the int and writes its decimal
        // text plus a comma, so write(65) emits "65," rather than the character A.
        write(true, false, value);
    }

    public final void write(int... elements) throws IOException
    {
        write(true, false, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Integer[]::new));
    }

    public final void writel(int... elements) throws IOException
    {
        write(false, false, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Integer[]::new));
    }

    public final void writeln(int... elements) throws IOException
    {
        write(false, true, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Integer[]::new));
    }

    public final void write(boolean... elements) throws IOException
    {
        write(true, false, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Boolean[]::new));
    }

    public final void writel(boolean... elements) throws IOException
    {
        write(false, false, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Boolean[]::new));
    }

    public final void writeln(boolean... elements) throws IOException
    {
        write(false, true, IntStream.range(0, elements.length).mapToObj(i -> elements[i]).toArray(Boolean[]::new));
    }

    // Writes the elements comma separated, optionally keeping a trailing comma and ending the line
    @SafeVarargs
    private final <T> void write(boolean endComma, boolean newLine, T... elements) throws IOException
    {
        super.write(elementsToString(endComma, elements));
        // The inherited newLine writes the platform line separator, so row endings follow the
        // system's line.separator property.
        if (newLine) super.newLine();
    }

    private static <T> String elementsToString(boolean endComma, T[] elements)
    {
        String str = "";
        for (T element : elements)
        {
            // Float and Double are checked before the generic fallback because their infinities
            // need the Inf spelling; NaN still falls through to toString as NaN.
            if (element instanceof Float)
                str += floatToString((Float) element);
            else if (element instanceof Double)
                str += doubleToString((Double) element);
            else if (element instanceof Boolean)
                str += booleanToString((Boolean) element);
            else
                str += element;
            // A comma follows every element, and it is trimmed once below when the caller wants no
            // trailing separator.
            str += ",";
        }
        // The isEmpty check matters for an empty array: str stays empty, and calling substring
        // with length minus one would throw.
        if (!endComma && !str.isEmpty())
            str = str.substring(0, str.length() - 1);
        return str;
    }

    private static String floatToString(float value)
    {
        if (value == Float.POSITIVE_INFINITY)
            return "Inf";
        else if (value == Float.NEGATIVE_INFINITY)
            return "-Inf";
        else
            return Float.toString(value);
    }

    private static String doubleToString(double value)
    {
        if (value == Double.POSITIVE_INFINITY)
            return "Inf";
        else if (value == Double.NEGATIVE_INFINITY)
            return "-Inf";
        else
            return Double.toString(value);
    }

    private static String booleanToString(boolean value)
    {
        // Booleans are written as 1 and 0 so every column stays numeric.
        return value ? "1" : "0";
    }
}
