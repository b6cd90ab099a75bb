/*
 * Wraps speech recognition for the Activity Result API: the caller builds the recognizer intent,
 * createIntent passes it through unchanged, and parseResult reduces the returned intent to one
 * string or null.
 */
package com.landator.orderum.utils.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Контракт распознавания речи. На вход принимает готовый Intent
 * (AppUtils.getVoiceRecognitionIntent), возвращает первый распознанный вариант.
 * При отмене или пустом результате возвращает null.
 */
public class VoiceRecognitionContract extends ActivityResultContract<Intent, String> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Intent input) {
        // The context is not used; the language, prompt and other options must already be set on
        // the input intent.
        return input;
    }

    @Nullable
    @Override
    public String parseResult(int resultCode, @Nullable Intent intent) {
        // Both checks are needed: a cancelled request gives a non-OK code, and an OK code may
        // still arrive with no data intent.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty()) {
            return null;
        }
        // Only the first candidate is returned; any other alternatives in the list are dropped.
        return results.get(0);
    }
}
