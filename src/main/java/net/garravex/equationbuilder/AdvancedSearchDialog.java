/*
 * Lets the user enter a search term and choose which of title, equation and note to search. The
 * field choice is a bitmask kept through PrefLab. onCreate reads the mask to set the three check
 * boxes. The search button rebuilds the mask from the boxes, saves it, and then passes the term to
 * the listener. setSearchTerm may be called before the dialog is shown, because onCreate copies
 * the stored term into the text box.
 */
package net.garravex.equationbuilder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class AdvancedSearchDialog extends Dialog implements View.OnClickListener
{
    private OnInputClickListener listener;
    private String searchTerm;
    private int searchFields;
    private EditText searchEditText;
    /**
     * Box i stands for bit 2^i of the stored mask, so this order fixes what saved values mean.
     */
    private int[] checkBoxes = new int[]{
            R.id.searchTitleCheckBox, R.id.searchEquationCheckBox,
            R.id.searchNoteCheckBox
    };

    private static final int TITLE = 0;
    private static final int EQUATION = 1;
    private static final int NOTE = 2;

    private String[] fields = new String[]{
            "title", "equation", "note"
    };


    public AdvancedSearchDialog(Context context)
    {
        super(context);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.searchButton:
                // With no listener, the button only closes the dialog, and the mask is neither
                // read from the boxes nor saved.
                if(listener != null)
                {
                    searchFields = 0;

                    searchTerm = searchEditText.getText().toString();

                    for(int i = 0; i < checkBoxes.length; i++)
                    {
                        CheckBox checkBox = findViewById(checkBoxes[i]);

                        // The double from Math.pow is narrowed back to int by +=; with title and
                        // note checked, the mask is 1 + 4 = 5.
                        if(checkBox.isChecked())
                            searchFields += Math.pow(2, i);
                    }

                    PrefLab.get(getContext()).setSearchFields(searchFields);

                    listener.onInput(this, searchTerm);
                }
                else
                    dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_advanced_search);

        findViewById(R.id.searchButton).setOnClickListener(this);

        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.setText(searchTerm);

        searchFields = PrefLab.get(getContext()).getSearchFields();

        for(int i = 0; i < checkBoxes.length; i++)
        {
            CheckBox checkBox = findViewById(checkBoxes[i]);

            if((searchFields & (long) Math.pow(2, i)) != 0)
                checkBox.setChecked(true);
            else
            {
                checkBox.setChecked(false);
            }
        }
    }

    public interface OnInputClickListener
    {
        void onInput(AdvancedSearchDialog dialog, String input);
    }

    public AdvancedSearchDialog setListener(OnInputClickListener listener)
    {
        this.listener = listener;
        return this;
    }

    public AdvancedSearchDialog setSearchTerm(String searchTerm)
    {
        this.searchTerm = searchTerm;

        if (searchEditText != null)
            searchEditText.setText(searchTerm);

        return this;
    }
}
