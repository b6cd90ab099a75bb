/*
 * Wraps an inflated search bar layout as one view that reports queries to a single
 * OnSearchListener. Each text change swaps the end icon between close and microphone, cancels the
 * previously scheduled search and posts a new one on a main-looper handler, so only text left
 * unchanged for debounceMs reaches onSearch. The end icon either clears the field or asks the
 * listener for voice input, depending on whether text is present. Detaching cancels the last
 * scheduled search, so a query typed just before detach is not delivered.
 */
package com.landator.orderum.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.landator.orderum.R;

/**
 * Custom view for search with "Google-like" feel:
 * - Debounce for search
 * - Keyboard dismissal on search
 * - Dynamic icon (Mic -> Close)
 * - Pending search callbacks removed on detach
 */
public class SearchInputView extends FrameLayout {

    public interface OnSearchListener {
        void onSearch(String query);
        void onVoiceClick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recently posted search, so the next keystroke or a detach can cancel it;
     * null until the first text change.
     */
    private Runnable searchRunnable;

    private EditText etSearch;
    /**
     * Quiet time in milliseconds: typing "a", "ab", "abc" 100 ms apart posts three runnables, but
     * the first two are removed, so onSearch("abc") runs once, 500 ms after the last key.
     */
    private final long debounceMs = 500;

    private TextInputLayout searchContainer;
    private OnSearchListener searchListener;

    public SearchInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflates with attachToRoot true, so the layout's views become children of this
        // FrameLayout and the lookups below find them; setupListeners must come after because it
        // dereferences both fields.
        LayoutInflater.from(context).inflate(R.layout.view_search_bar, this, true);

        searchContainer = findViewById(R.id.searchContainer);
        etSearch = findViewById(R.id.txtSearch);

        setupListeners();
    }

    private void setupListeners() {

        // debounce logic
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateEndIcon(s.length() > 0);

                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                }

                // The listener is read when the runnable fires, not when it is posted, so a
                // listener set during the delay still gets the query.
                searchRunnable = () -> {
                    if (searchListener != null)
                        searchListener.onSearch(s.toString());
                };

                handler.postDelayed(searchRunnable, debounceMs);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // hide keyboard on Enter
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (!isInEditMode() && getContext() instanceof Activity) {
                ViewUtils.hideSoftKeyboard((Activity) getContext());
            }

            // Returning false leaves the action unconsumed, so the editor's default action
            // handling still runs.
            return false;
        });

        // hide keyboard on lookup icon click
        searchContainer.setStartIconOnClickListener(v -> {
            if (!isInEditMode() && getContext() instanceof Activity) {
                ViewUtils.hideSoftKeyboard((Activity) getContext());
            }
        });

        // handle end icon click (Mic / Close)
        searchContainer.setEndIconOnClickListener(v -> {
            // Text present means the close icon is showing, so the click clears; an empty field
            // shows the microphone, so the click goes to onVoiceClick.
            if (etSearch.getText().length() > 0) {
                clear();
            } else {
                if (searchListener != null) {
                    searchListener.onVoiceClick();
                }
            }
        });
    }

    private void updateEndIcon(boolean isNotEmpty) {
        if (isNotEmpty)
            searchContainer.setEndIconDrawable(R.drawable.ic_close_24);
        else
            searchContainer.setEndIconDrawable(R.drawable.ic_mic_24);
    }

    // --- Public API ---

    public void setOnSearchListener(OnSearchListener listener) {
        this.searchListener = listener;
    }

    public void setText(String text) {
        etSearch.setText(text);
    }

    public void clear() {
        // setText fires the text watcher, which restores the microphone icon and schedules a
        // debounced onSearch(""); the direct call below also delivers the empty query at once.
        etSearch.setText("");

        if (searchListener != null)
            searchListener.onSearch("");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (handler != null && searchRunnable != null)
            handler.removeCallbacks(searchRunnable);
    }

}
