package com.brilabex.dsl.functions;

import com.brilabex.common.utils.LocationUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.dsl.engine.DSLConverter;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * This class contains the Rhino script functions related to the {@link Location} object
 */
public final class LocationFunctions
{
    private LocationFunctions() {}

    /**
     * Returns the distance between two sets of latitude, longitude
     * 
     * @param cx
     * @param thisObj
     * @param args
     * @param funObj
     * @return "Double"
     * @throws Exception
     */
    public static Object distanceBetween(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        // Every entry point checks the caller's security context first, so an invalid context
        // fails even when the arguments are malformed.
        AuthenticationUtilities.validateUserSecurityContext();
        
        // We only support 3 possible parameters
        if (args.length != 3)
        {
            throw new Exception("Invalid Number of Arguments in distanceBetween");
        }       
        
        // A missing location on either side yields null rather than an exception. The units
        // argument is not null-checked here.
        if (args[0] == null)
        {
            return null;
        }
        
        if (args[1] == null)
        {
            return null;
        }
        
        // Conversion runs after the null checks and before the casts below, which expect args to
        // already hold converted values.
        DSLConverter.convertValues(args, thisObj);
        
        LocationPrimitive loc1 = (LocationPrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.LOCATION);
        LocationPrimitive loc2 = (LocationPrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.LOCATION);
        
        String units = args[2].toString();
        
        return LocationUtilities.calculateDistance(loc1.getValue(), loc2.getValue(), units);
        
    }
    
    /**
     * Returns whether a location is inside a polygon
     * 
     * @param cx
     * @param thisObj
     * @param args
     * @param funObj
     * @return "Boolean"
     * @throws Exception
     */
    public static Object containsLocation(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        AuthenticationUtilities.validateUserSecurityContext();

        if (args.length != 3)
        {
            throw new Exception("Invalid Number of Arguments in containsLocation");
        }
        
        if (args[0] == null)
        {
            return false;
        }
        
        if (args[1] == null)
        {
            return false;
        }
        
        if (args[2] == null)
        {
            return false;
        }
        
        DSLConverter.convertValues(args, thisObj);        
        
        InfoTablePrimitive polygon = (InfoTablePrimitive)BaseTypes.ConvertToPrimitive(args[1], BaseTypes.INFOTABLE);      
        String field = args[2].toString();
        
        FieldDefinition fieldDefinition = polygon.getValue().getField(field);
        if (fieldDefinition == null)
        {
            throw new Exception("Invalid field name [" + field + "] in containsLocation");
        }
            
        if (fieldDefinition.getBaseType() != BaseTypes.LOCATION)
        {
            throw new Exception("Invalid field type [" + field + "] in containsLocation");
        }
        
        ArrayList<Location> points = new ArrayList<>();
        for (ValueCollection row : polygon.getValue().getRows())
        {
            Location point = (Location)row.getValue(field);
            
            if (point != null)
            {
                points.add(point);
            }
        }
        
        // Rows whose location cell is null are skipped, so the polygon is built only from the
        // non-null points, in row order.
        int numberOfSides = points.size();
        // j trails i by one vertex and starts at the last one, so each pass tests the edge from
        // vertex j to vertex i, including the closing edge. With no points the loop never runs and
        // the result is false.
        int j = numberOfSides - 1;
        boolean isInPolygon = false;
        double longitudes[] = new double[numberOfSides];
        double latitudes[]   = new double[numberOfSides];
        int i = 0;
        
        for (i = 0; i < numberOfSides; i++)
        {
            Location point = points.get(i);
            longitudes[i] = point.getLongitude();
            latitudes[i] = point.getLatitude();
        }

        LocationPrimitive location = (LocationPrimitive)BaseTypes.ConvertToPrimitive(args[0], BaseTypes.LOCATION);
        
        double longitude = location.getValue().getLongitude();
        double latitude  = location.getValue().getLatitude();
        
        for (i = 0; i < numberOfSides; i++)
        {
            // Ray casting: an edge counts only if it straddles the point's latitude, with one end
            // strictly below and the other at or above. A vertex lying exactly on the ray is
            // therefore counted once.
            if ((latitudes[i] <latitude && latitudes[j]>=latitude) || (latitudes[j]<latitude && latitudes[i]>=latitude))
            {
                if (longitudes[i]<=longitude || longitudes[j]<=longitude)
                {
                    // Flip once for each straddling edge whose crossing longitude lies west of the
                    // point; an odd count means inside. Example: edge (lat 0, lon 0) to (lat 10,
                    // lon 10) and point (lat 5, lon 7) cross at lon 5 < 7, so it flips. The
                    // straddle test guarantees the two latitudes differ, so the division is never
                    // by zero.
                    isInPolygon ^= (longitudes[i] + (latitude-latitudes[i])/(latitudes[j]-latitudes[i])*(longitudes[j] - longitudes[i]) < longitude);
                }
            }
            
            j=i;
        }
        
        return isInPolygon;
    }
    
    /**
     * Creates a Circular Geofence out of a Center Point and a Radius
     * 
     * @param cx
     * @param thisObj
     * @param args
     * @param funObj
     * @return "Infotable of GeoFence Points"
     * @throws Exception
     */
    public static Object createCircularGeoFence(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
    {
        AuthenticationUtilities.validateUserSecurityContext();

        // returns an infotable that can be projected onto a map in the UI or saved as a datatable
        if (args.length < 2)
        {
            throw new Exception("Invalid Number of Arguments in createCircularGeoFence");
        }
        
        // The empty table is created first so that a null center or radius returns an empty
        // GeoFencePoint table instead of failing.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("GeoFencePoint");
        
        String units = "M";
        
        if (args[0] == null)
        {
            return it;
        }
        
        if (args[1] == null)
        {
            return it;
        }
                
        // Units default to "M" and are read before convertValues runs.
        if (args.length > 2 && args[2] != null)
        {
            units = (String)BaseTypes.ConvertToObject(args[2], BaseTypes.STRING);
        }
        
        DSLConverter.convertValues(args, thisObj);

                
        Double radius = (Double)BaseTypes.ConvertToObject(args[1], BaseTypes.NUMBER);
        
        // Number of Points On the Circle That Make The Geofence - Default is 36
        int numberOfPoints = 36;
        
        // The fourth argument is optional; when it is absent or null, 36 points are used.
        if (args.length <= 3 || args[3] == null)
        {
            numberOfPoints = 36;
        }
        else
        {
            numberOfPoints = (Integer)BaseTypes.ConvertToObject(args[3], BaseTypes.INTEGER);
        }

        // Ensure The Radius is Valid
        if (radius <= 0.0)
        {
            // A non-positive radius is replaced with 1.0, not rejected.
            radius = 1.0;
        }
        
        // Ensure The Number of Points is Valid
        if ((numberOfPoints < 3) || (numberOfPoints > 256))
        {
            // Point counts outside 3..256 fall back to 36 rather than being clamped to the nearest
            // bound.
            numberOfPoints = 36;
        }
                
        Location center = (Location) BaseTypes.ConvertToObject(args[0], BaseTypes.LOCATION);
        ArrayList<Location> points = LocationUtilities.calculateCircularGeoFence(center, radius, units, numberOfPoints);
        
        // Fill up the infotable with the points
        for (int i = 0; i < numberOfPoints; i++)
        {
            // This expects the returned list to hold at least numberOfPoints locations.
            ValueCollection row = new ValueCollection();            
            row.put("location", new LocationPrimitive(points.get(i)));

            it.addRow(row);
        }
        
        // Close the ring by repeating the first point at the end
        it.addRow(it.getRow(0).clone());
        
        // The table has numberOfPoints + 1 rows because the first row is repeated; with 36 points
        // it has 37 rows.
        return it;        
    }
}
