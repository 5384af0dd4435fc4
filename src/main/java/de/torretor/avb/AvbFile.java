/*
 * Checks that a file starts with a two-byte mode marker followed by a fixed six-byte identifier,
 * then passes the open file to AvbFrames, which walks the frames and prints them as XML-like text
 * to standard output. The mode taken from the marker is kept here and read back by the frame
 * classes through getMode. That mode sets the byte order of sizes and the display order of frame
 * names. The static helpers convert unsigned bytes, four-byte numbers and reversed strings for the
 * other classes.
 */
package de.torretor.avb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AvbFile {
	private File file = null;
	private AvbFrames frames = null;
	/**
	 * Hex byte values compared one by one in checkStart against the six bytes that follow the mode
	 * marker.
	 */
	private static final String[] AVB_IDENT = "44 6F 6D 61 69 6E".split(" ");
	public static final int MODE_MAC = 0;
	public static final int MODE_PC = 1;
	/**
	 * Set by checkStart; keeps MODE_MAC when neither marker matched.
	 */
	private int mode = MODE_MAC;
	

	/**
	 * All reading and printing happens inside the constructor, and the file is closed again before
	 * it returns.
	 */
	public AvbFile(File avb) {
		file = avb;
		readAvb(file);
	}

	/**
	 * Dumps each bin file named on the command line, one after the other.
	 */
	public static void main(String[] args) {
		for (int i=0; i<args.length; i++)
			new AvbFile(new File(args[i]));
	}
	
// private methods

	private void readAvb(File f) {
		RandomAccessFile avbRaf = null;
		try {
			avbRaf = new RandomAccessFile(f,"r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		long start = checkStart(avbRaf);
		// start -1 means the checkstart failed, so we stop here
		if (start == -1) {
			try {
				avbRaf.close();
			} catch (IOException e) {}
			return;
		}
		System.out.println("Yes, this is a avb-file");
		System.out.println("<AVB>");
		// Frame scanning starts at the fixed offset 119, not at the value checkStart returned,
		// which only separates success from failure.
		start = 119;
		frames = new AvbFrames(avbRaf, start, this);
		System.out.println("</AVB>");
		try {
			avbRaf.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Reads the first two bytes as the mode marker (06 00 selects Mac, 00 06 selects PC) and the
	 * next six as the identifier. Returns the number of identifier bytes matched, which is 6, or
	 * -1 on any mismatch. A read error is only printed, so the comparison then runs on whatever
	 * the arrays already hold.
	 */
	private long checkStart(RandomAccessFile f) {
		System.out.println("Checking file start...");
		byte[] macBytes = new byte[2];
		macBytes[0]=0x06;
		macBytes[1]=0x00;
		byte[] pcBytes = new byte[2];
		pcBytes[0]=0x00;
		pcBytes[1]=0x06;
		byte[] fileBytes = new byte[2];
		long pos = 0;
		byte[] b = new byte[AVB_IDENT.length];
			try {
				f.seek(pos);
				f.read(fileBytes);
				f.read(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (equals(macBytes, fileBytes)) {
			mode = MODE_MAC;
			System.out.println("Mac mode detected...");
		}
		else if (equals(pcBytes, fileBytes)) {
			mode = MODE_PC;
			System.out.println("PC mode detected...");
		}
		else {
			System.out.println("No mode found...");
			return -1;
		}
		for (int i = 0; i < AVB_IDENT.length; i++) {
			int l = Integer.parseInt(AVB_IDENT[i],16);
			if (unsignedByteToInt(b[i]) != l) {
				System.out.println("ERROR["+b[i]+"!="+l+"]");
				return -1;
			}
			else {
				System.out.print(l+" ");
			}
			pos++;
		}
		System.out.println();
		return pos;
	}
	
	private boolean equals(byte[] b1, byte[] b2) {
		if (b1 == null && b2==null)
			return true;
		if (b1== null || b2==null)
			return false;
		if (b1.length!=b2.length)
			return false;
		for (int i=0; i<b1.length; i++)
			if (b1[i]!=b2[i])
				return false;
		return true;
	}
	
	public static int unsignedByteToInt(byte l){
        return (l)& 0xFF;
	}
	
	/**
	 * Reads four bytes as a number: most significant byte first in PC mode, and least significant
	 * first in Mac mode, where the bytes are reversed before summing. For example, 01 00 00 00
	 * gives 1 in Mac mode and 16777216 in PC mode. The array needs at least four bytes.
	 */
	public static long computeSize(byte[] size, int mode) {
		if (mode == MODE_MAC)
			size=reverseBytes(size);
		return (unsignedByteToInt(size[3])+unsignedByteToInt(size[2])*256+unsignedByteToInt(size[1])*256*256+unsignedByteToInt(size[0])*256*256*256);
	}

	private static byte[] reverseBytes(byte[] size) {
		byte[] reversed = new byte[size.length];
		for (int i=0; i<size.length; i++)
			reversed[i]=size[size.length-i-1];
		return reversed;
	}
	
	/**
	 * Copies num bytes from start onward and throws ArrayIndexOutOfBoundsException if that range
	 * runs past the end of the array.
	 */
	public static byte[] getBytes(byte[] frameContent, int start, int num) {
		byte[] b = new byte[num];
		for (int i=0; i<num; i++)
			b[i] = frameContent[start+i];
		return b;
	}

	/**
	 * Frame names are shown reversed in Mac mode, so a stored RTTA prints as ATTR; in PC mode the
	 * input is returned unchanged.
	 */
	public static String reverseString(String source, int mode) {
		if (mode == MODE_PC)
			return source;
		int len = source.length();
	    StringBuffer dest = new StringBuffer(len);

	    for (int i = len - 1; i >= 0; i--)
	       dest.append(source.charAt(i));

	    return dest.toString();
	  }

	public int getMode() {
		return mode;
	}
	
}
