package com.cyravik.headsetframework.dispatch;

import java.util.List;

/**
 * Text forms of packets and item lists for logs and messages.
 */
public class HexFormatter {
    /**
     * Each byte as two upper-case hex digits, separated by spaces: {1, -2} gives "01 FE".
     */
    public static String format(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * The items' strings with the separator between them.
     */
    public static String join(String separator, List<?> items) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }
}
