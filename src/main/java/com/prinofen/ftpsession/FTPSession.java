package com.prinofen.ftpsession;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * An FTP session with a PLC's Ethernet module, reading files under a root directory.
 */
public class FTPSession
{
	private static final int FTP_PORT = 21;

	private FTPClient ftp = new FTPClient();
	private String root;

	/** the locale is the caller's; the server's replies are passed on as they are */
	public FTPSession(Locale locale, String root)
	{
		this.root = root;
	}

	public void connectHost(String host)
		throws IOException, FtpSessionException
	{
		ftp.connect(host, FTP_PORT);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
		{
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new FtpSessionException(reply);
		}
	}

	public void login(String user, String pass)
		throws IOException, FtpSessionException
	{
		if (!ftp.login(user, pass))
			throw new FtpSessionException(ftp.getReplyString());
		ftp.enterLocalPassiveMode();
	}

	/** 1 selects ASCII transfers, any other mode binary ones */
	public void setTransferMode(int mode)
		throws IOException, FtpSessionException
	{
		if (!ftp.setFileType(mode == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE))
			throw new FtpSessionException(ftp.getReplyString());
	}

	/** opens the file of that name under the root; readComplete() ends the transfer */
	public BufferedInputStream getFile(String name)
		throws IOException, FtpSessionException
	{
		InputStream is = ftp.retrieveFileStream(root + name);
		if (is == null)
			throw new FtpSessionException(ftp.getReplyString());
		return new BufferedInputStream(is);
	}

	public void readComplete()
		throws IOException, FtpSessionException
	{
		if (!ftp.completePendingCommand())
			throw new FtpSessionException(ftp.getReplyString());
	}

	public void quit()
		throws IOException
	{
		try
		{
			ftp.logout();
		}
		finally
		{
			ftp.disconnect();
		}
	}
}
