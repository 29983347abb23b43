/*
 * Checks that a license check made through the binder interfaces reaches the listener with the
 * not-licensed answer. It also checks that a transaction carrying a foreign interface token never
 * reaches the service. The listener copies what it receives into a LicenseData for comparison.
 */
package com.google.android.licensing;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
	private final LicenseData answer = new LicenseData();
	private final ILicenseResultListener.Stub listener = new ILicenseResultListener.Stub() {
		@Override
		public void verifyLicense(int responseCode, String signedData, String signature) {
			answer.responseCode = responseCode;
			answer.signedData = signedData;
			answer.signature = signature;
		}
	};

	@Test
	public void checkOverBinderIsAnsweredNotLicensedThroughListener() throws Exception {
		ILicensingService.Stub.asInterface(new LicensingService()).checkLicense(42, "com.torsaria.watermarklite", listener);
		assertEquals("0|" + LicensingService.NOT_LICENSED + "|null|null|null|0", answer.toString());
	}

	@Test
	public void callWithAnotherInterfaceTokenNeverReachesTheService() throws Exception {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.example.OtherService");
		data.writeLong(42);
		data.writeString("com.torsaria.watermarklite");
		data.writeStrongBinder(listener);
		// A one-way call with a token the service doesn't expect must leave the listener uncalled,
		// so responseCode keeps its initial 0.
		new LicensingService().transact(1, data, null, 1);
		data.recycle();
		assertEquals(0, answer.responseCode);
	}
}
