/*
 * Shows one equation large, as HTML in a WebView at double text size, with both the close button
 * and Back cancellation routed into onClick. The equation must be set with setEquation before
 * show(), because onCreate reads it once to build the page. With a close callback set, closing is
 * left entirely to that callback, which receives the dialog and must dismiss it itself; without
 * one the dialog dismisses itself.
 */
package net.garravex.equationbuilder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * A modal dialog that shows an equation large, rendered as EquationActivity renders it
 */
public class EquationDialog extends Dialog implements View.OnClickListener {

    public interface OnDialogClose {
        /**
         * Triggered when the dialog is closed by its button or by Back
         * @param dialog The dialog showing the equation
         */
        void onClose(EquationDialog dialog);
    }

    private OnDialogClose onDialogClose;
    private Equation equation;

    public EquationDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_equation);
        findViewById(R.id.closeButton).setOnClickListener(this);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back reaches the same close path as the button, only with no view, which onClick
                // does not use.
                onClick(null);
            }
        });
        WebView equationWebView = findViewById(R.id.equationWebView);
        equationWebView.getSettings().setJavaScriptEnabled(true);
        equationWebView.getSettings().setTextZoom(200);
        // The equation is read here and not later, so a setEquation call after show() does not
        // change the page; the asset base URL lets relative links in the page resolve against the
        // app's assets.
        equationWebView.loadDataWithBaseURL("file:///android_asset/", Constants.getFormattedEquation(equation), "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View view) {
        if (onDialogClose == null) {
            dismiss();
            return;
        }
        onDialogClose.onClose(this);
    }

    public EquationDialog setEquation(Equation equation) {
        this.equation = equation;
        return this;
    }

    public EquationDialog setOnDialogClose(OnDialogClose onDialogClose) {
        this.onDialogClose = onDialogClose;
        return this;
    }
}
