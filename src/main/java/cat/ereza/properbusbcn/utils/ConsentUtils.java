package cat.ereza.properbusbcn.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// This class implements the parser for the IAB TCF v2.0 Strings (TC Strings), to verify the
// consent for different parts of the application. I try to adhere to IAB TCF rules, but I
// won't be mad if I miss a category from time to time.
//
// Important note, in case I ever follow the IAB TD Framework: Transparency and Disclosure Framework
//      It is not used now, but might be used in the future. If it is used, remember to
//      implement a way to show them their purposes in the Settings. IAB suggests using the
//      `IABTCF_PurposeOneTreatment` flag for something related to this topic.
//      In Spanish: Debe permitir al usuario saber, desde la configuración de la aplicación,
//      para qué se está usando su información, con un botón llamado "ver fines".
//      IABTCF_PurposeOneTreatment 0 means false (no applicable purpose 1). Should be used later!

public class ConsentUtils {

    /**
     * These category numbers are 1-based positions in the TCF publisher consent string.
     */
    public static final int CATEGORY_STORE_INFORMATION_ON_DEVICE = 1;
    public static final int CATEGORY_USE_COMBINED_STATISTICS = 9;
    public static final int CATEGORY_DEVELOP_AND_IMPROVE_SERVICES = 10;

    private static final String PUBLISHER_CONSENT_KEY = "IABTCF_PublisherConsent";

    // Return the consent status as a boolean, for the specified category.
    // Categories start in 1, so category N is String.charAt(N-1).
    public static boolean hasConsent(int category) {
        // If the preference is missing, the empty default makes every category check return false.
        final String publisherConsentString
                = SharedPreferencesUtils.getString(PUBLISHER_CONSENT_KEY, "");
        // A string shorter than the category index counts as no consent rather than throwing.
        if (publisherConsentString.length() < category) {
            return false;
        }
        final char categoryCharacter = publisherConsentString.charAt(category - 1);
        return categoryCharacter == '1';
    }

    // Tells us if analytics can be activated, given the specific categories I use.
    public static boolean hasAnalyticsConsent() {
        // All three categories must be granted; a single denial turns analytics off.
        return hasConsent(CATEGORY_STORE_INFORMATION_ON_DEVICE)
                && hasConsent(CATEGORY_USE_COMBINED_STATISTICS)
                && hasConsent(CATEGORY_DEVELOP_AND_IMPROVE_SERVICES);
    }

    // Tells us if ads can be shown. There is something related to non-personalized ads, KISS approach:
    // only set Analytics on if there are no checks about vendors nor purposes, not thinking about ads.
    public static boolean hasAdsConsent() {
        // Only used the one defined by Google.
        final String PURPOSE_CONSENTS_FIELD = "IABTCF_PurposeConsents";
        final String VENDOR_CONSENTS_FIELD = "IABTCF_VendorConsents";
        final String VENDOR_LEGITIMATE_INTERESTS_FIELD = "IABTCF_VendorLegitimateInterests";
        final String PURPOSE_LEGITIMATE_INTERESTS_FIELD
                = "IABTCF_PurposeLegitimateInterests";
        // Vendor ID in the TCF vendor list; its position in the vendor strings is ID minus 1.
        final int VENDOR_GOOGLE_ID = 755;
        // A full list of IDs is in the CMP.
        final int PURPOSE_ID_INFORMATION_STORAGE = 1;
        final int PURPOSE_ID_BASIC_ADS = 2;
        final int PURPOSE_ID_MEASURE_AD_PERFORMANCE = 7;
        final int PURPOSE_ID_USE_COMBINED_STATS = 9; // also CATEGORY_USE_COMBINED_STATISTICS
        final int PURPOSE_ID_DEVELOP_SERVICES = 10; // also CATEGORY_DEVELOP_AND_IMPROVE_SERVICES


        // Fetch the strings, just in case.
        final String purposeConsentString
                = SharedPreferencesUtils.getString(PURPOSE_CONSENTS_FIELD, "");
        final String vendorConsentString
                = SharedPreferencesUtils.getString(VENDOR_CONSENTS_FIELD, "");
        final String vendorLegIntString
                = SharedPreferencesUtils.getString(VENDOR_LEGITIMATE_INTERESTS_FIELD, "");
        final String purposeLegIntString
                = SharedPreferencesUtils.getString(PURPOSE_LEGITIMATE_INTERESTS_FIELD, "");

        // Does it have the needed vendor authorized?
        final boolean hasVendorConsent = hasAttribute(vendorConsentString, VENDOR_GOOGLE_ID);
        final boolean hasVendorLegitimateInterest = hasAttribute(vendorLegIntString, VENDOR_GOOGLE_ID);

        // Does it have all the purposes *not* needing legitimate interests?
        final List<Integer> purposesWithoutLegitimateInterest = new ArrayList<>();
        // Storage, purpose 1, cannot rely on legitimate interest, so it needs explicit consent and
        // vendor consent.
        purposesWithoutLegitimateInterest.add(PURPOSE_ID_INFORMATION_STORAGE);
        final boolean hasAllPurposesWithoutLegitimateInterest
                = hasConsentFor(purposesWithoutLegitimateInterest, purposeConsentString,
                hasVendorConsent);

        // Or does it have the purposes in which accepting legitimate interest would suffice?
        final List<Integer> purposesWithLegitimateInterest = new ArrayList<>();
        // For these purposes, either consent or legitimate interest is enough, each paired with
        // the matching vendor flag.
        purposesWithLegitimateInterest.add(PURPOSE_ID_BASIC_ADS);
        purposesWithLegitimateInterest.add(PURPOSE_ID_MEASURE_AD_PERFORMANCE);
        purposesWithLegitimateInterest.add(PURPOSE_ID_USE_COMBINED_STATS);
        purposesWithLegitimateInterest.add(PURPOSE_ID_DEVELOP_SERVICES);
        final boolean hasAllPurposesWithLegitimateInterest
                = hasConsentOrLegitimateInterestFor(purposesWithLegitimateInterest, purposeConsentString,
                purposeLegIntString, hasVendorConsent, hasVendorLegitimateInterest);

        // Both groups must pass, so an empty or missing purpose string always yields false.
        return hasAllPurposesWithoutLegitimateInterest && hasAllPurposesWithLegitimateInterest;

    }

    // Checks the TCF Strings to see if a certain ID is inside, returning true if it is allowed.
    // The attribute values start in 1, so attribute N is String.charAt(N-1).
    private static boolean hasAttribute(String tcfString, int attributeId) {
        // A null string is accepted here as well, in addition to a short one.
        if (tcfString == null) return false;
        if (tcfString.length() < attributeId) {
            return false;
        }
        final char character = tcfString.charAt(attributeId - 1);
        return character == '1';
    }

    // Has consent for each of the purposes? The vendor must also be accepted!
    private static boolean hasConsentFor(List<Integer> purposeIds, String purposeConsentString,
                                         boolean vendorIsConsented) {
        for (Integer purposeId : purposeIds) {
            if (!hasAttribute(purposeConsentString, purposeId)) return false;
        }
        // The vendor flag is checked only after every purpose, so a failing purpose returns false
        // whatever the vendor flag says.
        return vendorIsConsented;
    }

    // Has consent or legitimate interest in this purpose? At least one of them must be active
    // AND the consent must be OK for the user.
    private static boolean hasConsentOrLegitimateInterestFor(List<Integer> purposeIds, String purposePermsString,
                                                             String purposeLegIntsString, boolean vendorIsPermited, boolean vendorHasLegInt) {
        for (Integer purposeId : purposeIds) {
            // The legitimate interest route needs both the purpose bit and the vendor's legitimate
            // interest bit. Mixing purpose consent with vendor legitimate interest does not count.
            boolean legitimateInterestOk = hasAttribute(purposeLegIntsString, purposeId) && vendorHasLegInt;
            boolean perms = hasAttribute(purposePermsString, purposeId) && vendorIsPermited;
            if (!legitimateInterestOk && !perms) return false;
        }
        return true;
    }

}
