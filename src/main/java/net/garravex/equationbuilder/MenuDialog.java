/*
 * A dialog that shows the given titles as tappable, bold, centred text rows, each followed by a
 * thin black divider, and reports the tapped row's index to a listener. setTitles must be called
 * before the dialog is first shown, because onCreate builds the rows from that array. Each row is
 * tagged with a prefix plus its index, and onClick parses the index back from the tag. The dialog
 * does not close itself on a tap unless no listener is set.
 */
package net.garravex.equationbuilder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class MenuDialog extends Dialog implements View.OnClickListener {

    /**
     * Row tags are this prefix plus the row index; onClick relies on this form.
     */
    private static final String MENU_ITEM_TAG_PREFIX = "menu";

    private OnInputClickListener listener;

    private String[] titles;

    public MenuDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_menu);

        LinearLayout menuLayout = findViewById(R.id.menuLayout);

        // titles must be set by now; onCreate runs when the dialog is first shown.
        for (int i = 0; i < titles.length; i++) {
            View dividerView;

            TextView textView = new TextView(getContext());
            textView.setPadding(10, 10, 1, 10);
            textView.setText(titles[i]);
            textView.setTextSize(18);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setGravity(Gravity.CENTER);
            // For example, the third row is tagged "menu2".
            textView.setTag(MENU_ITEM_TAG_PREFIX + i);
            textView.setOnClickListener(this);
            menuLayout.addView(textView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            dividerView = new View(getContext());
            dividerView.setBackgroundColor(Color.BLACK);
            // 200 by 1 pixels; these LayoutParams values are raw pixels.
            menuLayout.addView(dividerView, new LinearLayout.LayoutParams(
                    200, 1));
        }

    }

    @Override
    public void onClick(View view) {

        // Views without a tag or with another prefix are ignored.
        if (view.getTag() == null) return;

        String tagString = view.getTag().toString();

        if (!tagString.startsWith(MENU_ITEM_TAG_PREFIX)) return;

        // With no listener, a tap only closes the dialog.
        if (listener == null) {
            this.dismiss();
            return;
        }

        // "menu12" becomes "12", then 12. The listener decides whether to dismiss.
        int position = Integer.parseInt(tagString.replace(MENU_ITEM_TAG_PREFIX, ""));
        listener.onClick(this, position);

    }

    public MenuDialog setListener(OnInputClickListener listener) {
        this.listener = listener;
        return this;
    }

    public MenuDialog setTitles(String[] titles) {
        this.titles = titles;
        return this;
    }

    public interface OnInputClickListener {
        void onClick(MenuDialog dialog, int position);
    }
}
