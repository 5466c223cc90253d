package com.brarotra.highlord;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android lets an app that targets SDK 20 or lower stop a service by an implicit intent, as
 * NotifyBridge does; Robolectric refuses such intents whatever the target. This shadow keeps
 * Android's rule.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PreLollipopContextImpl extends ShadowContextImpl
{
	@Override
	protected void validateServiceIntent(Intent intent)
	{
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(intent);
	}
}
