// Stand-in for the verification SDK's InvalidInputException (com.sinch.verification), which no registry serves.
package com.sinch.verification;

public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}
