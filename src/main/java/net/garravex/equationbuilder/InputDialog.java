package net.garravex.equationbuilder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A modal dialog that asks for one line or a few lines of text and hands it on when OK is pressed
 */
public class InputDialog extends Dialog implements View.OnClickListener {

    public interface OnInputClickListener {
        /**
         * Triggered when the ok button is clicked on the dialog
         * @param dialog The dialog asking for the input
         * @param input The text typed
         */
        void onClick(InputDialog dialog, String input);
    }

    private OnInputClickListener listener;
    private String title;
    private String hint;
    private String input;
    private int lines = 1;
    private TextView titleTextView;
    private EditText inputEditText;

    /**
     * Setters store their value and update views only once they exist; onCreate applies the stored
     * values, so the setters work before or after show().
     */
    public InputDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        findViewById(R.id.okButton).setOnClickListener(this);
        titleTextView = findViewById(R.id.titleTextView);
        inputEditText = findViewById(R.id.inputEditText);
        setTitle(title);
        setHint(hint);
        setInput(input);
        setLines(lines);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            dismiss();
            return;
        }
        listener.onClick(this, inputEditText.getText().toString());
    }

    public InputDialog setTitle(String title) {
        this.title = title;
        if (titleTextView != null) titleTextView.setText(title);
        return this;
    }

    public InputDialog setHint(String hint) {
        this.hint = hint;
        if (inputEditText != null) inputEditText.setHint(hint);
        return this;
    }

    public InputDialog setInput(String input) {
        this.input = input;
        if (inputEditText != null) inputEditText.setText(input);
        return this;
    }

    public InputDialog setLines(int lines) {
        this.lines = lines;
        if (inputEditText != null) inputEditText.setLines(lines);
        return this;
    }

    public InputDialog setListener(OnInputClickListener listener) {
        this.listener = listener;
        return this;
    }
}
