package com.talsafen.content.engine;

/**
 * Thrown by InAppBilling when the store cannot tell what the user owns.
 */
public class InAppBillingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InAppBillingException()
	{
	}
}
