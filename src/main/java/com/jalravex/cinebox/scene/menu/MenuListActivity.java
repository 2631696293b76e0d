/*
 * Shows the session's cached main menu through MenuAdapter and routes each tapped entry to an
 * external link, a password prompt or the program list. onCreate records whether the session key
 * is empty, obtains ThumbnailDatabase and builds the adapter. onResume and configuration changes
 * re-measure the screen, choose the background and recompute the pages. Age-restricted entries
 * open a dialog whose OK button and Done key both check the typed code against the server code.
 * The dialog field tracks the open prompt and is cleared whenever it closes, and the adapter's
 * loader is paused in onPause and shut down in onDestroy.
 */
package com.jalravex.cinebox.scene.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravex.cinebox.R;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.scene.list.ProgramListActivity;
import com.jalravex.cinebox.storage.SessionState;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.AppGlobals;

import java.util.List;

/**
 * Shows the cached main menu entries as rows of tiles and relayouts itself on configuration
 * changes instead of being recreated for them.
 */
public class MenuListActivity extends Activity
{
    /**
     * Its background follows orientation in refreshLayout, so setupList must assign it before
     * refreshLayout first runs.
     */
    private ViewGroup rootView;
    private MenuAdapter adapter;
    /**
     * The open password prompt, otherwise null.
     */
    private AlertDialog dialog;
    /**
     * Set once in onCreate and cleared after the toast in onResume, so the offline notice appears
     * only on the first resume.
     */
    private boolean offlineMode = false;

    private void setupList()
    {
        List<MediaItem> items = SessionState.getMainMenu();
        adapter = new MenuAdapter(getBaseContext(), items);
        // Pages must be computed before the adapter is attached, since getCount reports 0 until
        // then.
        adapter.recalculatePages();
        adapter.setListener(this::onItemSelected);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        rootView = findViewById(R.id.root_view);
    }

    private void dismissDialog(DialogInterface dialog)
    {
        // Cancel path; clearing the reference keeps checkPasswordAndOpen from dismissing a dialog
        // that is already closed.
        dialog.dismiss();
        this.dialog = null;
    }

    private void dismissDialogOnClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        this.dialog = null;
    }

    private void toggleKeyboard(View v, boolean focused)
    {
        // Forces the soft keyboard open when the password field gains focus; losing focus does
        // nothing.
        if (focused)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    private void openProgram(MediaItem item)
    {
        // The item is handed over through a static field rather than intent extras, so it must be
        // set before startActivity.
        ProgramListActivity.pendingProgram = item;
        Intent intent = new Intent(getBaseContext(), ProgramListActivity.class);
        startActivity(intent);
    }

    private void checkPasswordAndOpen(MediaItem item, EditText passwordInput)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // Hides the keyboard whichever way the check below turns out.
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
        String input = passwordInput.getText().toString();
        // Exact, case-sensitive match; any other input only shows the wrong-password toast.
        if (input.equals(SessionState.getServerCode()))
        {
            SessionState.markRefreshed();
            openProgram(item);
        }
        else
        {
            AppGlobals.showToast(getBaseContext(), R.string.adult_contents_password_wrong, Toast.LENGTH_SHORT);
        }
        // The prompt closes on success and on failure, so after a wrong code the entry must be
        // tapped again.
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void onPasswordConfirmed(MediaItem item, EditText passwordInput, DialogInterface dialog, int which)
    {
        checkPasswordAndOpen(item, passwordInput);
    }

    private boolean onPasswordEditorAction(MediaItem item, EditText passwordInput, TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            checkPasswordAndOpen(item, passwordInput);
        }
        // Returning false also leaves the Done action to the editor's default handling.
        return false;
    }

    private void refreshLayout()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // A square screen counts as portrait.
        boolean isLandscape = width > height;
        rootView.setBackgroundResource(isLandscape ? R.drawable.background_land : R.drawable.background_port);

        if (adapter != null)
        {
            // A new width can change the column count, so the rows are rebuilt.
            adapter.recalculatePages();
            adapter.notifyDataSetChanged();
        }
    }

    private void onDialogDismissed(DialogInterface dialogInterface)
    {
        dialog = null;
    }

    private void showPasswordDialog(MediaItem item)
    {
        // Both the OK button and the Done key call checkPasswordAndOpen with this same field.
        EditText passwordInput = (EditText) View.inflate(getBaseContext(), R.layout.view_password, null);
        passwordInput.setOnEditorActionListener((v, actionId, event) -> onPasswordEditorAction(item, passwordInput, v, actionId, event));
        passwordInput.setOnFocusChangeListener((v, hasFocus) -> toggleKeyboard(v, hasFocus));

        // Stored so checkPasswordAndOpen can close the dialog after the Done key, which does not
        // dismiss it by itself.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.adult_contents_title)
                .setMessage(R.string.adult_contents_message)
                .setView(passwordInput)
                .setPositiveButton(R.string.okay, (d, w) -> onPasswordConfirmed(item, passwordInput, d, w))
                .setNegativeButton(R.string.cancel, (d, w) -> dismissDialogOnClick(d, w))
                .setOnDismissListener(this::onDialogDismissed)
                .setOnCancelListener(d -> dismissDialog(d))
                .setCancelable(true)
                .show();
    }

    private void onItemSelected(MediaItem item)
    {
        // type 5 entries open an external link
        if (item.type == 5)
        {
            // For type 5 entries, virtualUrl holds the address and title holds the label (see
            // MenuAdapter's constructor).
            Uri uri = Uri.parse(item.virtualUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
        // entries starting with "19" are age-restricted and ask for the password first
        else if (item.title.startsWith("19") && SessionState.isRefreshStale())
        {
            // Example: a title starting with 19 asks for the code while isRefreshStale returns
            // true, and opens directly through the else branch once it returns false.
            showPasswordDialog(item);
        }
        else
        {
            openProgram(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Takes the same layout path as onResume.
        refreshLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppGlobals.applyStatusBarColor(this, R.color.status_bar_colored, false);
        setContentView(R.layout.activity_menu);
        // Read before setupList; the notice itself waits for onResume.
        offlineMode = SessionState.isSessionKeyEmpty();
        // Obtains ThumbnailDatabase with the base context before setupList creates the adapter
        // whose loader reads and writes it.
        ThumbnailDatabase.getInstance(getBaseContext());
        setupList();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (adapter != null)
        {
            // Ends the loader thread and drops the listener, so later tile clicks open nothing.
            adapter.release();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Drops queued thumbnail work while hidden; onResume rebinds the rows, which queues any
        // posters still missing.
        adapter.stopLoading();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reapplies the background and column count in case the screen changed while paused.
        refreshLayout();
        adapter.notifyDataSetChanged();
        if (offlineMode)
        {
            offlineMode = false;
            AppGlobals.showToast(getBaseContext(), R.string.is_offline_mode, Toast.LENGTH_SHORT);
        }
    }
}
