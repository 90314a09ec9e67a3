package net.garravex.equationbuilder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Helpers for the Robolectric tests: a fresh app state, saved equations, finished tasks. */
final class TestSupport {

    private TestSupport() {
    }

    /** Drops the app's single instances, which outlive Robolectric's per-test application. */
    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{EquationBuilderDatabase.class, PrefLab.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof EquationBuilderDatabase)
                        ((EquationBuilderDatabase) field.get(null)).close();
                    field.set(null, null);
                }
    }

    static EquationBuilderDao dao() {
        return EquationBuilderDatabase.getInstance(RuntimeEnvironment.getApplication()).getDao();
    }

    /** Saves each "title::equation::note" line through the DAO, off the main thread as Room asks. */
    static List<Long> save(String... lines) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (String line : lines)
            ids.add(Executors.newSingleThreadExecutor()
                    .submit(() -> dao().insertEquation(Constants.stringToEquation(line))).get());
        return ids;
    }

    /** Every equation in the database, read off the main thread. */
    static List<Equation> saved() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> dao().getEquations()).get();
    }

    /** Waits for the AsyncTasks queued so far, and those their results start, then runs the UI. */
    static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The rows a list shows, each as "title | formula". */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.titleTextView);
            TextView formula = list.getChildAt(i).findViewById(R.id.equationTextView);
            rows.add(title.getText() + " | " + formula.getText());
        }
        return rows;
    }

    /** Picks a menu item as the user does, then lets what it started finish. */
    static void clickMenu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Taps a view of the dialog shown last, then lets what it started finish. */
    static void click(int id) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle();
    }

    /** The message of the WarningDialog shown last. */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString();
    }
}
