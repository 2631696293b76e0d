/*
 * Browses a tree of categories and programs, starting from the item a caller places in
 * pendingProgram. Each load runs in two phases on a background HandlerThread. The list is first
 * read from the local cache and shown, then fetched from the network with the session key and
 * swapped in, and the downloaded file is copied over the cache. Every request carries requestId in
 * arg1, and both handlers drop any message whose ID no longer matches, so a newer request, Back or
 * destroy discards older results. The category adapter keeps a drill-down history that Back
 * unwinds, and leaf items open a detail or viewer screen, behind a password in adult mode.
 */
package com.jalravex.cinebox.scene.list;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravex.cinebox.R;
import com.jalravex.cinebox.cache.ApiCache;
import com.jalravex.cinebox.cache.ApiClient;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.storage.SessionState;
import com.jalravex.cinebox.storage.SettingsPrefs;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.AppGlobals;
import com.jalravex.cinebox.util.DebugUtils;
import com.jalravex.cinebox.util.FileUtils;
import com.jalravex.cinebox.scene.viewer.StreamViewerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The UI thread writes requestId and the worker thread reads it between steps of a fetch, so a
 * changed ID cuts a running load short.
 */
public class ProgramListActivity extends Activity
{
    public static final String TAG = "SAFA_List";

    /**
     * Set by the launching screen before this activity starts; onCreate reads it and onDestroy
     * resets it to null.
     */
    public static MediaItem pendingProgram = null; ///< Current category item
    /**
     * uiHandler runs on the main looper; workerHandler runs on a private HandlerThread that quits
     * on MESSAGE_TERMINATE.
     */
    private Handler uiHandler = null, workerHandler = null; ///< Event loopers
    /**
     * Holds whichever of the password or quality dialogs is open, so it can be dismissed from code
     * or in onDestroy.
     */
    private AlertDialog dialog = null;

    private ViewGroup rootView; ///< Root layout view
    private TextView titleText; ///< Title text view
    private ImageView refreshImage; ///< Refreshing symbol

    private ListView listView; ///< List view for displaying titles
    private ViewGroup progressLayer; ///< Progress hint panel
    /**
     * sendEmptyMessage leaves arg1 at 0, so this message only passes the ID checks after
     * cancelRequests has set requestId to 0.
     */
    private final static int MESSAGE_TERMINATE = -1; ///< Stop processing messages
    private final static int MESSAGE_FETCH_LIST = 0x2C3E000;
    private final static int MESSAGE_FETCH_PROGRAM = 0x2C3E001;
    private final static int MESSAGE_ACTION_FAILED = 0x2C3E010; ///< Mark a failed feched
    private ProgressBar progressImage; ///< Progress hint icon
    private TextView progressText; ///< Progress hint text

    private ImageButton searchButton; ///< Search button
    private ViewGroup searchLayer; ///< Search panel
    private EditText searchInput; ///< Search input board

    /**
     * Turned on in onCreate when the root title starts with "19"; it makes leaf items ask for a
     * password while SessionState reports the refresh as stale.
     */
    private boolean adultMode = false; ///< Enter adult page mode
    /**
     * Set once a cached list of at least one real entry is shown; a later network failure then
     * keeps that list instead of clearing it.
     */
    private boolean hasResults = false; ///< Got items in current list
    /**
     * Decides which adapter receives clicks, search text and empty checks, and whether Back first
     * leaves program mode.
     */
    private boolean inProgramMode = false; ///< Switch between category or program mode
    /**
     * Read by the animation end listener; while true the refresh icon starts another turn as each
     * one ends.
     */
    private boolean refreshing = false; ///< Keep the refresh symbol rotating
    /**
     * Zero means no live request; each new request takes the millisecond clock narrowed to int.
     */
    private int requestId = 0; ///< Fetch request ID

    private ProgramAdapter programAdapter; ///< Program detail item adapter
    private CategoryAdapter categoryAdapter; ///< Category item adapter

    private void bindProgressViews()
    {
        progressLayer = findViewById(R.id.progress_layer);
        progressImage = findViewById(R.id.progress_image);
        progressText = findViewById(R.id.progress_text);
    }

    /**
     * Besides filling the header, it caches rootView, titleText and refreshImage, which later
     * methods use, so it must run before any request starts.
     */
    private void bindHeader(MediaItem info)
    {
        rootView = findViewById(R.id.root_view);

        ImageView image = findViewById(R.id.title_image);
        image.setImageBitmap(info.poster);

        titleText = findViewById(R.id.title_text);
        titleText.setText(info.title);

        refreshImage = findViewById(R.id.refresh_image);
        // Chains one 360 degree turn after another: each end restarts the spin only while
        // refreshing is still true, so clearing the flag stops it after the current turn.
        final Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {}
            public void onAnimationRepeat(Animator animator) {}
            public void onAnimationEnd(Animator animator) {
                if (refreshing) setRefreshing(true);
            }
            public void onAnimationStart(Animator animator) {}
        };
        refreshImage.animate().setListener(listener); /// Set refresh image rotation animation listener
        Button button = findViewById(R.id.refresh_button);
        button.setOnClickListener(view -> onRefreshClick(view));
        Button qualityBtn = findViewById(R.id.quality_button);
        qualityBtn.setOnClickListener(view -> onQualityClick(view));
    }

    private void onQualityClick(View view)
    {
        showQualityDialog();
    }

    /**
     * The program adapter reports taps through its own listener, while row taps on the list go to
     * onItemClick whichever adapter is attached.
     */
    private void initAdapters()
    {
        categoryAdapter = new CategoryAdapter(getBaseContext());
        programAdapter = new ProgramAdapter(getBaseContext());
        programAdapter.updatePageCount();
        programAdapter.setListener(item -> onProgramClick(item));

        listView = findViewById(R.id.listview);
        listView.setOnItemClickListener((parent, view, pos, id) -> onItemClick(parent, view, pos, id));
    }

    private void initSearch()
    {
        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(view -> showSearch(view));
        searchLayer = findViewById(R.id.search_layer);
        searchInput = findViewById(R.id.search_input);
        // Filters the adapter in use, so switching modes does not carry the query over; hideSearch
        // clearing the text also resets the filter through this watcher.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (inProgramMode)
                {
                    programAdapter.setQuery(searchInput.getText());
                    programAdapter.notifyDataSetChanged();
                }
                else
                {
                    categoryAdapter.setSearchQuery(searchInput.getText());
                    categoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        searchInput.setOnFocusChangeListener((view, focus) -> onSearchFocusChanged(view, focus));
        ImageButton closeButton = findViewById(R.id.close_search_button);
        closeButton.setOnClickListener(view -> closeSearch(view));
    }

    /**
     * Must run before requestPrograms in onCreate, since that method posts to workerHandler at
     * once.
     */
    private void initHandlers()
    {
        final HandlerThread worker = new HandlerThread("ProgramList_Thread");
        worker.start();
        workerHandler = new Handler(worker.getLooper(), message -> handleWorkerMessage(message));
        // Built without a looper argument on the main thread, so replies from the worker are
        // handled on the UI thread.
        uiHandler = new Handler(message -> handleUiMessage(message)); //< Define callback as message handler
    }

    /**
     * Picks the background by comparing pixel width to height, then has the program adapter
     * recount its pages and redraw for the new size.
     */
    private void updateBackground()
    {
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels)
            rootView.setBackgroundResource(R.drawable.background_land);
        else
            rootView.setBackgroundResource(R.drawable.background_port);
        if (programAdapter != null)
        {
            programAdapter.updatePageCount();
            programAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the category or program list now on screen by taking the current adapter's last
     * item, and goes straight to the network phase (reload false), skipping the cache.
     */
    private void refreshCurrent()
    {
        MediaItem info = inProgramMode ? programAdapter.getLastItem() : categoryAdapter.getLastItem();
        if (info != null)
        {
            requestPrograms(info, false);
            setLoading(true);
        }
    }

    /**
     * Cancel all event process and removes all related callbacks. Note that fetched result won't wait here and be dropped
     * asynchronously in the main hanlder for the request id has updated.
     */
    private void cancelRequests()
    {
        // Zero matches no live fetch ID, so a fetch still running on the worker drops its result
        // at its next check.
        requestId = 0;
        setRefreshing(false);

        // Clears both queued requests on the worker and replies not yet handled on the UI thread.
        uiHandler.removeMessages(MESSAGE_FETCH_LIST);
        uiHandler.removeMessages(MESSAGE_FETCH_PROGRAM);
        workerHandler.removeMessages(MESSAGE_FETCH_LIST);
        workerHandler.removeMessages(MESSAGE_FETCH_PROGRAM);
    }

    /**
     * Runs on the worker thread. A fetch result is posted only if requestId still equals the
     * message's ID after the slow load, so a request cancelled mid-load sends nothing back.
     */
    private boolean handleWorkerMessage(Message message)
    {
        if (message.arg1 != requestId)
        {
            Log.v(TAG, "Process ID does not matched, ignore");
            return isDestroyed();
        }

        MediaItem info = (MediaItem)message.obj;
        switch (message.what)
        {
        // Only reached after cancelRequests in onDestroy has set requestId to 0, matching this
        // message's default arg1.
        case MESSAGE_TERMINATE:
            workerHandler.getLooper().quit();
            return true;
        case MESSAGE_FETCH_LIST:
            if (info != null)
            {
                // Cache phase: the reply goes back as MESSAGE_FETCH_LIST and the UI then decides
                // whether to start the network phase.
                final List<MediaItem> result = loadCategory(info, message.arg1); //< Read local storage
                if (requestId == message.arg1) //< Drop the result if a newer request has started
                {
                    Message reply = Message.obtain();
                    reply.what = MESSAGE_FETCH_LIST;
                    reply.obj = result;
                    reply.arg1 = requestId;
                    uiHandler.sendMessage(reply);
                }
            }
            break;
        case MESSAGE_FETCH_PROGRAM:
            if (info != null)
            {
                // Offline: nothing is fetched, and the failure reply lets the UI stop the spinner
                // and show the offline empty text.
                if (SessionState.isSessionKeyEmpty())
                {
                    Message reply = Message.obtain();
                    reply.what = MESSAGE_ACTION_FAILED;
                    reply.arg1 = requestId;
                    uiHandler.sendMessage(reply);
                    break;
                }
                final List<MediaItem> result = fetchPrograms(info, message.arg1); //< Read network
                if (requestId == message.arg1)
                {
                    Message reply = Message.obtain();
                    reply.what = MESSAGE_FETCH_PROGRAM;
                    reply.obj = result;
                    reply.arg1 = requestId;
                    uiHandler.sendMessage(reply);
                }
            }
            break;
        }

        return isDestroyed();
    }

    /**
     * Runs on the UI thread and applies results only for the live request ID. The cache phase may
     * chain into the network phase with a fresh ID, so a refresh or Back during the network fetch
     * still drops it.
     */
    private boolean handleUiMessage(Message message)
    {
        if (requestId != message.arg1)
        {
            Log.v(TAG, "Process ID does not matched, ignore");
            return isDestroyed();
        }

        List<MediaItem> itemList = (List<MediaItem>)message.obj;
        switch (message.what)
        {
        case MESSAGE_FETCH_LIST:
        {
            // The returned last item is the category itself, which loadCategory appends. Example:
            // cache holds two entries, so the list [A, B, category] is shown and category is
            // fetched from the network. An empty cache gives [category], nothing is shown and
            // loading stays on during the fetch.
            final MediaItem selected = showProgramList(itemList);
            if (selected != null)
            {
                requestId = (int)System.currentTimeMillis();
                Message request = Message.obtain();
                request.what = MESSAGE_FETCH_PROGRAM;
                request.obj = selected;
                request.arg1 = requestId;
                workerHandler.sendMessage(request);
                setRefreshing(true);
            }
            else
                setRefreshing(false);
            break;
        }
        case MESSAGE_FETCH_PROGRAM:
            updateList(itemList);
            setRefreshing(false);
            break;
        // Clears the loading state, so setLoading(false) shows the empty text, offline variant
        // included, when the current adapter has no items.
        case MESSAGE_ACTION_FAILED:
            setRefreshing(false);
            setLoading(false);
            break;
        case MESSAGE_TERMINATE:
            return true;
        }

        return isDestroyed();
    }

    /**
     * With reload true the worker reads the cache first and then the network; with reload false it
     * goes to the network only.
     */
    private void requestPrograms(MediaItem info, boolean reload)
    {
        // Clears any search query so the filter of the previous list does not apply to the new
        // one.
        hideSearch(); //< Ensure it out of panel
        // getFirstUrl() serves as the cache and fetch code; without it nothing can be requested.
        if (info.getFirstUrl() == null)
        {
            AppGlobals.showToast(getBaseContext(), R.string.empty_program_url, Toast.LENGTH_SHORT);
            setRefreshing(false);
            setLoading(false);
            return;
        }
        titleText.setText(info.title);
        // Reset so that if the cache shows nothing and the network fails, updateList reports the
        // error and clears the list.
        hasResults = false;

        requestId = (int)System.currentTimeMillis();
        Message request = Message.obtain();
        request.what = reload ? MESSAGE_FETCH_LIST : MESSAGE_FETCH_PROGRAM;
        request.obj = info;
        request.arg1 = requestId;
        workerHandler.sendMessage(request);
        setRefreshing(true);
        setLoading(true);
    }

    /**
     * Passing false only clears the flag; the spin in progress finishes its turn and the animator
     * listener then stops restarting it.
     */
    private void setRefreshing(boolean isDoing)
    {
        refreshing = isDoing;
        if (isDoing)
        {
            // Resetting to 0 before rotating by 360 keeps the icon's angle from growing with every
            // turn.
            refreshImage.setRotation(0.0f);
            refreshImage.animate().setDuration(1000L).rotationBy(360.0f).start();
        }
    }

    /**
     * Passing false shows the list again. The progress panel is hidden only when the adapter for
     * the current mode has items, and otherwise stays up with the empty text.
     */
    private void setLoading(boolean isDoing)
    {
        if (isDoing)
        {
            progressLayer.setVisibility(View.VISIBLE);
            progressText.setText(R.string.now_loading);
            progressImage.setVisibility(View.VISIBLE);

            listView.setVisibility(View.INVISIBLE);

            // Hiding the search button while loading keeps the user from filtering a list that is
            // about to be replaced.
            setSearchVisible(false); //< This prohibits user from switching whenever now loading
        }
        else
        {
            listView.setVisibility(View.VISIBLE);
            if (inProgramMode)
            {
                if (programAdapter.getCount() > 0)
                {
                    progressLayer.setVisibility(View.GONE);
                    setSearchVisible(true);
                    return;
                }
            }
            else
            {
                if (categoryAdapter.getCount() > 0)
                {
                    progressLayer.setVisibility(View.GONE);
                    // The search button appears only below the root level, that is, after at least
                    // one drill-down.
                    final boolean enabled = (categoryAdapter.getHistoryDepth() > 0); //< Enable search bar
                    setSearchVisible(enabled);
                    return;
                }
                else
                    setSearchVisible(false);
            }
            // An empty session key is taken as offline mode and chooses the offline empty message.
            progressText.setText(SessionState.isSessionKeyEmpty() ? R.string.empty_program_list_offline : R.string.empty_program_list);
            progressImage.setVisibility(View.GONE);
            progressLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing the button also closes the search panel and clears its text, so the filter resets
     * whenever search becomes available again.
     */
    private void setSearchVisible(final boolean enabled)
    {
        if (enabled)
        {
            searchButton.setVisibility(View.VISIBLE);
            hideSearch(); //< Hide searchLayer
        }
        else
            searchButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies the network result; unlike showProgramList, a list holding only the appended
     * category is still applied.
     */
    private void updateList(List<MediaItem> result)
    {
        if (result != null && !result.isEmpty())
        {
            boolean isGroup = false, isNotProgram = true;
            // The last entry is the appended category, so only the entries before it are
            // classified. Program mode needs no group items (type 2) and at least one item with a
            // non-empty virtualUrl. Example: [A type 2, B with URL, category] stays in category
            // mode; [B with URL, C, category] switches to program mode.
            for (int offset = 0; offset < result.size() - 1; ++offset)
            {
                final MediaItem item = result.get(offset);
                if (item.type == 2)
                    isGroup = true;
                if (item.virtualUrl != null && !item.virtualUrl.isEmpty())
                    isNotProgram = false;
            }
            if (!isGroup && !isNotProgram)
            {
                inProgramMode = true;
                listView.setAdapter(programAdapter);

                // Program mode pushes the category onto the category history, so Back can return
                // from the program list.
                categoryAdapter.drillDown(result.get(result.size() - 1)); //< Keep category title
                programAdapter.setItems(result);
                programAdapter.notifyDataSetChanged();
            }
            else
            {
                inProgramMode = false;
                listView.setAdapter(categoryAdapter);

                categoryAdapter.setItems(result);
                categoryAdapter.notifyDataSetChanged();
            }
        }
        else if (!hasResults)
        {
            // Reached on a failed fetch only when no cached entries were shown; after a cache hit
            // a network failure silently keeps the cached list.
            AppGlobals.showToast(getBaseContext(), R.string.network_error, Toast.LENGTH_SHORT);
            if (!inProgramMode)
            {
                categoryAdapter.clearItems();
                categoryAdapter.notifyDataSetChanged();
            }
            else
            {
                programAdapter.clear();
                programAdapter.notifyDataSetChanged();
            }
        }

        // Runs on every path, so the loading panel always gives way to the list or the empty text
        // here.
        setLoading(false);
    }

    /**
     * Show either local items or remote fetched programs list
     * @param result Local items or remote fetched programs list
     * @return Return the last item of the list, or null if the list is empty
     */
    private MediaItem showProgramList(List<MediaItem> result)
    {
        // Requires more than one entry because the last one is always the appended category; a
        // single entry means the cache held nothing.
        if (result != null && result.size() > 1)
        {
            hasResults = true;

            boolean isGroup = false, isNotProgram = true;
            for (int offset = 0; offset < result.size() - 1; ++offset)
            {
                final MediaItem item = result.get(offset);
                if (item.type == 2) isGroup = true;
                if (item.virtualUrl != null && !item.virtualUrl.isEmpty()) isNotProgram = false;
            }
            if (!isGroup && !isNotProgram)
            {
                inProgramMode = true;
                listView.setAdapter(programAdapter);

                categoryAdapter.drillDown(result.get(result.size() - 1)); //< Keep category title
                programAdapter.setItems(result);
                programAdapter.notifyDataSetChanged();
            }
            else
            {
                inProgramMode = false;
                listView.setAdapter(categoryAdapter);

                categoryAdapter.setItems(result);
                categoryAdapter.notifyDataSetChanged();
            }

            setLoading(false);
        }

        // Returns the category even when nothing was shown, so an empty cache still triggers the
        // network phase; null only when the cache read was skipped or cancelled.
        return (result != null && !result.isEmpty() ? result.get(result.size() - 1) : null);
    }

    /**
     * Loading local list items
     * @param info Category or list item
     * @param reqId Expected request ID
     * @return List of programs or category locality items
     */
    private List<MediaItem> loadCategory(MediaItem info, final int reqId)
    {
        // Runs on the worker thread; the entries come from the cached program file for this item's
        // first URL code.
        final ArrayList<MediaItem> items = new ArrayList<>();
        final String code = info.getFirstUrl();
        if (code == null) return null;

        final String fileFullPath = ApiCache.getProgramPath(getBaseContext(), code);
        ApiCache.loadDescEntries(fileFullPath, items);
        items.add(info); //< Keep category title

        // Returns null if a newer request started during the file read, which the UI then treats
        // as a cancelled chain.
        return (requestId == reqId ? items : null);
    }

    /**
     * Fetch remote categories or list items.
     * @param info Selected category item
     * @param reqId Checking passed request ID
     * @return List of programs or categories items, null if failed to fetch
     */
    private List<MediaItem> fetchPrograms(MediaItem info, final int reqId)
    {
        // Runs on the worker thread and blocks across retries.
        final ArrayList<MediaItem> items = new ArrayList<>();
        final String sessionKey = SessionState.getSessionKey();

        if (sessionKey == null || sessionKey.isEmpty())
            return null;

        final String code = info.getFirstUrl();
        if (code == null) return null;

        // Up to three attempts with 200 ms pauses between them, stopping early once requestId
        // changes. The post-decrement makes the log read 2, 1 and 0 left after each failure.
        int retryCount = 3;
        while (retryCount-- > 0 && requestId == reqId)
        {
            final String fileFullPath = ApiClient.fetchProgramList(getBaseContext(), sessionKey, code, items);
            if (fileFullPath != null)
            {
                /// Move records to cache stream and delete then
                FileUtils.copyFile(fileFullPath, ApiCache.getProgramPath(getBaseContext(), code));
                // The downloaded file replaces the cached copy, so the next cache phase for this
                // code shows these entries.
                FileUtils.deleteFile(fileFullPath);
                items.add(info); //< Keep category title

                return (requestId == reqId ? items : null); ///< Double check in case
            }
            else
            {
                try { Thread.sleep(200L); }
                catch (InterruptedException ie) {}

                if (DebugUtils.debugMode) Log.w(TAG, "Retry count left: " + retryCount + " / 3");
            }
        }

        return null;
    }

    /**
     * Always returns false, so onBackPressed goes on to pop a category level. Leaving program mode
     * empties the program adapter and puts the category adapter back on the list.
     */
    private boolean handleUpNavigation()
    {
        if (!inProgramMode) return false;

        inProgramMode = false;
        programAdapter.clear();
        listView.setAdapter(categoryAdapter);
        return false;
    }

    private void onSearchFocusChanged(View view, boolean hasFocus)
    {
        if (hasFocus)
            toggleKeyboard(searchInput, true);
    }

    /**
     * Group items (type 2) are opened in place by drilling down and loading that category; any
     * other item is opened as a program, behind the adult password check.
     */
    private void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        MediaItem item;
        if (inProgramMode)
        {
            item = (MediaItem)programAdapter.getItem(pos);
            if (item == null)
            {
                Log.e(TAG, "Index out of bound: " + pos + " (" + programAdapter.getCount() + " program(s))");
                return;
            }
        }
        else
        {
            item = (MediaItem)categoryAdapter.getItem(pos);
            if (item == null)
            {
                Log.e(TAG, "Index out of bound: " + pos + " (" + categoryAdapter.getCount() + " category(s))");
                return;
            }
        }

        if (item.type == 2)
        {
            categoryAdapter.drillDown(item);
            categoryAdapter.notifyDataSetChanged();
            requestPrograms(item, true);
        }
        else
        {
            // The password is asked only in adult mode and only while SessionState reports the
            // refresh as stale.
            if (adultMode && SessionState.isRefreshStale())
                showPasswordDialog(item);
            else
                openProgram(item);
        }
    }

    /**
     * Called by the program adapter's own listener; applies the same adult gate as row taps.
     */
    private void onProgramClick(MediaItem item)
    {
        if (adultMode && SessionState.isRefreshStale())
            showPasswordDialog(item);
        else
            openProgram(item);
    }

    /**
     * Passes the item through the target activity's static field, so it must be assigned before
     * startActivity.
     */
    private void openProgram(MediaItem item)
    {
        toggleKeyboard(searchInput, false);

        final Intent intent;
        // The chosen item is passed through the target's static pendingProgram field, set before
        // the activity starts. Entries with a detail link open the detail screen first.
        if (item.detailUrl != null && !item.detailUrl.isEmpty()) //< Check if it has a detail link
        {
            ProgramDetail.pendingProgram = item;
            intent = new Intent(getBaseContext(), ProgramDetail.class);
            startActivity(intent);
        }
        else
        {
            StreamViewerActivity.pendingProgram = item;
            intent = new Intent(getBaseContext(), StreamViewerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Both the OK button and the keyboard Done action call verifyPassword; the dismiss and cancel
     * listeners null the dialog field.
     */
    private void showPasswordDialog(final MediaItem item)
    {
        final EditText password = (EditText)View.inflate(getBaseContext(), R.layout.view_password, null);
        password.setOnEditorActionListener((edit, actionId, e) -> onPasswordEditorAction(item, password, edit, actionId, e));
        password.setOnFocusChangeListener((view, focus) -> onPasswordFocusChanged(password, view, focus));

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.adult_contents_title)
                .setMessage(R.string.adult_contents_message)
                .setView(password)

                .setPositiveButton(R.string.okay, (inf, cnt) -> onPasswordConfirmed(item, password, inf, cnt))
                .setNegativeButton(R.string.cancel, (inf, which) -> dismissDialogOnClick(inf, which))
                .setOnDismissListener(inf -> clearDialog(inf))
                .setOnCancelListener(inf -> dismissDialog(inf))
                .setCancelable(true)
                .show();
    }

    /**
     * Cancel listener for the password dialog; dismissing also fires the dismiss listener, which
     * clears the field again.
     */
    private void dismissDialog(DialogInterface inf)
    {
        inf.dismiss();
        dialog = null;
    }

    private void dismissDialogOnClick(DialogInterface inf, int id)
    {
        inf.dismiss();
        dialog = null;
    }

    private void clearDialog(DialogInterface inf)
    {
        dialog = null;
    }

    private void onPasswordFocusChanged(EditText password, View view, boolean focus)
    {
        if (focus)
            toggleKeyboard(password, true);
    }

    private void onPasswordConfirmed(final MediaItem item, final EditText password,
                                     final DialogInterface inf, final int cnt)
    {
        verifyPassword(item, password);
    }

    /**
     * Returns false so the keyboard's default Done handling still runs after the check.
     */
    private boolean onPasswordEditorAction(MediaItem item, EditText password, TextView edit, int actionId, KeyEvent e)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            verifyPassword(item, password);
        }
        return false;
    }

    /**
     * Compares the typed text with SessionState's server code; a match marks the refresh time and
     * opens the item, a mismatch only shows a toast. The dialog closes either way, so a wrong
     * entry needs a new tap.
     */
    private void verifyPassword(MediaItem item, EditText password)
    {
        toggleKeyboard(password, false);
        if (password.getText().toString().equals(SessionState.getServerCode()))
        {
            SessionState.markRefreshed(); ///< Mark time
            openProgram(item);
        }
        else
        {
            AppGlobals.showToast(getBaseContext(), R.string.adult_contents_password_wrong, Toast.LENGTH_SHORT);
        }

        AppGlobals.hideKeyboard(this);
        if (dialog != null) //< Usually it won't be null
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showQualityDialog()
    {
        final SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        // The stored index defaults to 2 and is shown as the checked row of the quality list.
        final int quality = prefs.getInt("videoQuality", 2);

        QualityAdapter adapter = new QualityAdapter(getBaseContext());
        adapter.setSelectedIndex(quality);

        final ListView videoList = new ListView(this);
        videoList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        videoList.setAdapter(adapter);
        videoList.setOnItemClickListener((parent, view, pos, id) -> onQualitySelected(parent, view, pos, id));

        dialog = new AlertDialog.Builder(this)
                .setView(videoList)
                .setOnDismissListener(inf -> clearDialogOnDismiss(inf))
                .setOnCancelListener(inf -> clearDialogOnCancel(inf))
                .setCancelable(true)
                .show();
    }

    private void clearDialogOnDismiss(DialogInterface inf)
    {
        dialog = null;
    }

    private void clearDialogOnCancel(DialogInterface inf)
    {
        inf.dismiss();
        dialog = null;
    }

    /**
     * The row position itself is stored as videoQuality and also handed to
     * SessionState.setSortOrder as a short; dismissing fires the dismiss listener, which clears
     * the dialog field.
     */
    private void onQualitySelected(AdapterView adapter, View view, int selected, long id)
    {
        final SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        prefs.edit().putInt("videoQuality", selected).apply();
        SessionState.setSortOrder((short)selected);

        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Offline mode has no session key, so a refresh would only fail; a toast is shown instead.
     */
    private void onRefreshClick(View view)
    {
        if (SessionState.isSessionKeyEmpty())
            AppGlobals.showToast(getBaseContext(), R.string.is_offline_mode, Toast.LENGTH_SHORT);
        else
        {
            refreshCurrent();
        }
    }

    /**
     * Showing uses toggleSoftInput with SHOW_FORCED; hiding needs the given input's window token.
     */
    private void toggleKeyboard(EditText input, boolean enabled)
    {
        final InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null)
        {
            if (enabled)
                keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            else
                keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * The button is hidden while the panel is open; closeSearch brings it back.
     */
    private void showSearch(View view)
    {
        searchButton.setVisibility(View.INVISIBLE);
        searchLayer.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
    }

    private void closeSearch(View view)
    {
        hideSearch();
        setSearchVisible(true);
    }

    private void hideSearch()
    {
        toggleKeyboard(searchInput, false);
        searchLayer.setVisibility(View.GONE);
        // Clearing the text fires the TextWatcher, which removes the filter from the active
        // adapter.
        searchInput.setText("");
    }

    /**
     * Back first leaves program mode and pops one category level; only at the root does it close
     * the activity.
     */
    @Override
    public void onBackPressed() //< Make Back Key actions as we want in navigation
    {
        cancelRequests(); //< Stop pending requests first of all

        // handleUpNavigation returns false on every path, so leaving program mode also pops one
        // category level in the same Back press.
        if (handleUpNavigation()) return; //< Return to sub-category mode from single mode
        // A negative index means the history is empty, which falls through to closing the
        // activity.
        final int selectIndex = categoryAdapter.popHistory(); //< Navigate to parent categories
        if (selectIndex >= 0)
        {
            categoryAdapter.notifyDataSetChanged();
            listView.setSelection(selectIndex);

            MediaItem info = categoryAdapter.getLastItem();
            if (info != null)
                titleText.setText(info.title);
            // Shows the parent list at once, with no new fetch, and works out again whether search
            // is available at this level.
            setLoading(false);
            return;
        }

        super.onBackPressed(); //< Call super to quit activity
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateBackground(); ///< Swap to another image
    }

    @Override
    protected void onCreate(Bundle savedBundle)
    {
        // Everything below depends on pendingProgram, and every setup step must finish before
        // requestPrograms because it uses the views, the search panel and workerHandler.
        super.onCreate(savedBundle);
        AppGlobals.applyStatusBarColor(this, R.color.status_bar_colored, false);
        setContentView(R.layout.activity_programs);

        // Initialize thumbnail database instance incase
        ThumbnailDatabase.getInstance(getBaseContext());

        // Copy here and reset pending program info
        MediaItem info = pendingProgram;
        // No item, or no virtual URL (the list code) and no title (the label), leaves nothing to
        // load, so the screen closes right away.
        if (info == null)
        {
            // A missing item usually means the activity was started without pendingProgram being
            // set.
            Log.e(TAG, "Invalid root info!");
            finish();
            return;
        }
        else if (info.virtualUrl == null && (info.title == null || info.title.isEmpty()))
        {
            Log.w(TAG, "Root info has no URL");
            finish();
            return;
        }

        // Prepare handlers for processing messages
        initHandlers();

        // Turn on adult page lock
        if (info.title.startsWith("19"))
            adultMode = true;

        // Prepare all required resources
        bindProgressViews();
        // Needs bindProgressViews done first, since later loading calls use both sets of views.
        bindHeader(info);
        initAdapters();
        initSearch();

        // Start now loading immediately
        requestPrograms(info, true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Also called here so the background and the program page count match the screen size on
        // every return to this screen.
        updateBackground(); ///< Swap to another image
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // onCreate finished early, so there are no handlers, views or adapters to release.
        if (categoryAdapter == null) //< Finished before the views and handlers were set up
        {
            pendingProgram = null;
            return;
        }

        categoryAdapter.clearAllCallbacks();
        programAdapter.release();

        // Clearing the flag and the listener stops the refresh animation from restarting after the
        // activity is gone.
        refreshing = false;
        refreshImage.animate().setListener(null); ///< Remove listener callback

        pendingProgram = null;
        if (dialog != null)
            dialog.dismiss();

        // Must come before the terminate messages: it sets requestId to 0 so their default arg1 of
        // 0 passes the ID checks, and it drops queued fetches.
        cancelRequests();
        // Sent to both handlers; the worker's copy quits its looper, which ends the HandlerThread.
        uiHandler.sendEmptyMessage(MESSAGE_TERMINATE);
        workerHandler.sendEmptyMessage(MESSAGE_TERMINATE);
    }
}
