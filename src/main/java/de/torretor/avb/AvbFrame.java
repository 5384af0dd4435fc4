package de.torretor.avb;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class AvbFrame {
	
	private AvbFrames parent;
	private String frameID = null;

	/**
	 * Prints the frame as an XML-like element while constructing it. typeCount adds 1 because this
	 * frame only joins the parent's list after the constructor returns.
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
		System.out.println("  <"+AvbFile.reverseString(frameName, parent.getMode())+" length=\""+length+"\" position=\""+Hex.toHex(pos)+"\" num=\""+num+"\" typeCount=\""+AvbFile.reverseString(frameName, parent.getMode())+":"+(parent.getFrameCount(frameName)+1)+"\">");
		if (frameName.equals("RTTA"))
			analyzeAttr(frameContent);
		else {
			System.out.println("    <Content>"+printContent(frameContent)+"</Content>");
			System.out.println("    <Hex____>"+printHex(frameContent)+"</Hex____>");
		}
		System.out.println("  </"+AvbFile.reverseString(frameName, parent.getMode())+">");
		
	}

	/**
	 * Layout: field count as 4 bytes at offset 2, fields from offset 6. Each field starts with a
	 * 4-byte type; names and strings take their length from one byte and skip the byte after it.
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
				int l1 = AvbFile.usBtI(frameContent[currentPos]);
				// Skip both length bytes; only the first was read.
				currentPos += 2;
				int s1 = currentPos;
				currentPos += l1;
				String v1 = null;
				try {
					v1 = new String(AvbFile.getBytes(frameContent, s1, l1), AvbFrames.STANDARD_ENCODING);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				int timeValue = (int) AvbFile.computeSize(AvbFile.getBytes(frameContent, currentPos, 4),parent.getMode());
				currentPos += 4;
				System.out.print(v1+"="+timeValue);
				// Values above 100000 are also shown as a date, read as Unix seconds; 1000L keeps
				// the multiplication in long so it cannot overflow int.
				if (timeValue > 100000) {
					Date d = new Date(timeValue * 1000L);
					System.out.print(" (would be "+d+")");
				}
			}
			else if (type == 2) {
				System.out.print(" type=\"String\">");
				int l1 =  AvbFile.usBtI(frameContent[currentPos]);
				currentPos += 2;
				int s1 = currentPos;
				currentPos += l1;
				int l2 =  AvbFile.usBtI(frameContent[currentPos]);
				currentPos += 2;
				int s2 = currentPos;
				currentPos += l2;
				String v1 = null;
				String v2 = null;
				try {
					v1 = new String(AvbFile.getBytes(frameContent, s1, l1), AvbFrames.STANDARD_ENCODING);
					v2 = new String(AvbFile.getBytes(frameContent, s2, l2), AvbFrames.STANDARD_ENCODING);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.out.print(v1+"="+v2);
			}
			else if (type == 3) {
				System.out.print(" type=\"Integer\">");
				int l1 =  AvbFile.usBtI(frameContent[currentPos]);
				currentPos += 2;
				int s1 = currentPos;
				currentPos += l1;
				String v1 = null;
				try {
					v1 = new String(AvbFile.getBytes(frameContent, s1, l1), AvbFrames.STANDARD_ENCODING);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				int timeValue = (int) AvbFile.computeSize(AvbFile.getBytes(frameContent, currentPos, 4),parent.getMode());
				currentPos += 4;
				System.out.print(v1+"="+timeValue);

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
	 * Bytes 0..31 become "."; others are cast to char. Every byte is followed by a space.
	 */
	private String printContent(byte[] frameContent) {
		String s = "";
		for (int i=0; i<frameContent.length; i++)
			if (AvbFile.usBtI(frameContent[i]) <= 31)
				s+=". ";
			else
				s+=(char)frameContent[i]+" ";
		return s;
	}
	
	public String getFrameID() {
		return frameID;
	}
}
