// Stand-in for the verification SDK's CodeInterceptionException (com.sinch.verification), which no registry serves.
package com.sinch.verification;

public class CodeInterceptionException extends Exception {

    public CodeInterceptionException(String message) {
        super(message);
    }
}
