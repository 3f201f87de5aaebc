// Stand-in for the verification SDK's VerificationListener (com.sinch.verification), which no
// registry serves: the outcome callbacks of a verification.
package com.sinch.verification;

public interface VerificationListener {

    void onInitiated(InitiationResult result);

    void onInitiationFailed(Exception e);

    void onVerified();

    void onVerificationFailed(Exception e);

    void onVerificationFallback();
}
