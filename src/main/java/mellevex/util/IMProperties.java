/*
 * A Properties table that is filled from and written to files on disk. recRead can be called
 * several times to merge files, and readValueFromFile looks up one key in a single file.
 */
package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Properties kept in a file; a missing file reads as empty. */
public class IMProperties extends Properties
{
	public IMProperties()
	{
	}

	public void recRead(String sFile)
	{
		File f = new File(sFile);
		// A path that is missing or is a folder leaves the current entries as they are.
		if (!f.isFile())
			return;
		try (InputStream in = new FileInputStream(f))
		{
			// load adds to the entries already present, so in later files the same key replaces
			// the earlier value.
			load(in);
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("IMProperties.recRead", sFile + ": " + e);
		}
	}

	/** Writes the file, making its folders first. */
	public void recWrite(String sFile)
	{
		File f = new File(sFile);
		// getAbsoluteFile makes sure a bare file name also has a parent folder to create.
		f.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f))
		{
			store(out, null);
		}
		catch (IOException e)
		{
			throw new RuntimeException(sFile + ": " + e);
		}
	}

	public static String readValueFromFile(String sFile, String sKey)
	{
		IMProperties p = new IMProperties();
		p.recRead(sFile);
		// This returns null when the key or the file is missing.
		return p.getProperty(sKey);
	}
}
