/*
 * Holds the list screen's filters (one day, a document type and a send state) and turns them into
 * a database cursor published through SafeCursorLiveData. Every filter change reloads through the
 * base class's runCursorLoad. Deletion runs through runInBackground and posts its outcome to the
 * main looper. A toolbar subtitle summarising the filters and row count is rebuilt on each type or
 * state change and whenever the cursor LiveData emits, through a mediator source. Cursors held by
 * the LiveData are closed in onCleared.
 */
package com.landator.orderum.ui.documents;

import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.landator.orderum.R;
import com.landator.orderum.data.repository.DocumentRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.SafeCursorLiveData;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class DocumentListViewModel extends BaseDocumentViewModel {
    private static final String TAG = "DocumentListViewModel";

    private final DocumentRepository repository;

    private final MediatorLiveData<CharSequence> toolbarSubtitle = new MediatorLiveData<>();

    /**
     * Starts at the current moment, so the default filter day is today; the activity reads this
     * same instance for the date button and the picker.
     */
    private final Calendar docDate = Calendar.getInstance();
    private DocumentRepository.DocType filterType = DocumentRepository.DocType.ALL;
    private DocumentRepository.DocStateFilter filterState = DocumentRepository.DocStateFilter.ALL;

    private final SafeCursorLiveData cursorLiveData = new SafeCursorLiveData();

    public DocumentListViewModel(Application application) {
        super(application);
        repository = new DocumentRepository(application);
        setupSmartToolbar();
    }

    public LiveData<CharSequence> getToolbarSubtitle() {
        return toolbarSubtitle;
    }

    public LiveData<Cursor> getCursorLiveData() {
        return cursorLiveData;
    }

    public Calendar getDocDate() {
        return docDate;
    }

    /**
     * Unlike the other setters it reloads even for the same day; the subtitle is refreshed when
     * the new cursor emits.
     */
    public void setDocDate(int year, int month, int day) {
        docDate.set(Calendar.YEAR, year);
        docDate.set(Calendar.MONTH, month);
        docDate.set(Calendar.DAY_OF_MONTH, day);
        loadDocuments();
    }

    public void setFilterType(DocumentRepository.DocType type) {
        // Skips unchanged values; the subtitle rebuilt here reads whichever cursor is current, and
        // the mediator rebuilds it again once the reload emits.
        if (filterType != type) {
            filterType = type;
            loadDocuments();
            updateToolbarSubtitle();
        }
    }

    public void setFilterState(DocumentRepository.DocStateFilter state) {
        if (filterState != state) {
            filterState = state;
            loadDocuments();
            updateToolbarSubtitle();
        }
    }

    public void loadDocuments() {
        runCursorLoad(cursorLiveData, this::createDocumentsCursor, "Error loading documents");
    }

    public interface DeleteCallback {
        void onDeleted();
        void onConfirmationRequired(int affectedClientCount);
    }

    public void deleteDocuments(Set<DocumentRepository.DocumentInfo> items, boolean forceDeleteLastReusableOrder, DeleteCallback callback) {
        // Null or empty input returns without calling the callback.
        if (items == null || items.isEmpty()) return;

        // Works on a copy so the background task does not depend on the caller's set.
        final Set<DocumentRepository.DocumentInfo> itemsToDelete = new HashSet<>(items);
        isLoading.postValue(true);
        runInBackground(() -> {
            try {
                DocumentRepository.ManualDeleteResult result =
                        repository.deleteDocuments(itemsToDelete, forceDeleteLastReusableOrder);
                Handler mainHandler = new Handler(Looper.getMainLooper());

                // When confirmation is required nothing is reloaded; the client count goes back on
                // the main thread so the caller can warn and retry with force set.
                if (result.status == DocumentRepository.ManualDeleteStatus.CONFIRMATION_REQUIRED) {
                    if (callback != null) {
                        mainHandler.post(() -> callback.onConfirmationRequired(result.affectedClientCount));
                    }
                } else {
                    // Builds the new cursor here on the background thread and posts it before
                    // onDeleted runs.
                    reloadDocumentsInternal();
                    if (callback != null) {
                        mainHandler.post(callback::onDeleted);
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error deleting documents", e);
                // On failure only the error message is posted; neither callback runs, and the
                // finally block still clears isLoading.
                errorMessage.postValue(app.getString(R.string.error_doc_del));
            } finally {
                isLoading.postValue(false);
            }
        });
    }

    /**
     * Unlike loadDocuments, this queries on the calling thread and posts the result, for use from
     * background work.
     */
    private void reloadDocumentsInternal() {
        cursorLiveData.postCursor(createDocumentsCursor());
    }

    private Cursor createDocumentsCursor() {
        // The query receives the day as the string from DateUtils.dateToStrSqlShort, together with
        // both filters.
        String date = DateUtils.dateToStrSqlShort(docDate.getTime());
        return repository.getListDocsCursor(filterType, filterState, date);
    }

    private void setupSmartToolbar() {
        // Each cursor emission, whether a reload or a post after deleting, rebuilds the subtitle
        // so its count matches the list.
        toolbarSubtitle.addSource(cursorLiveData, cursor -> updateToolbarSubtitle());
    }

    private void updateToolbarSubtitle() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // The filter icon appears only when the type or the state is not ALL.
        if (filterType != DocumentRepository.DocType.ALL || filterState != DocumentRepository.DocStateFilter.ALL) {
            // The ImageSpan replaces the first space; the second stays as a gap before the text.
            ssb.append("  "); // Room before the text
            Drawable icon = ContextCompat.getDrawable(app, R.drawable.ic_filter_list);
            if (icon != null) {
                // Mutating the wrapped drawable keeps the tint from changing other users of the
                // shared drawable.
                icon = DrawableCompat.wrap(icon).mutate();
                // 16 dp in pixels; at density 2.0 this gives 32 px.
                int size = (int)(16 * app.getResources().getDisplayMetrics().density);
                icon.setBounds(0, 0, size, size);
                DrawableCompat.setTint(icon, ContextCompat.getColor(app, R.color.md_theme_onPrimary));
                ssb.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        String typeText;
        switch (filterType) {
            case ORDER: typeText = app.getString(R.string.title_order); break;
            case VISIT: typeText = app.getString(R.string.title_visit); break;
            case ALL:
            default: typeText = app.getString(R.string.chip_filter_all); break;
        }
        ssb.append(typeText);

        // ALL leaves the text empty, so no separator is added. With ORDER, PENDING and five rows
        // the result is icon, order title, " · ", pending text, " (5)".
        String stateText = "";
        switch (filterState) {
            case PENDING: stateText = app.getString(R.string.doc_filter_pending); break;
            case ERROR: stateText = app.getString(R.string.doc_filter_error); break;
            case SENT: stateText = app.getString(R.string.doc_filter_sent); break;
        }
        if (!stateText.isEmpty()) {
            ssb.append(" · ").append(stateText);
        }

        int count = 0;
        Cursor c = cursorLiveData.getValue();
        // A missing or closed cursor, or a failing count, leaves count at zero, so no count suffix
        // is shown.
        if (c != null && !c.isClosed()) {
            try {
                count = c.getCount();
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error getting cursor count", e);
            }
        }

        if (count > 0) {
            ssb.append(" (").append(String.valueOf(count)).append(")");
        }
        // setValue requires the main thread; the callers here are the filter setters, called from
        // chip listeners, and the mediator source callback.
        toolbarSubtitle.setValue(ssb);
    }

    @Override protected void onCleared() {
        // Closes the cursors the LiveData still holds before the view model goes away.
        cursorLiveData.closeAll();
        super.onCleared();
    }
}
