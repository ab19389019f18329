/*
 * Declares an empty response class with no fields or methods.
 */
package com.cydebex.spot.response;

public class StopCalibrationResponse {
}
