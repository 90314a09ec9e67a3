/*
 * Main screen that lists saved equations, filters them by a search term, opens EquationActivity to
 * view or enter an equation, and backs up or restores all equations through a text file on
 * external storage. Three static AsyncTask subclasses do the database and file work off the main
 * thread. Each holds the activity through a WeakReference and, in onPostExecute, changes the
 * shared equations list and notifies the adapter. A restore goes from the Import item to
 * BackupTask, which reads the file, then to onRestoreComplete, which parses and filters the lines,
 * and then to AsyncSaveEquations, which inserts the new equations and merges them into the list.
 * The filter is stored through PrefLab, so a search survives a restart.
 */
package net.garravex.equationbuilder;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * onClick reacts only to the addEquationFAB id, and the SearchView callbacks change the filter and
 * reload the list.
 */
@SuppressWarnings("WeakerAccess")
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener{

    private static final String TAG = "MainActivity";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSIONS = 1;

    /**
     * Current search text; null means no filter. It is read from PrefLab in onCreate and written
     * back each time it changes.
     */
    private String curFilter;
    /**
     * Equation last tapped, typed or restored from saved state. onSaveInstanceState keeps only its
     * equation string, and onClick uses that string to prefill the add dialog.
     */
    private Equation tempEquation;

    /**
     * Shared with equationAdapter and changed only on the main thread, in onPostExecute of
     * AsyncLoadEquations and AsyncSaveEquations, just before the adapter is notified. It is final
     * and only cleared or added to, so the adapter keeps the same list.
     */
    private final List<Equation> equations = new ArrayList<>();
    /**
     * Created once in onCreate over the equations list; the load and save tasks call
     * notifyDataSetChanged on it.
     */
    private EquationAdapter equationAdapter;

    /**
     * These three lists are null until setEquationAndTitles runs. BackupTask and
     * onRestoreComplete call it first.
     */
    private List<String> backupLines;

    /**
     * Cleaned equation texts; onRestoreComplete uses them to skip equations that are already
     * listed.
     */
    private List<String> equationString;
    /**
     * Cleaned titles; onRestoreComplete checks them, and adds to them, when it gives a restored
     * equation a unique title.
     */
    private List<String> equationTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before the rest of setup. A granted request later leads to the backup folder being
        // created.
        checkPermissions();

        tempEquation = null;
        // A recreated activity gets back the equation text that onSaveInstanceState stored under
        // TEMP_EQUATION.
        if (savedInstanceState != null && savedInstanceState.getString(Constants.TEMP_EQUATION) != null) {
            tempEquation = new Equation();

            try {
                tempEquation.setEquation(savedInstanceState.getString(Constants.TEMP_EQUATION));
            } catch (Exception e) {
                new WarningDialog(this).setTitle(getString(R.string.error_processing_equation))
                        .setMessage(e.getMessage()).show();
                // On a parse failure the method returns here, before the toolbar, the list and the
                // first load are set up.
                return;
            }
        }
        // A filter from an earlier session is read first, so the first load below uses it.
        curFilter = PrefLab.get(this).getCurFilter();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.fx);
        }

        RecyclerView equationsRecyclerView = findViewById(R.id.equationsRecyclerView);
        equationsRecyclerView.setBackgroundResource(R.drawable.border_round);
        equationsRecyclerView.addOnItemTouchListener(
                new RecyclerTouchListener(this, equationsRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                // The tapped row is kept as tempEquation, and only its id goes to
                // EquationActivity.
                tempEquation = equations.get(position);
                Intent intent = new Intent(MainActivity.this, EquationActivity.class);
                intent.putExtra(Constants.EQUATION_ID, tempEquation.getId());
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // The adapter gets the same list instance that the tasks later clear and refill.
        equationAdapter = new EquationAdapter(equations);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        equationsRecyclerView.setLayoutManager(layoutManager);
        equationsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        equationsRecyclerView.setAdapter(equationAdapter);

        setTitle(null);

        // First load. It uses the two-argument constructor, so a saved filter is searched in all
        // fields.
        new AsyncLoadEquations(this, curFilter).execute();
    }

    /**
     * Runtime permissions exist only above API 22. If either permission is missing, both are
     * requested together.
     */
    private void checkPermissions() {
        // need to request permissions
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
            PackageManager pm = this.getPackageManager();

            // check if we have storage write and internet permissions
            int writePermission= pm.checkPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    this.getPackageName());
            int internetPermission= pm.checkPermission(
                    Manifest.permission.INTERNET,
                    this.getPackageName());

            // If we don't have permissions, send a request to the user
            if ((writePermission!=PackageManager.PERMISSION_GRANTED) || (internetPermission!=PackageManager.PERMISSION_GRANTED)) {
                this.requestPermissions(
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET},
                        REQ_PERMISSIONS);
            }


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check requestCode inside callback
        // if requestCode equals our defined, int REQ_PERMISSION code,
        // then check are we got permissions
        if (requestCode == REQ_PERMISSIONS) {
            //Here, we have requested permission and got result
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first result, the storage write permission, is checked. When it is
                // granted, BackupTask is asked to make the backup folder, and no lines are needed.
                new BackupTask(this, null).execute(Constants.COMMAND_CREATE_BACKUP_DIR);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Every menu item is built in code; the ids come from resources.
        MenuItem searchItem = menu.add(Menu.NONE, R.id.menu_search_equation, 0, android.R.string.search_go);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = new SearchView(this);
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchItem.setActionView(searchView);

        if (curFilter != null) {
            // Passing true submits the query, which calls onQueryTextSubmit, so the list reloads
            // once more with the saved filter.
            searchView.setQuery(curFilter, true);
            searchView.setIconified(false);
        }
        // Leaves the restored query shown without the field keeping focus.
        searchView.clearFocus();

        MenuItem advancedSearchItem = menu.add(Menu.NONE, R.id.menu_advanced_search, 0, R.string.advanced_search);
        advancedSearchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem backupItem = menu.add(Menu.NONE, R.id.menu_export, 0, R.string.export);
        backupItem.setIcon(R.drawable.ic_export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem restoreItem = menu.add(Menu.NONE, R.id.menu_import, 0, R.string._import);
        restoreItem.setIcon(R.drawable.ic_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem helpItem = menu.add(Menu.NONE, R.id.menu_help, 0, R.string.help);
        helpItem.setIcon(R.drawable.ic_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem aboutItem = menu.add(Menu.NONE, R.id.menu_about, 0, R.string.about);
        aboutItem.setIcon(R.drawable.ic_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                new WarningDialog(this).setTitle(getString(R.string.about))
                        .setMessage(getString(R.string.about_message)).show();
                break;
            case R.id.menu_advanced_search:
                AdvancedSearchDialog advancedSearchDialog = new AdvancedSearchDialog(this);
                // The dialog opens with the current filter. Its result is stored, and the list is
                // loaded with the three-argument constructor, which searches only the fields
                // selected in PrefLab.
                advancedSearchDialog.setSearchTerm(curFilter)
                        .setListener(new AdvancedSearchDialog.OnInputClickListener() {
                            @Override
                            public void onInput(AdvancedSearchDialog dialog, String input) {
                                dialog.dismiss();
                                curFilter = input;
                                PrefLab.get(MainActivity.this).setCurFilter(curFilter);
                                new AsyncLoadEquations(MainActivity.this, input, true).execute();
                            }
                        })
                        .show();
                break;
            case R.id.menu_export:
                // Export asks for confirmation first; backup runs only when the dialog returns ok.
                new WarningDialog(this).setMessage(getString(R.string.backup_warning, "EquationBuilder"))
                        .setOnInputClickListener(new WarningDialog.OnInputClickListener() {
                            @Override
                            public void onClick(WarningDialog dialog, boolean ok) {
                                dialog.dismiss();
                                if (ok) backup();
                            }
                        }).show();
                break;
            case R.id.menu_help:
                new WarningDialog(this).setTitle(getString(R.string.help))
                        .setMessage(getString(R.string.help_message)).setGravityStart(true).show();
                break;
            case R.id.menu_import:
                // Restore data
                new BackupTask(this, null).execute(Constants.COMMAND_RESTORE);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the backup only while external storage is mounted; in any other state it returns
     * without a message.
     */
    private void backup() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // BackupTask builds the lines from every saved equation, whatever filter the list on
            // screen has.
            new BackupTask(MainActivity.this, null).execute(Constants.COMMAND_BACKUP);
        }

    }

    public void onBackupComplete() {
        Toast.makeText(this, getString(R.string.backup_success_to_folder_x, "EquationBuilder"), Toast.LENGTH_LONG).show();

    }

    /**
     * A missing backup file gets its own text; any other code is shown as a number.
     */
    public void onError(int errorCode) {
        if (errorCode == Constants.RESTORE_NOFILEERROR) {
            Toast.makeText(this, "No Backup Found to Restore", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Error During Operation: " + errorCode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns backup lines into new equations, skips those already loaded, and saves the rest. split
     * drops trailing empty strings: "t::e::" gives two parts and a null note. A line with no "::",
     * including a blank line, has no equation and is skipped.
     */
    public void onRestoreComplete(List<String> lines) {
        // Duplicates and title clashes are checked against the equations now in the list, which
        // holds only the rows that match the active filter.
        setEquationAndTitles(this.equations);

        // A local list that hides the field of the same name; it collects only the equations to
        // insert.
        List<Equation> equations = new ArrayList<>();
        for (String line : lines) {
            String[] parts = line.split(Constants.FIELD_SEPARATOR);
            if (parts.length < 2) continue;
            String eq = parts[1];
            // Backup lines hold the cleaned text that setEquationAndTitles made, so an equation
            // already in the list matches exactly. equationString is not extended here, so
            // restored lines are not compared with each other.
            if (equationString.contains(eq)) continue;
            String title = parts[0];
            // A clashing title gets a number: "Area" becomes "Area1", then "Area2" if that is
            // taken too. Titles of restored lines are added to equationTitles, so a second
            // restored "Area" becomes "Area2" rather than clashing with the first.
            if (equationTitles.contains(title)) {
                title = parts[0] + "1";
                int i = 1;
                while (equationTitles.contains(title)) {
                    i++;
                    title = parts[0] + i;
                }
            }
            equationTitles.add(title);
            String note = null;
            if (parts.length > 2) note = parts[2];

            Equation equation = new Equation();
            equation.setTitle(title);

            try {
                equation.setEquation(eq);
            } catch (Exception e) {
                new WarningDialog(this).setTitle(getString(R.string.error_processing_equation))
                        .setMessage(e.getMessage()).show();
                // One unparsable equation ends the whole restore, and nothing is saved, not even
                // earlier lines.
                return;
            }
            equation.setNote(note);

            equations.add(equation);
        }

        // Every line was skipped, either as a duplicate or for having no equation field.
        if (equations.size() == 0) {
            Toast.makeText(this, "Nothing to restore!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Inserts run in the background; the list is updated when AsyncSaveEquations finishes.
        new AsyncSaveEquations(this, equations).execute();
    }

    @Override
    public boolean onClose() {
        // Closing the search clears the saved filter as well and reloads every equation. Returning
        // false lets the SearchView handle the close itself.
        curFilter = null;
        PrefLab.get(this).setCurFilter(curFilter);
        new AsyncLoadEquations(this, null).execute();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // A null or empty submit does nothing and keeps the current filter.
        if (s == null) return false;
        if (s.isEmpty()) return false;

        // The text is trimmed, so "  area " is stored and searched as "area".
        curFilter = s.trim();
        PrefLab.get(this).setCurFilter(curFilter);
        new AsyncLoadEquations(this, curFilter).execute();

        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // An empty text is ignored, so deleting every character keeps the last filter until the
        // search is closed.
        if (s == null) return false;
        if (s.isEmpty()) return false;

        curFilter = s.trim();
        PrefLab.get(this).setCurFilter(curFilter);
        // Each change starts a new load over all fields, so typing "sin" starts three loads, one
        // per character.
        new AsyncLoadEquations(this, curFilter).execute();

        return false;
    }

    /**
     * Called from AsyncLoadEquations.onPostExecute. The list was replaced only on success, so on
     * an error the adapter is not notified and the old rows stay.
     */
    private void onLoadEquations(String errorMessage) {
        if (errorMessage != null) {
            new WarningDialog(this).setMessage(errorMessage).show();
            return;
        }
        equationAdapter.notifyDataSetChanged();
    }

    /**
     * Gives tempEquation the sample equation when nothing has been tapped, typed or restored yet,
     * so the add dialog always has text to prefill.
     */
    private void initTempEquation() {
        if (tempEquation == null) {
            tempEquation = new Equation();
            try {
                tempEquation.setEquation(Constants.SAMPLE_EQUATION);
            } catch (Exception e) {
                new WarningDialog(this).setTitle(getString(R.string.error_processing_equation))
                        .setMessage(e.getMessage()).show();
            }
        }
    }

    /**
     * Returns the first item of a plain-text clip, or null when the clipboard is empty or holds no
     * plain text.
     */
    private String getPasteText() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return null;
        }

        if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            return null;
        }

        ClipData.Item line = clipboard.getPrimaryClip().getItemAt(0);

        return line.getText().toString();
    }

    @Override
    public void onClick(View view) {
        // Clipboard text that stringToEquation turns into an equation opens EquationActivity with
        // the raw text. Otherwise the input dialog opens.
        if (view.getId() == R.id.addEquationFAB) {
            String pasteText = getPasteText();
            Equation paste;
            try {
                paste = Constants.stringToEquation(pasteText);
            } catch (Exception e) {
                new WarningDialog(this).setTitle(getString(R.string.error_processing_equation))
                        .setMessage(e.getMessage()).show();
                return;
            }
            if (paste != null && paste.getEquation() != null) {
                Intent intent = new Intent(this, EquationActivity.class);
                intent.putExtra(Constants.FULL_EQUATION, pasteText);
                startActivity(intent);
                return;
            }

            initTempEquation();

            // The dialog is prefilled with the clipboard text. If there is none, or the text holds
            // FIELD_SEPARATOR, as an unparsed backup line does, tempEquation's equation is used:
            // the last tapped or typed one, or the sample.
            if (pasteText == null) pasteText = tempEquation.getEquation();
            else {
                if (pasteText.contains(Constants.FIELD_SEPARATOR)) pasteText = tempEquation.getEquation();
            }

            final InputDialog dialog = new InputDialog(this);
            dialog.setTitle(getString(R.string.enter_equation))
                    .setHint(getString(R.string.equation_hint))
                    .setInput(pasteText)
                    .setListener(new InputDialog.OnInputClickListener() {
                        @Override
                        public void onClick(InputDialog dialog, String input) {

                            dialog.dismiss();

                            // An empty input only closes the dialog.
                            if (input == null || input.length() == 0) return;

                            try {
                                // A new equation, so a listed one kept in tempEquation after a tap
                                // is not overwritten.
                                Equation typed = new Equation();
                                typed.setEquation(input);
                                tempEquation = typed;
                            } catch (Exception e) {
                                new WarningDialog(MainActivity.this)
                                        .setTitle(getString(R.string.error_processing_equation))
                                        .setMessage(e.getMessage()).show();
                                return;
                            }

                            Intent intent = new Intent(MainActivity.this, EquationActivity.class);
                            // The typed text is passed as TEMP_EQUATION; a tapped row passes an id
                            // instead.
                            intent.putExtra(Constants.TEMP_EQUATION, tempEquation.getEquation());
                            startActivity(intent);
                        }
                    }).setLines(5).show();
        }
    }

    /**
     * Builds the backup lines and the cleaned title and equation lists of the given equations.
     * "::" separates fields, so it is removed inside fields and newlines are flattened. Title
     * "A::B", equation "y=a\n+b" and note "x\ny" give "A B::y=a +b::x, y". Title and equation
     * must not be null.
     */
    private void setEquationAndTitles(List<Equation> equations) {
        equationString = new ArrayList<>();
        backupLines = new ArrayList<>();
        equationTitles = new ArrayList<>();

        String eq;
        String title;
        String note;
        for (Equation equation : equations) {
            title = equation.getTitle();
            eq = equation.getEquation();

            title = title.replace(Constants.FIELD_SEPARATOR, " ");
            eq = eq.replace(Constants.FIELD_SEPARATOR, "");
            title = title.replace("\n", ", ");
            eq = eq.replace("\n", " ");
            note = equation.getNote();
            // A missing note becomes an empty third field, so each line has the same form.
            if (note == null) {
                note = "";
            } else {
                note = note.replace("\n", ", ").replace(Constants.FIELD_SEPARATOR, " ");
            }
            backupLines.add(title + Constants.FIELD_SEPARATOR + eq + Constants.FIELD_SEPARATOR + note);

            // The cleaned strings are stored, so onRestoreComplete compares against the same form
            // that backup writes.
            equationString.add(eq);
            equationTitles.add(title);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (tempEquation != null) {
            outState.putString(Constants.TEMP_EQUATION, tempEquation.getEquation());
        }
    }

    public void onCreateBackupDir() {
        Toast.makeText(this, "Backup folder create", Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads equations for the list from the database in the background and replaces the activity's
     * list on success. A non-null filter is passed with % on both sides, so "sin" is searched as
     * "%sin%".
     */
    private static class AsyncLoadEquations extends AsyncTask<Void, Void, String> {

        /**
         * A weak reference, so a running task does not keep a finished activity in memory; the
         * result is dropped when the activity is gone.
         */
        private final WeakReference<MainActivity> reference;
        private String filter;
        /**
         * Bit mask of fields to search. The two-argument constructor fixes it at 7, all fields,
         * and the three-argument one reads it from PrefLab.
         */
        private int fields;
        private final List<Equation> loaded = new ArrayList<>();

        AsyncLoadEquations(MainActivity context, String filter) {
            reference = new WeakReference<>(context);
            this.filter = filter;
            fields = 7;
        }

        /**
         * The boolean is not read; choosing this constructor is what makes the load use the saved
         * field mask.
         */
        AsyncLoadEquations(MainActivity context, String filter, boolean advanced) {
            reference = new WeakReference<>(context);
            this.filter = filter;
            fields = PrefLab.get(context).getSearchFields();
        }

        @Override
        protected String doInBackground(Void... voids) {
            MainActivity activity = reference.get();
            // With no activity left, null is returned, and onPostExecute then finds no activity
            // too.
            if (activity == null) return null;

            try {
                // The rows are loaded into a list of the task's own. A failing query leaves the
                // list on screen as it was.
                if (filter != null) {
                    // fields: 1 title, 2 equation, 4 note, combined as bit flags; 7 searches all fields
                    switch (fields) {
                        case 1:
                            loaded.addAll(EquationBuilderDatabase.getInstance(activity).getDao().getEquationsByTitle("%" + filter + "%"));
                            break;
                        case 2:
                            loaded.addAll(EquationBuilderDatabase.getInstance(activity).getDao().getEquationsByEquation("%" + filter + "%"));
                            break;
                        case 3:
                            loaded.addAll(EquationBuilderDatabase.getInstance(activity).getDao().getEquationsByTitleAndEquation("%" + filter + "%"));
                            break;
                        case 4:
                            loaded.addAll(EquationBuilderDatabase.getInstance(activity).getDao().getEquationsByNote("%" + filter + "%"));
                            break;
                        case 5:
                            loaded.addAll(EquationBuilderDatabase.getInstance(activity).getDao().getEquationsByTitleAndNote("%" + filter + "%"));
                            break;
                        case 6:
                            loaded.addAll(EquationBuilderDatabase.getInstance(activity).getDao().getEquationsByEquationAndNote("%" + filter + "%"));
                            break;
                        case 7:
                            // A mask outside 1 to 7 matches no case and loads nothing, so the list
                            // becomes empty.
                            loaded.addAll(EquationBuilderDatabase.getInstance(activity).getDao().getEquations("%" + filter + "%"));
                            break;
                    }
                } else {
                    loaded.addAll(EquationBuilderDatabase.getInstance(activity).getDao().getEquations());
                }
            } catch (Exception e) {
                return e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Runs on the main thread, so the list changes here cannot overlap with the adapter
            // drawing it.
            MainActivity activity = reference.get();
            if (activity == null) return;

            if (errorMessage == null) {
                activity.equations.clear();
                activity.equations.addAll(loaded);
            }
            activity.onLoadEquations(errorMessage);
        }
    }

    /**
     * Runs one file command, chosen by args[0]: write the backup, read it back, or report whether
     * the backup folder exists. It maps the outcome to a result code for onPostExecute. mLines
     * carries the lines between the two: built from the database for a backup and read from the
     * file for a restore.
     */
    private static class BackupTask extends AsyncTask<String, Void, Integer> {

        private WeakReference<MainActivity> reference;
        private List<String> mLines;

        BackupTask(MainActivity context, List<String> lines) {
            reference = new WeakReference<>(context);
            mLines = lines;
        }

        @Override
        protected Integer doInBackground(String... args) {

            // Reading from or writing to the backup folder is done in a background thread async task
            File folder = new File(Environment.getExternalStorageDirectory(), "EquationBuilder");

            if (!folder.exists()) {
                folder.mkdir();
            }

            File backupFile = new File(folder, Constants.EQUATIONS_FILE);

            if (args[0].endsWith(Constants.COMMAND_BACKUP)) {
                // Every saved equation is backed up, not only those the list on screen shows.
                MainActivity activity = reference.get();
                if (activity == null) return Constants.BACKUP_ERROR;
                // Runs on the background thread. It reads every equation from the database and
                // sets the activity's three lists; onRestoreComplete rebuilds them before it uses
                // them.
                activity.setEquationAndTitles(EquationBuilderDatabase.getInstance(activity).getDao().getEquations());
                mLines = activity.backupLines;
                // FileOutputStream truncates an existing file, so each backup replaces the
                // previous one. The stream is closed on an error too.
                try (FileOutputStream fOut = new FileOutputStream(backupFile)) {
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    BufferedWriter writer = new BufferedWriter(myOutWriter);
                    for (String line : mLines) {
                        // Lines are trimmed on write and again on read.
                        writer.write(line.trim());
                        writer.newLine();
                    }
                    // Closing the writer flushes the buffered text into the file before success is
                    // returned.
                    writer.close();

                    return Constants.BACKUP_SUCCESS;

                } catch (IOException e) {
                    return Constants.BACKUP_ERROR;
                }
            } else if (args[0].endsWith(Constants.COMMAND_RESTORE)) {
                if (!backupFile.exists()) {
                    // A missing file is reported apart from other errors, so onError can show its
                    // own message.
                    return Constants.RESTORE_NOFILEERROR;
                }
                // The stream is closed on an error too.
                try (FileInputStream fileInput = new FileInputStream(backupFile)) {
                    InputStreamReader inputStreamReader = new InputStreamReader(fileInput);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = reader.readLine();
                    // Replaces whatever list the constructor got; only the lines read from the
                    // file are handed on.
                    mLines = new ArrayList<>();
                    while (line != null) {
                        mLines.add(line.trim());
                        line = reader.readLine();
                    }
                    reader.close();
                    return Constants.RESTORE_SUCCESS;
                } catch (IOException e) {
                    return Constants.BACKUP_ERROR;
                }
            } else if (args[0].equals(Constants.COMMAND_CREATE_BACKUP_DIR)) {
                // The result shows only whether the folder exists after the mkdir attempt above.
                if (folder.exists()) {
                    return Constants.CREATE_BACKUP_DIR_SUCCESS;
                } else {
                    return Constants.CREATE_BACKUP_DIR_FAILED;
                }
            }
            // Any other command is treated as an error.
            return Constants.BACKUP_ERROR;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {

            super.onPostExecute(resultCode);
            MainActivity activity = reference.get();
            if (activity == null) return;

            // Every code other than the success, no-file and folder codes reaches onError as
            // BACKUP_ERROR.
            switch (resultCode) {
                case Constants.BACKUP_SUCCESS:
                    activity.onBackupComplete();
                    break;
                case Constants.RESTORE_SUCCESS:
                    activity.onRestoreComplete(mLines);
                    break;
                case Constants.RESTORE_NOFILEERROR:
                    activity.onError(Constants.RESTORE_NOFILEERROR);
                    break;
                case Constants.CREATE_BACKUP_DIR_SUCCESS:
                    // The folder exists, made now or before.
                    activity.onCreateBackupDir();
                    break;
                case Constants.CREATE_BACKUP_DIR_FAILED:
                    // The folder could not be made.
                    break;
                default:
                    activity.onError(Constants.BACKUP_ERROR);
                    break;
            }
        }
    }

    /**
     * Inserts restored equations in the background and then adds the ones that were stored to the
     * list on screen. Each insert has its own try, so one failure does not stop the rest. A set
     * collects the error texts, so two identical errors give one line.
     */
    private static class AsyncSaveEquations extends AsyncTask<Void, Void, String> {

        private int savedRecords;
        private WeakReference<MainActivity> reference;
        private List<Equation> equationsToSave;
        private final List<Equation> saved = new ArrayList<>();

        AsyncSaveEquations(MainActivity activity, List<Equation> equationsToSave) {
            reference = new WeakReference<>(activity);
            this.equationsToSave = equationsToSave;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Set<String> messages = new HashSet<>();

            MainActivity activity = reference.get();
            if (activity == null) return null;

            for (Equation equation : equationsToSave) {
                try {
                    // The id returned by the insert is stored on the equation before it goes into
                    // the list.
                    equation.setId(EquationBuilderDatabase.getInstance(activity).getDao().insertEquation(equation));
                    saved.add(equation);
                    savedRecords++;
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        // 2067 is SQLite's extended code for a UNIQUE constraint failure, which
                        // newer Android follows with its name. The message assumes the title
                        // caused it.
                        if (e.getMessage().contains("(code 2067")) {
                            // Unique key violation
                            messages.add(String.format("Title '%s' already exists!", equation.getTitle()));
                        } else {
                            messages.add(e.getMessage());
                        }
                    }
                }
            }
            if (messages.size() > 0) return TextUtils.join("\n", messages);

            return null;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            MainActivity activity = reference.get();
            if (activity == null) return;

            // For example, 3 inserts with one title clash give "3 equation(s) restored
            // Successfully", then "Errors:" and "Title 'Area' already exists!" on separate lines.
            String message = savedRecords + " equation(s) restored Successfully";
            if (errorMessage != null) {
                message += "\nErrors:\n" + errorMessage;
            }

            // Only stored equations are added. If the activity is gone, the rows stay in the
            // database and the list is left as it is.
            activity.equations.addAll(saved);
            Collections.sort(activity.equations, new Comparator<Equation>() {
                @Override
                public int compare(Equation eq1, Equation eq2) {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "area".
                    return eq1.getTitle().compareTo(eq2.getTitle());
                }
            });

            activity.equationAdapter.notifyDataSetChanged();

            new WarningDialog(activity)
                    .setMessage(message)
                    .setTitle("Import")
                    .show();
        }
    }
}
