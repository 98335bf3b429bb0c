/*
 * Lists all fares from the database with translated texts and a price for the user's chosen zone
 * count, and opens a fare's detail when one is clicked. A LoadFaresAsyncTask queries and prepares
 * the fares off the main thread. Its onPostExecute refills the shared fares list, notifies the
 * adapter and switches layoutState from LOADING to NORMAL. applyLayoutState maps that state onto
 * which of the loading view and the list is visible. onStart starts a load while the state is
 * still LOADING or after it consumes a sticky EventStickyMustReloadFares, an EventFaresChanged
 * received between onStart and onStop also reloads, and the options menu opens a zone chooser
 * dialog.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.DatabaseHelper;
import cat.ereza.properbusbcn.database.entities.Fare;
import cat.ereza.properbusbcn.database.entities.FareTranslation;
import cat.ereza.properbusbcn.events.EventFaresChanged;
import cat.ereza.properbusbcn.events.EventStickyMustReloadFares;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.adapters.FaresAdapter;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.LayoutState;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.UIUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FaresFragment extends Fragment implements FaresAdapter.FaresItemClickListener {
    private LoadFaresAsyncTask loadFaresAsyncTask;

    private View loadingView;
    private RecyclerView listView;

    private LayoutState layoutState;

    private List<Fare> fares;
    private FaresAdapter faresAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called and for the zones menu item to appear.
        setHasOptionsMenu(true);

        // Starts in LOADING so the first onStart triggers a load; only a finished load moves it to
        // NORMAL.
        layoutState = LayoutState.LOADING;

        fares = new ArrayList<>();
        // The adapter is built once per fragment with this list instance, and later loads refill
        // this same list in place instead of replacing it.
        faresAdapter = new FaresAdapter(fares, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_fares, container, false);

        loadingView = fragmentView.findViewById(R.id.loading_layout);

        listView = fragmentView.findViewById(R.id.fares_list);

        // Setup listView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        listView.setLayoutManager(layoutManager);

        listView.setAdapter(faresAdapter);

        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(listView,
                0, 0, 10);
        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(loadingView,
                0, 0, 0);

        // The view may be recreated while the fragment instance survives, so the current state is
        // reapplied to the fresh views rather than assumed to be LOADING.
        applyLayoutState();

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Postpone the enter transition until the parent view is about to be drawn
        super.onViewCreated(view, savedInstanceState);
        // Pairs with startPostponedEnterTransition in the pre-draw listener below. The listener
        // removes itself so the transition is started once, and returning true lets that frame
        // draw.
        postponeEnterTransition();
        final ViewGroup parentView = (ViewGroup) view.getParent();
        parentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                parentView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }

    /**
     * Only LOADING and NORMAL are handled; any other LayoutState value leaves the visibilities as
     * they are.
     */
    private void applyLayoutState() {
        switch (layoutState) {
            case LOADING:
                loadingView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                break;
            case NORMAL:
                loadingView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_FARES);
        requireActivity().setTitle(R.string.menu_fares);

        // Removing the sticky event consumes it. A reload request posted while this screen was not
        // started therefore forces one reload here and is not seen again.
        EventStickyMustReloadFares eventStickyMustReloadFares = EventBus.getDefault().removeStickyEvent(EventStickyMustReloadFares.class);
        if (eventStickyMustReloadFares != null) {
            layoutState = LayoutState.LOADING;
            applyLayoutState();
        }

        // This also covers an earlier load whose result arrived after the view was destroyed,
        // since onPostExecute then returns before setting NORMAL.
        if (layoutState == LayoutState.LOADING) {
            loadFares();
        }
    }

    @Override
    public void onStop() {
        // From here on, EventFaresChanged posts are not delivered until the next onStart registers
        // again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread, so loadFares and the task it starts are created there as
     * AsyncTask requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventFaresChanged event) {
        loadFares();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        loadingView = null;
        // Nulling the views lets the destroyed view hierarchy be released; onPostExecute checks
        // getView() before touching them.
        listView = null;
    }

    private void loadFares() {
        LoadFaresAsyncTask task = new LoadFaresAsyncTask();
        // Runs on the thread pool executor rather than AsyncTask's default serial executor, so it
        // does not queue behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        loadFaresAsyncTask = task;
    }

    @Override
    public void onFareClicked(Fare fare, ImageView fareImage) {
        ((MainActivity) requireActivity()).openFare(fare, fareImage);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fares, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the zones item is handled here; any other item falls through to the default
        // handling.
        if (item.getItemId() == R.id.menu_zones) {
            DialogFragment dialogFragment = new ChooseZonesDialogFragment();
            dialogFragment.show(getParentFragmentManager(), null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadFaresAsyncTask extends AsyncTask<Void, Void, List<Fare>> {
        @Override
        protected List<Fare> doInBackground(Void... params) {
            List<Fare> result;
            try {
                // Load the fares
                result = DatabaseHelper.getHelper().getFareDao().queryForAll();

                // Update each fare with the correct translation, if possible
                String wantedLanguage = Locale.getDefault().getLanguage();
                // Read once per load, so a zone change takes effect on the next load; it defaults
                // to 1 when unset.
                int defaultZone = SharedPreferencesUtils.getInt("default_zone", 1);
                for (Fare fare : result) {
                    Collection<FareTranslation> translations = fare.getFareTranslations();
                    // Default to null fields if no wantedLanguage is found
                    String name = null;
                    String shortDescription = null;
                    String longDescription = null;
                    String howToBuy = null;

                    for (FareTranslation translation : translations) {
                        // If several translations share the wanted language code, the last one in
                        // the collection wins.
                        if (translation.getLanguageCode().equals(wantedLanguage)) {
                            name = translation.getName();
                            shortDescription = translation.getShortDescription();
                            longDescription = translation.getLongDescription();
                            howToBuy = translation.getHowToBuy();
                        }
                    }

                    // If we have all fields translated, no need to do fallback for English
                    if ((name == null) || (shortDescription == null) || (longDescription == null)) {
                        // Do fallback
                        for (FareTranslation translation : translations) {
                            // The English fallback runs when the name, short description or long
                            // description is missing, but not when only howToBuy is. For example,
                            // with locale "ca" having all three but no howToBuy, howToBuy stays
                            // null. When the fallback runs and an "en" translation exists, all
                            // four fields are replaced by English, including any found before;
                            // without one, the partial values stay.
                            if (translation.getLanguageCode().equals("en")) {
                                name = translation.getName();
                                shortDescription = translation.getShortDescription();
                                longDescription = translation.getLongDescription();
                                howToBuy = translation.getHowToBuy();
                            }
                        }
                    }
                    // Fields stay null when neither the wanted language nor English provides them.
                    fare.setTransientTranslatedName(name);
                    fare.setTransientTranslatedShortDescription(shortDescription);
                    fare.setTransientTranslatedLongDescription(longDescription);
                    fare.setTransientTranslatedHowToBuy(howToBuy);

                    // Also set price to show depending on preferred zone
                    switch (defaultZone) {
                        // Any stored zone outside 2..6 falls to the one-zone price. For example,
                        // default_zone 3 shows getPrice3Zones(), while 0 or 7 shows
                        // getPrice1Zone().
                        case 1: default:
                            fare.setTransientPriceToShow(fare.getPrice1Zone());
                            break;
                        case 2:
                            fare.setTransientPriceToShow(fare.getPrice2Zones());
                            break;
                        case 3:
                            fare.setTransientPriceToShow(fare.getPrice3Zones());
                            break;
                        case 4:
                            fare.setTransientPriceToShow(fare.getPrice4Zones());
                            break;
                        case 5:
                            fare.setTransientPriceToShow(fare.getPrice5Zones());
                            break;
                        case 6:
                            fare.setTransientPriceToShow(fare.getPrice6Zones());
                            break;
                    }
                }

                // Orders fares by the declaration order of their type enum, then by ascending id
                // within a type. For example, two fares of the same type with ids 4 and 2 come out
                // as 2, 4.
                result.sort((f1, f2) -> {
                    // Natural comparison of ordinals
                    if (f1.getType().ordinal() < f2.getType().ordinal()) {
                        return -1;
                    } else if (f1.getType().ordinal() > f2.getType().ordinal()) {
                        return 1;
                    } else { // Then compare by ID
                        return f1.getId() - f2.getId();
                    }
                });
            } catch (SQLException e) {
                // A database failure is rethrown unchecked instead of being turned into an empty
                // list.
                throw new RuntimeException(e);
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so loadFaresAsyncTask is non-null only while a load is pending.
            loadFaresAsyncTask = null;
        }

        @Override
        protected void onPostExecute(List<Fare> fares) {
            loadFaresAsyncTask = null;

            // In this case layoutState stays LOADING, so the next onStart loads again.
            if (getView() == null) return;  // Return if the view has been destroyed

            // The list is refilled rather than reassigned, so the adapter is notified about the
            // same instance it was given in onCreate.
            FaresFragment.this.fares.clear();
            FaresFragment.this.fares.addAll(fares);
            faresAdapter.notifyDataSetChanged();

            layoutState = LayoutState.NORMAL;
            applyLayoutState();
        }
    }
}
