package com.telvolia.bleepaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.telvolia.bleepaper.config.SystemConfig;

/**
 * Sign-in screen, started after signing out (TemplateFragment). A successful sign-in names the
 * user folder after the email, opens MainActivity and closes this screen.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        Button btnSignIn = findViewById(R.id.btnSignIn);

        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                signIn();
            }
        });
    }

    private void signIn() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        // The screen stays open on failure, so the user can correct the fields.
        if (!FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)) {
            Toast.makeText(this, R.string.sign_in_failure, Toast.LENGTH_SHORT).show();
            return;
        }

        // "abc@xyz.com" gives the folders "abc" and "abc_template".
        SystemConfig.getInstance().setUserDir(email);

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // Finishing keeps Back in MainActivity from returning to the sign-in screen.
        finish();
    }
}
