/*
 * Groups an array of OMModule entries under a float band value.
 */
package com.cydebex.spot.response;

public class OMSModule {
	public float band;
	public OMModule[] om;
}
