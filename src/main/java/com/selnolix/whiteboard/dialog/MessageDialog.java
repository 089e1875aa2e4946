/*
 * Shows a message with "sure" and "cancel" buttons. Each button dismisses the dialog and then runs
 * its optional listener. setMessage works before or after the dialog is created: the text is kept
 * in a field and applied in onCreate, or applied at once if the view already exists. The
 * visibility and button-text setters use views looked up in onCreate, so they need the dialog to
 * have been created first.
 */
package com.selnolix.whiteboard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnolix.tvapp.R;

public class MessageDialog extends Dialog {
    private TextView textViewMessage;
    private Button buttonSure;
    private Button buttonCancel;

    /**
     * Either listener may be null; its button still dismisses the dialog.
     */
    private View.OnClickListener sureClickListener;
    private View.OnClickListener cancelClickListener;

    private String message;

    public MessageDialog(@NonNull Context context) {
        super(context, R.style.choosebgdialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog);

        textViewMessage = (TextView) findViewById(R.id.textview_message);
        buttonSure = (Button) findViewById(R.id.button_sure);
        buttonCancel = (Button) findViewById(R.id.button_cancel);

        buttonSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (sureClickListener != null) {
                    sureClickListener.onClick(view);
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(view);
                }
            }
        });

        // Applies a message stored by setMessage before the views existed.
        textViewMessage.setText(message);
    }

    public void setOnSureExitClickListener(View.OnClickListener listener) {
        sureClickListener = listener;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelClickListener = listener;
    }

    /**
     * Always stores the text so a later onCreate can show it, and also updates the view when it
     * already exists.
     */
    public void setMessage(String message) {
        if (textViewMessage == null) {
            this.message = message;
        } else {
            this.message = message;
            textViewMessage.setText(this.message);
        }
    }

    /**
     * Index 0 selects the cancel button and any other value selects the sure button. GONE hides
     * the button and also frees its layout space.
     */
    public void setButtonVisible(int buttonIndex, boolean isVisible) {
        if (buttonIndex == 0) {
            if (isVisible) {
                buttonCancel.setVisibility(View.VISIBLE);
            } else {
                buttonCancel.setVisibility(View.GONE);
            }
        } else {
            if (isVisible) {
                buttonSure.setVisibility(View.VISIBLE);
            } else {
                buttonSure.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both text setters need onCreate to have run, because the button fields are null until then.
     */
    public void setCancelText(String name) {
        buttonCancel.setText(name);
    }

    public void setSureText(String name) {
        buttonSure.setText(name);
    }
}
