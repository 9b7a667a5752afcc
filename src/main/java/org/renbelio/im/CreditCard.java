/*
 * Holds one card number with its type and display mask, and gives the first and last two
 * characters of the number: "4111111111111111" yields "41" and "11".
 */
package org.renbelio.im;

public class CreditCard {

	int type = 0;
	String cardNumber = "";
	String init = "";
	String end = "";
	/**
	 * Mask read by the masker: each x hides a digit and each # shows one.
	 */
	String format = "xxxx-xxxx-xxxx-####";

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * A non-empty number must have at least two characters; the result is also cached in init.
	 */
	public String getInit() {

		if (cardNumber.isEmpty())
			return "";

		init = cardNumber.substring(0, 2);

		return init;

	}

	public String getEnd() {

		if (cardNumber.isEmpty())
			return "";

		int length = cardNumber.length();

		end = cardNumber.substring(length - 2);

		return end;
	}

}
