/*
 * Shows a cancelable list of tags and reports the ids of the checked ones to a listener when OK is
 * pressed. Callers chain setTags and setOnInputClickListener before the dialog is shown, because
 * onCreate builds the list adapter from the tags field at that moment. Adapter positions are
 * indices into that same list, which is how onClick maps checked rows back to tag ids.
 */
package net.garravex.equationbuilder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A modal dialog to let the user pick tags from a list
 */
public class TagSelectionDialog extends Dialog implements View.OnClickListener {

    public interface OnInputClickListener {
        /**
         * Triggered when the ok button is clicked on the dialog
         * @param dialog The dialog displaying the tags
         * @param tagIds Ids of the checked tags
         */
        void onClick(TagSelectionDialog dialog, List<Long> tagIds);
    }

    /**
     * When null, OK only dismisses the dialog and the selection is never read.
     */
    private OnInputClickListener onInputClickListener;
    /**
     * Must be set before onCreate runs, since the same list backs the adapter and the id lookup in
     * onClick.
     */
    private List<Tag> tags;
    private ListView tagsListView;


    public TagSelectionDialog(Context context) {
        super(context);
        // Back presses and touches outside close the dialog without calling the listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public TagSelectionDialog setTags(List<Tag> tags){
        this.tags = tags;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tag_selection);
        findViewById(R.id.okButton).setOnClickListener(this);

        tagsListView = findViewById(R.id.tagsListView);
        tagsListView.setAdapter(new TagAdapter(getContext(), tags));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.okButton){
            if (onInputClickListener == null) {
                dismiss();
                return;
            }
            // The array can keep rows that were checked and later unchecked, with a false value,
            // so each value is tested rather than trusting the keys; for example, rows 0 and 2
            // checked give keys 0 and 2 and the ids of tags.get(0) and tags.get(2).
            SparseBooleanArray checkedItemPositions = tagsListView.getCheckedItemPositions();
            List<Long> selectedTagsIDs = new ArrayList<>();
            int checkedCount = checkedItemPositions.size();
            for (int i = 0; i<checkedCount; i++){
                int itemKey = checkedItemPositions.keyAt(i);
                if (checkedItemPositions.valueAt(i)){
                    selectedTagsIDs.add(tags.get(itemKey).getId());
                }
            }
            // The dialog stays open after reporting, so the listener decides whether to dismiss
            // it.
            onInputClickListener.onClick(this, selectedTagsIDs);
        }
    }

    public TagSelectionDialog setOnInputClickListener(TagSelectionDialog.OnInputClickListener onInputClickListener){
        this.onInputClickListener = onInputClickListener;
        return this;
    }

    /**
     * Renders each Tag with the tag_item layout, showing only its tag text.
     */
    private class TagAdapter extends ArrayAdapter<Tag>{

        public TagAdapter(Context context, List<Tag> objects) {
            super(context,0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused and only their text is rebound, and inflating against the
            // parent without attaching keeps the row's layout params.
            if (convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.tag_item, parent, false);
            }

            Tag tag = getItem(position);
            TextView tagTextView = convertView.findViewById(R.id.tagTextView);
            tagTextView.setText(tag.getTag());

            return convertView;

        }

    }
}
