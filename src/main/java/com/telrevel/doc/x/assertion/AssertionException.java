/*
 * An unchecked exception that can carry an ErrorMessage code. When built from a code, its message
 * text comes from the MessageUtil lookup, with any params passed through. The no-argument and
 * plain-string constructors leave the code null, so getErrorCode returns null for those instances.
 */
package com.telrevel.doc.x.assertion;

import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.release.MessageUtil;

public class AssertionException extends RuntimeException {
    private static final long serialVersionUID = -7084066605197111614L;

    private ErrorMessage errorCode;

    public AssertionException() {
        super();
    }

    public AssertionException(String msg) {
        super(msg);
    }

    public AssertionException(ErrorMessage errorCode) {
        super(MessageUtil.getMessage(errorCode));
        this.errorCode = errorCode;
    }

    public AssertionException(ErrorMessage errorCode, Object... params) {
        super(MessageUtil.getMessage(errorCode, params));
        this.errorCode = errorCode;
    }


    public ErrorMessage getErrorCode() {
        return errorCode;
    }
}
