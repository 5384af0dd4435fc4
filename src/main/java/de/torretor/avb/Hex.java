package de.torretor.avb;

public class Hex {

	/**
	 * Uppercase hex digits, no prefix, no padding: 119 gives "77".
	 */
	public static String toHex(long value) {
		return Long.toHexString(value).toUpperCase();
	}

	/**
	 * Two uppercase hex digits for each byte, no separator, so each pair stands under the
	 * character printContent prints for the same byte.
	 */
	public static String toHex(byte[] bytes) {
		StringBuffer hex = new StringBuffer(bytes.length * 2);
		for (int i=0; i<bytes.length; i++) {
			if (AvbFile.unsignedByteToInt(bytes[i]) < 16)
				hex.append("0");
			hex.append(toHex(AvbFile.unsignedByteToInt(bytes[i])));
		}
		return hex.toString();
	}
}
