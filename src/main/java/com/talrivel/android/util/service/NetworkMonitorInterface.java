/*
 * Defines a Binder IPC contract with three queries (network state and two serial-check flags),
 * plus its Stub and Proxy. A client passes the service's IBinder to Stub.asInterface, which
 * returns the local object when it lives in the same process and otherwise wraps the binder in a
 * Proxy. Each Proxy method writes the interface token, sends its transaction code, then reads an
 * exception marker followed by the result. Stub.onTransact checks the token, calls the real method
 * and writes the reply in that same order, so both sides must agree on the codes and on the
 * write/read order.
 */
package com.talrivel.android.util.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NetworkMonitorInterface extends IInterface {

	public NetworkState getNetworkState() throws RemoteException;

	public boolean getCheckSerialHasResponse() throws RemoteException;

	public boolean getCheckSerialResult() throws RemoteException;

	public static abstract class Stub extends Binder implements NetworkMonitorInterface {

		/**
		 * Token written by every Proxy call and checked by enforceInterface in onTransact; a call
		 * carrying a different token is rejected on the service side.
		 */
		private static final String DESCRIPTOR = "com.talrivel.android.util.service.NetworkMonitorInterface";

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION, and Proxy and onTransact must use the same
		 * value for each method, e.g. getCheckSerialResult is FIRST_CALL_TRANSACTION + 2.
		 */
		static final int TRANSACTION_getNetworkState = IBinder.FIRST_CALL_TRANSACTION;

		static final int TRANSACTION_getCheckSerialHasResponse = IBinder.FIRST_CALL_TRANSACTION + 1;

		static final int TRANSACTION_getCheckSerialResult = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand
			// same-process callers this object directly.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static NetworkMonitorInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
			if (localInterface != null && localInterface instanceof NetworkMonitorInterface) {
				return (NetworkMonitorInterface) localInterface;
			}
			// The binder belongs to another process, so calls are marshalled through a Proxy.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers descriptor queries, which arrive without an interface token.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getNetworkState: {
					data.enforceInterface(DESCRIPTOR);
					NetworkState _result = this.getNetworkState();
					reply.writeNoException();
					// A leading int tells the reader whether a NetworkState follows: 1 then its
					// fields, or 0 for null; Proxy.getNetworkState reads this flag before calling
					// CREATOR.
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_getCheckSerialHasResponse: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.getCheckSerialHasResponse();
					reply.writeNoException();
					// Booleans travel as ints, 1 for true and 0 for false; the Proxy treats any
					// nonzero value as true.
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getCheckSerialResult: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.getCheckSerialResult();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
			}
			// Codes not handled above fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements NetworkMonitorInterface {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public NetworkState getNetworkState() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				NetworkState _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getNetworkState, _data, _reply, 0);
					// readException rethrows an exception the service wrote in place of
					// writeNoException, so it must come before the result is read.
					_reply.readException();
					if (_reply.readInt() != 0) {
						_result = NetworkState.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					// Parcels from obtain() are pooled, and recycling them in finally returns them
					// even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean getCheckSerialHasResponse() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCheckSerialHasResponse, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean getCheckSerialResult() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getCheckSerialResult, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
