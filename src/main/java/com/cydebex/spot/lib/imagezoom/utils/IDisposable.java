/*
 * Declares a single no-argument, no-result dispose method that implementing classes must provide.
 */
package com.cydebex.spot.lib.imagezoom.utils;

public interface IDisposable {
	public void dispose();
}
