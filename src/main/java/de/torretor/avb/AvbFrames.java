/*
 * Walks consecutive frames of ID, size and content from a given offset and builds an AvbFrame for
 * each, which prints itself. It finishes with a list of frame types and how many frames each type
 * had. Frames and distinct IDs are kept in the order they were added, and frames look up the
 * counts while they print.
 */
package de.torretor.avb;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class AvbFrames {
	private Vector<AvbFrame> frames = new Vector<AvbFrame>();
	private Vector<String> frameTypes = new Vector<String>();
	private AvbFile parent;
	public static final String STANDARD_ENCODING = "ISO-8859-1";

	public AvbFrames(RandomAccessFile f, long start, AvbFile pa) {
		parent = pa;
		try {
			Pattern pat = Pattern.compile("[A-Z0-9]*");
			byte[] frameID = new byte[4];
			byte[] frameSize = new byte[4];
			long nextFramePos = start;
			long eofPos = f.length();
			f.seek(nextFramePos);
			f.read(frameID);
			int idNum =0;
			// Scanning stops at the first ID containing a character outside A-Z and 0-9, or at the
			// end of the file.
			while (pat.matcher(new String(frameID)).matches() && nextFramePos < eofPos) {
				idNum++;
				f.read(frameSize);
				long sizeLong = AvbFile.computeSize(frameSize,getMode());
				// A negative size, or one larger than the bytes left in the file, ends the scan
				// before any content is read.
				if (sizeLong < 0 || sizeLong > eofPos - f.getFilePointer())
					break;
				byte[] frameContent = new byte[(int) sizeLong];
				f.read(frameContent);
				addFrame(new AvbFrame(frameID,frameContent, (int) sizeLong, nextFramePos, idNum, this));

				// Each frame takes 8 header bytes plus its content, so a frame at 119 with size 20
				// is followed by one at 147.
				nextFramePos = nextFramePos + frameID.length + frameSize.length + sizeLong;
				f.seek(nextFramePos);
				f.read(frameID);
			}

			printFrameList();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void addFrame(AvbFrame frame) {
		if (!frameTypes.contains(frame.getFrameID()))
			frameTypes.add(frame.getFrameID());
		frames.add(frame);
	}
	
	/**
	 * Scans every stored frame and counts exact ID matches.
	 */
	public int getFrameCount(String name) {
		int count = 0;
		Iterator<AvbFrame> it = frames.iterator();
		while (it.hasNext()) {
			AvbFrame current = it.next();
			if (current.getFrameID().equals(name))
				count++;
		}
		return count;
	}
	
	public void printFrameList() {
		System.out.println("  <FRAME_LIST>");
		Iterator<String> it = frameTypes.iterator();
		while (it.hasNext()) {
			String n = it.next();
			System.out.println("    "+AvbFile.reverseString(n,getMode())+" ("+ getFrameCount(n)+ ")");
		}
		System.out.println("  </FRAME_LIST>");
	}
	
	public int getMode() {
		return parent.getMode();
	}

}
