package com.prinofen.ftpsession;

/**
 * A refusal by the FTP server, holding its reply.
 */
public class FtpSessionException extends Exception
{
	/**
	 * The message is the server's reply as received.
	 */
	public FtpSessionException(String reply)
	{
		super(reply);
	}
}
