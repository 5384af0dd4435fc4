/*
 * Tests run AvbFile.main end to end and check the XML-like dump it prints to standard output.
 * dumpBin builds a bin from a header, zeros and frames, and dump captures what main prints for one
 * or more paths. Each frame is a four-character id, a four-byte big-endian length and that many
 * content bytes. The first frame starts at offset 119, printed as position 77, and each following
 * position is the previous one plus 8 plus the length.
 */
package de.torretor.avb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AvbFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes start, zeros up to offset 119, then frames, and returns what the program prints.
	 */
	private String dumpBin(String start, String frames) throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(start.getBytes(AvbFrames.STANDARD_ENCODING));
		// Zero padding puts the first frame at offset 119; a start of 120 or more characters would
		// make a negative array size and throw.
		out.write(new byte[119 - start.length()]);
		out.write(frames.getBytes(AvbFrames.STANDARD_ENCODING));
		out.close();
		return dump(f.getPath());
	}

	private String dump(String... paths) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush pushes each println into buf before the stream is read.
		System.setOut(new PrintStream(buf, true));
		try {
			AvbFile.main(paths);
		} finally {
			// Restoring in finally keeps System.out redirected only for this call, even if main
			// throws.
			System.setOut(old);
		}
		// Expected strings use \n, so Windows line endings are normalised.
		return buf.toString().replace("\r\n", "\n");
	}

	@Test
	public void pcBinPrintsFramesAsStoredWithBigEndianSizes() throws Exception {
		// Positions trace as 119 (77), then 119+8+5=132 (84), then 132+8+0=140 (8C).
		String out = dumpBin("\0\6Domain", "ABCD\0\0\0\5ab\1cd" + "XY12\0\0\0\0" + "ABCD\0\0\0\2zz");
		assertTrue(out.contains("PC mode detected...\n"));
		assertTrue(out.contains("<AVB>\n"));
		// Content prints each byte as a character and a space, with byte 1 shown as a dot.
		assertTrue(out.contains("  <ABCD length=\"5\" position=\"77\" num=\"1\" typeCount=\"ABCD:1\">\n"
				+ "    <Content>a b . c d </Content>\n"
				+ "    <Hex____>6162016364</Hex____>\n"
				+ "  </ABCD>\n"));
		assertTrue(out.contains("  <XY12 length=\"0\" position=\"84\" num=\"2\" typeCount=\"XY12:1\">\n"));
		assertTrue(out.contains("  <ABCD length=\"2\" position=\"8C\" num=\"3\" typeCount=\"ABCD:2\">\n"
				+ "    <Content>z z </Content>\n"
				+ "    <Hex____>7A7A</Hex____>\n"));
		assertTrue(out.contains("  <FRAME_LIST>\n    ABCD (2)\n    XY12 (1)\n  </FRAME_LIST>\n</AVB>\n"));
	}

	@Test
	public void filesThatAreNoBinsAreNotRead() throws Exception {
		String out = dumpBin("\1\2Domain", "ABCD\0\0\0\1a");
		assertTrue(out.contains("No mode found...\n"));
		assertFalse(out.contains("<AVB>"));

		// The last header character is m (109) where n (110) is expected, so the header check
		// fails and nothing is dumped.
		out = dumpBin("\0\6Domaim", "ABCD\0\0\0\1a");
		assertTrue(out.contains("PC mode detected...\n"));
		assertTrue(out.contains("ERROR[109!=110]\n"));
		assertFalse(out.contains("<AVB>"));

		// Only one header check appears, so the missing file is passed over before checking and
		// the next path is still read.
		out = dump(new File(tmp.getRoot(), "missing.avb").getPath(), "src/test/resources/sample.avb");
		assertEquals(1, out.split("Checking file start...\n", -1).length - 1);
		assertTrue(out.contains("Mac mode detected...\n"));
	}

	@Test
	public void frameWalkStopsAtBadIdOrOversizedFrame() throws Exception {
		// After the invalid id, the walk stops, so the third frame is not printed either.
		String out = dumpBin("\0\6Domain", "ABCD\0\0\0\1a" + "ab!?\0\0\0\1b" + "ABCD\0\0\0\1c");
		assertTrue(out.contains("  <ABCD length=\"1\" position=\"77\" num=\"1\" typeCount=\"ABCD:1\">\n"));
		assertFalse(out.contains("ab!?"));
		assertTrue(out.contains("  <FRAME_LIST>\n    ABCD (1)\n  </FRAME_LIST>\n"));

		// EFGH claims 256 bytes but only 2 follow, so it is dropped.
		out = dumpBin("\0\6Domain", "ABCD\0\0\0\1a" + "EFGH\0\0\1\0bc");
		assertTrue(out.contains("  <ABCD length=\"1\" position=\"77\" num=\"1\" typeCount=\"ABCD:1\">\n"));
		assertFalse(out.contains("EFGH"));
		assertTrue(out.contains("  <FRAME_LIST>\n    ABCD (1)\n  </FRAME_LIST>\n"));
	}

	@Test
	public void mainDumpsEachMacBinNamed() throws Exception {
		String out = dump("src/test/resources/sample.avb", "src/test/resources/sample.avb");
		assertEquals(2, out.split("Mac mode detected...\n", -1).length - 1);
		assertEquals(2, out.split("</AVB>\n", -1).length - 1);
		assertTrue(out.contains("  <ATTR length=\"54\" position=\"77\" num=\"1\" typeCount=\"ATTR:1\">\n"
				+ "    <FIELDS count=\"3\">\n"
				+ "      <FIELD num=\"1\" type=\"UNIX TMC\">mtime=1600000000 (would be "));
		assertTrue(out.contains(")</FIELD>\n"
				+ "      <FIELD num=\"2\" type=\"String\">name=Sample</FIELD>\n"
				+ "      <FIELD num=\"3\" type=\"Integer\">count=42</FIELD>\n"
				+ "    </FIELDS>\n  </ATTR>\n"));
		assertTrue(out.contains("  <DATA length=\"4\" position=\"B5\" num=\"2\" typeCount=\"DATA:1\">\n"
				+ "    <Content>A v . b </Content>\n"
				+ "    <Hex____>41760162</Hex____>\n"));
		// Positions trace as 77 + 8 + 54 = B5 and B5 + 8 + 4 = C1.
		assertTrue(out.contains("  <ATTR length=\"23\" position=\"C1\" num=\"3\" typeCount=\"ATTR:2\">\n"
				+ "    <FIELDS count=\"2\">\n"
				+ "      <FIELD num=\"1\" type=\"Integer\">fps=25</FIELD>\n"
				+ "      <FIELD num=\"2\">Unknown field type 9</FIELD>\n"));
		assertTrue(out.contains("  <FRAME_LIST>\n    ATTR (2)\n    DATA (1)\n  </FRAME_LIST>\n"));
	}
}
