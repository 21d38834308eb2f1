package com.solrinix.genesis_core.model;

import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.view.BoldDialog;

/**
 * The base of every screen: a status dialog (dialogX) for work in the background, and the message
 * dialogs. Binding names the start screen that a fatal error goes back to.
 */
public class MyAppActivity extends AppCompatActivity {

    /** Told when a message dialog closes. */
    public interface DialogListenerCallback {
        void onClose();

        void onError(Throwable e);
    }

    public Dialog dialogX;
    private TextView lblStatus;
    private Class<?> startActivity;

    public void Binding(Class<?> startActivity) {
        this.startActivity = startActivity;
    }

    /** Makes the status dialog that StatusView shows. */
    public void loadStatus_Controls() {
        if (dialogX == null) {
            dialogX = new BoldDialog(this, Gravity.CENTER);
            dialogX.setContentView(R.layout.dialog_status);
            dialogX.setCancelable(false);
            lblStatus = dialogX.findViewById(R.id.txtStatus);
        }
    }

    public void StatusView(boolean visible, String message) {
        loadStatus_Controls();
        lblStatus.setText(message);
        if (!visible) {
            dialogX.dismiss();
        } else if (!isFinishing()) {
            dialogX.show();
        }
    }

    /** Shows the progress of work in the background; it may be called from any thread. */
    public void publishStatus(String message) {
        runOnUiThread(() -> {
            if (lblStatus != null) {
                lblStatus.setText(message);
            }
        });
    }

    private void MessageDialog(String title, String message, Runnable onClose) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        BoldDialog dialog = new BoldDialog(this, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.message)).setText(Html.fromHtml(String.valueOf(message), Html.FROM_HTML_MODE_LEGACY));
        dialog.findViewById(R.id.btnNo).setVisibility(View.GONE);
        Button btnOk = dialog.findViewById(R.id.btnYes);
        btnOk.setText("OK");
        btnOk.setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> onClose.run());
        dialog.show();
    }

    public void ErrorDialog(String message) {
        MessageDialog("Error", message, () -> { });
    }

    public void ErrorDialog(String message, DialogListenerCallback callback) {
        MessageDialog("Error", message, callback::onClose);
    }

    public void SuccessDialog(String message) {
        MessageDialog("Success", message, () -> { });
    }

    /** The account is locked or blocked: closing the message closes the screen unless canContinue. */
    public void BlockDialog(String message, boolean canContinue) {
        MessageDialog("Blocked", message, () -> {
            if (!canContinue) {
                finish();
            }
        });
    }

    /** Shows the error; with restart, closing it goes back to the start screen that Binding named. */
    public void FatalError(String code, String message, boolean restart) {
        MessageDialog("Error " + code, message, () -> {
            if (restart && startActivity != null) {
                startActivity(new Intent(this, startActivity));
                finish();
            }
        });
    }

    public void FatalError(String code, String message) {
        FatalError(code, message, false);
    }

    public void FatalError(String message, boolean restart) {
        FatalError("", message, restart);
    }
}
