/*
 * Holds one locator test record as String fields; the fixed serialVersionUID stops Java
 * serialization from computing one from the class shape.
 */
package com.cydebex.spot.response;

import java.io.Serializable;

public class LocatorTestResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public String testId;
	public String floorName;
	public String floorNo;
	public String xCoordinate;
	public String yCoordinate;
	public String dateTest;
	public String actual;
	public String distance;
	public String dateTest1;
}
