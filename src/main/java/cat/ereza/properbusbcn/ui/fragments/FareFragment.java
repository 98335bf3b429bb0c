/*
 * Shows the detail screen for one Fare passed in through the fragment arguments. newInstance
 * stores the fare in a Bundle, and onCreate reads it back. onCreateView then fills the inflated
 * layout with the fare's image, translated long description, how-to-buy text and six per-zone
 * prices. The translated texts come from the Fare's transient-named getters, the same fields
 * FaresFragment's loader fills. onActivityCreated decides whether the main layout is revealed at
 * once or after the shared element return transition ends, and onResume logs the screen and sets
 * the activity title to the fare's name.
 */
package cat.ereza.properbusbcn.ui.fragments;

import android.os.Bundle;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.database.entities.Fare;
import cat.ereza.properbusbcn.utils.AnalyticsHelper;
import cat.ereza.properbusbcn.utils.UIUtils;

import com.squareup.picasso.Picasso;

public class FareFragment extends Fragment {
    private static final String PARAM_FARE = "fare";

    private Fare fare;
    private View mainLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // The arguments must have been set by newInstance; without them the bundle is null and
        // this line throws.
        fare = (Fare) bundle.getSerializable(PARAM_FARE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_fare, container, false);

        mainLayout = fragmentView.findViewById(R.id.fare_detail_main_layout);

        UIUtils.applyHorizontalWindowInsetsToViewWithLeftRightPaddingAndNonAdBottom(
                fragmentView.findViewById(R.id.main_view), 0, 0, 0);

        ImageView fareImageView = fragmentView.findViewById(R.id.fare_detail_image);
        // Picasso loads the image asynchronously and shows the ticket placeholder until the image
        // arrives.
        Picasso.get().load(fare.getImageUrl())
                .placeholder(R.drawable.ticket_placeholder).into(fareImageView);

        TextView fareDescription = fragmentView.findViewById(R.id.fare_detail_description);
        fareDescription.setText(fare.getTransientTranslatedLongDescription());

        TextView fareWhereToBuy = fragmentView.findViewById(R.id.fare_detail_where_to_buy);
        fareWhereToBuy.setText(fare.getTransientTranslatedHowToBuy());

        TextView price1Zone = fragmentView.findViewById(R.id.fare_detail_price_1_zone);
        // Each price row gets the price for its own zone count; the formatting itself is left to
        // UIUtils.
        UIUtils.formatPriceInTextView(price1Zone, fare.getPrice1Zone());
        TextView price2Zones = fragmentView.findViewById(R.id.fare_detail_price_2_zones);
        UIUtils.formatPriceInTextView(price2Zones, fare.getPrice2Zones());
        TextView price3Zones = fragmentView.findViewById(R.id.fare_detail_price_3_zones);
        UIUtils.formatPriceInTextView(price3Zones, fare.getPrice3Zones());
        TextView price4Zones = fragmentView.findViewById(R.id.fare_detail_price_4_zones);
        UIUtils.formatPriceInTextView(price4Zones, fare.getPrice4Zones());
        TextView price5Zones = fragmentView.findViewById(R.id.fare_detail_price_5_zones);
        UIUtils.formatPriceInTextView(price5Zones, fare.getPrice5Zones());
        TextView price6Zones = fragmentView.findViewById(R.id.fare_detail_price_6_zones);
        UIUtils.formatPriceInTextView(price6Zones, fare.getPrice6Zones());

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If there is a shared element return transition, the fare details fade in when it ends.
        // Otherwise they are shown instantly.
        if (!addTransitionListener()) {
            showMainLayout(true);
        }
    }

    /**
     * Returns true when a shared element return transition exists and a listener was attached, so
     * the caller leaves the reveal to that listener; false means the caller must show the layout
     * itself.
     */
    private boolean addTransitionListener() {
        Transition transition = (Transition) getSharedElementReturnTransition();
        if (transition != null) {
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {}

                @Override
                public void onTransitionEnd(Transition transition) {
                    showMainLayout(false);
                    // The listener removes itself on end or on cancel, so it reacts to one run of
                    // the transition only; on cancel showMainLayout is not called.
                    transition.removeListener(this);
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    transition.removeListener(this);
                }

                @Override
                public void onTransitionPause(Transition transition) {}

                @Override
                public void onTransitionResume(Transition transition) {}
            });
            return true;
        }

        return false;
    }

    /**
     * With instant true the alpha is set to fully opaque at once; otherwise a view property
     * animation raises it to 1 over the animator's default duration.
     */
    private void showMainLayout(boolean instant) {
        if (instant) {
            mainLayout.setAlpha(1f);
        } else {
            mainLayout.animate().alpha(1f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackEnterView(requireActivity(), AnalyticsHelper.SCREEN_FARE_DETAIL);
        // Runs on every resume, so the title is restored when the user comes back to this screen.
        requireActivity().setTitle(fare.getTransientTranslatedName());
    }

    /**
     * This is the factory the screen must be created through, since onCreate reads the fare only
     * from these arguments.
     */
    public static FareFragment newInstance(Fare fare) {
        FareFragment fareFragment = new FareFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_FARE, fare);
        fareFragment.setArguments(args);
        return fareFragment;
    }
}
