package cat.ereza.properbusbcn.utils;

import android.transition.Transition;

/**
 * Transition listener with five empty callbacks, which MainActivity.openFare adds to the shared
 * element transition of the fare image.
 */
public class WorkaroundNoopListener implements Transition.TransitionListener {
    /**
     * Every callback does nothing, so adding this listener changes no state of its own.
     */
    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
