/*
 * Shows one equation for viewing, evaluating and editing. onCreate gets the equation in one of
 * three ways: by id from the database, from a raw equation string, or from a full serialized
 * string. setEquationFields then renders it in the WebView, sets the calculate button caption and
 * builds one input row per variable in the grid. calculateResult reads each row back by its tag,
 * binds the values into an exp4j expression and hands it to a background task, whose result
 * returns through onEvaluate. Menu and dialog edits change the shared equation field, redraw the
 * screen and save through AsyncUpdateEquation; each background task holds the activity weakly and
 * reports an error string or null.
 */
package net.garravex.equationbuilder;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * onClick below dispatches by view id to the calculate button, the fullscreen view and the note
 * view.
 */
public class EquationActivity extends AppCompatActivity implements View.OnClickListener {


    private static final String TAG = "EquationActivity";
    /**
     * Two-column grid: column 0 holds the labels and column 1 holds the input views, one row per
     * variable in list order.
     */
    private GridLayout variablesGrid;
    private TextView resultTextView;
    private Button calculateButton;
    /**
     * Null until onCreate or AsyncLoadEquation sets it, which is why the click and menu handlers
     * check it first; the background tasks read and write it through the activity.
     */
    private Equation equation;
    private WebView equationWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.fx);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(null);

        variablesGrid = findViewById(R.id.variablesGrid);
        resultTextView = findViewById(R.id.resultTextView);
        calculateButton = findViewById(R.id.calculateButton);
        equationWebView = findViewById(R.id.equationWebView);
        equationWebView.getSettings().setBuiltInZoomControls(false);
        equationWebView.getSettings().setDisplayZoomControls(false);
        // JavaScript is turned on so scripts in the page built by Constants.getFormattedEquation
        // can run, and zoom controls are turned off for this view.
        equationWebView.getSettings().setJavaScriptEnabled(true);

        // The keyboard starts hidden even though the grid contains edit texts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The first extra found wins, in this order: stored id, raw equation string, full
        // serialized equation. With none of them, equation stays null.
        if (getIntent().hasExtra(Constants.EQUATION_ID)) {
            long equationId = getIntent().getLongExtra(Constants.EQUATION_ID, 0);
            // 0 is the default of getLongExtra and is also the id of an unsaved equation, so there
            // is nothing to load and equation stays null.
            if (equationId == 0)
                return;
            // The row is read off the main thread; setEquationFields runs in the task's
            // onPostExecute once equation has been set.
            new AsyncLoadEquation(this, equationId).execute();

        } else if (getIntent().hasExtra(Constants.TEMP_EQUATION)) {
            equation = new Equation();
            try {
                // setEquation parses the text; if it throws, the message is shown and no fields
                // are drawn.
                equation.setEquation(getIntent().getStringExtra(Constants.TEMP_EQUATION));
            } catch (Exception e) {
                new WarningDialog(this)
                        .setTitle(getString(R.string.error_processing_equation))
                        .setMessage(e.getMessage())
                        .show();
                return;
            }
            setEquationFields();
        } else if (getIntent().hasExtra(Constants.FULL_EQUATION)) {
            String fullEquation = getIntent().getStringExtra(Constants.FULL_EQUATION);
            try {
                // stringToEquation rebuilds the whole equation from one string. A failure is
                // reported the same way as above, and nothing is drawn.
                equation = Constants.stringToEquation(fullEquation);
            } catch (Exception e) {
                new WarningDialog(this)
                        .setTitle(getString(R.string.error_processing_equation))
                        .setMessage(e.getMessage())
                        .show();
                return;
            }
            setEquationFields();
        }

    }

    //set the values of equation on corresponding layouts
    private void setEquationFields() {

        // show() does not block. Rendering below goes on with the current variable set before the
        // user picks, and the rows are built again after the pick. "1" keeps the primary set and
        // copies it into the alternate set; "2" replaces the primary set with the alternate one.
        if (equation.isConflictVars()) {
            new WarningDialog(this)
                    .setTitle(getString(R.string.choose))
                    .setMessage(getString(R.string.two_different_var_sets, equation.getVariables().toString(), equation.getAltVariables().toString()))
                    .setYesText("1")
                    .setNoText("2")
                    .setOnInputClickListener(new WarningDialog.OnInputClickListener() {
                        @Override
                        public void onClick(WarningDialog dialog, boolean yes) {
                            dialog.dismiss();
                            if (!yes) {
                                equation.getVariables().clear();
                                equation.getVariables().addAll(equation.getAltVariables());
                            } else {
                                equation.getAltVariables().clear();
                                equation.getAltVariables().addAll(equation.getVariables());
                            }
                            // Only the variable rows are rebuilt with the chosen set; the WebView
                            // and the button keep what was drawn before the pick.
                            setVariablesField();
                        }
                    })
                    .show();

        }

        // Using the assets folder as the base URL lets the generated HTML load asset files by
        // relative path; the page is decoded as UTF-8.
        equationWebView.loadDataWithBaseURL("file:///android_asset/", Constants.getFormattedEquation(equation), "text/html", "utf-8", null);

        // Caption priority: the left part if it is non-empty, then the title, then the default
        // calculate string.
        if (equation.getLeftPart() != null && !equation.getLeftPart().isEmpty()) {
            calculateButton.setText(equation.getLeftPart());
        } else if (equation.getTitle() != null && !equation.getTitle().isEmpty()) {
            calculateButton.setText(equation.getTitle());
        } else
            calculateButton.setText(R.string.calculate);

        // A caption longer than 25 characters gets size 12, otherwise 24; for example, a
        // 30-character title is drawn at 12.
        calculateButton.setTextSize(calculateButton.getText().toString().length() > 25 ? 12 : 24);

        setVariablesField();
    }

    //add variables to edittexts, for each render an edit text and add it to the vars grid
    private void setVariablesField() {

        // Old rows are removed first, so calling this again after an edit or a set pick does not
        // stack duplicates; a null list leaves the grid empty.
        variablesGrid.removeAllViews();
        if (equation.getVariables() == null) {
            return;
        }
        // Each variable gets its own grid row, shared by its label and its input.
        int rowCount = 0;
        for (String var : equation.getVariables()) {
            addVariableLabel(var, rowCount);
            if (isCheckBoxVariable(var)) {
                addCheckBoxVariable(var, rowCount);
            } else {
                addNormalVariable(var, rowCount);
            }
            rowCount++;
        }
    }

    //check if the variable is boolean or not
    private boolean isCheckBoxVariable(String var) {
        // A name is treated as boolean when it is "is" followed by an uppercase letter. "isMale"
        // qualifies; "island" and "is" itself do not.
        if (!var.startsWith("is") || var.length() < 3)
            return false;
        return Character.isUpperCase(var.charAt(2));
    }

    /**
     * Builds the numeric input in column 1 of the given row. Its tag is the variable name, which
     * calculateResult passes to findViewWithTag to read the value back, so each variable name must
     * map to exactly one view.
     */
    private void addNormalVariable(String var, int row) {
        int padding = (int) getResources().getDimension(R.dimen.edit_text_horizontal_padding);
        EditText editText = new EditText(this);
        editText.setTextColor(Color.parseColor("#8B4513"));
        editText.setTextSize(20);
        editText.setGravity(Gravity.CENTER);
        editText.setTypeface(Typeface.DEFAULT_BOLD);
        editText.setPadding(padding, padding, padding, padding);
        editText.setBackgroundResource(R.drawable.border_round);
        editText.setLines(1);
        // Row spec: the given row, one cell tall. Column spec: column 1, one cell wide. The view
        // fills its cell.
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(row, 1, GridLayout.FILL), GridLayout.spec(1, 1, GridLayout.FILL));
        layoutParams.rightMargin = 20;
        layoutParams.topMargin = 4;
        editText.setTag(var);
        editText.setHint(var);
        // The signed and decimal flags allow values such as -2.5. The text is still parsed by
        // Double.valueOf in calculateResult, where any failure is caught.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        variablesGrid.addView(editText, layoutParams);
    }

    /**
     * A boolean variable gets a checkbox, tagged the same way; calculateResult reads it as 1 when
     * checked and 0 otherwise.
     */
    private void addCheckBoxVariable(String var, int row) {
        int padding = (int) getResources().getDimension(R.dimen.edit_text_horizontal_padding);
        CheckBox view = new CheckBox(this);
        view.setPadding(padding, padding, padding, padding);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(row, 1, GridLayout.FILL), GridLayout.spec(1, 1, GridLayout.FILL));
        layoutParams.rightMargin = 20;
        layoutParams.topMargin = 4;
        view.setTag(var);
        variablesGrid.addView(view, layoutParams);
    }

    /**
     * Label in column 0 of the row. For boolean names the leading "is" is dropped, so "isMale"
     * shows as "Male" next to its checkbox.
     */
    private void addVariableLabel(String var, int row) {
        int padding = (int) getResources().getDimension(R.dimen.edit_text_horizontal_padding);
        TextView view = new TextView(this);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        view.setText(isCheckBoxVariable(var) ? var.substring(2) : var);
        view.setTextSize(20);
        view.setTextColor(Color.BLACK);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(row, 1, GridLayout.CENTER), GridLayout.spec(0, 1, GridLayout.LEFT));
        layoutParams.leftMargin = 10;
        variablesGrid.addView(view, layoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added in code. SHOW_AS_ACTION_IF_ROOM places each one in the toolbar when it
        // fits, and the rest go to the overflow menu.
        MenuItem saveItem = menu.add(Menu.NONE, R.id.menu_save_equation, Menu.NONE, R.string.save_equation);
        saveItem.setIcon(R.drawable.ic_save);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem editEquationItem = menu.add(Menu.NONE, R.id.menu_edit_equation, Menu.NONE, R.string.edit_equation);
        editEquationItem.setIcon(R.drawable.ic_edit);
        editEquationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem editEquationTitle = menu.add(Menu.NONE, R.id.menu_edit_title, Menu.NONE, R.string.edit_title);
        editEquationTitle.setIcon(R.drawable.ic_title);
        editEquationTitle.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem shareItem = menu.add(Menu.NONE, R.id.menu_share_equation, Menu.NONE, R.string.share_equation);
        shareItem.setIcon(R.drawable.ic_share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem deleteItem = menu.add(Menu.NONE, R.id.menu_delete_equation, Menu.NONE, R.string.delete_equation);
        deleteItem.setIcon(R.drawable.ic_delete);
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Id 0 means the equation has never been inserted, so the user is asked whether to save
        // before leaving. With no equation loaded there is nothing to save.
        if (equation != null && equation.getId() == 0) {
            new WarningDialog(this)
                    .setMessage(getString(R.string.equation_not_saved))
                    .setOnInputClickListener(new WarningDialog.OnInputClickListener() {
                        @Override
                        public void onClick(WarningDialog dialog, boolean yes) {
                            dialog.dismiss();
                            if (yes) {
                                // With finish set to true, the task opens MainActivity and closes
                                // this screen only if the save succeeds. If the save fails, the
                                // warning is shown and the user stays here.
                                new AsyncUpdateEquation(EquationActivity.this, true).execute();
                            } else {
                                // Both leaving paths start MainActivity explicitly after
                                // finishing.
                                finish();
                                startActivity(new Intent(EquationActivity.this, MainActivity.class));
                            }
                        }
                    })
                    .show();
        } else {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no equation loaded, only Up has something to do.
        if (equation == null && item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, including the prompt for an unsaved equation.
                onBackPressed();
                break;
            case R.id.menu_delete_equation:
                new WarningDialog(this).setMessage(getString(R.string.warning_message))
                        .setOnInputClickListener(new WarningDialog.OnInputClickListener() {
                            @Override
                            public void onClick(WarningDialog dialog, boolean yes) {
                                dialog.dismiss();
                                if (yes) {
                                    // Deletion runs in the background; on success the task returns
                                    // to MainActivity.
                                    new AsyncDeleteEquation(EquationActivity.this).execute();
                                }
                            }
                        })
                        .show();
                break;
            case R.id.menu_edit_equation:
                // Empty input is ignored. Otherwise the text is re-parsed by setEquation; if that
                // fails, a warning is shown and nothing is redrawn or saved.
                new InputDialog(this)
                        .setTitle(getString(R.string.edit_equation))
                        .setHint(getString(R.string.equation_hint))
                        .setInput(equation.getEquation())
                        .setListener(new InputDialog.OnInputClickListener() {
                            @Override
                            public void onClick(InputDialog dialog, String input) {
                                dialog.dismiss();
                                if (input != null && input.length() != 0) {
                                    try {
                                        equation.setEquation(input);
                                    } catch (Exception e) {
                                        new WarningDialog(EquationActivity.this)
                                                .setTitle(getString(R.string.error_processing_equation))
                                                .setMessage(e.getMessage())
                                                .show();
                                        return;
                                    }
                                    // The screen is redrawn before the save starts, so it shows
                                    // the new formula even if the save then reports an error.
                                    setEquationFields();
                                    new AsyncUpdateEquation(EquationActivity.this, false).execute();
                                }
                            }
                        })
                        .setLines(5)
                        .show();
                break;
            case R.id.menu_edit_title:
                new InputDialog(this)
                        .setTitle(getString(R.string.edit_title))
                        .setHint(getString(R.string.title_hint))
                        .setInput(equation.getTitle())
                        .setListener(new InputDialog.OnInputClickListener() {
                            @Override
                            public void onClick(InputDialog dialog, String input) {
                                dialog.dismiss();
                                if (input != null && input.length() != 0) {
                                    // setEquationFields below recomputes the caption from the left
                                    // part and the title, so the new title shows whenever there is
                                    // no left part.
                                    equation.setTitle(input);
                                    if (equation.getLeftPart() == null)
                                        calculateButton.setText(equation.getTitle());
                                    setEquationFields();
                                    new AsyncUpdateEquation(EquationActivity.this, false).execute();
                                }
                            }
                        })
                        .setLines(5).show();
                break;
            case R.id.menu_save_equation:
                // The save inserts when the id is below 1 and updates otherwise; the title and the
                // equation must both be non-empty.
                new AsyncUpdateEquation(this, false).execute();
                break;
            case R.id.menu_share_equation:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The equation's toString text is sent as plain text through the system chooser.
                intent.putExtra(Intent.EXTRA_TEXT, equation.toString());
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before an equation exists are ignored.
        if (equation == null)
            return;
        switch (view.getId()) {
            case R.id.calculateButton:
                calculateResult();
                break;
            case R.id.fullscreenImageView:
                // The dialog is given this same Equation object. When it closes, the screen is
                // redrawn from that object and the equation is saved.
                new EquationDialog(this).setEquation(equation).setOnDialogClose(new EquationDialog.OnDialogClose() {
                    @Override
                    public void onClose(EquationDialog dialog) {
                        dialog.dismiss();
                        setEquationFields();
                        new AsyncUpdateEquation(EquationActivity.this, false).execute();
                    }
                }).show();

                break;
            case R.id.noteImageView:
                new InputDialog(this)
                        .setInput(equation.getNote())
                        .setLines(4)
                        .setHint(getString(R.string.note_hints))
                        .setTitle(getString(R.string.enter_note))                        .setListener(new InputDialog.OnInputClickListener() {
                    @Override
                    public void onClick(InputDialog dialog, String input) {
                        dialog.dismiss();
                        // The note is set from the dialog input and saved at once.
                        equation.setNote(input);
                        new AsyncUpdateEquation(EquationActivity.this, false).execute();
                    }
                }).show();
                break;
        }
    }

    /**
     * Reads every variable's value from the grid, binds the values into an expression built from
     * the right part, and starts AsyncCalculate. A missing view or an empty input stops with a
     * warning and nothing is evaluated; an empty right part does nothing.
     */
    private void calculateResult() {
        //check if the equation has the right part

        if (equation != null) {
            if (equation.getRightPart() == null || equation.getRightPart().isEmpty())
                return;
        } else
            return;

        try {
            // Declaring the variable names lets exp4j accept them in the formula. build throws for
            // a formula it cannot parse, and that exception reaches the catch below.
            Expression expression =
                    new ExpressionBuilder(equation.getRightPart())
                            .variables(equation.getVariables())
                            .build();


            for (String var :
                    equation.getVariables()) {
                // Both branches below overwrite this default.
                String value = "0";
                if (isCheckBoxVariable(var)) {
                    CheckBox view = variablesGrid.findViewWithTag(var);
                    // Booleans become 1 or 0; for example, isMale checked contributes 1.
                    value = view.isChecked() ? "1" : "0";
                } else {
                    EditText editText = variablesGrid.findViewWithTag(var);
                    boolean error = false;
                    String message = "";
                    // A null result means no view in the grid carries this variable's tag.
                    if (editText == null) {
                        error = true;
                        message = String.format("Variable '%s' not found", var);
                    }
                    // Because of the error check, editText is dereferenced only when it was found.
                    if (!error && (editText.getText() == null || editText.getText().toString().isEmpty())) {
                        message = String.format("Please enter a value for '%s'", var);
                        error = true;
                        // Focus moves to the empty field so the missing value is easy to find.
                        editText.requestFocus();
                    }


                    if (error) {
                        new WarningDialog(EquationActivity.this)
                                .setMessage(message)
                                .show();
                        return;
                    }
                    value = editText.getText().toString();
                }
                // Double.valueOf throws NumberFormatException for text that is not a number, such
                // as "-" or ".", and the catch below shows its message.
                expression.setVariable(var, Double.valueOf(value));
            }

            // Evaluation runs in the background; the result comes back through onEvaluate.
            new AsyncCalculate(EquationActivity.this, expression).execute();

        } catch (Exception e) {
            new WarningDialog(EquationActivity.this).setMessage(e.getMessage()).show();
            return;
        }

    }

    /**
     * Saves the current equation in the background and reports the outcome on the UI thread. The
     * activity is held weakly, so a task that outlives the screen does nothing. finish decides
     * whether a successful save also returns to MainActivity.
     */
    private static class AsyncUpdateEquation extends AsyncTask<Void, Void, String> {

        private final WeakReference<EquationActivity> reference;
        private boolean finish;

        AsyncUpdateEquation(EquationActivity context, boolean finish) {
            reference = new WeakReference<>(context);
            this.finish = finish;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Database access needs the activity as Context. If the activity is gone, this returns
            // null and onPostExecute also exits.
            EquationActivity activity = reference.get();
            if (activity == null)
                return null;

            // The title and the equation are required; these messages are returned before any
            // database call.
            if (activity.equation.getTitle() == null || activity.equation.getTitle().isEmpty())
                return "Title not set!";
            if (activity.equation.getEquation() == null || activity.equation.getEquation().isEmpty())
                return "Equation not set!";

            try {
                // An id below 1 means the equation has no row yet. insertEquation returns the new
                // row id, which is stored so later saves update that row instead of inserting
                // again.
                if (activity.equation.getId() < 1)
                    activity.equation.setId(EquationBuilderDatabase.getInstance(activity).getDao().insertEquation(activity.equation));
                else
                    EquationBuilderDatabase.getInstance(activity).getDao().updateEquation(activity.equation);
            } catch (Exception e) {
                return e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            EquationActivity activity = reference.get();
            if (activity == null)
                return;

            if (error != null) {
                // 2067 is SQLite's unique-constraint result code, reported here as a duplicate
                // title or formula. Newer Android follows the code with its name, hence no ")".
                if (error.contains("(code 2067"))
                    error = "An equation with the same title or formula already exist!";
                new WarningDialog(activity)
                        .setMessage(error)
                        .show();
                return;
            }

            // Shown only after a save that returned no error.
            Toast.makeText(activity, R.string.saved_successfully, Toast.LENGTH_SHORT).show();

            if (this.finish) {
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * Deletes the current equation's row. On success it opens MainActivity and closes this screen;
     * on error it shows the message and the screen stays.
     */
    private static class AsyncDeleteEquation extends AsyncTask<Void, Void, String> {

        private WeakReference<EquationActivity> reference;

        AsyncDeleteEquation(EquationActivity context) {
            reference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... voids) {
            EquationActivity activity = reference.get();
            if (activity == null)
                return null;
            try {
                EquationBuilderDatabase.getInstance(activity).getDao().deleteEquation(activity.equation);
            } catch (Exception e) {
                return e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            EquationActivity activity = reference.get();
            if (activity == null)
                return;
            if (error != null) {
                new WarningDialog(activity)
                        .setMessage(error)
                        .show();
            } else {
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * Loads one equation by id in the background and writes it into activity.equation before
     * onPostExecute draws it.
     */
    private static class AsyncLoadEquation extends AsyncTask<Void, Void, String> {

        private final WeakReference<EquationActivity> reference;
        private long equationId;

        AsyncLoadEquation(EquationActivity context, long equationId) {

            reference = new WeakReference<>(context);
            this.equationId = equationId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            EquationActivity activity = reference.get();
            if (activity == null)
                return null;

            try {
                Equation equation = EquationBuilderDatabase.getInstance(activity).getDao().getEquation(equationId);
                // When no row has this id, an error message is returned so setEquationFields never
                // runs with a null equation.
                if (equation == null)
                    return "Null equation";
                activity.equation = equation;
            } catch (Exception e) {
                return e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            EquationActivity activity = reference.get();
            if (activity == null)
                return;
            if (error != null) {
                new WarningDialog(activity).setMessage(error).show();
            } else {
                // Drawing happens here because onPostExecute runs on the UI thread, the only
                // thread allowed to touch views.
                activity.setEquationFields();
            }

        }
    }

    /**
     * Evaluates a prepared expression off the UI thread. result is written in doInBackground and
     * read in onPostExecute, which AsyncTask runs afterwards; an evaluation error comes back as
     * the exception message.
     */
    private static class AsyncCalculate extends AsyncTask<Void, Void, String> {

        private double result;
        private WeakReference<EquationActivity> reference;
        private Expression expression;

        AsyncCalculate(EquationActivity activity, Expression expression) {
            reference = new WeakReference<>(activity);
            this.expression = expression;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Evaluate the expression of the variables
                result = expression.evaluate();
            } catch (Exception e) {
                return e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            EquationActivity activity = reference.get();
            if (activity == null)
                return;

            if (error == null)
                activity.onEvaluate(result);
            else
                new WarningDialog(activity).setMessage(error).show();
        }
    }

    /**
     * Shows an evaluation result. It restores the button caption with the same rules as
     * setEquationFields and prints the value with a computed number of decimals.
     */
    private void onEvaluate(double d) {
        // getPrecision is written for a positive value, so it is given the size of the result.
        int precision = Constants.getPrecision(Math.abs(d), 4);
        // A negative precision would produce an invalid format such as "%.-1f", so it is clamped
        // to 0.
        if (precision < 0)
            precision = 0;

        if (equation.getLeftPart() != null && !equation.getLeftPart().isEmpty()) {
            calculateButton.setText(equation.getLeftPart());
        } else if (equation.getTitle() != null && !equation.getTitle().isEmpty()) {
            calculateButton.setText(equation.getTitle());
        } else
            calculateButton.setText(R.string.calculate);

        calculateButton.setTextSize(calculateButton.getText().toString().length() > 25 ? 12 : 24);

        // With precision 3 the format is "%.3f", so 2.0/3 prints as 0.667. String.format uses the
        // default locale, so the decimal separator may be a comma.
        resultTextView.setText(String.format("%." + precision + "f", d));
    }
}
