/*
 * Builds a dialog from a layout and wires its send button and dismiss listener to the callback. It
 * then pins the window full-width at the bottom with the keyboard requested visible. A sent flag
 * shared by both listeners keeps a send from also being reported as a cancel.
 */
package com.gardavex.oxeplayer.edit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.edit.callback.DefaultEditorCallback;

/** A text box floating at the bottom of the screen, for typing a danmaku. */
public class FloatingInputBoxDialog {

    /** Opens the box; Send hands its text (not empty) on, any other way out is a cancel. */
    public static void openDefaultInputBox(Context context, final DefaultEditorCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.oxe_input_box);
        final EditText edit = dialog.findViewById(R.id.oxe_input_edit);
        // A one-element array lets both anonymous listeners read and write the same flag, which a
        // plain final local could not do.
        final boolean[] sent = {false};
        dialog.findViewById(R.id.oxe_input_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = edit.getText().toString().trim();
                // Whitespace-only input trims to empty and is ignored, so the box stays open and
                // nothing is reported.
                if (!content.isEmpty()) {
                    // This must be set before dismiss(), because dismissing runs the dismiss
                    // listener, which would otherwise call onCancel as well.
                    sent[0] = true;
                    dialog.dismiss();
                    callback.onSubmit(content);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!sent[0]) {
                    callback.onCancel();
                }
            }
        });
        // Only the keyboard mode needs the window; gravity and full-width layout make the box span
        // the bottom edge.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
