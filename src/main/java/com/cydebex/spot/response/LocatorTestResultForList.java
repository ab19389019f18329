/*
 * Serializable pair of String values, a percentage and an accuracy, with a fixed serialVersionUID.
 */
package com.cydebex.spot.response;

import java.io.Serializable;

public class LocatorTestResultForList implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String percentValue;
	public String accuracyValue;

}
