/*
 * Reads a layout file from the class path on first request, parses it into a LayoutRoot and keeps
 * that tree in a static map keyed by layout type. Every call returns a deep clone of the cached
 * tree, so callers' changes never reach it. The lookup, read and insert happen under the map's
 * lock, so a type is parsed at most once when the read succeeds; a failed read caches nothing and
 * is retried on the next call.
 */
package mellevex.layout.cache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

/**
 * The layouts shipped with the code: the file layouts/<layout type>.xml on the class path
 * (src/main/resources/layouts), parsed once. Callers get a copy they may change.
 */
public class LayoutCache
{
	private static final String FOLDER = "/layouts/";

	private static final Map<String, LayoutRoot> s_systemLayouts = new HashMap<String, LayoutRoot>();

	public static LayoutRoot getSystemLayout(IMSession session, String sLayoutType) throws IMException
	{
		LayoutRoot root;
		synchronized (s_systemLayouts)
		{
			root = s_systemLayouts.get(sLayoutType);
			if (root == null)
			{
				root = readLayout(sLayoutType);
				s_systemLayouts.put(sLayoutType, root);
			}
		}
		try
		{
			// The clone is made after the lock is released, so concurrent callers copy in
			// parallel.
			return root.clone(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IMException("Copying layout " + sLayoutType + " failed: " + e);
		}
	}

	private static LayoutRoot readLayout(String sLayoutType) throws IMException
	{
		// Dotted names such as "a.b" pass, but slashes and other path characters are rejected;
		// null fails here too.
		if (sLayoutType == null || !sLayoutType.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*"))
			throw new IMException("Invalid layout type: " + sLayoutType);
		InputStream in = LayoutCache.class.getResourceAsStream(FOLDER + sLayoutType + ".xml");
		if (in == null)
			throw new IMException("Layout " + sLayoutType + " not found");
		LayoutRoot root = new LayoutRoot(sLayoutType);
		try (BufferedReader buff = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			// With an empty prefix the whole layout comes from the reader, which
			// try-with-resources closes even when parsing throws.
			root.parseXML("", buff);
		}
		catch (IOException e)
		{
			throw new IMException("Reading layout " + sLayoutType + " failed: " + e.getMessage());
		}
		return root;
	}
}
