package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Stand-in for the PayPal payment library's payment: it keeps what its setters are given, so that
 * the stand-in checkout screen carries it.
 */
public class PayPalPayment implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Only subtotal, customID and ipnUrl have getters here, unlike the library's payment, which
	 * has one for each property.
	 */
	private String currencyType, recipient, merchantName, customID, memo, ipnUrl;
	private BigDecimal subtotal;
	private int paymentType;

	public void setCurrencyType(String currencyType)
	{
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	public void setSubtotal(BigDecimal subtotal)
	{
		this.subtotal = subtotal;
	}

	public BigDecimal getSubtotal()
	{
		return subtotal;
	}

	public void setPaymentType(int paymentType)
	{
		this.paymentType = paymentType;
	}

	public void setMerchantName(String merchantName)
	{
		this.merchantName = merchantName;
	}

	public void setCustomID(String customID)
	{
		this.customID = customID;
	}

	public String getCustomID()
	{
		return customID;
	}

	public void setMemo(String memo)
	{
		this.memo = memo;
	}

	public void setIpnUrl(String ipnUrl)
	{
		this.ipnUrl = ipnUrl;
	}

	public String getIpnUrl()
	{
		return ipnUrl;
	}
}
