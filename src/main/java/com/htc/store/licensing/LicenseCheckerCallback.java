package com.htc.store.licensing;

/**
 * Receives the outcome of a license check: deny codes are the DENY_ values of
 * LicenseCheckerPolling, error codes its ERROR_ values.
 */
public interface LicenseCheckerCallback
{
	public void allow();

	public void deny(int denyCode);

	public void applicationError(int errorCode);
}
