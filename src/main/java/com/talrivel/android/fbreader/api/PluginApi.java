package com.talrivel.android.fbreader.api;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a plugin hands the reader in answer to its REGISTER broadcast: the actions it offers.
 */
public interface PluginApi {
	String ACTION_REGISTER = "android.fbreader.action.plugin.REGISTER";
	String ACTION_RUN = "android.fbreader.action.plugin.RUN";

	/** One plugin action, named by a URI that the plugin's RUN activity answers. */
	class ActionInfo implements Parcelable {
		private final Uri myId;

		public ActionInfo(Uri id) {
			myId = id;
		}

		public Uri getId() {
			return myId;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(myId.toString());
		}

		public static final Creator<ActionInfo> CREATOR = new Creator<ActionInfo>() {
			public ActionInfo createFromParcel(Parcel in) {
				return new ActionInfo(Uri.parse(in.readString()));
			}

			public ActionInfo[] newArray(int size) {
				return new ActionInfo[size];
			}
		};
	}
}
