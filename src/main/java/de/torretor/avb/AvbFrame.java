/*
 * Decodes one frame and prints it as an XML-like element while it is being constructed. The four
 * ID bytes become the tag name. The content is either parsed as a list of typed attribute fields
 * or dumped as characters and as hex. The owning AvbFrames supplies the mode, which decides the
 * byte order of numbers and whether tag names are reversed, along with the count of earlier frames
 * that share this ID.
 */
package de.torretor.avb;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class AvbFrame {
	
	private AvbFrames parent;
	private String frameID = null;

	/**
	 * The ID bytes are decoded as ISO-8859-1; length is only printed, and parsing works on the
	 * content array itself.
	 */
	public AvbFrame(byte[] frameID, byte[] frameContent, int length, long pos, int num, AvbFrames pa) {
		parent = pa;
		String frameName = null;
		try {
			frameName = new String(frameID, AvbFrames.STANDARD_ENCODING);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.frameID = frameName;
		// getFrameCount runs before AvbFrames adds this frame, so adding one gives this frame's
		// position among frames of its type; the third RTTA frame in Mac mode prints typeCount
		// ATTR:3.
		System.out.println("  <"+AvbFile.reverseString(frameName, parent.getMode())+" length=\""+length+"\" position=\""+Hex.toHex(pos)+"\" num=\""+num+"\" typeCount=\""+AvbFile.reverseString(frameName, parent.getMode())+":"+(parent.getFrameCount(frameName)+1)+"\">");
		// The test uses the ID as stored, before any reversal for display.
		if (frameName.equals("RTTA"))
			analyzeAttr(frameContent);
		else {
			System.out.println("    <Content>"+printContent(frameContent)+"</Content>");
			System.out.println("    <Hex____>"+printHex(frameContent)+"</Hex____>");
		}
		System.out.println("  </"+AvbFile.reverseString(frameName, parent.getMode())+">");
		
	}

	/**
	 * currentPos walks a fixed layout: a four-byte field count at offset 2, then, from offset 6,
	 * fields that each begin with a four-byte type. Names and string values carry a two-byte
	 * length prefix, of which only the first byte is read as the length. Types 1 and 3 end with a
	 * four-byte number, and type 2 ends with a length-prefixed value.
	 */
	private void analyzeAttr(byte[] frameContent) {
		int fieldCount = (int) AvbFile.computeSize(AvbFile.getBytes(frameContent, 2, 4),parent.getMode());
		System.out.println("    <FIELDS count=\""+fieldCount+"\">");
		int currentPos = 6;
		for (int i=0; i<fieldCount; i++) {
			System.out.print("      <FIELD num=\""+(i+1)+"\"");
			int type = (int) AvbFile.computeSize(AvbFile.getBytes(frameContent, currentPos, 4),parent.getMode());
			currentPos+=4;
			if (type == 1) {
				System.out.print(" type=\"UNIX TMC\">");
				int nameLength = AvbFile.unsignedByteToInt(frameContent[currentPos]);
				currentPos += 2;
				int nameStart = currentPos;
				currentPos += nameLength;
				String name = null;
				try {
					name = new String(AvbFile.getBytes(frameContent, nameStart, nameLength), AvbFrames.STANDARD_ENCODING);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				int timeValue = (int) AvbFile.computeSize(AvbFile.getBytes(frameContent, currentPos, 4),parent.getMode());
				currentPos += 4;
				System.out.print(name+"="+timeValue);
				// Values above 100000 are also shown as a date, reading the value as seconds since
				// 1970; 1000000 becomes Date(1000000000 ms). The multiplication is done in long so
				// the milliseconds do not overflow int.
				if (timeValue > 100000) {
					Date d = new Date(timeValue * 1000L);
					System.out.print(" (would be "+d+")");
				}
			}
			else if (type == 2) {
				System.out.print(" type=\"String\">");
				int nameLength =  AvbFile.unsignedByteToInt(frameContent[currentPos]);
				currentPos += 2;
				int nameStart = currentPos;
				currentPos += nameLength;
				// The value's length prefix follows directly after the name bytes.
				int valueLength =  AvbFile.unsignedByteToInt(frameContent[currentPos]);
				currentPos += 2;
				int valueStart = currentPos;
				currentPos += valueLength;
				String name = null;
				String value = null;
				try {
					name = new String(AvbFile.getBytes(frameContent, nameStart, nameLength), AvbFrames.STANDARD_ENCODING);
					value = new String(AvbFile.getBytes(frameContent, valueStart, valueLength), AvbFrames.STANDARD_ENCODING);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.out.print(name+"="+value);
			}
			else if (type == 3) {
				System.out.print(" type=\"Integer\">");
				int nameLength =  AvbFile.unsignedByteToInt(frameContent[currentPos]);
				currentPos += 2;
				int nameStart = currentPos;
				currentPos += nameLength;
				String name = null;
				try {
					name = new String(AvbFile.getBytes(frameContent, nameStart, nameLength), AvbFrames.STANDARD_ENCODING);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				int value = (int) AvbFile.computeSize(AvbFile.getBytes(frameContent, currentPos, 4),parent.getMode());
				currentPos += 4;
				System.out.print(name+"="+value);

			}
			else 
				System.out.print(">Unknown field type "+type);
			System.out.println("</FIELD>");
		}
		System.out.println("    </FIELDS>");
	}

	private String printHex(byte[] frameContent) {
		return Hex.toHex(frameContent);
	}

	/**
	 * Bytes 0 to 31 become a dot, and every other byte becomes one character; each output
	 * character is followed by a space.
	 */
	private String printContent(byte[] frameContent) {
		String s = "";
		for (int i=0; i<frameContent.length; i++)
			if (AvbFile.unsignedByteToInt(frameContent[i]) <= 31)
				s+=". ";
			else
				s+=(char)frameContent[i]+" ";
		return s;
	}
	
	public String getFrameID() {
		return frameID;
	}
}
