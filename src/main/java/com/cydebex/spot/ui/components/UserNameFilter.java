package com.cydebex.spot.ui.components;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener of the e-mail field: only the characters an e-mail address is made of get in,
 * whether typed, pasted or set; others are dropped.
 */
public class UserNameFilter extends NumberKeyListener {

	private static final char[] ACCEPTED = ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "0123456789@._%+-").toCharArray();

	@Override
	protected char[] getAcceptedChars() {
		return ACCEPTED;
	}

	public int getInputType() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}
}
