// Stand-in for the ads Consent SDK, which is not served here: the consent answers.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
