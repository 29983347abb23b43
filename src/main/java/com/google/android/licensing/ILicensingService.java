/*
 * Defines a Binder interface with one call, checkLicense, that sends a nonce, a package name and a
 * result listener across processes. asInterface returns the local object when the binder lives in
 * this process and otherwise wraps it in Proxy, which writes the arguments into a parcel. On the
 * receiving side, Stub.onTransact reads them back in the same order and calls checkLicense.
 */
package com.google.android.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicensingService extends IInterface {
	void checkLicense(long nonce, String packageName, ILicenseResultListener callback) throws RemoteException;

	abstract class Stub extends Binder implements ILicensingService {
		public static ILicensingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A non-null local interface means caller and service share a process, so no proxy or
			// parceling is needed.
			IInterface localInterface = binder.queryLocalInterface("com.android.vending.licensing.ILicensingService");
			if ((localInterface != null) && ((localInterface instanceof ILicensingService))) {
				return (ILicensingService) localInterface;
			}
			return new Proxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case 1598968902:
				// interface descriptor query
				reply.writeString("com.android.vending.licensing.ILicensingService");
				return true;
			case 1:
				// Rejects parcels whose token differs from the one Proxy writes first; the reads
				// below must follow the write order in Proxy.checkLicense.
				data.enforceInterface("com.android.vending.licensing.ILicensingService");
	        	long nonce = data.readLong();
	        	String packageName = data.readString();
	        	IBinder listenerBinder = data.readStrongBinder();
	        	ILicenseResultListener listener;
	        	if (listenerBinder == null) {
	        		listener = null;
	        	} else {
	        		IInterface listenerInterface = listenerBinder.queryLocalInterface("com.android.vending.licensing.ILicenseResultListener");
	        		listener = (listenerInterface != null && listenerInterface instanceof ILicenseResultListener)
	        				? (ILicenseResultListener) listenerInterface
	        				: new ILicenseResultListener.Stub.Proxy(listenerBinder);
	        	}
	        	this.checkLicense(nonce, packageName, listener);
	        	return true;
			default:
				break;
			}
			return super.onTransact(code, data, reply, flags);
	    }
	
		private static final class Proxy implements ILicensingService {
			private IBinder binder;
	
			Proxy(IBinder binder) {
				this.binder = binder;
			}
	
			@Override
			public final IBinder asBinder() {
				return binder;
			}
	
			@Override
			public final void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
				Parcel localParcel1 = Parcel.obtain();
				try {
					localParcel1.writeInterfaceToken("com.android.vending.licensing.ILicensingService");
					localParcel1.writeLong(nonce);
					localParcel1.writeString(packageName);
					localParcel1.writeStrongBinder(listener != null ? listener.asBinder() : null);
					// Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without waiting and there
					// is no reply parcel; results come back only through the listener.
					binder.transact(1, localParcel1, null, 1);
				} finally {
					localParcel1.recycle();
				}
	        }
		}
	}
}
