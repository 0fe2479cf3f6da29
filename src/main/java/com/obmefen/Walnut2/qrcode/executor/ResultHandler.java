/*
 * Wraps a ZXing ParsedResult and exposes its display text and result type.
 */
package com.obmefen.Walnut2.qrcode.executor;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public class ResultHandler {

    private ParsedResult result;

    public ResultHandler(ParsedResult result) {
        this.result = result;
    }

    /**
     * Removes every carriage return, so "a\r\nb" becomes "a\nb". It throws NullPointerException if
     * the handler was built with a null result.
     */
    public CharSequence getDisplayContents() {
        String contents = result.getDisplayResult();
        String displayContents = contents.replace("\r", "");
        return displayContents;
    }

    public final ParsedResultType getType() {
        return result.getType();
    }


}
