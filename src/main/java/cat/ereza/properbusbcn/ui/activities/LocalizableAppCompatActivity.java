package cat.ereza.properbusbcn.ui.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cat.ereza.properbusbcn.utils.LocaleHelper;

/**
 * Base class for activities localizable by the user.
 */

public abstract class LocalizableAppCompatActivity extends AppCompatActivity {
  private String initialLocale;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Snapshot of the persisted locale when this instance was created; onResume compares against
    // it to detect a change made elsewhere.
    initialLocale = LocaleHelper.getPersistedLocale();
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context before the activity inflates anything, so resources load in the
    // user-chosen locale.
    super.attachBaseContext(LocaleHelper.onAttach(newBase));
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A null snapshot never triggers a recreate.
    if (initialLocale != null && !initialLocale.equals(LocaleHelper.getPersistedLocale())) {
      // Locale has changed, we recreate the activity so it's localized again
      recreate();
    }
  }
}
