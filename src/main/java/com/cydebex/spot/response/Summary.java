/*
 * Holds a named x/y position with its OMSModule array, with no methods.
 */
package com.cydebex.spot.response;

public class Summary {
	public String name;
	public float x;
	public float y;
	public OMSModule[] oms;
}
