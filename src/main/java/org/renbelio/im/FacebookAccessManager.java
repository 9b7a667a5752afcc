/*
 * Declares an empty class with no fields or methods.
 */
package org.renbelio.im;

public class FacebookAccessManager {

}
