/*
 * Carries one license check result in public fields; toString joins every field except extraData
 * with '|' in declaration order.
 */
package com.google.android.licensing;

import android.text.TextUtils;

public final class LicenseData {
	public int errorCode;
	public int responseCode;
	public String signature;
	public String signedData;
	public String userId;
	public long timestamp;
	public String extraData;
	
	@Override
	public final String toString(){
		return TextUtils.join("|", new Object[]{this.errorCode, this.responseCode, this.signature, this.signedData, this.userId, this.timestamp});
    }
}
