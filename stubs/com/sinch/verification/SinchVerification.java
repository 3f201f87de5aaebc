// Stand-in for the verification SDK's entry point (com.sinch.verification.SinchVerification), which
// no registry serves. The real service calls the number and checks the call; here a well-formed
// number (digits, optional leading '+', valid for libphonenumber) is reported initiated and then
// verified, a malformed one fails with InvalidInputException. Results arrive on the main looper.
package com.sinch.verification;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Fakes a flash-call verification: initiate() posts to the main looper and checks the number first
 * with the regex and then with libphonenumber. A malformed number gets onInitiationFailed; a valid
 * one gets onInitiated, then onVerified in a later main-looper message. The Config and the boolean
 * argument are ignored, and verification failure or fallback is never reported.
 */
public final class SinchVerification {

    private SinchVerification() {
    }

    public static ConfigBuilder config() {
        return new ConfigBuilder();
    }

    public static Verification createFlashCallVerification(Config config, final String number,
                                                           final VerificationListener listener, boolean option) {
        return new Verification() {
            @Override
            public void initiate() {
                final Handler main = new Handler(Looper.getMainLooper());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isWellFormed(number)) {
                            listener.onInitiationFailed(new InvalidInputException("Invalid number: " + number));
                            return;
                        }
                        listener.onInitiated(new InitiationResult());
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onVerified();
                            }
                        });
                    }
                });
            }
        };
    }

    private static boolean isWellFormed(String number) {
        if (number == null || !number.matches("\\+?\\d+")) {
            return false;
        }
        String digits = number.startsWith("+") ? number.substring(1) : number;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.isValidNumber(util.parse("+" + digits, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    public static final class Config {
        final String applicationKey;
        final Context context;

        Config(String applicationKey, Context context) {
            this.applicationKey = applicationKey;
            this.context = context;
        }
    }

    public static final class ConfigBuilder {
        private String applicationKey;
        private Context context;

        public ConfigBuilder applicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public ConfigBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public Config build() {
            return new Config(applicationKey, context);
        }
    }
}
