package com.solrafen.snappii.testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrafen.snappii.ui.view.SView;

/** Finds what a form shows for a control of the config, as a user would find it on screen. */
public final class Controls {

    private Controls() {
    }

    /** The view (an SView) shown under root for the control with this id, or null. */
    public static View view(View root, String controlId) {
        if (root instanceof SView && controlId.equals(((SView<?>) root).getControlId())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), controlId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types text into the text field of the control with this id under root. */
    public static void type(View root, String controlId, String text) {
        editText(view(root, controlId)).setText(text);
    }

    private static EditText editText(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }
}
