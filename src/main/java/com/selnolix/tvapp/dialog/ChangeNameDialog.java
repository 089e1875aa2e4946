/*
 * Lets the user type a new name. The layout is set and the views are found in the constructor, so
 * setOnSureClick and getInputText work before the dialog is shown. Cancel dismisses through
 * onClick. What the sure button does depends entirely on the listener passed to setOnSureClick.
 * getInputText returns the typed text with surrounding whitespace trimmed.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selnolix.tvapp.R;

public class ChangeNameDialog extends Dialog implements View.OnClickListener {
    private Button sure_change;
    private Button cancel_change;
    private EditText edit_change_name;

    public ChangeNameDialog(@NonNull Context context) {
        super(context);
        initView();

    }

    private void initView() {
        setContentView(R.layout.dialog_change_terminal_name);
        sure_change = (Button) this.findViewById(R.id.button_surechange);
        cancel_change = (Button) this.findViewById(R.id.button_cancelchange);
        cancel_change.setOnClickListener(this);
        edit_change_name = (EditText) this.findViewById(R.id.edit_change_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onClick(View view) {
        // initView registers this listener only on the cancel button, so the first branch runs
        // only if a caller passes this dialog to setOnSureClick.
        if (view.getId() == R.id.button_surechange) {
            dismiss();

        } else if (view.getId() == R.id.button_cancelchange) {
            dismiss();
        }
    }

    /**
     * The given listener is the sure button's only handler, so any dismissing is left to it.
     */
    public void setOnSureClick(View.OnClickListener onClickListener) {
        sure_change.setOnClickListener(onClickListener);
    }

    public String getInputText() {
        return edit_change_name.getText().toString().trim();
    }
}
