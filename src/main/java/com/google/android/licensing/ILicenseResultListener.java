/*
 * Defines the one-call callback through which a license check result is delivered. Stub unpacks
 * incoming transactions and Proxy packs outgoing ones. Proxy writes the descriptor token, then
 * responseCode, signedData and signature into a parcel and sends transaction 1. Stub checks the
 * token, reads the three values in that order and calls the implementation's verifyLicense. Any
 * other transaction code falls through to Binder's default handling.
 */
package com.google.android.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the license check service answers. The descriptor string must
 * match on both sides, or enforceInterface rejects the call.
 */
public interface ILicenseResultListener extends IInterface {
	void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

	/**
	 * Implementations subclass Stub and supply verifyLicense; asBinder returns the stub itself, so
	 * the same object serves as the binder passed in transactions.
	 */
	abstract class Stub extends Binder implements ILicenseResultListener {
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case 1598968902:
				// interface descriptor query
				reply.writeString("com.android.vending.licensing.ILicenseResultListener");
				return true;
			case 1:
				data.enforceInterface("com.android.vending.licensing.ILicenseResultListener");
				// Read order mirrors the write order in Proxy.verifyLicense: int, string, string.
				int responseCode = data.readInt();
				String signedData = data.readString();
				String signature = data.readString();
				this.verifyLicense(responseCode, signedData, signature);
				return true;
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
		}

		static final class Proxy implements ILicenseResultListener {
			/**
			 * The remote end; every call on this proxy is forwarded to it and none is handled
			 * locally.
			 */
			private IBinder binder;

			Proxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public final IBinder asBinder() {
				return binder;
			}

			@Override
			public final void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				try {
					localParcel1.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
					localParcel1.writeInt(responseCode);
					localParcel1.writeString(signedData);
					localParcel1.writeString(signature);
					// One-way, like ILicensingService.checkLicense.
					binder.transact(1, localParcel1, null, 1);
				} finally {
					// Recycled in finally so the pooled parcel is returned even when transact
					// throws.
					localParcel1.recycle();
				}
			}
		}
	}
}
