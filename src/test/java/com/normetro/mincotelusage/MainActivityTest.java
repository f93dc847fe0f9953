/*
 * Robolectric tests for the activity's credentials flow, from the options menu and from app links.
 * start builds and settles the activity, enterCredentials drives the menu's dialog, and storedRow
 * reads record "1" back through SQLiteAdapter. The database keeps its state across starts within a
 * test, so a second start is how persistence and decryption are checked. The tests cover OK
 * storing the user and an encrypted password, Cancel storing nothing, an encrypted link prefilling
 * the dialog, and an unreadable link leaving the stored credentials in use.
 */
package com.normetro.mincotelusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs anything posted during startup, such as a dialog opened from a link, so callers see
        // the settled screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static EditText field(AlertDialog dialog, int index) {
        // The dialog's custom view holds one LinearLayout. The tests treat its children 1 and 3 as
        // the user and password fields, so a change in that child order makes these casts fail.
        LinearLayout container = (LinearLayout) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        return (EditText) container.getChildAt(index);
    }

    /** Opens the credentials dialog from the menu, types into it and presses the button. */
    static void enterCredentials(MainActivity activity, String user, String pass, int button) {
        shadowOf(activity).clickMenuItem(R.id.action_credentials);
        // The most recent dialog is taken, so it must be the one the menu click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog, 1).setText(user);
        field(dialog, 3).setText(pass);
        dialog.getButton(button).performClick();
        // Idling lets the button's handlers finish before the caller reads the database or starts
        // the activity again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String[] storedRow(MainActivity activity) {
        // Record "1" is read as user (column 1) and stored password (column 2).
        // cancelStoresNothing shows that this row exists, with an empty user, even when nothing
        // has been saved.
        SQLiteAdapter adapter = new SQLiteAdapter(activity).openToRead();
        Cursor cursor = adapter.readbyID("1");
        assertTrue(cursor.moveToFirst());
        String[] row = {cursor.getString(1), cursor.getString(2)};
        adapter.close();
        return row;
    }

    @Test
    public void startsWithItsLayoutAndMenuAndEmptyCredentials() {
        MainActivity activity = start(new Intent());
        int[] views = {R.id.fab, R.id.tv_data_used, R.id.tv_data_percent, R.id.tv_monthly_allowance, R.id.tv_days_used,
                R.id.tv_days_percent, R.id.tv_average_start, R.id.tv_average_so_far, R.id.tv_average_rest, R.id.tv_forecast,
                R.id.tv_plan_speed, R.id.tv_largest_month, R.id.tv_total_usage, R.id.tv_total_usage_today,
                R.id.tv_downloaded_today, R.id.tv_uploaded_today, R.id.tv_relative_usage, R.id.pb_data_used, R.id.pb_days_used};
        for (int id : views) {
            // The resource entry name is the failure message, so a failing run names the missing
            // view.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertNotNull(actionBar.getMenu().findItem(R.id.action_credentials));
        assertEquals("", activity.username);
        assertEquals("", activity.password);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void okStoresTheUserAndEncryptedPasswordForTheNextStart() {
        MainActivity activity = start(new Intent());
        enterCredentials(activity, "jane@mincotel", "secret1", DialogInterface.BUTTON_POSITIVE);
        String[] row = storedRow(activity);
        // Only the part of the typed user before the at sign is stored: "jane@mincotel" becomes
        // "jane".
        assertEquals("jane", row[0]);
        // The stored password must not contain the plain text. The restart below shows that it
        // still decrypts back to "secret1".
        assertFalse(row[1].contains("secret1"));
        MainActivity restarted = start(new Intent());
        assertEquals("jane", restarted.username);
        assertEquals("secret1", restarted.password);
        shadowOf(restarted).clickMenuItem(R.id.action_credentials);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("jane", field(dialog, 1).getText().toString());
        assertEquals("secret1", field(dialog, 3).getText().toString());
    }

    @Test
    public void cancelStoresNothing() {
        MainActivity activity = start(new Intent());
        enterCredentials(activity, "jane", "secret1", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", storedRow(activity)[0]);
        assertEquals("", start(new Intent()).username);
    }

    @Test
    public void appLinkOpensTheDialogPrefilledAndOkStoresIt() throws Exception {
        // The link's query is encrypted with MainActivity.encrypt under the key string given here.
        // The prefill asserted below only happens if the activity decrypts links with that same
        // key. Uri.encode escapes the cipher text so it survives as the URI's query.
        String query = new MainActivity().encrypt("user=sam&pass=secret2", "LINK_KEY_PLACEHOLDER");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mincotelusage://link?" + Uri.encode(query))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("sam", field(dialog, 1).getText().toString());
        assertEquals("secret2", field(dialog, 3).getText().toString());
        // OK in the dialog opened from a link stores the credentials just as OK in the menu's
        // dialog does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity restarted = start(new Intent());
        assertEquals("sam", restarted.username);
        assertEquals("secret2", restarted.password);
    }

    @Test
    public void linkThatDoesNotDecryptOpensTheAppWithTheStoredCredentials() {
        enterCredentials(start(new Intent()), "jane", "secret1", DialogInterface.BUTTON_POSITIVE);
        // The credentials dialog is captured here so the check below proves that the bad link
        // opened no new dialog.
        Dialog credentials = ShadowDialog.getLatestDialog();
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mincotelusage://link?not-a-link")));
        assertEquals(credentials, ShadowDialog.getLatestDialog());
        assertEquals("jane", activity.username);
        assertEquals("secret1", activity.password);
    }
}
