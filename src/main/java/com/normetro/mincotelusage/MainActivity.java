/*
 * Shows a broadband data usage summary fetched from a remote endpoint, using credentials kept in
 * row 1 of a local SQLite table with the password stored AES-encrypted. On creation the stored
 * credentials are loaded; if the launching link carries an encrypted query holding credentials,
 * those replace them and the credentials dialog opens. The floating button starts getUsage, or
 * opens the dialog when no username is set. getUsage fetches one comma-separated line on a worker
 * thread, derives averages and forecasts into string fields, then posts a UI update. The dialog
 * writes the entered credentials to row 1 and reloads them.
 */
package com.normetro.mincotelusage;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends AppCompatActivity {
    /**
     * Current credentials; an empty username is what makes the button open the dialog instead of
     * fetching.
     */
    String username = "";
    String password = "";
    /**
     * Written by the getUsage worker thread and read by its UI runnable; every number is kept as
     * text and reparsed with Double.parseDouble when needed.
     */
    String daysGone, dataRemaining, daysRemaining, usageAverageStart, usageAverageSoFar, usageAverageRemaining, allowance, usageForecast, planSpeed, largestMonth, usage, relativeRemaining, daysInMonth, downloadedToday, uploadedToday, totalToday;
    /**
     * Anchor view for snackbars raised from the worker thread; set in the click handler before
     * getUsage runs.
     */
    View cView;
    /**
     * unlimitedAllowance picks which layout branch the UI update fills; relativeIsPositive picks
     * the colour of the relative usage text.
     */
    Boolean validCreds = false, unlimitedAllowance = false, relativeIsPositive = false;
    private final String characterEncoding = "UTF-8";
    private final String cipherTransformation = "AES/CBC/PKCS5Padding";
    private final String aesEncryptionAlgorithm = "AES";
    /**
     * Replaced with a new adapter on every load, so it holds whichever helper was opened last.
     */
    private SQLiteAdapter mySQLiteAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Runs before the link handling so that credentials from a link override the stored ones.
        loadServer();


        Intent appLinkIntent = getIntent();
        // getData is null on a normal launch, so getQuery throws and the empty catch keeps the
        // stored credentials.
        Uri appLinkData = appLinkIntent.getData();

        try{
            // The decrypted text must read "user=...&pass=..." with user first. password is
            // assigned before username, so a missing second part throws before either field
            // changes.
            String de = decrypt(appLinkData.getQuery(),"LINK_KEY_PLACEHOLDER");
            String[] deca = de.split("&");
            password = deca[1].replace("pass=","");
            username = deca[0].replace("user=","");
            // The dialog fields are filled from the link values before changeServer re-reads the
            // stored row, so pressing OK is what saves the link credentials.
            changeServer();
        }catch (Exception e){}

        //App Button
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Checking Usage", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                try{
                    // Set before getUsage so the worker's snackbars have a view to attach to.
                    cView = view;
                    // No username yet, so the dialog is offered instead of a request that would
                    // send empty credentials.
                    if (username.length() < 1){
                        Toast.makeText(getApplicationContext(), "Please enter credentials first", Toast.LENGTH_SHORT).show();
                        changeServer();
                    }else{
                        // getUsage only starts a thread; network failures are handled inside it,
                        // and this catch exists only because of the method's declared IOException.
                        getUsage();
                    }

                } catch (IOException e) {

                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Runs the request on a new thread because Android forbids network access on the main thread.
     * All parsed values go into fields, and view changes are posted back with runOnUiThread.
     */
    void getUsage() throws IOException{
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                Boolean err = false;
                String result = "";
                // The base comes from the usage.api system property when set. Username and
                // password are appended as-is, without URL encoding.
                String link = System.getProperty("usage.api", "https://usageapi.telvio.example/") + "datausage.php?user=" + username + "&pass="+ password;
                try {
                    URL url = new URL(link);
                    InputStream istr = url.openStream();
                    DataInputStream dis = new DataInputStream(new BufferedInputStream(istr));
                    String inputLine = "";
                    // Lines are joined with no separator, so a multi-line reply becomes one string
                    // before it is split.
                    while ((inputLine = dis.readLine()) != null) {
                        result = result + inputLine;
                    }
                    dis.close();
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    err = true;
                }
                // Network failure: show a snackbar and skip parsing, leaving the previous values
                // on screen.
                if (err){
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Snackbar.make(cView, "Unable to reach Telvio", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        }
                    });
                }else{
                    // Only this exact reply marks the credentials invalid; any other body is
                    // parsed as data.
                    if(result.equals("wrong username or password")){
                        validCreds = false;
                    }else{
                        validCreds = true;
                        try {
                            // Expects at least eight fields in the order assigned below. A shorter
                            // reply throws ArrayIndexOutOfBoundsException, which the catch turns
                            // into a snackbar.
                            String[] breakdown = result.split(",");
                            usage = breakdown[0];
                            allowance = breakdown[1];
                            daysInMonth = breakdown[2];
                            daysGone = breakdown[3];
                            planSpeed = breakdown[4];
                            downloadedToday = breakdown[5];
                            uploadedToday = breakdown[6];
                            largestMonth = breakdown[7];

                            // Reset on each fetch because the field persists between requests.
                            unlimitedAllowance = false;
                            // For unlimited plans a per-day cap is chosen from the plan speed
                            // text, with later matches overriding earlier ones. The default is
                            // 1300, or 2550 for "250/25". Example: "50/20" with 30 days gives 650
                            // × 30, so allowance becomes "19500.0".
                            if (allowance.equals("unlimited")){
                                unlimitedAllowance = true;
                                String chuckedLimit;
                                if(planSpeed.contains("250/25")){
                                    chuckedLimit = "2550";
                                }else {
                                    chuckedLimit = "1300";
                                }

                                if(planSpeed.contains("100/40")){
                                    chuckedLimit = "1300";
                                }

                                if(planSpeed.contains("100/20")){
                                    chuckedLimit = "1100";
                                }

                                if(planSpeed.contains("50/20")){
                                    chuckedLimit = "650";
                                }

                                if(planSpeed.contains("25/5")){
                                    chuckedLimit = "325";
                                }

                                if(planSpeed.contains("12/1")){
                                    chuckedLimit = "162";
                                }
                                allowance = String.valueOf(Double.parseDouble(chuckedLimit) * Double.parseDouble(daysInMonth));
                            }
                            // Remaining data is allowance minus usage, e.g. 300 − 150 = "150.0",
                            // and is rounded to two places further down.
                            dataRemaining = String.valueOf(Double.parseDouble(allowance) - Double.parseDouble(usage));

                            // A positive day count is turned into a fraction by treating the
                            // current day as partly gone. Example: daysGone "10" at 18:00 gives 10
                            // − 1 + 18/24 = "9.75". A non-integer value throws
                            // NumberFormatException, which is caught below.
                            if(Integer.parseInt(daysGone)>0){
                                double getHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                daysGone = String.format(Locale.ROOT, "%.2f", Double.parseDouble(daysGone)-1+getHour/24);
                            }else{
                                double getHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                // With day 0 at midnight this gives "0.00", and the per-day
                                // divisions below then yield Infinity or NaN rather than an
                                // exception, because they use doubles.
                                daysGone = String.format(Locale.ROOT, "%.2f", Double.parseDouble(daysGone)+getHour/24);
                            }
                            // Values that get reparsed later are formatted with Locale.ROOT so the
                            // decimal point is '.'. Display-only values below use the default
                            // locale. Example: 30 − 9.75 = "20.25".
                            daysRemaining = String.format(Locale.ROOT, "%.2f", Double.parseDouble(daysInMonth) - Double.parseDouble(daysGone));
                            usageAverageStart = String.format(Locale.ROOT, "%.2f", Double.parseDouble(allowance) / Double.parseDouble(daysInMonth));
                            usageAverageSoFar = String.format("%.2f", Double.parseDouble(usage) / Double.parseDouble(daysGone));
                            usageForecast = String.format("%.2f", (Double.parseDouble(usage) / Double.parseDouble(daysGone)) * Double.parseDouble(daysInMonth));
                            usageAverageRemaining = String.format("%.2f", (Double.parseDouble(allowance)-Double.parseDouble(usage)) / ((Double.parseDouble(daysInMonth) - Double.parseDouble(daysGone))));
                            dataRemaining = String.format(Locale.ROOT, "%.2f", Double.parseDouble(dataRemaining));
                            // Compares the data left with what the starting daily average would
                            // need for the remaining days. Example: allowance 300 over 30 days
                            // gives 10/day; 150 − 10 × 20.25 = −52.50, so the result is negative.
                            // Exactly zero also counts as negative.
                            if(Double.parseDouble(dataRemaining) - (Double.parseDouble(usageAverageStart)*Double.parseDouble(daysRemaining)) > 0){
                                relativeIsPositive = true;
                                relativeRemaining = "+"+String.format("%.2f", Double.parseDouble(dataRemaining) - (Double.parseDouble(usageAverageStart)*Double.parseDouble(daysRemaining)));
                            }else {
                                relativeRemaining = String.format("%.2f", Double.parseDouble(dataRemaining) - (Double.parseDouble(usageAverageStart)*Double.parseDouble(daysRemaining)));
                                relativeIsPositive = false;
                            }

                            // Today's values come as "<amount> <unit>"
                            String downloadedAmount = downloadedToday.split(" ")[0];
                            String uploadedAmount = uploadedToday.split(" ")[0];
                            totalToday = String.format("%.2f", Double.parseDouble(downloadedAmount) + Double.parseDouble(uploadedAmount));
                        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar.make(cView, "Unexpected answer from Telvio", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                                }
                            });
                            // Returning skips the UI update, so the screen keeps the last good
                            // values.
                            return;
                        }
                    }

                    // Views may only be touched on the main thread, so all display work is posted
                    // here.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!validCreds){
                                Snackbar.make(cView, "Wrong username or password", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            }else{
                                // Unlimited plans have no data percentage, so both bars and the
                                // data text show the share of days remaining.
                                if (unlimitedAllowance){
                                    // Total block
                                    TextView tDU = findViewById(R.id.tv_data_used);
                                    tDU.setText(daysRemaining + " Days remaining");
                                    // Example: 9.75 of 30 days gone gives 100 − 32.5 = 67.5, and
                                    // intValue truncates this to 67 for the bars.
                                    Double percent = 100-(Double.parseDouble(daysGone)/Double.parseDouble(daysInMonth)*100);
                                    ProgressBar pBD = findViewById(R.id.pb_days_used);
                                    pBD.setProgress(percent.intValue());
                                    ProgressBar pBT = findViewById(R.id.pb_data_used);
                                    pBT.setProgress(percent.intValue());

                                    String pPercent = String.format("%.2f", percent);
                                    TextView tP = findViewById(R.id.tv_data_percent);
                                    tP.setText(pPercent + "% of days remaining");
                                    TextView tMA = findViewById(R.id.tv_monthly_allowance);
                                    tMA.setText("Unlimited GB");
                                } else {
                                    // Total block
                                    TextView tDU = findViewById(R.id.tv_data_used);
                                    tDU.setText(dataRemaining + " GB remaining");
                                    // Becomes negative once usage exceeds the allowance, e.g. 330
                                    // of 300 gives −10.
                                    Double percent = 100-(Double.parseDouble(usage)/Double.parseDouble(allowance)*100);
                                    ProgressBar pBT = findViewById(R.id.pb_data_used);
                                    pBT.setProgress(percent.intValue());

                                    String pPercent = String.format("%.2f", percent);
                                    TextView tP = findViewById(R.id.tv_data_percent);
                                    tP.setText(pPercent + "% of data remaining");
                                    // Days Block
                                    TextView tDsU = findViewById(R.id.tv_days_used);
                                    tDsU.setText(daysRemaining + " Days remaining");
                                    Double percentD = 100-(Double.parseDouble(daysGone)/Double.parseDouble(daysInMonth)*100);
                                    ProgressBar pBD = findViewById(R.id.pb_days_used);
                                    pBD.setProgress(percentD.intValue());
                                    String pPercentD = String.format("%.2f", percentD);
                                    TextView tPD = findViewById(R.id.tv_days_percent);
                                    tPD.setText(pPercentD + "% of days remaining");

                                    // Spare Data Block
                                    TextView tMA = findViewById(R.id.tv_monthly_allowance);
                                    tMA.setText(allowance + " GB");
                                }

                                // Always set these
                                TextView taS = findViewById(R.id.tv_average_start);
                                taS.setText(usageAverageStart + " GB");
                                TextView taH = findViewById(R.id.tv_average_so_far);
                                taH.setText(usageAverageSoFar + " GB");
                                TextView taR = findViewById(R.id.tv_average_rest);
                                taR.setText(usageAverageRemaining + " GB");
                                TextView tF = findViewById(R.id.tv_forecast);
                                tF.setText(usageForecast + " GB");
                                TextView tPS = findViewById(R.id.tv_plan_speed);
                                tPS.setText(planSpeed);
                                TextView tLM = findViewById(R.id.tv_largest_month);
                                tLM.setText(largestMonth + " GB");
                                TextView tTUs = findViewById(R.id.tv_total_usage);
                                tTUs.setText(usage + " GB");
                                TextView tTT = findViewById(R.id.tv_total_usage_today);
                                tTT.setText(totalToday + " GB");
                                TextView tDT = findViewById(R.id.tv_downloaded_today);
                                tDT.setText(downloadedToday);
                                TextView tUT = findViewById(R.id.tv_uploaded_today);
                                tUT.setText(uploadedToday);

                                TextView tRU = findViewById(R.id.tv_relative_usage);
                                tRU.setText(relativeRemaining + " GB");
                                // The colour follows the sign decided during parsing, not the
                                // text, so "+0.00" never appears; zero is shown uncoloured-sign
                                // and in the negative colour.
                                if(relativeIsPositive){
                                    tRU.setTextColor(getResources().getColor(R.color.colorRelativePositive));
                                }else {
                                    tRU.setTextColor(getResources().getColor(R.color.colorRelativeNegative));
                                }
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if(id == R.id.action_credentials){
            changeServer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads row 1 into username and password. Because _id is the primary key, the loop sees at
     * most one row.
     */
    void loadServer(){
        mySQLiteAdapter = new SQLiteAdapter(this);
        mySQLiteAdapter.openToRead();
        Cursor cursor = mySQLiteAdapter.readbyID("1");

        if(cursor.moveToFirst())
        {
            do
            {
                String rowId = cursor.getString(0);

                if(rowId.equals("1"))
                {
                    username = cursor.getString(1);
                    try {
                        // The stored value is Base64 ciphertext. When decryption fails, decrypt
                        // hands back its key argument instead of throwing, which the check below
                        // detects.
                        password = decrypt(cursor.getString(2),"STORE_KEY_PLACEHOLDER");
                    } catch (IOException | GeneralSecurityException e) {

                    }
                }

            }while(cursor.moveToNext());
        }
        // decrypt returns the key itself when decryption fails
        if (password.equals("STORE_KEY_PLACEHOLDER")){
            password = "";
        }
        cursor.close();

        mySQLiteAdapter.close();

    }

    /**
     * Builds the credentials dialog, prefilled with the current values, and on OK encrypts the
     * password and saves it to row 1. The same span object colours the title and both button
     * labels.
     */
    void changeServer(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.change_credentials);
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);
        SpannableStringBuilder sso = new SpannableStringBuilder("OK");
        SpannableStringBuilder ssc = new SpannableStringBuilder("Cancel");
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.whiteMaybe));
        ssb.setSpan(fcs, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sso.setSpan(fcs,0,sso.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssc.setSpan(fcs,0,ssc.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        alert.setTitle(ssb);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // LinearLayout margins are in pixels, so the spacing changes with screen density.
        layoutParams.topMargin = 20;
        layoutParams.leftMargin = 85;
        layoutParams.rightMargin = 85;

        TextView usernameLabel = new TextView(this);
        usernameLabel.setLayoutParams(layoutParams);
        usernameLabel.setText(getResources().getString(R.string.mincotel_username));
        usernameLabel.setTextColor(getResources().getColor(R.color.whiteMaybe));
        TextView passwordLabel = new TextView(this);
        passwordLabel.setLayoutParams(layoutParams);
        passwordLabel.setText(getResources().getString(R.string.mincotel_password));
        passwordLabel.setTextColor(getResources().getColor(R.color.whiteMaybe));
        final EditText input = new EditText(this);
        input.setLayoutParams(layoutParams);
        input.setTextColor(getResources().getColor(R.color.whiteMaybe));
        // The fields are filled from the in-memory values, which may have come from a link, before
        // the stored row is read back below.
        if(username.length() > 0)
            input.setText(username);

        final EditText inputPass = new EditText(this);
        inputPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        inputPass.setLayoutParams(layoutParams);
        inputPass.setTextColor(getResources().getColor(R.color.whiteMaybe));
        if(password.length() > 0)
            inputPass.setText(password);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(usernameLabel);
        container.addView(input);
        container.addView(passwordLabel);
        container.addView(inputPass);


        alert.setView(container);

        // Re-reads the stored row, so the in-memory credentials revert to the saved ones while the
        // dialog still shows the values it was built with.
        mySQLiteAdapter = new SQLiteAdapter(this);
        mySQLiteAdapter.openToRead();
        Cursor cursor = mySQLiteAdapter.readbyID("1");

        if(cursor.moveToFirst())
        {
            do
            {
                String rowId = cursor.getString(0);

                if(rowId.equals("1"))
                {
                    username = cursor.getString(1);
                    try {
                        password = decrypt(cursor.getString(2),"STORE_KEY_PLACEHOLDER");
                    } catch (GeneralSecurityException | IOException e) {

                    }
                }

            }while(cursor.moveToNext());
        }
        cursor.close();
        // decrypt returns the key itself when decryption fails
        if (password.equals("STORE_KEY_PLACEHOLDER")){
            password = "";
        }
        mySQLiteAdapter.close();


        alert.setPositiveButton(sso, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //save the new credentials

                String user = input.getText().toString();
                // Keeps only the part before the first '@', e.g. "name@domain" becomes "name".
                if(user.contains("@")){
                    user = user.substring(0, user.indexOf("@"));
                }
                String pashed = inputPass.getText().toString();
                try {
                    // If encryption fails, encrypt returns the key itself, which then gets stored;
                    // loadServer maps that value back to an empty password.
                    pashed = encrypt(pashed,"STORE_KEY_PLACEHOLDER");
                } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) { }
                //save and close
                mySQLiteAdapter.openToWrite();
                mySQLiteAdapter.updateServer("1",user,pashed);
                mySQLiteAdapter.close();
                loadServer();

            }
        });
        alert.setNegativeButton(ssc, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * Throws on a wrong key or corrupt input, usually as BadPaddingException from doFinal. The
     * string decrypt wrapper turns any such failure into its key return.
     */
    public byte[] decrypt(byte[] cipherText, byte[] key, byte[] initialVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec secretKey = new SecretKeySpec(key, aesEncryptionAlgorithm);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        cipherText = cipher.doFinal(cipherText);
        return cipherText;
    }
    /**
     * Unlike decrypt, any failure here returns the UTF-16LE bytes of a fixed message instead of
     * throwing, so callers receive bytes either way.
     */
    public byte[] encrypt(byte[] plainText, byte[] key, byte[] initialVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        try{
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            SecretKeySpec secretKey = new SecretKeySpec(key, aesEncryptionAlgorithm);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            plainText = cipher.doFinal(plainText);
            return plainText;
        }catch (Exception e){
            return "Invalid Text or Pass Phrase".getBytes(StandardCharsets.UTF_16LE);
        }
    }

    /**
     * Copies the key's UTF-8 bytes into a 16-byte array, giving an AES-128 key. A shorter key is
     * zero-padded and a longer one truncated; for example, a 5-byte key becomes those 5 bytes
     * followed by 11 zeros. The string wrappers use the same array as both key and IV.
     */
    private byte[] getKeyBytes(String key) throws UnsupportedEncodingException{
        try {
            byte[] keyBytes= new byte[16];
            byte[] parameterKeyBytes= key.getBytes(characterEncoding);
            System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
            return keyBytes;
        } catch (Exception e) {
            return null;
        }
    }

    public String encrypt(String plainText, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        try{
            byte[] plainTextbytes = plainText.getBytes(characterEncoding);
            byte[] keyBytes = getKeyBytes(key);
            // Base64.DEFAULT inserts line breaks and a trailing newline; Base64.decode in decrypt
            // accepts them.
            return Base64.encodeToString(encrypt(plainTextbytes,keyBytes, keyBytes), Base64.DEFAULT);
        }catch (Exception e){
            return key;
        }
    }

    public String decrypt(String encryptedText, String key) throws KeyException, GeneralSecurityException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        try{
            byte[] cipheredBytes = Base64.decode(encryptedText, Base64.DEFAULT);
            byte[] keyBytes = getKeyBytes(key);
            // A null or non-Base64 input, or a wrong key, lands in the catch, so the caller gets
            // the key string back.
            return new String(decrypt(cipheredBytes, keyBytes, keyBytes), characterEncoding);
        }catch (Exception e){
            return key;
        }
    }
}
