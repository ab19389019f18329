/*
 * Signal statistics for one access point, with a comparator ordering modules from strongest to
 * weakest rssi.
 */
package com.cydebex.spot.response;

import java.util.Comparator;

public class OMModule{
	public String access_point_name;
	public int samples;
	public float rssi;
	public int min;
	public int max;
	
	// sort desc
	public static class sortDesccRssi implements Comparator<OMModule>{
		@Override
		public int compare(OMModule o1, OMModule o2) {
			// Arguments are swapped for descending order, e.g. -40 sorts before -70.
			return ((Float) o2.rssi).compareTo(o1.rssi);
		}
	
	}
}
