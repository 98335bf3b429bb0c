// Stand-in for the consent SDK's ConsentForm (no consent service can be reached here).
package com.google.android.ump;

import androidx.annotation.Nullable;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /**
         * @param formError null when the form closed normally
         */
        void onConsentFormDismissed(@Nullable FormError formError);
    }
}
