/*
 * Holds a single shared int constant, BARCODE_CAPTURE, set to 2.
 */
package com.obmefen.Walnut2.qrcode.constants;

public final class GlobalConstants {
    public static final int BARCODE_CAPTURE = 2;
}
