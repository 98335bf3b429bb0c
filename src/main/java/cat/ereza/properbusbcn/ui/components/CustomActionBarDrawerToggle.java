/*
 * Turns the toolbar's drawer toggle into a switch between a menu icon and a back arrow, without
 * ever opening the drawer, by feeding ActionBarDrawerToggle slide offsets from its own
 * ValueAnimator. It has three states: MENU shows the menu icon with the drawer unlocked, UP shows
 * the arrow with the drawer locked closed, and ACTIONVIEW_UP adds recoloured toolbar colours and
 * an optional help layout on top of the arrow. animateToState moves between states with animation,
 * while setCurrentState applies the final look at once. A flag set around each programmatic slide
 * lets the onDrawerSlide override tell animator offsets from real drawer drags. While the arrow
 * shows, the home button acts as back.
 */
package cat.ereza.properbusbcn.ui.components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cat.ereza.properbusbcn.R;
import cat.ereza.properbusbcn.utils.UIUtils;

public class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

    /**
     * The position corresponding to a menu icon on the drawer.
     */
    private static final float MENU_POSITION = 0F;
    /**
     * The position corresponding to an arrow on the drawer.
     */
    private static final float ARROW_POSITION = 1F;

    /**
     * MENU means the menu icon with the drawer usable, UP means the arrow with the drawer locked
     * closed, and ACTIONVIEW_UP means the arrow plus action-view toolbar colours and, if enabled,
     * the help layout.
     */
    public enum State {
        UP, ACTIONVIEW_UP, MENU
    }

    private final AppCompatActivity activity;
    private final DrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final View searchHelpLayout;

    /**
     * Starts as MENU. Both state-changing methods compare the target against the old value before
     * they assign it, so the assignment must stay last.
     */
    private State currentState;

    /**
     * The length of the "to menu/arrow" animation.
     */
    private final int animationLength;

    /**
     * A lock used in the synchronized block to avoid problems between
     * programmatic slide and manual slide.
     */
    private final Object lock = new Object();
    /**
     * True if the code contained in the programmatic slide block is being
     * executed.
     */
    private boolean isProgrammaticSlide = false;

    /**
     * Read only when a state is entered or left, so changing it while in ACTIONVIEW_UP takes
     * effect at the next transition.
     */
    private boolean showHelpLayout = true;

    public CustomActionBarDrawerToggle(AppCompatActivity activity, DrawerLayout drawerLayout,
            @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes,
            Toolbar toolbar, View searchHelpLayout) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        // The system short animation time, in milliseconds. Only the icon animators use it; the
        // colour animators keep ValueAnimator's default duration.
        animationLength = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.drawerLayout = drawerLayout;
        this.activity = activity;
        this.toolbar = toolbar;
        this.searchHelpLayout = searchHelpLayout;

        // MENU matches a closed drawer, so syncState draws the menu icon from the start.
        currentState = State.MENU;
        syncState();
    }

    /**
     * Only transitions into or out of MENU animate the icon. For example, UP to ACTIONVIEW_UP
     * skips the arrow animation, because the arrow already shows, and only fades the colours.
     * ACTIONVIEW_UP to UP fades back to the normal colours, and ACTIONVIEW_UP to MENU runs both
     * the reverse arrow animation and the fade back.
     */
    public void animateToState(State targetState) {
        if (targetState == currentState)
            return; // We are already there

        if (targetState == State.UP || targetState == State.ACTIONVIEW_UP) {
            if (currentState == State.MENU) {
                // Tells the base toggle the drawer is open so its state matches the arrow. The
                // animator below then drives the icon position itself, from 0 to 1.
                onDrawerOpened(drawerLayout);
                ValueAnimator anim = ValueAnimator.ofFloat(MENU_POSITION, ARROW_POSITION);
                anim.addUpdateListener(valueAnimator -> {
                    float slideOffset = (Float) valueAnimator.getAnimatedValue();
                    // The flag makes the override pass this offset on to the base class. Without
                    // it, the override would call onDrawerClosed and pin the menu icon. The flag
                    // is cleared right away so that real drag events take the menu path again.
                    synchronized (lock) {
                        isProgrammaticSlide = true;
                        onDrawerSlide(drawerLayout, slideOffset);
                        isProgrammaticSlide = false;
                    }
                });
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration(animationLength);
                anim.start();
                // Locking closed stops a swipe from opening the drawer while the icon means back.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            // Reached from both MENU and UP, since a call from ACTIONVIEW_UP to itself already
            // returned at the top.
            if (targetState == State.ACTIONVIEW_UP) {
                onDrawerOpened(drawerLayout);
                fadeToolbarToActionViewMode();
            } else if (currentState == State.ACTIONVIEW_UP) {
                onDrawerOpened(drawerLayout);
                fadeToolbarToNormalMode();
            }
        } else if (targetState == State.MENU) {
            onDrawerClosed(drawerLayout);
            // The reverse of the opening animation: the offset goes from 1 (arrow) down to 0
            // (menu).
            ValueAnimator anim = ValueAnimator.ofFloat(ARROW_POSITION, MENU_POSITION);
            anim.addUpdateListener(valueAnimator -> {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                synchronized (lock) {
                    isProgrammaticSlide = true;
                    onDrawerSlide(drawerLayout, slideOffset);
                    isProgrammaticSlide = false;
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(animationLength);
            anim.start();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // Going straight from the action view to the menu also has to restore the normal
            // toolbar colours.
            if (currentState == State.ACTIONVIEW_UP) {
                onDrawerClosed(drawerLayout);
                fadeToolbarToNormalMode();
            }
        }
        // Set at once, while the animators are still running. Each animator keeps its own fixed
        // start and end values.
        currentState = targetState;
    }

    /**
     * Runs two animators, one for the toolbar background and one for the icon tint. The help
     * layout starts at alpha 0 and follows the tint animator's fraction, so it fades in together
     * with the tint.
     */
    private void fadeToolbarToActionViewMode() {
        if (showHelpLayout) {
            searchHelpLayout.setVisibility(View.VISIBLE);
            searchHelpLayout.setAlpha(0.0f);
        } else {
            searchHelpLayout.setVisibility(View.GONE);
        }

        final @ColorInt int normalBgColor = ContextCompat.getColor(activity, R.color.toolbar_normal_bg_color);
        final @ColorInt int actionViewBgColor = ContextCompat.getColor(activity, R.color.toolbar_actionview_bg_color);
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), normalBgColor, actionViewBgColor);
        anim.addUpdateListener(valueAnimator -> toolbar.setBackgroundColor((int) valueAnimator.getAnimatedValue()));
        anim.start();

        final @ColorInt int normalFgColor = ContextCompat.getColor(activity, R.color.toolbar_normal_fg_color);
        final @ColorInt int actionViewFgColor = ContextCompat.getColor(activity, R.color.toolbar_actionview_fg_color);
        ValueAnimator animFg = ValueAnimator.ofObject(new ArgbEvaluator(), normalFgColor, actionViewFgColor);
        animFg.addUpdateListener(valueAnimator -> {
            if (showHelpLayout) {
                // The fraction runs from 0 to 1, so halfway through the help layout has alpha 0.5.
                searchHelpLayout.setAlpha(valueAnimator.getAnimatedFraction());
            }
            // SRC_ATOP paints the colour only over the icon's opaque pixels, which keeps its
            // shape.
            toolbar.getNavigationIcon().setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
        });
        animFg.start();
    }

    /**
     * Mirror of fadeToolbarToActionViewMode: the animation runs from the action-view colours back
     * to the normal ones.
     */
    private void fadeToolbarToNormalMode() {
        final @ColorInt int actionViewBgColor = ContextCompat.getColor(activity, R.color.toolbar_actionview_bg_color);
        final @ColorInt int normalBgColor = ContextCompat.getColor(activity, R.color.toolbar_normal_bg_color);
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), actionViewBgColor, normalBgColor);
        anim.addUpdateListener(valueAnimator -> toolbar.setBackgroundColor((int) valueAnimator.getAnimatedValue()));
        anim.start();

        final @ColorInt int actionViewFgColor = ContextCompat.getColor(activity, R.color.toolbar_actionview_fg_color);
        final @ColorInt int normalFgColor = ContextCompat.getColor(activity, R.color.toolbar_normal_fg_color);
        ValueAnimator animFg = ValueAnimator.ofObject(new ArgbEvaluator(), actionViewFgColor, normalFgColor);
        animFg.addUpdateListener(valueAnimator -> {
            if (showHelpLayout) {
                // Alpha is 1 minus the fraction, so halfway through it is 0.5. The layout is set
                // to GONE only on the frame where the fraction is exactly 1.
                searchHelpLayout.setAlpha(1F - valueAnimator.getAnimatedFraction());
                if (valueAnimator.getAnimatedFraction() == 1F) {
                    searchHelpLayout.setVisibility(View.GONE);
                }
            }
            toolbar.getNavigationIcon().setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
        });
        animFg.start();
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * Applies each state's end look directly, with no animation and no early return when the state
     * is unchanged.
     */
    public void setCurrentState(State targetState) {
        if (targetState == State.UP || targetState == State.ACTIONVIEW_UP) {
            // The base toggle's opened state shows the arrow.
            onDrawerOpened(drawerLayout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (targetState == State.ACTIONVIEW_UP) {
                toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.toolbar_actionview_bg_color));
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(activity, R.color.toolbar_actionview_fg_color), PorterDuff.Mode.SRC_ATOP);
                if (showHelpLayout) {
                    searchHelpLayout.setVisibility(View.VISIBLE);
                    searchHelpLayout.setAlpha(1.0f);
                } else {
                    searchHelpLayout.setVisibility(View.GONE);
                }
            } else {
                toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.toolbar_normal_bg_color));
                toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(activity, R.color.toolbar_normal_fg_color), PorterDuff.Mode.SRC_ATOP);
                // Plain UP always hides the help layout and resets its alpha, so a later fade-in
                // starts from 0.
                searchHelpLayout.setVisibility(View.GONE);
                searchHelpLayout.setAlpha(0F);
            }
        } else if (targetState == State.MENU) {
            // The base toggle's closed state shows the menu icon.
            onDrawerClosed(drawerLayout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.toolbar_normal_bg_color));
            toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(activity, R.color.toolbar_normal_fg_color), PorterDuff.Mode.SRC_ATOP);
            searchHelpLayout.setVisibility(View.GONE);
            searchHelpLayout.setAlpha(0F);
        }
        currentState = targetState;
    }

    public boolean isShowHelpLayout() {
        return showHelpLayout;
    }

    public void setShowHelpLayout(boolean showHelpLayout) {
        this.showHelpLayout = showHelpLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In an arrow state, home hides the keyboard and then acts as back. In MENU it falls
        // through to the base class, which toggles the drawer.
        if (item.getItemId() == android.R.id.home
                && (currentState == State.UP || currentState == State.ACTIONVIEW_UP)) {
            UIUtils.hideKeyboard(drawerLayout);
            activity.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // This a hack: we overwrite onDrawerSlide, so it can get two different calls.
        // One from the event itself and one from our custom "onDrawerSlide(drawerLayout, slideOffset)".
        if (isProgrammaticSlide) {
            // Only animator offsets reach this line, so the icon moves only while an animation
            // runs.
            super.onDrawerSlide(drawerView, slideOffset);
        } else {
            // Whatever slideOffset, we want a menu icon instead of an arrow.
            super.onDrawerClosed(drawerView);
        }
    }
}
