/*
 * Command-line tool that writes a LoggerConditions.java source with both constants set to false
 * into the directory given as its first argument.
 */
package com.belmemex.icelog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class LoggerConditionsGen$
{
	private static final String LOGGER_CONDITIONS = "package com.belmemex.icelog; " + "class LoggerConditions {" + "public static final boolean TRACE = false;"
			+ "public static final boolean ASSERT = false;" + "}";

	public static void main(String a[])
	{
		try
		{
			File f = new File(a[0], "LoggerConditions.java");
			PrintWriter pw = new PrintWriter(new FileWriter(f));
			pw.print(LOGGER_CONDITIONS);
			pw.close();
		}
		catch (Exception ignore)
		{
			// A missing argument or a failed write only prints the exception message to standard
			// error.
			System.err.println(ignore.getMessage());
		}

	}
}
