/*
 * Checks the export stream that Herpa writes for a study. setUp builds study 3.1 through
 * StudyForwarderTest.study and fills its processed folder. Each test sets a viewer version and
 * writes the stream. read turns the stream back into one string per thumbnail or block, and sorted
 * removes the dependence on object order, so each test compares one whole list.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.util.RepositoryHandler;

public class HerpaTest
{
	/**
	 * Expected content of a thumbnail that has no ready rendered file: a binary PGM header for 128
	 * by 128 pixels at 255 levels, then 16384 zero chars, one per pixel. read decodes bytes as
	 * ISO-8859-1, so each zero byte matches a zero char.
	 */
	static final String BLANK = "P5\n128 128\n255\n" + new String(new char[128 * 128]);

	@BeforeClass
	public static void setUp() throws Exception
	{
		StudyForwarderTest.study("3.1", 0, "LOW", "IMG1", "IMG2", "PbR.1", "SR.1", "SC.1", "PDF.1");
		// The processed folder is separate from the data folder that study() fills; mkdirs creates
		// it, with any missing parents, before files are written into it.
		File processed = new File(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, "3.1"));
		processed.mkdirs();
		// IMG2 has no processed file and there is no extractor (CASES_HOME): it is left out
		for (String o : new String[] { "IMG1", "PbR.1", "SR.1", "SC.1", "PDF.1" })
			Files.write(new File(processed, o).toPath(), ("processed " + o).getBytes(StandardCharsets.US_ASCII));
		// the first frame of IMG1 is rendered already
		Files.write(new File(processed, "IMG1_1.128x128t.cw1").toPath(), "thumb".getBytes(StandardCharsets.US_ASCII));
	}

	static String pbr() throws Exception
	{
		// Decoded as ISO-8859-1 so every byte maps to one char, the same way bytes() decodes the R
		// block it is compared with.
		return new String(Files.readAllBytes(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, "3.1"), "PbR.1").toPath()), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads an n-byte little-endian unsigned value: bytes 06 00 give 6. With n = 4, a top byte of
	 * 0x80 or more lands in the sign bit.
	 */
	static int le(DataInputStream in, int n) throws Exception
	{
		int v = 0;
		for (int i = 0; i < n; i++)
			v |= in.readUnsignedByte() << (8 * i);
		return v;
	}

	static String bytes(DataInputStream in, int n) throws Exception
	{
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** The stream as "T<count>", "name=data" per thumbnail, "DEF" and "<type> name=data" per block. */
	static List<String> read(byte[] stream) throws Exception
	{
		List<String> l = new ArrayList<String>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream));
		// Mark and reset on the underlying ByteArrayInputStream let the first byte be peeked, so a
		// stream with no thumbnail part starts straight at the DEF marker or a block type.
		in.mark(4);
		if (in.read() == 'T')
		{
			l.add("T" + le(in, 2));
			// Entries end at a zero name length; the count read before them is kept as text and
			// not checked against the number of entries.
			for (int n; (n = le(in, 4)) != 0;)
			{
				String name = bytes(in, n);
				int len = le(in, 4);
				// The first two bytes of each thumbnail's data are dropped before comparing, and
				// an empty thumbnail gives name= with nothing after it.
				l.add(name + "=" + (len == 0 ? "" : bytes(in, len).substring(2)));
			}
		}
		else
			in.reset();
		in.mark(4);
		// Peeks three bytes for the DEF marker, and with fewer than three left readFully throws
		// EOFException. After the marker every block is read through an InflaterInputStream, so
		// the blocks must be zlib-compressed.
		if (bytes(in, 3).equals("DEF"))
		{
			l.add("DEF");
			in = new DataInputStream(new InflaterInputStream(in));
		}
		else
			in.reset();
		// Each block is a type byte, a 4-byte name length, the name, a 4-byte data length and the
		// data; the loop ends only when reading a type byte hits end of stream.
		for (int t; (t = in.read()) != -1;)
		{
			String name = bytes(in, le(in, 4));
			l.add((char) t + " " + name + "=" + bytes(in, le(in, 4)));
		}
		return l;
	}

	@Test
	public void herpaForANewViewer() throws Exception
	{
		Herpa h = new Herpa("3.1", true);
		h.setViewerVersion("08.00.00.00");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		h.writeTo(os, true);
		// Expected: six thumbnails, two frames each of IMG1, IMG2 and SC.1, with IMG1's first
		// frame taken from the ready file. Then the DEF marker, the raw PbR as R, and one block
		// per processed file, typed F, P, a or p.
		assertEquals(Arrays.asList("T6", "3.1/IMG1_1.128x128t.cw1=thumb", "3.1/IMG1_2.128x128t.cw1=" + BLANK, "3.1/IMG2_1.128x128t.cw1=" + BLANK,
			"3.1/IMG2_2.128x128t.cw1=" + BLANK, "3.1/SC.1_1.128x128t.cw1=" + BLANK, "3.1/SC.1_2.128x128t.cw1=" + BLANK, "DEF", "R 3.1/PbR.1=" + pbr(),
			"F 3.1/IMG1=processed IMG1", "P 3.1/PbR.1=processed PbR.1", "P 3.1/SR.1=processed SR.1", "a 3.1/SC.1=processed SC.1",
			"p 3.1/PDF.1=processed PDF.1"), sorted(read(os.toByteArray())));
	}

	/** Each run of thumbnails or of blocks of one type in name order (the database gives no order). */
	static List<String> sorted(List<String> l)
	{
		List<String> out = new ArrayList<String>();
		for (int i = 0, j; i < l.size(); i = j)
		{
			// Moves j to the end of the run of entries of the same kind as entry i. For example,
			// kinds T6, thumbnail, thumbnail, DEF, F, P, P give the runs [0,1), [1,3), [3,4),
			// [4,5) and [5,7).
			for (j = i; j < l.size() && kind(l.get(j)).equals(kind(l.get(i))); j++)
				;
			List<String> run = new ArrayList<String>(l.subList(i, j));
			run.sort(null);
			out.addAll(run);
		}
		return out;
	}

	static String kind(String s)
	{
		// Thumbnail names start with the study folder 3.1/. Blocks have a space as second char and
		// so group by type letter, while T<count> and DEF are each their own kind.
		return s.startsWith("3.1/") ? "thumbnail" : s.charAt(1) == ' ' ? s.substring(0, 1) : s;
	}

	@Test
	public void herpaForOldViewersAndChosenObjects() throws Exception
	{
		// without a version: no PbR, no mammo SRs, attachments among the files; not deflated
		Herpa h = new Herpa("3.1", false);
		// A constructor flag of false gives no thumbnail part in the expected stream, and false
		// for writeTo gives no DEF marker.
		h.setViewerVersion(null);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		h.writeTo(os, false);
		assertEquals(Arrays.asList("F 3.1/IMG1=processed IMG1", "F 3.1/SC.1=processed SC.1"), sorted(read(os.toByteArray())));

		// 05.00.01.06 takes PbR and mammo SRs, but attachments still among the files
		h = new Herpa("3.1", Arrays.asList("IMG2", "SR.1", "SC.1"), true);
		// Only the chosen objects appear, yet the PbR still comes as an R block. IMG2 has
		// thumbnails but no block, having no processed file.
		h.setViewerVersion("05.00.01.06");
		os = new ByteArrayOutputStream();
		h.writeTo(os, false);
		assertEquals(Arrays.asList("T4", "3.1/IMG2_1.128x128t.cw1=" + BLANK, "3.1/IMG2_2.128x128t.cw1=" + BLANK, "3.1/SC.1_1.128x128t.cw1=" + BLANK,
			"3.1/SC.1_2.128x128t.cw1=" + BLANK, "R 3.1/PbR.1=" + pbr(), "F 3.1/SC.1=processed SC.1", "P 3.1/SR.1=processed SR.1"), sorted(read(os.toByteArray())));

		// a thumbnail that cannot be made (its object is gone) fails the export
		new File(StudyForwarderTest.study("3.2", 0, null, "IMG1"), "IMG1").delete();
		// Study 3.2 has no processed folder or ready thumbnail, so IMG1's thumbnail can only come
		// from its deleted data file.
		assertThrows(IOException.class, () -> new Herpa("3.2", true).writeTo(new ByteArrayOutputStream(), false));
	}
}
