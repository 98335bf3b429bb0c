// Stand-in for the crash-screen library's CaocConfig, written from the app's calls.
package cat.ereza.customactivityoncrash.config;

import android.app.Activity;

import java.io.Serializable;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

/**
 * What the crash screen shows and does; it travels to the error activity in its intent.
 */
public class CaocConfig implements Serializable {
    private boolean showRestartButton = true;
    private boolean showErrorDetails = true;
    private Class<? extends Activity> errorActivityClass;
    private Class<? extends Activity> restartActivityClass;
    private CustomActivityOnCrash.EventListener eventListener;

    public boolean isShowRestartButton() {
        return showRestartButton;
    }

    public boolean isShowErrorDetails() {
        return showErrorDetails;
    }

    public Class<? extends Activity> getErrorActivityClass() {
        return errorActivityClass;
    }

    /**
     * Set on install to the app's launcher activity.
     */
    public Class<? extends Activity> getRestartActivityClass() {
        return restartActivityClass;
    }

    public void setRestartActivityClass(Class<? extends Activity> restartActivityClass) {
        this.restartActivityClass = restartActivityClass;
    }

    public CustomActivityOnCrash.EventListener getEventListener() {
        return eventListener;
    }

    public static class Builder {
        private final CaocConfig config = new CaocConfig();

        /**
         * Starts from the default values, unlike the library, whose create() starts from a copy of
         * the config already in use.
         */
        public static Builder create() {
            return new Builder();
        }

        public Builder errorActivity(Class<? extends Activity> errorActivityClass) {
            config.errorActivityClass = errorActivityClass;
            return this;
        }

        public Builder showErrorDetails(boolean showErrorDetails) {
            config.showErrorDetails = showErrorDetails;
            return this;
        }

        public Builder eventListener(CustomActivityOnCrash.EventListener eventListener) {
            config.eventListener = eventListener;
            return this;
        }

        /**
         * Installs the crash handler with this config.
         */
        public void apply() {
            CustomActivityOnCrash.install(config);
        }
    }
}
