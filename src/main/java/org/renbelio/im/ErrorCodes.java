/*
 * Status codes returned by handlers such as setDisposition instead of throwing.
 */
package org.renbelio.im;

public class ErrorCodes {

	//---- GENERAL MESSAGES ---------
	static public int GENERAL_SUCCESS = 18000;
	static public int GENERAL_ERROR = 18001;
	static public int INVALID_SESSION = 18002;
	
	
}
