package fr.seldator.ebanking.activity;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fr.seldator.ebanking.utils.CommunClass;

/**
 * Base of every screen: with the lock on and a password set, asks the password when the screen
 * resumes after more than 10 s away.
 */
public class EBankingActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // The application context, so the shared instance holds no screen.
        final CommunClass commun = CommunClass.getInstance(getApplicationContext());
        if (commun.askPassword()) {
            // Cleared only by a correct password, below.
            commun.setShowing(true);
            final EditText password = new EditText(this);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Not cancelable, so Back or a touch outside can't close it.
            final AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle("Mot de passe")
                    .setView(password)
                    .setCancelable(false)
                    .setPositiveButton("Valider", null)
                    .show();
            // Set after show() so that a wrong password keeps the dialog, and the screen, locked.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commun.controlePassword(password.getText().toString())) {
                        commun.setShowing(false);
                        d.dismiss();
                    } else {
                        Toast.makeText(EBankingActivity.this, "Mot de passe incorrect!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every screen extends this class, so every pause reaches CommunClass.
        CommunClass.getInstance(getApplicationContext()).onPause();
    }
}
