/*
 * Checked exception for web-service failures, with an optional underlying cause.
 */
package de.alnofen.documenthub.net;

public class WSException extends Exception {

  public WSException(String message) {
    super(message);
  }

  public WSException(String message, Throwable throwable) {
    super(message, throwable);
  }


}
