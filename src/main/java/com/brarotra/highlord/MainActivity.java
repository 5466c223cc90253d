package com.brarotra.highlord;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: it hands every activity result to GoogleBridge, which completes a purchase
 * started with request code GoogleBridge.Checkout_request.
 */
public class MainActivity extends UnityPlayerActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GoogleBridge.handleActivityResult(requestCode, resultCode, data);
	}
}
