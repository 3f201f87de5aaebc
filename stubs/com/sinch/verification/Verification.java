// Stand-in for the verification SDK's Verification (com.sinch.verification), which no registry
// serves: a verification that is started with initiate().
package com.sinch.verification;

public interface Verification {

    void initiate();
}
