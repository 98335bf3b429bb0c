/*
 * Robolectric tests of the one-line widget. Each test creates a widget id through the shadow
 * AppWidgetManager, drives OneLineWidgetConfigureActivity with the configure intent for that id,
 * picks a stop and then a line, and reads the widget's TextViews back from the view the shadow
 * manager keeps for that id. The helpers share state and must run in order: placeWidgetAndTypeStop
 * sets configure and configureController, which typeStop, addWidget and the tests then read.
 * Clicks on the widget's view are followed by idling the main looper, so the broadcasts and
 * activity starts they cause have happened before anything is checked.
 */
package cat.ereza.properbusbcn;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cat.ereza.properbusbcn.database.entities.Line;
import cat.ereza.properbusbcn.database.entities.Stop;
import cat.ereza.properbusbcn.ui.activities.MainActivity;
import cat.ereza.properbusbcn.ui.fragments.StopFragment;
import cat.ereza.properbusbcn.ui.widgets.OneLineWidget;
import cat.ereza.properbusbcn.ui.widgets.OneLineWidgetConfigureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one-line home-screen widget, placed, updated and tapped as the launcher's widget host does:
 * its clicks send the widget's own broadcasts to the provider.
 */
public class WidgetTest extends AppTest {

    /**
     * Matches a whole arrival text such as "Now", "7 min" or "1 h 5 min": the hour part is
     * optional, and String.matches rejects any text with more around it.
     */
    private static final String TIME = "Now|(\\d+ h )?\\d+ min";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Creates widget ids for a provider and layout, and holds one view per id that the provider's
     * updates are applied to; text and click read that view.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private ActivityController<OneLineWidgetConfigureActivity> configureController;
    private OneLineWidgetConfigureActivity configure;

    /**
     * Places a widget, which opens its configure activity, and types a stop code there.
     */
    private void placeWidgetAndTypeStop(int id, String stopCode) throws InterruptedException {
        // The configure intent carries the new widget id as a launcher's would, and setup() takes
        // the activity through create, start and resume before the test waits on its layout.
        configureController = Robolectric.buildActivity(OneLineWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        configure = configureController.get();
        waitFor(() -> configure.findViewById(R.id.first_normal_layout).getVisibility() == View.VISIBLE);
        typeStop(stopCode);
    }

    /**
     * Needs configure set by an earlier placeWidgetAndTypeStop call. The submit click acts on
     * whatever text was set, including an empty string.
     */
    private void typeStop(String stopCode) {
        ((EditText) configure.findViewById(R.id.manual_stop_code)).setText(stopCode);
        configure.findViewById(R.id.manual_stop_code_submit).performClick();
    }

    /**
     * A widget for the first line of the typed stop, once it has its first times.
     */
    private int addWidget(String stopCode) throws InterruptedException {
        int id = widgets.createWidget(OneLineWidget.class, R.layout.widget_one_line);
        placeWidgetAndTypeStop(id, stopCode);
        // The first grid child exists to be clicked only once the second step shows. Picking it
        // must end the activity with RESULT_OK, the result that tells the host the widget was
        // configured.
        waitFor(() -> configure.findViewById(R.id.second_normal_layout).getVisibility() == View.VISIBLE);
        ((GridView) configure.findViewById(R.id.lines_list)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        waitForTimes(id);
        return id;
    }

    private void waitForTimes(int id) throws InterruptedException {
        String updating = context.getString(R.string.widget_updating_data);
        // Any text other than the updating string ends the wait, so the battery-saver and too-old
        // notices end it as well as real times.
        waitFor(() -> !text(id, R.id.widget_line_first_arrival).equals(updating));
    }

    private String text(int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private void click(int id, int viewId) {
        widgets.getViewFor(id).findViewById(viewId).performClick();
        // Idling the main looper delivers the click's pending intent and whatever broadcast or
        // activity start follows it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetShowsTheNextTwoArrivalsOfItsLineAndATapOpensTheStop() throws Exception {
        startServer();

        int id = addWidget("1001");

        assertEquals("Pl. Catalunya", text(id, R.id.widget_stop_name));
        assertEquals("24", text(id, R.id.widget_line_id));
        assertTrue(text(id, R.id.widget_line_first_arrival).matches(TIME));
        assertTrue(text(id, R.id.widget_line_next_arrival).matches(TIME));

        click(id, R.id.widget_stop_layout);
        // The tap only records the started intent, so that intent is handed to a real MainActivity
        // to see which screen it leads to.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof StopFragment);
        // The Stop passed to the fragment must carry the code typed in the configure activity,
        // 1001.
        assertEquals(1001, ((Stop) shown.requireArguments().getSerializable("stop")).getId());
    }

    @Test
    public void timesOlderThanHalfAnHourGiveWayToTheRefreshButton() throws Exception {
        startServer();
        int id = addWidget("1001");

        // Half an hour later, the system's periodic update
        context.getSharedPreferences("widgets_one_line", 0).edit()
                .putLong("appwidget_" + id + "_last_updated", System.currentTimeMillis() - 30 * 60 * 1000)
                .commit();
        // The backdated time is 30 × 60 × 1000 = 1,800,000 ms before now, and commit() writes it
        // synchronously, so the provider reads it when this broadcast for this single id arrives.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, OneLineWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.widget_stop_data_too_old),
                text(id, R.id.widget_line_first_arrival));

        // The refresh tap fetches again, so new times replace the too-old notice once the wait
        // ends.
        click(id, R.id.widget_refresh_button);
        waitForTimes(id);
        assertTrue(text(id, R.id.widget_line_first_arrival).matches(TIME));
    }

    @Test
    public void batterySaverShowsItsNoticeInsteadOfTimes() throws Exception {
        startServer();
        // Power-save mode is on before the widget is added, so the very first update already sees
        // it.
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);

        int id = addWidget("1001");

        assertEquals(context.getString(R.string.widget_battery_saving_enabled_short),
                text(id, R.id.widget_line_first_arrival));
    }

    @Test
    public void linesOfferedAreOnlyThoseOfTheStopChosenLast() throws Exception {
        // This test starts no server and never picks a line; it only checks which lines the
        // configure activity lists.
        placeWidgetAndTypeStop(widgets.createWidget(OneLineWidget.class, R.layout.widget_one_line), "1001");
        View lines = configure.findViewById(R.id.second_normal_layout);
        waitFor(() -> lines.getVisibility() == View.VISIBLE);

        // Back to the first step for another stop: the lines of the first one go at once
        configure.onBackPressed();
        // Tasks are held so the lines of 2001 are still loading during the GONE check and the
        // pause below; runHeldTasks lets them finish after resume.
        holdTasks();
        typeStop("2001");
        assertEquals(View.GONE, lines.getVisibility());

        // Leaving the screen while they load: they load again on coming back
        configureController.pause().resume();
        runHeldTasks();
        waitFor(() -> lines.getVisibility() == View.VISIBLE);
        Adapter adapter = ((GridView) configure.findViewById(R.id.lines_list)).getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("H12", ((Line) adapter.getItem(0)).getId());
    }

    @Test
    public void aStopCodeThatIsNoNumberShowsTheToast() throws Exception {
        // An empty code stands for a code that is no number; the hidden second step shows the
        // activity stayed on its first step.
        placeWidgetAndTypeStop(widgets.createWidget(OneLineWidget.class, R.layout.widget_one_line), "");

        assertEquals(context.getString(R.string.search_please_enter), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, configure.findViewById(R.id.second_step_layout).getVisibility());
    }
}
