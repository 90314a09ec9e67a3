/*
 * Robolectric tests that open EquationActivity with one of three extras (a saved id, a full
 * Title::equation::note line, or a bare equation) and drive it through its views, menus and
 * dialogs. Helpers read the rendered WebView page, the variable grid's labels and the result text,
 * and stored equations are written and read back through TestSupport. Each test begins with
 * TestSupport.reset, and each step that triggers work is followed by TestSupport.settle before its
 * result is checked.
 */
package net.garravex.equationbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EquationActivityTest {

    private static final String AREA = "Area::A = w*h::";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static EquationActivity open(String extra, Object value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EquationActivity.class);
        // The cast to primitive long makes Java pick putExtra(String, long) instead of the
        // Serializable overload, so the activity can read the id as a long extra.
        if (value instanceof Long)
            intent.putExtra(extra, (long) (Long) value);
        else
            intent.putExtra(extra, (String) value);
        EquationActivity activity = Robolectric.buildActivity(EquationActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * Saves the line first and opens it by the first id that save returns.
     */
    private static EquationActivity openSaved(String line) throws Exception {
        return open(Constants.EQUATION_ID, TestSupport.save(line).get(0));
    }

    private static GridLayout grid(EquationActivity activity) {
        return activity.findViewById(R.id.variablesGrid);
    }

    /** The texts of the labels in column 0 of the variable rows, sorted. */
    private static List<String> labels(EquationActivity activity) {
        // Input fields carry their variable name as a tag while labels carry none, so a null tag
        // picks out just the labels; EditText is itself a TextView, so the type alone could not
        // tell them apart.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++)
            if (grid(activity).getChildAt(i).getTag() == null)
                labels.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
        Collections.sort(labels);
        return labels;
    }

    /**
     * Takes name and value pairs and needs an even number of arguments; with none it presses
     * calculate with the fields as they already are.
     */
    private static String calculate(EquationActivity activity, String... namesAndValues) throws Exception {
        for (int i = 0; i < namesAndValues.length; i += 2)
            ((EditText) grid(activity).findViewWithTag(namesAndValues[i])).setText(namesAndValues[i + 1]);
        activity.findViewById(R.id.calculateButton).performClick();
        TestSupport.settle();
        return ((TextView) activity.findViewById(R.id.resultTextView)).getText().toString();
    }

    private static String button(EquationActivity activity) {
        return ((TextView) activity.findViewById(R.id.calculateButton)).getText().toString();
    }

    private static String page(WebView webView) {
        // Returns the HTML passed to the last loadDataWithBaseURL, which is the page the activity
        // or EquationDialog built.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Types into the latest dialog's input field and presses its OK button, the path every edit
     * menu and the note icon go through.
     */
    private static void input(String text) throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputEditText)).setText(text);
        TestSupport.click(R.id.okButton);
    }

    private static Equation onlySaved() throws Exception {
        List<Equation> saved = TestSupport.saved();
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    /**
     * Leaving is checked two ways: the activity is finishing and it has started MainActivity.
     */
    private static void assertReturnedToList(EquationActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showRendersTheEquationAndBuildsARowPerVariable() throws Exception {
        EquationActivity activity = openSaved(AREA);

        String page = page(activity.findViewById(R.id.equationWebView));
        // Each variable name is wrapped in braces and * is shown as ×, inside $$ delimiters.
        assertTrue(page.contains("$${A} = {w}×{h}$$"));
        assertTrue(page.startsWith("<!DOCTYPE html>\n<html lang='en'"));
        assertTrue(page.contains("href='mathscribe/jqmath-0.4.3.css'"));
        assertEquals("A", button(activity));
        // The left side A is the unknown that labels the button, so only w and h get input rows.
        assertEquals(Arrays.asList("h", "w"), labels(activity));
        assertTrue(grid(activity).findViewWithTag("w") instanceof EditText);

        // A short name is braced alone, not inside a longer name.
        assertTrue(page(open(Constants.TEMP_EQUATION, "y = s*sin(s)").findViewById(R.id.equationWebView))
                .contains("$${y} = {s}×sin({s})$$"));
        // A name that ends a function's name is still a variable.
        assertEquals(Collections.singletonList("t"), labels(open(Constants.TEMP_EQUATION, "y = sqrt(t)")));
    }

    @Test
    public void buttonIsLabelledWithTheTitleWithoutALeftPart() throws Exception {
        EquationActivity activity = open(Constants.FULL_EQUATION, "Area::w*h::");

        // With no left side to name the unknown, the button takes the equation's title.
        assertEquals("Area", button(activity));
    }

    @Test
    public void calculateShowsTheResultWithTheDigitsOfItsSize() throws Exception {
        EquationActivity activity = open(Constants.TEMP_EQUATION, "y = a/b");

        // Results keep four significant digits: 1/8 gives 0.1250, 100/8 gives 12.50, and -8/8
        // gives -1.000.
        assertEquals("0.1250", calculate(activity, "a", "1", "b", "8"));
        assertEquals("12.50", calculate(activity, "a", "100", "b", "8"));
        assertEquals("-1.000", calculate(activity, "a", "-8", "b", "8"));
    }

    @Test
    public void calculateAsksForAnEmptyField() throws Exception {
        EquationActivity activity = open(Constants.TEMP_EQUATION, "y = a/b");

        calculate(activity, "a", "1", "b", "");

        // An empty field stops the calculation and names the missing variable in a dialog.
        assertEquals("Please enter a value for 'b'", TestSupport.dialogMessage());
    }

    @Test
    public void checkBoxVariableIsLabelledWithoutIsAndCountsOneOrZero() throws Exception {
        EquationActivity activity = open(Constants.TEMP_EQUATION, "y = 2*isMale + 1");
        // A name with the is prefix becomes a CheckBox labelled without the prefix.
        CheckBox isMale = grid(activity).findViewWithTag("isMale");

        assertEquals(Collections.singletonList("Male"), labels(activity));
        // Unchecked counts as 0, so 2*0 + 1 = 1.000; checked counts as 1, so 2*1 + 1 = 3.000.
        assertEquals("1.000", calculate(activity));
        isMale.setChecked(true);
        assertEquals("3.000", calculate(activity));

        // "is" alone is a plain number.
        assertTrue(grid(open(Constants.TEMP_EQUATION, "y = 2*is")).findViewWithTag("is") instanceof EditText);
    }

    @Test
    public void choosingTheSecondVariableSetRebuildsTheRows() throws Exception {
        // For this equation the activity asks which variable set to use; its first set gives only
        // x as a row.
        EquationActivity activity = open(Constants.TEMP_EQUATION, "y = 1e3*x");
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals(Collections.singletonList("x"), labels(activity));

        // No picks the second set, in which e3 is also a variable, and the rows are rebuilt to e3
        // and x.
        TestSupport.click(R.id.noButton);

        assertFalse(choice.isShowing());
        assertEquals(Arrays.asList("e3", "x"), labels(activity));
        assertEquals("2000", calculate(activity, "e3", "5", "x", "2"));
    }

    @Test
    public void saveInsertsAndThenUpdates() throws Exception {
        EquationActivity activity = open(Constants.TEMP_EQUATION, "F = m*a");

        // The first save inserts a row and shows the saved toast.
        TestSupport.clickMenu(activity, R.id.menu_save_equation);
        long id = onlySaved().getId();
        assertEquals(activity.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast());
        TestSupport.clickMenu(activity, R.id.menu_save_equation);

        // The second save keeps one row with the same id, so it updates instead of inserting, and
        // the title defaults to the left side F.
        assertEquals(id, onlySaved().getId());
        assertEquals("F", onlySaved().getTitle());
    }

    @Test
    public void saveReportsAMissingTitleAndADuplicateTitle() throws Exception {
        // A bare right side has no left part to take a title from, so saving is refused with a
        // message.
        TestSupport.clickMenu(open(Constants.TEMP_EQUATION, "w*h"), R.id.menu_save_equation);
        assertEquals("Title not set!", TestSupport.dialogMessage());

        TestSupport.save(AREA);
        // Area is already saved, so a different formula under the same title is refused.
        TestSupport.clickMenu(open(Constants.FULL_EQUATION, "Area::A = l*b::"), R.id.menu_save_equation);
        assertEquals("An equation with the same title or formula already exist!", TestSupport.dialogMessage());
    }

    @Test
    public void editEquationTitleAndNoteAreSaved() throws Exception {
        EquationActivity activity = openSaved(AREA);

        TestSupport.clickMenu(activity, R.id.menu_edit_equation);
        // Edits are stored at once with no save step, and the new equation's rows are rebuilt to b
        // and l.
        input("A = l*b");
        assertEquals(Arrays.asList("b", "l"), labels(activity));
        TestSupport.clickMenu(activity, R.id.menu_edit_title);
        input("Rectangle");
        TestSupport.clickMenu(activity, R.id.menu_edit_title);
        // An empty title is ignored, so Rectangle stays.
        input("");
        activity.findViewById(R.id.noteImageView).performClick();
        input("length times breadth");

        // The stored line shows all three edits: title, equation and note.
        assertEquals("Rectangle::A = l*b::length times breadth", onlySaved().toString());

        activity.findViewById(R.id.noteImageView).performClick();
        // Unlike the title, an empty note is stored, which clears it.
        input("");
        assertEquals("", onlySaved().getNote());
    }

    @Test
    public void fullScreenShowsTheEquationAndClosingSavesIt() throws Exception {
        EquationActivity activity = open(Constants.TEMP_EQUATION, "F = m*a");

        activity.findViewById(R.id.fullscreenImageView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EquationDialog);
        assertTrue(page(dialog.findViewById(R.id.equationWebView)).contains("$${F} = {m}×{a}$$"));
        // Closing the full-screen dialog saves the unsaved equation, titled F from its left side.
        TestSupport.click(R.id.closeButton);

        assertFalse(dialog.isShowing());
        assertEquals("F::F = m*a::", onlySaved().toString());
    }

    @Test
    public void shareSendsTheEquationAsPlainText() throws Exception {
        EquationActivity activity = open(Constants.FULL_EQUATION, "Area::A = w*h::rectangle");

        TestSupport.clickMenu(activity, R.id.menu_share_equation);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the full Title::equation::note line, sent through a chooser wrapping
        // an ACTION_SEND intent.
        assertEquals("Area::A = w*h::rectangle", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAfterConfirmationReturnsToTheList() throws Exception {
        EquationActivity activity = openSaved(AREA);

        // Deletion needs the confirmation's yes before the row is removed and the list reopened.
        TestSupport.clickMenu(activity, R.id.menu_delete_equation);
        TestSupport.click(R.id.yesButton);

        assertTrue(TestSupport.saved().isEmpty());
        assertReturnedToList(activity);
    }

    @Test
    public void backOnAnUnsavedEquationAsksWhetherToSave() throws Exception {
        EquationActivity saving = open(Constants.TEMP_EQUATION, "F = m*a");
        // Back on an equation not yet saved asks first; Yes saves it titled F and returns to the
        // list.
        saving.onBackPressed();
        TestSupport.click(R.id.yesButton);
        assertEquals("F::F = m*a::", onlySaved().toString());
        assertReturnedToList(saving);

        EquationActivity leaving = open(Constants.TEMP_EQUATION, "E = m*c^2");
        leaving.onBackPressed();
        // No returns without saving, so only the earlier F row is stored.
        TestSupport.click(R.id.noButton);
        assertEquals(1, TestSupport.saved().size());
        assertReturnedToList(leaving);

        // With no equation loaded, Back just returns.
        EquationActivity empty = open(Constants.EQUATION_ID, 0L);
        TestSupport.clickMenu(empty, R.id.menu_edit_equation);
        empty.onBackPressed();
        assertReturnedToList(empty);
    }
}
