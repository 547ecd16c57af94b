/*
 * Checked exception pairing a message with an integer code that getCode returns unchanged; Codes
 * groups named constants for that code.
 */
package com.telmezo.ams.upnp.av.controller;

public class UPnPException extends Exception
{
	private static final long serialVersionUID = -48563019118693000L;
	private int code;
	
	public UPnPException(int code, String msg)
	{
		super(msg);
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
	
	/**
	 * The code field is not limited to these constants; any int passed to the constructor is kept
	 * as is.
	 */
	public static class Codes
	{
		public static final int ACCESS_DENIED = 801;
		
		public static final int NULL_DEVICE = -100;
		
		public static final int MISSING_CDS = -201;
		public static final int MISSING_CDS_ACTION_BROWSE = -202;
		public static final int MISSING_OR_INVALID_RESULT_ARG = -203;
	}
}
