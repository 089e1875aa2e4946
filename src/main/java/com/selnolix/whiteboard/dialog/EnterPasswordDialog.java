/*
 * Shows a password prompt with confirm and cancel buttons. Confirm dismisses the dialog and then
 * calls the listener set through setOnSureClickListener, which can read the entry with
 * getPassword. Cancel clears the field before dismissing. The field is also cleared on every show,
 * so no earlier entry carries over.
 */
package com.selnolix.whiteboard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnolix.tvapp.R;

public class EnterPasswordDialog extends Dialog {

  private Button buttonSure, buttonCancel;
  private EditText editTextPassword;
  /**
   * Optional; when it is null, confirm only dismisses.
   */
  private View.OnClickListener onSureClickListener;

  public EnterPasswordDialog(@NonNull Context context) {
    super(context, R.style.choosebgdialog);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.enterpassword_dialog);
    buttonSure = (Button) findViewById(R.id.button_sure);
    buttonCancel = (Button) findViewById(R.id.button_cancel);
    // Dismisses first, so the listener runs with the dialog closed but the text still in the field
    // for getPassword.
    buttonSure.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
        if (onSureClickListener != null) {
          onSureClickListener.onClick(v);
        }
      }
    });
    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        editTextPassword.setText("");
        dismiss();
      }
    });
    // Looked up after the click handlers are set; those handlers read it only on a click, by which
    // time it is assigned.
    editTextPassword = (EditText) findViewById(R.id.edittext_password);
  }

  public void setOnSureClickListener(View.OnClickListener onSureClickListener) {
    this.onSureClickListener = onSureClickListener;
  }



  /**
   * Looks up the title view on each call, so the content view set in onCreate must exist; the
   * title stays hidden until this runs.
   */
  public void setTitleText(String title){
    TextView textView = (TextView) findViewById(R.id.textview_title);
    textView.setText(title);
    textView.setVisibility(View.VISIBLE);
  }

  /**
   * Uses the button found in onCreate, so call it only after the dialog has been created.
   */
  public void setButtonCancelText(String buttonCancelText){
    buttonCancel.setText(buttonCancelText);
  }

  @Override
  public void show() {
    // Clears after super.show, because the first show runs onCreate, and editTextPassword is null
    // before that.
    super.show();
    editTextPassword.setText("");
  }

  public String getPassword(){
    return editTextPassword.getEditableText().toString();
  }
}
