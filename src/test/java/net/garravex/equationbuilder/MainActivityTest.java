/*
 * Robolectric tests for MainActivity's list of saved equations: launch, adding from typed or
 * clipboard text, tapping a row, quick and advanced search, backup export and import, help and
 * about, and the storage permission result. Equations are stored through TestSupport before
 * launch, and rows are read back as "title | equation" strings in list order. Export and import
 * share one backup file in an EquationBuilder folder on external storage, which the import tests
 * write directly. Each test begins with TestSupport.reset, and activity work is followed by
 * TestSupport.settle before the list is read.
 */
package net.garravex.equationbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String AREA = "Area::A = w*h::rectangle";
    private static final String OHM = "Ohm's law::V = I*R::";

    /**
     * Export writes this file and import reads it; its parent is the folder the permission test
     * expects to see created.
     */
    private final File backupFile = new File(new File(Environment.getExternalStorageDirectory(),
            "EquationBuilder"), Constants.EQUATIONS_FILE);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Each call builds a new, fully set-up activity, which is how the search test simulates a
     * restart.
     */
    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static List<String> rows(MainActivity activity) {
        return TestSupport.rows(activity.findViewById(R.id.equationsRecyclerView));
    }

    /**
     * Null leaves the clipboard untouched; otherwise the text is put on it before the add button
     * is pressed, because the add flow reads the clipboard.
     */
    private static void clickAdd(MainActivity activity, String clipboardText) {
        if (clipboardText != null)
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("equation", clipboardText));
        activity.findViewById(R.id.addEquationFAB).performClick();
    }

    private static void writeBackup(File file, String... lines) throws Exception {
        // Creates the EquationBuilder folder first so the write cannot fail for a missing parent.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    @Test
    public void launchListsSavedEquationsSortedByTitle() throws Exception {
        // Saved in reverse title order, so the sorted list proves the activity sorts by title
        // rather than keeping insertion order.
        TestSupport.save(OHM, AREA);

        MainActivity activity = launch();

        // The toolbar menu must carry a SearchView as the search item's action view, which the
        // search tests rely on.
        assertEquals(Arrays.asList("Area | A = w*h", "Ohm's law | V = I*R"), rows(activity));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_search_equation).getActionView() instanceof SearchView);
        assertEquals("Import", toolbar.getMenu().findItem(R.id.menu_import).getTitle().toString());
    }

    @Test
    public void addOffersTheSampleEquationAndOpensTheTypedOne() throws Exception {
        MainActivity activity = launch();

        // With nothing put on the clipboard, the add dialog is prefilled with
        // Constants.SAMPLE_EQUATION.
        clickAdd(activity, null);
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.inputEditText);
        assertEquals(Constants.SAMPLE_EQUATION, input.getText().toString());
        input.setText("F = m*a");
        TestSupport.click(R.id.okButton);

        // A typed equation opens EquationActivity with the text under TEMP_EQUATION, and the
        // dialog closes.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EquationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("F = m*a", started.getStringExtra(Constants.TEMP_EQUATION));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addPrefillsClipboardTextAndEmptyInputJustCloses() throws Exception {
        MainActivity activity = launch();

        clickAdd(activity, "E = m*c^2");
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.inputEditText);
        assertEquals("E = m*c^2", input.getText().toString());
        // Empty input closes the dialog without starting any activity.
        input.setText("");
        TestSupport.click(R.id.okButton);

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pasteOfAFullEquationOpensItDirectly() throws Exception {
        MainActivity activity = launch();

        // A full Title::equation::note line on the clipboard skips the dialog and opens under
        // FULL_EQUATION unchanged.
        clickAdd(activity, AREA);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AREA, started.getStringExtra(Constants.FULL_EQUATION));
    }

    @Test
    public void tapOnARowOpensThatEquation() throws Exception {
        List<Long> ids = TestSupport.save(AREA, OHM);
        MainActivity activity = launch();

        RecyclerView list = activity.findViewById(R.id.equationsRecyclerView);
        // Touches are aimed at the centre of the second row, whose id is the second one save
        // returned.
        View second = list.getChildAt(1);
        float x = second.getX() + second.getWidth() / 2f;
        float y = second.getY() + second.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at one point make a single tap, which opens the row's
        // equation by its id under EQUATION_ID.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals((long) ids.get(1), started.getLongExtra(Constants.EQUATION_ID, 0));

        // Back on the list, a new equation typed in the add dialog leaves the tapped row alone.
        clickAdd(activity, null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputEditText)).setText("F = m*a");
        TestSupport.click(R.id.okButton);
        assertEquals("F = m*a", shadowOf(activity).getNextStartedActivity().getStringExtra(Constants.TEMP_EQUATION));
        // Forcing a rebind shows what the adapter now holds, so the check below sees the rows'
        // current data and not views bound earlier.
        list.getAdapter().notifyDataSetChanged();
        TestSupport.settle();
        assertEquals(Arrays.asList("Area | A = w*h", "Ohm's law | V = I*R"), rows(activity));
    }

    @Test
    public void searchFiltersKeepsTheFilterOverARestartAndClosingShowsAll() throws Exception {
        TestSupport.save(AREA, OHM);
        MainActivity activity = launch();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search_equation).getActionView();

        // i*r matches Ohm's formula I*R, so matching ignores case; submit is false, yet typing
        // alone starts the filtered load.
        search.setQuery("i*r", false);
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this task has run, any background work
        // queued ahead of it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await(10, TimeUnit.SECONDS);
        // Until the main thread takes the result, the list keeps the rows it shows.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.equationsRecyclerView)).getAdapter().getItemCount());
        // Once settled, only Ohm's law remains.
        TestSupport.settle();
        assertEquals(Collections.singletonList("Ohm's law | V = I*R"), rows(activity));

        // A second launch shows the same single row, so the filter is kept across activity
        // instances.
        MainActivity restarted = launch();
        assertEquals(Collections.singletonList("Ohm's law | V = I*R"), rows(restarted));

        search = (SearchView) ((Toolbar) restarted.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search_equation).getActionView();
        // Clearing the text and pressing the search close button shows all rows again, and the
        // kept filter is gone, so PrefLab returns null.
        search.setQuery("", false);
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        TestSupport.settle();
        assertEquals(2, rows(restarted).size());
        assertNull(PrefLab.get(restarted).getCurFilter());
    }

    @Test
    public void advancedSearchKeepsTheTickedFieldsAndSearchesOnlyThem() throws Exception {
        TestSupport.save(AREA, OHM);
        MainActivity activity = launch();

        // The search text is w, and only the title box is left ticked.
        TestSupport.clickMenu(activity, R.id.menu_advanced_search);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.searchEditText)).setText("w");
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.searchEquationCheckBox)).setChecked(false);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.searchNoteCheckBox)).setChecked(false);
        TestSupport.click(R.id.searchButton);

        // "w" is in Area's formula, but only titles were searched.
        assertEquals(Collections.singletonList("Ohm's law | V = I*R"), rows(activity));
        // Reopening the dialog shows the last text and the last ticked boxes.
        TestSupport.clickMenu(activity, R.id.menu_advanced_search);
        assertEquals("w", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.searchEditText)).getText().toString());
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.searchTitleCheckBox)).isChecked());
        assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.searchEquationCheckBox)).isChecked());

        // Title and equation: "w" is in Area's formula and Ohm's title, in neither note.
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.searchEquationCheckBox)).setChecked(true);
        // Ticking equation as well now matches Area by its formula and Ohm's law by its title.
        TestSupport.click(R.id.searchButton);
        assertEquals(Arrays.asList("Area | A = w*h", "Ohm's law | V = I*R"), rows(activity));

        // Equation and note: "r" is in Area's title and note, not in its formula.
        TestSupport.clickMenu(activity, R.id.menu_advanced_search);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.searchEditText)).setText("r");
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.searchTitleCheckBox)).setChecked(false);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.searchNoteCheckBox)).setChecked(true);
        // With only equation and note ticked, r matches neither formula nor either note, so the
        // list is empty.
        TestSupport.click(R.id.searchButton);
        assertEquals(Collections.emptyList(), rows(activity));
    }

    @Test
    public void exportWritesABackupLinePerSavedEquationWhateverTheFilter() throws Exception {
        // The note holds a newline, which export writes as ", " so each equation stays on one
        // line.
        TestSupport.save(AREA, "Ohm's law::V = I*R::first line\nsecond line");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stored filter hides Area from the list, but export still writes every saved
        // equation.
        PrefLab.get(RuntimeEnvironment.getApplication()).setCurFilter("ohm");
        MainActivity activity = launch();
        assertEquals(1, rows(activity).size());

        // Export asks for confirmation; yes writes the file and shows a toast naming the folder.
        TestSupport.clickMenu(activity, R.id.menu_export);
        TestSupport.click(R.id.yesButton);

        assertEquals(Arrays.asList(AREA, "Ohm's law::V = I*R::first line, second line"),
                Files.readAllLines(backupFile.toPath(), StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.backup_success_to_folder_x, "EquationBuilder"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importSkipsListedEquationsNumbersClashingTitlesAndSavesTheRest() throws Exception {
        TestSupport.save(AREA);
        MainActivity activity = launch();
        // Of the four lines, the first matches a listed equation and is skipped, the blank line is
        // skipped, the second Area is saved as Area1, and Ohm's law is saved, giving 2 restored.
        writeBackup(backupFile, AREA, "", "Area::A = s^2::square", OHM);

        TestSupport.clickMenu(activity, R.id.menu_import);

        assertEquals("2 equation(s) restored Successfully", TestSupport.dialogMessage());
        // The new rows appear at once, sorted by title, and storage now holds three equations.
        assertEquals(Arrays.asList("Area | A = w*h", "Area1 | A = s^2", "Ohm's law | V = I*R"), rows(activity));
        assertEquals(3, TestSupport.saved().size());
    }

    @Test
    public void importReportsATitleSavedButNotListed() throws Exception {
        // Area is saved but hidden by the filter, so its clashing title is not renumbered to Area1
        // but reported as an error.
        TestSupport.save(AREA, OHM);
        PrefLab.get(RuntimeEnvironment.getApplication()).setCurFilter("ohm");
        MainActivity activity = launch();
        writeBackup(backupFile, "Area::A = s^2::square");

        TestSupport.clickMenu(activity, R.id.menu_import);

        // The message gives the count restored and then one error line per refused equation.
        assertEquals("0 equation(s) restored Successfully\nErrors:\nTitle 'Area' already exists!", TestSupport.dialogMessage());
    }

    @Test
    public void importReportsAMissingFileAndNothingNew() throws Exception {
        TestSupport.save(AREA);
        MainActivity activity = launch();

        // Without a backup file the import only shows a toast.
        TestSupport.clickMenu(activity, R.id.menu_import);
        assertEquals("No Backup Found to Restore", ShadowToast.getTextOfLatestToast());

        // A file holding only an equation already saved gives nothing new, reported by a different
        // toast.
        writeBackup(backupFile, AREA);
        TestSupport.clickMenu(activity, R.id.menu_import);
        assertEquals("Nothing to restore!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpAndAboutShowTheirText() throws Exception {
        MainActivity activity = launch();

        // Help and about each open a dialog showing their string resource.
        TestSupport.clickMenu(activity, R.id.menu_help);
        assertEquals(activity.getString(R.string.help_message), TestSupport.dialogMessage());
        TestSupport.clickMenu(activity, R.id.menu_about);
        assertEquals(activity.getString(R.string.about_message), TestSupport.dialogMessage());
    }

    @Test
    public void grantedStoragePermissionCreatesTheBackupFolder() throws Exception {
        MainActivity activity = launch();

        // A granted result for the external storage write permission makes the activity create the
        // backup folder.
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.settle();

        assertTrue(backupFile.getParentFile().isDirectory());
    }
}
