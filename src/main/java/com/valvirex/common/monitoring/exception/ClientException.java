package com.valvirex.common.monitoring.exception;

/**
 *   This client exception extends from Exception type and will be the top class for all client related exception types.
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The only constructor takes a message, so a cause cannot be attached through it.
	 */
	public ClientException(String message){
        super(message);
    }
}
