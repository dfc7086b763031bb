package com.htc.store.licensing;

/**
 * A callback that also takes the licence data of an allowed check.
 */
public interface LicenseCheckerCallbackExtented extends LicenseCheckerCallback
{
	public void allow(ResponseData data);
}
