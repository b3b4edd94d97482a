/*
 * Gates access to MainActivity behind a password read from the connected device. onCreate hides
 * the form and sends command 9C00 on a background thread, keeping the last eight hex characters of
 * the reply as the expected password. If Globlas already marks the device unlocked, the screen
 * goes straight on; otherwise the form is shown. A matching entry marks the device unlocked and
 * opens MainActivity, and any other entry disconnects and closes the screen.
 */
package net.galrorex.vervve.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;

public class PasswordActivity extends Activity {

    private Button btnCheckPassword;
    private TextView tvHeader;
    private TextView tvText;
    private EditText etPassword;

    /**
     * Keeps this value until the device reply arrives, and the form stays hidden until then, so no
     * entry is ever checked against it.
     */
    private String pwd = "notset";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        assignViews();

        // Invisible views take no clicks, so the button cannot be pressed before pwd is set.
        hideAll();

        // The serial round trip waits for the device, so it runs off the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    byte[] bdata = BTC.rw("9C00");
                    String tvSerialText = H.longToHex(H.byteArrayToLong(bdata));
                    // Needs at least eight characters; for a twelve-character string such as
                    // "0000ABCD1234", only "ABCD1234" is kept.
                    pwd = tvSerialText.substring(tvSerialText.length()-8);

                    // Views may only be touched on the UI thread, so the branch is posted back
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isDeviceUnlocked()){
                                connect();
                            }else{
                                showAll();
                            }
                        }
                    });
                }catch(InterruptedException e){
                    e.printStackTrace();
                    // BTC.rw throws this when the device does not answer within the queue timeout.
                    disconnect();
                }
            }
        });

    }

    private void connect(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void disconnect(){
        try{
            // Command 120000 goes out before the link drops; a failure to send is only logged, so
            // the connection is still closed.
            BTC.rw("120000");
        }catch (Exception ex){
            H.d(ex.getMessage());
        }
        BTC.btGatt.disconnect();
        BTC.btGatt.close();
        finish();
    }

    private boolean isDeviceUnlocked(){
        return Globlas.isDeviceUnlocked(this, Globlas.deviceId);
    }

    private boolean checkPassword(String entered){
        // Exact, case-sensitive match.
        return pwd.equals(entered);
    }

    private void setVisibility(int visibility){
        btnCheckPassword.setVisibility(visibility);
        tvHeader.setVisibility(visibility);
        tvText.setVisibility(visibility);
        etPassword.setVisibility(visibility);
    }

    private void hideAll(){
        setVisibility(View.INVISIBLE);
    }

    private void showAll(){
        setVisibility(View.VISIBLE);
    }

    private void assignViews(){
        btnCheckPassword = findViewById(R.id.btnCheckPassword);
        btnCheckPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean pwdCorrect = checkPassword(etPassword.getText().toString());
                if(pwdCorrect){
                    // Recording the unlock lets a later visit skip the form through
                    // isDeviceUnlocked.
                    Globlas.setDeviceUnlocked(PasswordActivity.this, Globlas.deviceId);
                    connect();
                }else{
                    disconnect();
                }

            }
        });

        tvHeader = findViewById(R.id.tvPasswordHeader);
        tvText = findViewById(R.id.tvPasswordText);
        etPassword = findViewById(R.id.etPassword);
    }
}
