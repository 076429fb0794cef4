/*
 * Returns the trimmed first line of the file resources/version, resolved against the working
 * directory, or "0.0" if the file is empty.
 */
package at.garnorio.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class Version
{
	public static String getVersion()
	{
		try
		{
			FileInputStream versionFile = new FileInputStream("resources/version");
			BufferedReader reader = new BufferedReader(new InputStreamReader(versionFile));
			String version = reader.readLine();
			reader.close();
			return (version == null) ? "0.0" : version.trim();
		}
		catch (IOException e)
		{
			// Any read failure yields this fixed message instead of throwing.
			return "-42? Version-file not found";
		}
	}
}
