package com.landator.orderum.utils.system;

import android.database.Cursor;

import androidx.lifecycle.MutableLiveData;

/**
 * SafeCursorLiveData — безопасная замена для MutableLiveData<Cursor>,
 * закрывающая вытесненные курсоры.
 * <p>
 * Использование:
 * вместо: MutableLiveData<Cursor> mLiveData = new MutableLiveData<>();
 * мигрировать: SafeCursorLiveData mLiveData = new SafeCursorLiveData();
 * <p>
 * Защита:
 * 1. Закрывает предыдущий pending Cursor при повторном postValue
 * 2. Проверяет курсор на валидность перед передачей подписчикам
 * 3. Метод closeAll() для освобождения курсоров при закрытии
 */
public class SafeCursorLiveData extends MutableLiveData<Cursor> {
    /**
     * mPendingCursor is the last cursor posted or set. mIsPending is true only between postValue
     * and the setValue that delivers it. All three flags are guarded by mLock.
     */
    private Cursor mPendingCursor = null;
    private boolean mIsPending = false;
    private boolean mIsClosed = false;
    private final Object mLock = new Object();

    /**
     * Публикация курсора с валидацией
     */
    public void postCursor(Cursor cursor) {
        if (cursor != null) {
            boolean closed;
            synchronized (mLock) {
                closed = mIsClosed;
            }
            if (closed) {
                // LiveData закрыт, закрываем курсор
                DbUtils.closeCursor(cursor);
                return;
            }
            // Валидация данных курсора перед продолжением
            try {
                // Touching the cursor makes a closed or broken one throw here, on the posting
                // thread, instead of later in an observer.
                cursor.getCount();
            } catch (RuntimeException e) {
                // Курсор уже закрыт или в неконсистентном состоянии
                DbUtils.closeCursor(cursor);
                // The bad cursor is closed before the exception reaches the caller.
                throw e;
            }
        }

        // A null is posted as is and clears the value. postValue checks mIsClosed again, because
        // closeAll may run after the check above.
        postValue(cursor);
    }

    /**
     * Переопределение postValue с закрытием вытесненного pending курсора
     */
    @Override
    public void postValue(Cursor cursor) {
        Cursor cursorToClose = null;

        synchronized (mLock) {
            if (mIsClosed) {
                // LiveData закрыт, закрываем новый курсор
                cursorToClose = cursor;
            } else {
                // Если есть pending курсор и он другой — закрываем старый
                if (mIsPending && mPendingCursor != null && mPendingCursor != cursor) {
                    // A posted cursor not yet delivered would never reach an observer once
                    // replaced, so it is closed.
                    cursorToClose = mPendingCursor;
                }

                mPendingCursor = cursor;
                mIsPending = true;

                // Delivery later runs through the overridden setValue on the main thread, which
                // clears mIsPending.
                super.postValue(cursor);
            }
        }

        // Закрываем cursorToClose вне синхронизации
        DbUtils.closeCursor(cursorToClose);
    }

    /**
     * Переопределение setValue(сохранение предыдущего курсора СТРОГО для закрытия)
     */
    @Override
    public void setValue(Cursor newCursor) {
        Cursor oldCursor = null;
        Cursor cursorToClose = null;
        synchronized (mLock) {
            if (mIsClosed) {
                cursorToClose = newCursor;
            } else {
                // Получаем текущий курсор
                oldCursor = getValue();

                // Обновляем pending состояние
                mIsPending = false;
                mPendingCursor = newCursor;

                // Вызываем оригинальную реализацию
                super.setValue(newCursor);
            }
        }

        try {
            // Закрываем oldCursor только если он НЕ тот же что newCursor
            if (oldCursor != newCursor) {
                DbUtils.closeCursor(oldCursor);
            }
        } finally {
            // After closeAll, an incoming cursor is never stored, so it is closed here.
            DbUtils.closeCursor(cursorToClose);
        }
    }

    /**
     * Принудительно закрывает все курсоры и блокирует дальнейшие операции
     * Вызывать при закрытии адаптера или ViewModel
     */
    public void closeAll() {
        Cursor pendingToClose;
        Cursor currentToClose;

        synchronized (mLock) {
            // From here on, postValue and setValue close what they receive. getValue() is not
            // cleared, so observers may still see the now-closed cursor.
            mIsClosed = true;
            pendingToClose = mPendingCursor;
            currentToClose = getValue();

            mPendingCursor = null;
            mIsPending = false;
        }

        // Закрываем pending курсор, если он отличается от текущего
        if (pendingToClose != currentToClose) {
            // Skipped when both are the same cursor, so it is closed only once, below.
            DbUtils.closeCursor(pendingToClose);
        }
        // Current cursor (getValue()) всегда закрываем
        DbUtils.closeCursor(currentToClose);
    }
}
//end SafeCursorLiveData
