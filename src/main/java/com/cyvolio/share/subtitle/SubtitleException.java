/*
 * Checked exception for subtitle errors; getLocalizedMessage returns the description given to the
 * constructor.
 */
package com.cyvolio.share.subtitle;

public class SubtitleException extends Exception{

private String message;
	
	public SubtitleException (String descr) {
		super(descr);
		message = descr;
	}
	
	public String getLocalizedMessage() {
		return message;
	}
}
