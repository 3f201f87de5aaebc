// Stand-in for the verification SDK's ServiceErrorException (com.sinch.verification), which no registry serves.
package com.sinch.verification;

public class ServiceErrorException extends Exception {

    public ServiceErrorException(String message) {
        super(message);
    }
}
