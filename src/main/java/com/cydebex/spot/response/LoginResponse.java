/*
 * Holds the API key and role from a login and passes them through a Parcel, writing and reading
 * the two strings in the same order.
 */
package com.cydebex.spot.response;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginResponse implements Parcelable {
	public String api_key;
	public String role;
	
	public LoginResponse() {
		
	}

	public LoginResponse(Parcel parcel) {
		// api_key is read first because writeToParcel writes it first.
		api_key = parcel.readString();
		role = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(api_key);
		dest.writeString(role);
	}

	public static final Parcelable.Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {

		@Override
		public LoginResponse createFromParcel(Parcel source) {
			return new LoginResponse(source);
		}

		@Override
		public LoginResponse[] newArray(int size) {
			return new LoginResponse[size];
		}
	};
}
