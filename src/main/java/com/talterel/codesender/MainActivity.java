package com.talterel.codesender;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.PermissionToken;
import com.talterel.codesender.models.ModelUser;
import com.splunk.mint.Mint;

/**
 * Main screen: code field and send button, clipboard and SMS switches, sign-in card or signed-in
 * UI, and cards for the extension, new version and stand-alone download.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Keys in the "preferences" file. Public, so other classes can read the same flags.
     */
    public final static String SWITCH_CPB_ENABLED = "SWITCH_CPB_ENABLED";
    public final static String SWITCH_SMS_ENABLED = "SWITCH_SMS_ENABLED";

    /**
     * Created with the activity on the UI thread, so the delayed re-enable of the send button runs
     * there.
     */
    private Handler handler = new Handler();
    private AppCompatButton custom_code_btn;
    private FontTextView custom_code_text,autodetect_clipboard_label;
    private RelativeLayout custom_send;
    private SwitchCompat switch1Clipboard, switch2SMS;
    private FontTextView helpTextBottom;
    private View permissionsCardView, notifyStandAloneCardView, extensionCardView, newVersionCardView;
    private FontTextView newVersionButton;
    private DatabaseReference mDatabase;
    private CardView signInCard;
    private FirebaseAuth mAuth;

    /**
     * Only user taps are persisted. The programmatic setChecked calls in onCreate also reach this
     * listener, but isPressed() is false then, so nothing is written.
     */
    private CompoundButton.OnCheckedChangeListener switch1ClipboardListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.isPressed()) {
                // commit() writes synchronously, so the flag is stored before
                // CodeClipboardManager.startOrStopWatching is called.
                getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean(SWITCH_CPB_ENABLED, b).commit();
                CodeClipboardManager.startOrStopWatching(getApplicationContext());
                updateHelpTextBottom(b);
            }
        }
    };

    private  CompoundButton.OnCheckedChangeListener switch2SMSListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.isPressed()) {
                // A tap never leaves this switch on: it is reverted and the stand-alone download
                // dialog is shown instead.
                compoundButton.setChecked(false);
                showGooglePlayNoSMSVersion();
            } else if ( compoundButton.isPressed()) {
                getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean(SWITCH_SMS_ENABLED, b).commit();
            }
        }
    };

    private void updateHelpTextBottom(boolean clipboardOn) {
        helpTextBottom.setText(getString((clipboardOn) ? R.string.serviceInfoOn : R.string.serviceInfoOff));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session starts before any view is built.
        Mint.initAndStartSession(this.getApplication(), "MINT_API_KEY");

        setContentView(R.layout.activity_main);
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Hidden until updateLoginUI finds a signed-in user.
        findViewById(R.id.loggedInUI).setVisibility(View.GONE);

        autodetect_clipboard_label = findViewById(R.id.autodetect_clipboard_label);
        custom_code_text = findViewById(R.id.custom_code_text);
        custom_code_btn = findViewById(R.id.custom_code_btn);
        custom_code_btn.setOnClickListener(custom_code_btn_clickListener);
        // Send stays disabled with the accent tint until updateLoginUI enables it and tints it
        // lightGreen.
        custom_code_btn.setEnabled(false);
        ViewCompat.setBackgroundTintList(custom_code_btn, ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));

        // Defaults to true when the key was never stored.
        boolean valueSwitchCPB = getSharedPreferences("preferences", MODE_PRIVATE).getBoolean(SWITCH_CPB_ENABLED, true);
        switch1Clipboard = findViewById(R.id.switch1Clipboard);
        switch1Clipboard.setOnCheckedChangeListener(switch1ClipboardListener);
        switch1Clipboard.setChecked(valueSwitchCPB);

        switch2SMS = findViewById(R.id.switch2SMS);
        switch2SMS.setOnCheckedChangeListener(switch2SMSListener);
        boolean smsenabled = getSharedPreferences("preferences", MODE_PRIVATE).getBoolean(SWITCH_SMS_ENABLED, true);
        // The switch always ends unchecked, whatever was stored. Neither call writes the
        // preference, because the switch is not pressed.
        switch2SMS.setChecked(smsenabled);
        switch2SMS.setChecked(false);

        helpTextBottom = findViewById(R.id.helpTextBottom);
        updateHelpTextBottom(valueSwitchCPB);

        extensionCardView = findViewById(R.id.extensionCardView);
        extensionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openExtensionUrl(null);
            }
        });
        //Show extension card only if logged in
        extensionCardView.setVisibility(View.GONE);

        newVersionCardView = findViewById(R.id.newVersionCardView);

        newVersionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDownloadSite(null);
            }
        });
        // Shown only when CheckNewAppVersion reports an update.
        newVersionCardView.setVisibility(View.GONE);

        custom_send = findViewById(R.id.custom_send);
        custom_send.setVisibility(View.GONE);

        permissionsCardView = findViewById(R.id.permissionsCardView);
        permissionsCardView.setVisibility(View.GONE);
        notifyStandAloneCardView = findViewById(R.id.notifyStandAloneCardView);
        notifyStandAloneCardView.setVisibility(View.GONE);

        notifyStandAloneCardView.setVisibility(View.VISIBLE);
        notifyStandAloneCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDownloadSite(null);
            }
        });

        mAuth = FirebaseAuth.getInstance();

        // The ID token is required because firebaseAuthWithGoogle builds the Firebase credential
        // from it. Without requestIdToken, getIdToken() returns null.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestId()
                .build();

        signInCard = findViewById(R.id.loginCardView);

        // Must exist before updateLoginUI, whose sign-in card click uses it.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        updateLoginUI(mAuth, null);

        //Check for extension
        checkForExtension();
        //Check the web for a newer app version
        CheckNewAppVersion cnav = new CheckNewAppVersion("com.talterel.codesender", StaticTools.getPackageVersionName(this), new CheckNewAppVersion.Listener() {
            @Override
            public void result(boolean updateAvailable) {
                if (updateAvailable) {
                    // The result may arrive off the UI thread, so the visibility change is posted
                    // to it.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            newVersionCardView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
        cnav.execute();

        //Remove Google Play version on phone
        StaticTools.checkRemovePlayVersion(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every return to the foreground.
        CodeClipboardManager.startOrStopWatching(getApplicationContext());
        String detectedSMSCode = StaticTools.getLatestSMSCodeIfExists(getApplicationContext());
        // Both start hidden and are shown only when a code is found. The clipboard code is checked
        // second, so when both exist it replaces the SMS code in the field.
        autodetect_clipboard_label.setVisibility(View.GONE);
        custom_send.setVisibility(View.GONE);
        // Expects a non-null string; empty means no code.
        if (detectedSMSCode.length()>0) {
            autodetect_clipboard_label.setVisibility(View.VISIBLE);
            autodetect_clipboard_label.setText((StaticTools.isNotThePreviousAgain(getApplicationContext(), detectedSMSCode)) ? R.string.autodetected_password_sms : R.string.autodetected_password_retry);
            custom_code_text.setText(detectedSMSCode);
            custom_send.setVisibility(View.VISIBLE);
        }
        String pending = CodeClipboardManager.getPotentialMemoryCode(this);
        if (pending.length() > 0) {
            autodetect_clipboard_label.setVisibility(View.VISIBLE);
            autodetect_clipboard_label.setText((StaticTools.isNotThePreviousAgain(getApplicationContext(), pending)) ? R.string.autodetected_password_clipboard : R.string.autodetected_password_retry);
            custom_code_text.setText(pending);
            custom_send.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener custom_code_btn_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String capturedText = custom_code_text.getText().toString();
            // Only text of 3 or more characters is sent: "12" is ignored, "123" is sent.
            if ((capturedText != null) && (capturedText.length() > 2)) {
                // For 3000 ms after a send the button is disabled and accent-tinted, so repeated
                // taps do nothing. After that it is re-enabled and tinted lightGreen.
                custom_code_btn.setEnabled(false);
                ViewCompat.setBackgroundTintList(custom_code_btn, ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        custom_code_btn.setEnabled(true);
                        ViewCompat.setBackgroundTintList(custom_code_btn, ColorStateList.valueOf(getResources().getColor(R.color.lightGreen)));
                    }
                }, 3000);
                StaticTools.makeNetworkRequest(getApplicationContext(), capturedText);
            }
        }
    };

    private void showGooglePlayNoSMSVersion() {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.stand_alone_text));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.download),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openDownloadSite(null);
                    }
                });
        alertDialog.show();
    }

    //sign in stuff
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Matched in onActivityResult to recognise the sign-in result.
     */
    private int RC_SIGN_IN = 534;


    /**
     * Signed in requires both a Firebase user and a cached emailmd5. If either is missing, the
     * sign-in card is shown. The user parameter is not read.
     */
    private void updateLoginUI(FirebaseAuth mAuth, FirebaseUser user) {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        String cachedEmailFromPreferences = getSharedPreferences("preferences", MODE_PRIVATE).getString("emailmd5", null);
        if ((currentUser != null) && (cachedEmailFromPreferences != null)) {
            signInCard.setVisibility(View.GONE);
            custom_code_btn.setEnabled(true);
            findViewById(R.id.loggedInUI).setVisibility(View.VISIBLE);
            ViewCompat.setBackgroundTintList(custom_code_btn, ColorStateList.valueOf(getResources().getColor(R.color.lightGreen)));
            updateLoggedInUICard(currentUser);
        } else {
            //Not logged in -> show the sign-in card
            signInCard.setVisibility(View.VISIBLE);
            custom_code_btn.setEnabled(false);
            ViewCompat.setBackgroundTintList(custom_code_btn, ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            StaticTools.log("User is not logged in");
            // Reattached on every call while signed out.
            signInCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });
            // Default avatar while signed out.
            Glide
                    .with(this)
                    .load(getResources().getDrawable(R.drawable.user))
                    .into(((ImageView) findViewById(R.id.loggedInImage)));
            findViewById(R.id.loggedInUI).setVisibility(View.GONE);
        }
    }

    private void updateLoggedInUICard(FirebaseUser currentUser) {
        Glide
                .with(this)
                .load(currentUser.getPhotoUrl())
                .into(((ImageView) findViewById(R.id.loggedInImage)));
    }

    /**
     * The node key is the salted MD5 of the email, so the same email always maps to the same node.
     * apply() updates the in-memory preferences at once, so checkForExtension below already sees
     * the key.
     */
    private void registerOrUpdateUser(FirebaseUser currentUser) {
        final ModelUser mUser = new ModelUser(currentUser.getUid(), currentUser.getEmail());
        final String saltedMd5 = StaticTools.md5(currentUser.getEmail() + "SALT_PLACEHOLDER");
        getSharedPreferences("preferences", MODE_PRIVATE).edit().putString("emailmd5", saltedMd5).apply();

        mDatabase.child("users").child(saltedMd5).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Creates the record only when absent. An existing record is never overwritten.
                if (dataSnapshot.getValue() == null) {
                    mDatabase.child("users/" + saltedMd5).setValue(mUser);
                } else {
                    StaticTools.log("user exists already");
                }
            }

            // Read errors are ignored.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Check for extension
        checkForExtension();

    }

    private void checkForExtension() {

        String emailmd5 = getSharedPreferences("preferences", MODE_PRIVATE).getString("emailmd5", null);
        if (emailmd5 != null) {
            DatabaseReference emailRef = mDatabase.child("users").child(emailmd5).child("extensionEnabled");
            // Persistent listener: it fires now and on every later change. Each call registers
            // another one.
            emailRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        // Assumes the stored value is a Boolean. Any other type throws
                        // ClassCastException here.
                        boolean extensionEnabled = (boolean) dataSnapshot.getValue();
                        updateExtensionCardViewUI(extensionEnabled);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }


    private void updateExtensionCardViewUI(final boolean extensionEnabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The card invites installing the extension, so it is hidden once the extension is
                // enabled.
                extensionCardView.setVisibility((extensionEnabled) ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when sign-in fails or is cancelled. That is only logged, and
                // the UI stays signed out.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                StaticTools.log("Google sign in failed " + e.getMessage());
            }

        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        StaticTools.log("firebaseAuthWithGoogle:" + acct.getId());

        // Only the ID token is used; no access token.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            StaticTools.log("signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            // Must run before updateLoginUI, which requires the emailmd5 this
                            // stores.
                            registerOrUpdateUser(user);
                            updateLoginUI(mAuth, user);
                        } else {
                            // Sign in failed, log the error
                            StaticTools.log("signInWithCredential:failure" + task.getException());
                        }
                    }
                });
    }

    /**
     * Exceptions such as no activity to handle the link are swallowed. The View parameter allows
     * use as a layout onClick handler.
     */
    public void openExtensionUrl(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chrome.google.com/webstore/detail/code-sender/djjophdaemcafajdpmbhfneamdmhhnkl"));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void openDownloadSite(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/download.html"));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The request continues only through the enable button. The dialog has no decline button.
     */
    public void showPermissionRationale(final PermissionToken token) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.permissions_text))
                .setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        token.continuePermissionRequest();
                    }
                })
                .show();
    }

    public void showUserInfoDialog(View view) {
        FirebaseUser user = mAuth.getCurrentUser();
        // Signed out: only reveal the sign-in card.
        if (user == null) {
            signInCard.setVisibility(View.VISIBLE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
            View view2 = getLayoutInflater().inflate(R.layout.userinfo, null);
            TextView nameView = view2.findViewById(R.id.loggedInName);
            nameView.setText(user.getDisplayName() + "\n" + user.getEmail());

            Glide
                    .with(this)
                    .load(user.getPhotoUrl())
                    .into(((ImageView) view2.findViewById(R.id.loggedInImage)));

            AlertDialog dialog = builder.setView(view2).setTitle(getString(R.string.app_name)).setNegativeButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
                    AlertDialog dialog2 = builder2.setMessage(getString(R.string.surelogout)).setPositiveButton(getString(R.string.logout), logoutClickListener)
                            .setNegativeButton("No", logoutClickListener).create();
                    // A window feature must be requested before show() creates the content.
                    dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog2.show();
                    // getButton returns the buttons only after show(), so the colors are set
                    // afterwards.
                    Button nbutton = dialog2.getButton(AlertDialog.BUTTON_NEGATIVE);
                    nbutton.setTextColor(getResources().getColor(R.color.lightGreen));
                    Button nbutton2 = dialog2.getButton(AlertDialog.BUTTON_POSITIVE);
                    nbutton2.setTextColor(getResources().getColor(R.color.lightGreen));
                }
            }).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            Button nbutton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            nbutton.setTextColor(getResources().getColor(R.color.lightGreen));
            Button nbutton2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            nbutton2.setTextColor(getResources().getColor(R.color.lightGreen));
        }
    }

    /**
     * Shared by both confirm buttons. Only the positive button signs out.
     */
    private DialogInterface.OnClickListener logoutClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    mAuth.signOut();
                    // A null value removes the key, so updateLoginUI then sees no cached email.
                    MainActivity.this.getSharedPreferences("preferences", MODE_PRIVATE).edit().putString("emailmd5", null).commit();
                    updateLoginUI(mAuth,null);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };
}
