package com.brilabex.common.utils;

import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;

public final class LocationUtilities {
	private LocationUtilities() {
		
	}

	private static final String UNITS_MILES="M";
	private static final String UNITS_KILOMETERS="K";
	private static final String UNITS_NAUTICAL_MILES="N";
	
	public static boolean within(Location object, Location center, double distance, String units) {
		// The boundary counts as within. distance is in the given units.
		return (calculateDistance(object, center, units) <= distance);
	}
	
	/*
	 * @param regionNE - The northeast corner of the rectangular region to test
	 * 
	 * @param regionSW - The southwest corner of the rectangular region to test
	 * 
	 * @param location - The location being tested to see if it is within the rectangular region described by the other params
	 * 
	 * @returns boolean - true if the location is within the rectangular region described by the other params, false otherwise
	 */
	public static boolean isLocationWithinRegion(Location regionNE, Location regionSW, Location location) {
		//Test latitudes
		if(location.getLatitude() > regionNE.getLatitude() || location.getLatitude() < regionSW.getLatitude()) {
			return false;
		}
		else {
			//Test longitudes
			if(location.getLongitude() < regionSW.getLongitude() || location.getLongitude() > regionNE.getLongitude()) {
				return false;
			}
			else {
				//If the location didn't fail the latitude OR longitude test it is inside the rectangular region
				return true;
			}
		}
	}
	
	/*
	 * Overlap test between two rectangular regions; not implemented, always returns false.
	 */
	public static boolean isRegionWithinRegion(Location region1NE, Location region1SW, Location region2NE, Location region2SW) {
		return false;
	}
	
	public static double calculateBearing(Location loc1, Location loc2) {
		double y = Math.sin(Math.toRadians(loc2.getLongitude() - loc1.getLongitude())) * Math.cos(Math.toRadians(loc2.getLatitude()));
		double x = Math.cos(Math.toRadians(loc1.getLatitude())) * Math.sin(Math.toRadians(loc2.getLatitude())) - Math.sin(Math.toRadians(loc1.getLatitude())) * Math.cos(Math.toRadians(loc2.getLatitude())) * Math.cos(Math.toRadians(loc2.getLongitude() - loc1.getLongitude()));
		
		// atan2 returns -180..180. Adding 360 and taking the remainder maps this to [0, 360), so
		// -90 becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
	}
	
	private static final String[] DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
	
	public static String calculateDirection(Location loc1, Location loc2) {
		double bearing = calculateBearing(loc1, loc2);
		
		// Each compass point covers 22.5 degrees centred on its heading; wraps back to N past 348.75
		int position = (int)Math.floor((bearing + 11.25) / 22.5) % DIRECTIONS.length;
		return DIRECTIONS[position];
	}
	
	/**
	 * Spherical law of cosines. The arc in degrees times 60 times 1.1515 gives statute miles, so 1
	 * degree of arc is about 69.09 miles or 111.19 km. Any units other than "K" or "N" stay in
	 * miles, and a null units value throws.
	 */
	public static double calculateDistance(Location loc1, Location loc2, String units) {
		  double dist = Math.sin(Math.toRadians(loc1.getLatitude())) * Math.sin(Math.toRadians(loc2.getLatitude())) + Math.cos(Math.toRadians(loc1.getLatitude())) * Math.cos(Math.toRadians(loc2.getLatitude())) * Math.cos(Math.toRadians(loc1.getLongitude()-loc2.getLongitude()));
		  dist = Math.acos(Math.min(1.0, dist));
		  dist = Math.toDegrees(dist);
		  dist = dist * 60 * 1.1515;
		  if (units.equals(UNITS_KILOMETERS)) {
			  dist = dist * 1.609344;
		  } else if (units.equals(UNITS_NAUTICAL_MILES)) {
			  dist = dist * 0.8684;
		  }
		  
		  return Math.abs(dist);
	}
	
	public static boolean isInRegion(ArrayList<Location> region, Location location)
	  {
	    int numberOfSides, j;
	    boolean isInPolygon;

	    numberOfSides = region.size();
	    j = numberOfSides-1;
	    isInPolygon = false;

	    double[] longitudes = new double[numberOfSides];
	    double[] latitudes = new double[numberOfSides];
	    
	    int i;
	    for (i = 0; i < numberOfSides; i++) {
	    	Location point = region.get(i);
	    	longitudes[i] = point.getLongitude();
	    	latitudes[i] = point.getLatitude();
	    }
	    
	    double longitude = location.getLongitude();
	    double latitude = location.getLatitude();
	      
	    for(i=0; i<numberOfSides; i++) {
	    	// Ray casting with the even-odd rule. j trails i, so the first pass tests the closing
	    	// edge from the last vertex to the first. The half-open latitude test counts a vertex
	    	// on the ray only once. It also ensures the two latitudes differ before the division
	    	// below. An empty region returns false.
	    	if( (latitudes[i] < latitude && latitudes[j] >= latitude || latitudes[j] < latitude && latitudes[i] >= latitude) && (longitudes[i] <= longitude || longitudes[j] <= longitude) ) {
	    		isInPolygon ^= longitudes[i]+(latitude-latitudes[i])/(latitudes[j]-latitudes[i])*(longitudes[j]-longitudes[i]) < longitude;
	    	}
	    	
	    	j = i;
	    }

	    return isInPolygon;
	  }
	
	public static ArrayList<Location> calculateCircularGeoFence(Location center, double radius, String units, int numberOfPoints) {
		//Calculate change in lat and lon at this location
		final Location latOffset = new Location(center.getLongitude(), center.getLatitude() + .1);
		final Location lonOffset = new Location(center.getLongitude() + .1, center.getLatitude());
		
		// Distance over 0.1 degree times 10 gives the local scale per degree. The longitude scale
		// shrinks with latitude, so the ring is an ellipse in degrees.
		final double latDistancePerDegree = 10 * Math.abs(LocationUtilities.calculateDistance(latOffset, center, units));
		final double lonDistancePerDegree = 10 * Math.abs(LocationUtilities.calculateDistance(lonOffset, center, units));
		
		final double latDegrees = radius/latDistancePerDegree;
		
		final double lonDegrees = radius/lonDistancePerDegree;
		final double degreesPerSegment = 360.0/numberOfPoints;

		
		final Double constant = (2*Math.PI)/360;
		
		int i = 0;

		final ArrayList<Location> points = new ArrayList<Location>();
		
		for (i=0; i<numberOfPoints; i++)
		{
			// Location takes longitude first. The first point is due east of center and the points
			// run counter-clockwise: with 4 points they fall east, north, west and south. If
			// numberOfPoints is 0, the list comes back empty.
			points.add(new Location(center.getLongitude() + lonDegrees*Math.cos(i*constant*degreesPerSegment), center.getLatitude() + latDegrees*Math.sin(i*constant*degreesPerSegment)));	
		}
		
		return points;
	}
}
