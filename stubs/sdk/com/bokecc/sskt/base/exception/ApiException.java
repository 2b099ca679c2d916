// Stand-in for the outside SDK's exception (not served by any registry): a server's refusal.
package com.bokecc.sskt.base.exception;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
