/*
 * Converts between int arrays and strings of numbers separated by single spaces, so {12, 5}
 * becomes "12 5" and back.
 */
package com.selrizo.demo.util;

public class TransTool {
    /**
     * Returns null for null input or when any piece is not an int. Because the split is on one
     * space, "1  2" gives an empty piece, and "" is also rejected.
     */
    public static int[] splitStringWithSpaceToIntArray(String str) {
        if (str != null) {
            String[] split = str.split(" ");
            int[] result = new int[split.length];
            try {
                for (int i = 0; i < split.length; i++) {
                    result[i] = Integer.parseInt(split[i]);
                }
                return result;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * An empty array gives "".
     */
    public static String joinIntArrayWithSpace(int[] intArray) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intArray.length; i++) {
            sb.append(intArray[i]);
            if (i < intArray.length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
}
