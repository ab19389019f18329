/*
 * Pair of name and value strings; the no-argument constructor leaves both null.
 */
package com.cydebex.spot.beans;

public class CalibrationReportItem {

	public String name;
	public String value;

	public CalibrationReportItem() {

	}

	public CalibrationReportItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
