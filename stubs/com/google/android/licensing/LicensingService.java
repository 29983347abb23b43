package com.google.android.licensing;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's licensing service, which can't be had here: every check is answered
 * "not licensed" (0x1) through the listener, with no signed data.
 */
public final class LicensingService extends ILicensingService.Stub {
	public static final int NOT_LICENSED = 0x1;

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
		if (listener != null) {
			listener.verifyLicense(NOT_LICENSED, null, null);
		}
	}
}
