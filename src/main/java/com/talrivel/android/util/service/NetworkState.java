/*
 * Carries a NetworkStateEnum through a Parcel as its ordinal: writeToParcel writes it and CREATOR
 * maps it back through values(). Both sides must therefore share the same constant order.
 */
package com.talrivel.android.util.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of network the device is on, handed across the monitor service's binder.
 */
public class NetworkState implements Parcelable {
	public enum NetworkStateEnum {
		none, mobile, wifi
	}

	public NetworkStateEnum data;

	public NetworkState(NetworkStateEnum data) {
		this.data = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written; a null data throws a NullPointerException here.
		dest.writeInt(data.ordinal());
	}

	public static final Parcelable.Creator<NetworkState> CREATOR = new Parcelable.Creator<NetworkState>() {
		@Override
		public NetworkState createFromParcel(Parcel source) {
			return new NetworkState(NetworkStateEnum.values()[source.readInt()]);
		}

		@Override
		public NetworkState[] newArray(int size) {
			return new NetworkState[size];
		}
	};
}
