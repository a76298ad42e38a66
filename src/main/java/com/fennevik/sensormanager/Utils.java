package com.fennevik.sensormanager;

/**
 * Hex and byte helpers shared by the sensor parsers.
 */
public class Utils {

    /**
     * Upper-case hex, two digits a byte: {0x0A, 0xFF} gives "0AFF". A null array gives null.
     */
    public static String byteArrayToHexString(byte[] data){
        if (data == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : data){
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * "570200" gives 57 02 00.
     */
    public static byte[] hexStringToByteArray(String hex){
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++){
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * The byte read as unsigned, 0 to 255.
     */
    public static int unsignedToBytes(byte b){
        return b & 0xFF;
    }

    /**
     * Reads the hex bytes in reverse order: "1001" gives 0x0110 = 272, "E409" gives 2532.
     */
    public static int toLittleEndian(String hex){
        String reversed = "";
        for (int i = 0; i < hex.length(); i += 2){
            reversed = hex.substring(i, i + 2) + reversed;
        }
        return Integer.parseInt(reversed, 16);
    }
}
