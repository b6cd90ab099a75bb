/*
 * Shows a bottom sheet explaining why a permission is needed and reports the user's choice to the
 * parent fragment manager as a fragment result under REQUEST_KEY. newInstance stores the title,
 * the message and whether the positive button should offer settings instead of a grant request.
 * Each button sends one action string under KEY_RESULT_ACTION and then closes the sheet, so the
 * caller needs a result listener for REQUEST_KEY on that manager to receive it.
 */
package com.landator.orderum.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.landator.orderum.R;

public class PermissionRationaleBottomSheet extends BottomSheetDialogFragment {

    public static final String REQUEST_KEY = "permission_rationale_request";
    public static final String KEY_RESULT_ACTION = "result_action";

    public static final String ACTION_GRANT = "action_grant";
    public static final String ACTION_SETTINGS = "action_settings";
    public static final String ACTION_LATER = "action_later";

    private static final String ARG_PERMANENTLY_DENIED = "permanently_denied";
    private static final String ARG_TITLE_RES = "title_res";
    private static final String ARG_MESSAGE_RES = "message_res";

    /**
     * Uses the notification permission title and rationale message as the texts.
     */
    public static PermissionRationaleBottomSheet newInstance(boolean permanentlyDenied) {
        return newInstance(permanentlyDenied, R.string.notification_permission_title, R.string.msg_permission_rationale);
    }

    public static PermissionRationaleBottomSheet newInstance(boolean permanentlyDenied, int titleResId, int messageResId) {
        PermissionRationaleBottomSheet fragment = new PermissionRationaleBottomSheet();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PERMANENTLY_DENIED, permanentlyDenied);
        args.putInt(ARG_TITLE_RES, titleResId);
        args.putInt(ARG_MESSAGE_RES, messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_permission_rationale, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing arguments count as not permanently denied, and the resource ids then fall back
        // to the same defaults that newInstance uses.
        boolean permanentlyDenied = getArguments() != null && getArguments().getBoolean(ARG_PERMANENTLY_DENIED, false);
        
        // Reads the resource ids, or takes the defaults
        int titleResId = (getArguments() != null) ? getArguments().getInt(ARG_TITLE_RES, R.string.notification_permission_title) : R.string.notification_permission_title;
        int messageResId = (getArguments() != null) ? getArguments().getInt(ARG_MESSAGE_RES, R.string.msg_permission_rationale) : R.string.msg_permission_rationale;

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        Button btnPositive = view.findViewById(R.id.btn_positive);
        Button btnNegative = view.findViewById(R.id.btn_negative);

        // Applies the given title and message
        if (tvTitle != null) tvTitle.setText(titleResId);
        if (tvMessage != null) tvMessage.setText(messageResId);

        // The positive button's label and action follow the flag: settings after a permanent
        // denial, a grant request otherwise.
        btnPositive.setText(permanentlyDenied ? R.string.action_settings_perm : R.string.action_grant);

        btnPositive.setOnClickListener(v -> {
            String action = permanentlyDenied ? ACTION_SETTINGS : ACTION_GRANT;
            sendResult(action);
            dismiss();
        });

        btnNegative.setOnClickListener(v -> {
            sendResult(ACTION_LATER);
            dismiss();
        });

        // Back presses and outside taps do not dismiss the sheet, so the user closes it through
        // one of the two buttons.
        setCancelable(false);
    }

    /**
     * Each call builds a fresh bundle holding only the action string.
     */
    private void sendResult(String action) {
        Bundle result = new Bundle();
        result.putString(KEY_RESULT_ACTION, action);
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
    }
}
