/*
 * Static conversions between bytes and hex text for the serial code. No state is kept.
 */
package com.dorsazo.factorymode.serial_service.command;

public class ChangeTool {

    /** Two upper-case hex digits per byte, separated by spaces: {0x0A, 0xFF} gives "0A FF". */
    public static String ByteArrToHex(byte[] bytes) {
        // onDataReceived logs the bytes before its null check.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Each byte is boxed to Byte for Byte2Hex.
            sb.append(Byte2Hex(bytes[i]));
        }
        return sb.toString();
    }

    public static String Byte2Hex(Byte b) {
        // & 0xFF turns a negative byte into 0..255, so (byte) -1 prints FF rather than FFFFFFFF.
        return String.format("%02X", b & 0xFF);
    }

    /** "0A" gives 0x0A, "FF" gives (byte) 0xFF. */
    public static byte HexToByte(String hex) {
        // Non-hex text throws NumberFormatException. Only the low 8 bits survive the cast, so
        // "1FF" also gives 0xFF.
        return (byte) Integer.parseInt(hex, 16);
    }

    /** The hex of each character code: "A" gives "41". */
    public static String parseAscii(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // A character above 0xFF gives more than two digits.
            sb.append(String.format("%02X", (int) str.charAt(i)));
        }
        return sb.toString();
    }
}
