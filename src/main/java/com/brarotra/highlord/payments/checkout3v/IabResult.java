package com.brarotra.highlord.payments.checkout3v;

/**
 * Outcome of a billing operation: a response code (0, BILLING_RESPONSE_RESULT_OK, is success;
 * other codes come from the store, negative ones from IabHelper) and a message for the game.
 */
public class IabResult
{
	private final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = response == IabHelper.BILLING_RESPONSE_RESULT_OK ? message : message + " (response: " + response + ")";
	}

	public boolean isSuccess()
	{
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return message;
	}
}
