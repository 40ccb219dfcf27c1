package com.gardavex.oxeplayer.edit.callback;

/** What the floating input box tells when the user sends or dismisses it. */
public interface DefaultEditorCallback {
    /**
     * Gets the trimmed, non-empty text, after the box has been dismissed.
     */
    void onSubmit(String content);

    void onCancel();
}
