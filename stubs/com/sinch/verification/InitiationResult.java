// Stand-in for the verification SDK's InitiationResult (com.sinch.verification), which no registry
// serves: what a started verification hands to VerificationListener.onInitiated.
package com.sinch.verification;

public final class InitiationResult {
}
