package com.nordania.spatialManager;

/**
 * BLANK PLACEHOLDER. The real class holds the receiver maker's external loader image, which
 * SkytraqFirmwareUpdate sends line by line before the firmware; that image is the maker's and
 * cannot be had, so the table is empty here and the loader step sends nothing.
 */
public class SkytraqLoaderData
{
    /** The loader image as text lines; each sent line must be at least two characters long. */
    public static String[] loaderData = {};
}
