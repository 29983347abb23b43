/*
 * Declares one boolean query, isValid, for implementations to answer.
 */
package com.google.android.licensing;

public interface LicenseVerifier {
	public abstract boolean isValid();
}
