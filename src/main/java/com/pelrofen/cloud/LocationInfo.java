/*
 * Holds one position report: latitude, longitude, altitude, accuracy, timestamp, and a visibility
 * string that starts as "public". The fields are filled through setters, the numbers default to
 * zero, and nothing in this class reads them back.
 */
package com.pelrofen.cloud;

public class LocationInfo
{

    private String visibility = "public";

    private long timestamp = 0;

    private double latitude = 0.0;

    private double longitude = 0.0;

    private double altitude = 0.0;

    private double accuracy = 0.0;

    public void setLatitude(double lat)
    {
        latitude = lat;
    }

    public void setTimestamp(long t)
    {
        timestamp = t;
    }

    public void setVisibility(String vis)
    {
        visibility = vis;
    }

    public void setLongitude(double lon)
    {
        longitude = lon;
    }
    
    public void setAltitude(double alt)
    {
        altitude = alt;
    }

    public void setAccuracy(double acc)
    {
        accuracy = acc;
    }

}
