/*
 * Input filter that rejects any edit inserting a space: returning "" drops the whole inserted
 * text, while null keeps it as typed.
 */
package com.cydebex.spot.ui.components;

import android.text.InputFilter;
import android.text.Spanned;

public class PasswordFilter implements InputFilter {

	boolean canEnterSpace = false;
	
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		for (int i = start; i < end; i++) {
			if (source.charAt(i) == ' ') { 
				return "";                
			}
		}
		return null;
	}


}
