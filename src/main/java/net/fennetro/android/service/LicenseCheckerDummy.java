/*
 * Accepts every license check: checkLicenseSync always returns true, and the other calls do
 * nothing.
 */
package net.fennetro.android.service;

public class LicenseCheckerDummy implements I_LicenseChecker {

	public LicenseCheckerDummy(final ServiceMain s) {
	}
	
	@Override
	public void checkLicenseAsync(Object obj) {
	}

	@Override
	public void checkLicenseAsyncThreaded() {
	}

	@Override
	public boolean checkLicenseSync() {
		return true;
	}

	@Override
	public void shutdownLicense() {
		
	}

}
