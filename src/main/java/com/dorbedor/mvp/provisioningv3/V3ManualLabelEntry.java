/*
 * Shows a dialog with three fields (environment, SSID and label code) and either hands a
 * SetupInput built from them, with the caller's attempt id, to the listener, or rejects the plugin
 * call. The cancel paths notify the listener first and then reject with CODE_ENTRY_CANCELLED. The
 * OK path calls the listener only when SetupInput.fromManual succeeds; any exception from it
 * rejects with LABEL_INVALID and the listener hears nothing.
 */
package com.dorbedor.mvp.provisioningv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.getcapacitor.PluginCall;

import java.util.Locale;

final class V3ManualLabelEntry {
    /**
     * For each dialog at most one of these is called, and neither is called when building the
     * input throws.
     */
    interface Listener {
        void onAccepted(SetupInput setup);
        void onCancelled();
    }

    private V3ManualLabelEntry() {}

    /**
     * Builds the manual entry dialog. A Cancel tap, the back button or a tap outside reports to the
     * listener and then rejects the call. Every other outcome goes through the OK handler.
     */
    static void show(Activity activity, PluginCall call, String attemptId, Listener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText env = input(activity, "Entorno");
        EditText ssid = input(activity, "SSID NODO-V3-…");
        EditText code = input(activity, "Código de etiqueta");
        // The password variation masks the label code as it is typed, like a password field.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(env);
        layout.addView(ssid);
        layout.addView(code);
        new AlertDialog.Builder(activity)
            .setTitle("Introducir código V3")
            .setView(layout)
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
            .setOnCancelListener(dialog -> {
                listener.onCancelled();
                call.reject("CODE_ENTRY_CANCELLED");
            })
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                try {
                    // The suffix is the SSID with every "NODO-V3-" removed and lower-cased, e.g.
                    // "NODO-V3-AB12" gives "ab12"; text without the prefix is only lower-cased.
                    String suffix = ssid.getText().toString().replace("NODO-V3-", "").toLowerCase(Locale.ROOT);
                    SetupInput setup = SetupInput.fromManual(
                        suffix,
                        env.getText().toString(),
                        ssid.getText().toString(),
                        code.getText().toString(),
                        attemptId
                    );
                    listener.onAccepted(setup);
                } catch (Exception exception) {
                    // The dialog is already dismissed by the OK tap, so this rejection ends the
                    // flow without reaching onCancelled.
                    call.reject("LABEL_INVALID");
                }
            })
            .show();
    }

    private static EditText input(Activity activity, String hint) {
        EditText value = new EditText(activity);
        value.setHint(hint);
        return value;
    }
}
