/*
 * Writes three credential values, given at construction, into files in the working directory and
 * offers a helper that shifts letters 13 places. writeFile puts the HTTP user name and password on
 * two lines of userlist.dat, Password alone in password.rde, and configPassword, after the letter
 * shift, in config.pwd; main prints the shifted form of its first argument.
 */
package com.prinofen.vars;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Security
{
    private String HTTPUsername;
    private String HTTPPassword;
    private String Password;
    private String configPassword;


    public Security(String HTTPUsername, String HTTPPassword,
                    String Password, String configPassword)
    {
        this.HTTPUsername = HTTPUsername;
        this.HTTPPassword = HTTPPassword;
        this.Password = Password;
        this.configPassword = configPassword;
    }

    public void writeFile()
        throws IOException
    {


        // The path comes from the user.dir system property, which is the JVM's working directory,
        // and FileWriter replaces any file already there.
        PrintWriter usersfile = new PrintWriter(
            new FileWriter( System.getProperty("user.dir") +
                            "/userlist.dat")
        );
        writeUserData(usersfile);
        usersfile.close();

        PrintWriter pwfile = new PrintWriter(
            new FileWriter( System.getProperty("user.dir") +
                            "/password.rde")
        );
        writePWData(pwfile);
        pwfile.close();


        PrintWriter configfile = new PrintWriter(
            new FileWriter( System.getProperty("user.dir") +
                            "/config.pwd")
        );
        writeConfigData(configfile);
        configfile.close();
    }

    /**
     * Each character of a copy of s goes through rot13, so applying RotInput twice gives back the
     * input: "Ab1" becomes "No1" and then "Ab1" again.
     */
    public static String RotInput(String s)
    {
        StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i<sb.length(); i++)
            sb.setCharAt(i, rot13(sb.charAt(i)));
        return sb.toString();
    }

    private static char rot13(char c)
    {
        // A letter moves 13 places and wraps inside its own case: 'X' (88) plus 13 is 101, above
        // 'Z' (90), so 26 is taken off to give 'K' (75). A shifted capital stays within 'A' to
        // 'Z', so the lower-case test below cannot shift it a second time.
        if        (c >= 'A' && c <= 'Z')
        {
            c+=13;
            if(c > 'Z')
                c-=26;
        }
        if        (c  >= 'a' && c <= 'z')
        {
            c+=13;
            if(c > 'z')
                c-=26;
        }
        return c;
    }

    private void writeUserData(PrintWriter out)
        throws IOException
    {
        out.println(HTTPUsername);
        out.println(HTTPPassword);
    }

    private void writePWData(PrintWriter out)
        throws IOException
    {
        out.print(Password);
    }

    private void writeConfigData(PrintWriter out)
        throws IOException
    {
        out.print(RotInput(configPassword));
    }

    public static void main(String args[])
    {
        System.out.println(Security.RotInput(args[0]));
    }

}
