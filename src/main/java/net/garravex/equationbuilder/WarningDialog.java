/*
 * Shows a title, a scrollable message and yes/no buttons, and tells a listener which button was
 * pressed. Each setter stores its value in a field and also updates the view if onCreate has
 * already run, so values can be given before or after the dialog is shown, and onCreate applies
 * whatever was stored. Whether a listener exists at creation decides the buttons: without one only
 * a close button appears and clicks just dismiss.
 */
package net.garravex.equationbuilder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A modal dialog to display dialog type warnings and get confirmation or denial
 */
public class WarningDialog extends Dialog implements View.OnClickListener {

    public interface OnInputClickListener {
        /**
         * Triggered when the warning button is clicked on the dialog
         * @param dialog The dialog displaying the warning
         * @param isYes True if yes button is clicked
         */
        void onClick(WarningDialog dialog, boolean isYes);
    }

    /**
     * Must be set before the dialog is created for the yes button to appear, and set later it only
     * changes how clicks are handled.
     */
    private OnInputClickListener listener;
    private String title;
    private TextView titleTextView;
    private Button yesButton;
    private Button noButton;
    private TextView messageTextView;
    private String message;
    /**
     * Only ever moves the message to START, and false leaves the current gravity untouched.
     */
    private boolean gravityStart;
    private String yesText;
    private String noText;


    public WarningDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_warning);
        findViewById(R.id.yesButton).setOnClickListener(this);
        findViewById(R.id.noButton).setOnClickListener(this);
        // Without a listener the no button is relabelled close and yes is hidden, though a stored
        // noText still overrides that label below.
        if (listener == null) {
            ((Button)findViewById(R.id.noButton)).setText(R.string.close);
            findViewById(R.id.yesButton).setVisibility(View.GONE);
        }
        titleTextView = findViewById(R.id.titleTextView);
        // The default warning title is applied only here, while setTitle after creation writes its
        // argument directly.
        if (title != null) titleTextView.setText(title);
        else titleTextView.setText(R.string.warning);
        messageTextView = findViewById(R.id.messageTextView);
        // Lets long messages scroll inside the text view instead of growing the dialog.
        messageTextView.setMovementMethod(new ScrollingMovementMethod());
        // Re-runs the setter now that the view exists, applying both the stored message and the
        // gravity flag.
        setMessage(message);
        yesButton = findViewById(R.id.yesButton);
        noButton = findViewById(R.id.noButton);
        // Custom labels are applied last so they win over the close label set above.
        if (yesText != null) yesButton.setText(yesText);
        if (noText != null) noButton.setText(noText);
    }

    public WarningDialog setTitle(String title){
        this.title = title;
        if (titleTextView != null) titleTextView.setText(title);
        return this;
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            dismiss();
            return;
        }
        // Any view other than the yes button reports false.
        boolean result = false;
        switch (view.getId()){
            case R.id.yesButton:
                result = true;
                break;
            case R.id.noButton:
                break;
        }
        // The dialog is not dismissed here, so the listener must do it.
        listener.onClick(this, result);
    }

    public WarningDialog setYesText(String yesText){
        this.yesText = yesText;
        if (yesButton != null) yesButton.setText(yesText);
        return this;
    }

    public WarningDialog setNoText(String noText){
        this.noText = noText;
        if (noButton != null) noButton.setText(noText);
        return this;
    }

    public WarningDialog setMessage(String message){
        this.message = message;
        if (messageTextView != null){
            messageTextView.setText(message);
            if (gravityStart) messageTextView.setGravity(Gravity.START);
        }
        return this;
    }

    WarningDialog setGravityStart(boolean gravityStart){
        this.gravityStart = gravityStart;
        // Passing false after creation does not undo a START gravity already applied.
        if (messageTextView != null && gravityStart) messageTextView.setGravity(Gravity.START);
        return this;
    }

    public WarningDialog setOnInputClickListener(OnInputClickListener listener){
        this.listener = listener;
        return this;
    }
}
