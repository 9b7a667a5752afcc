/*
 * Finds a card-like digit run in chat text and replaces it with a mask. getCardNumberFromString
 * strips common separators and picks the last run longer than 12 digits.
 * hideCreditCardOnConversation sets a type from the regex patterns, finds that run in the original
 * text with separators allowed between digits, and splices in the string from maskCardNumber. A
 * failure along the way returns the chat unchanged.
 */
package org.renbelio.im;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreditCardValidation {

	/**
	 * Visa is 4 plus 12 or 15 more digits (13 or 16 in total), MasterCard is 51 to 55 plus 14
	 * (16), and Amex is 34 or 37 plus 13 (15).
	 */
	public final static Pattern VISA_PATTERN = Pattern
			.compile("^4[0-9]{12}(?:[0-9]{3})?$");
	public final static Pattern MASTER_PATTERN = Pattern
			.compile("^5[1-5][0-9]{14}$");
	public final static Pattern AMEX_PATTERN = Pattern
			.compile("^3[47][0-9]{13}$");

	public final static String VISA_PATTERN_STR = "^4[0-9]{12}(?:[0-9]{3})?$";
	public final static String MASTER_PATTERN_STR = "^5[1-5][0-9]{14}$";
	public final static String AMEX_PATTERN_STR = "^3[47][0-9]{13}$";

	public final static int VISA_LENGTH = 16;
	public final static int MASTER_LENGTH = 16;
	public final static int AMEX_LENGTH = 15;

	public final static int TYPE_VISA = 1;
	public final static int TYPE_MC = 2;
	public final static int TYPE_AMEX = 3;

	/*
	 * Get the card type length.
	 */
	public static int getTypeLength(int type) {

		if (type == TYPE_VISA)
			return VISA_LENGTH;

		if (type == TYPE_MC)
			return MASTER_LENGTH;

		if (type == TYPE_AMEX)
			return AMEX_LENGTH;

		// Any other type, including 0 for an unrecognised number, gets 20.
		return 20;

	}

	public static String hideCreditCardOnConversation(String chat) {

		CreditCard lvCreditCard = new CreditCard();

		String conversation = chat;

		String cardNumber = getCardNumberFromString(conversation);

		if (cardNumber.isEmpty())
			return chat;

		// The patterns differ in their leading digits, so at most one matches; a number that
		// matches none keeps type 0.
		if (cardNumber.matches(VISA_PATTERN_STR))
			lvCreditCard.setType(TYPE_VISA);

		if (cardNumber.matches(MASTER_PATTERN_STR))
			lvCreditCard.setType(TYPE_MC);

		if (cardNumber.matches(AMEX_PATTERN_STR))
			lvCreditCard.setType(TYPE_AMEX);

		lvCreditCard.setCardNumber(cardNumber);

		try {

			// Finds the last place where the card digits occur, allowing the separators that were
			// removed when the number was extracted, so only the card itself is replaced.
			StringBuilder lvRegex = new StringBuilder();
			for (int i = 0; i < cardNumber.length(); i++) {
				if (i > 0)
					lvRegex.append("[ .:;x-]*");
				lvRegex.append(cardNumber.charAt(i));
			}
			int init = -1;
			int end = -1;
			Matcher lvMatcher = Pattern.compile(lvRegex.toString()).matcher(conversation);
			// Keeps the last match. If there is none, init stays -1, substring throws and the
			// catch returns the chat as given. Subtracting 2 here and adding it back below makes
			// the tail start exactly at the match end.
			while (lvMatcher.find()) {
				init = lvMatcher.start();
				end = lvMatcher.end() - 2;
			}

			String mask = maskCardNumber(lvCreditCard);

			// The mask gets a space on each side: "pay 4111-1111-1111-1111 now" becomes "pay
			// xxxx-xxxx-xxxx-1111  now".
			String lvFinalConversation = conversation.substring(0, init) + " "
					+ mask + " " + conversation.substring(end + 2);

			if (lvFinalConversation == null)
				return chat;

			return lvFinalConversation;

		} catch (Exception e) {
			e.printStackTrace();
			return chat;
		}
	}

	private static String getCardNumberFromString(String chat) {

		try {
			// Separators are deleted before splitting, so digits divided only by these characters
			// merge into one run: "4111 1111-1111.1111" becomes "4111111111111111". Only lowercase
			// x is removed.
			chat = chat.replace(" ", "");
			chat = chat.replace("-", "");
			chat = chat.replace(".", "");
			chat = chat.replace(":", "");
			chat = chat.replace(";", "");
			chat = chat.replace("x", "");

			String numberOnly = chat.replaceAll("[^0-9]", "<");

			String[] all = numberOnly.split("<");

			String card = "";

			// Later runs overwrite earlier ones, so the last run of 13 or more digits wins; if
			// there is none, "" is returned.
			for (int i = 0; i < all.length; i++) {
				if ((all[i] != null) && !all[i].isEmpty()
						&& (all[i].length() > 12))
					card = all[i];
			}
			return card;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	private static String maskCardNumber(CreditCard pCreditCard) {

		String cardNumber = pCreditCard.getCardNumber();

		String mask = pCreditCard.getFormat();

		if ((cardNumber == null) || (cardNumber.isEmpty()))
			return "";

		try {

			cardNumber = cardNumber.replace(" ", "");
			cardNumber = cardNumber.replace("-", "");
			cardNumber = cardNumber.replace(".", "");
		} catch (Exception e1) {

		}

		// A number that doesn't parse as a double is returned unmasked, and so is one shorter than
		// 12 characters.
		try {
			Double.parseDouble(cardNumber);
		} catch (Exception e) {
			return cardNumber;
		}

		if (cardNumber.length() < 12)
			return cardNumber;

		int index = 0;

		StringBuilder maskedNumber = new StringBuilder();

		try {

			// An x appends itself and skips one digit, a # copies the digit at index, and any
			// other character is copied as is. With the default format and "4111222233334444", the
			// twelve x slots move index to 12 and the four # slots copy "4444", giving
			// "xxxx-xxxx-xxxx-4444". If a # slot runs past the end of the number, the catch
			// returns what was built so far.
			for (int i = 0; i < mask.length(); i++) {

				char c = mask.charAt(i);

				if (c == '#') {
					maskedNumber.append(cardNumber.charAt(index));
					index++;
				} else if (c == 'x') {
					maskedNumber.append(c);
					index++;
				} else {
					maskedNumber.append(c);
				}
			}

		} catch (Exception e) {

		}
		return maskedNumber.toString();
	}

}
