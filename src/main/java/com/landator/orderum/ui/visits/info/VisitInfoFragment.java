/*
 * Drives one visit's card: document header, address, debt, GPS status, comment, call toggle,
 * document history and the entry point to a new order. State lives in a VisitViewModel scoped to
 * the host activity; LiveData observers push it into the views, and user actions are sent back to
 * the view model. Location access goes button → permission state → system request or a bottom
 * sheet whose choice returns through a child fragment result listener. A new order is not opened
 * by the button itself: it saves state, and the order screen starts only when the view model
 * raises its navigation event, and returning from any order screen reloads the history.
 */
package com.landator.orderum.ui.visits.info;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.ui.common.PermissionRationaleBottomSheet;
import com.landator.orderum.ui.debts.ClientDebtListActivity;
import com.landator.orderum.ui.orders.OrderEditActivity;
import com.landator.orderum.ui.visits.VisitViewModel;
import com.landator.orderum.utils.system.AppPermissions;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.VoiceRecognitionContract;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.Locale;

/**
 * <b>Инф.о визите(карточка визита путевого листа)</b>
 */
public class VisitInfoFragment extends Fragment {

    /**
     * Obtained from the activity's provider, so every fragment of the same activity shares this
     * instance and its state.
     */
    private VisitViewModel viewModel;

    // UI Компоненты
    private TextView tvDocNumber, tvDocDate, tvAddress, tvDebt, tvGps;
    /**
     * Its text is pushed to the view model on focus loss, on pause, after voice input and before a
     * new order.
     */
    private TextInputEditText etComment;
    private MaterialSwitch btnCallToggle;
    private MaterialButton btnNewOrder;

    // Лаунчеры
    private ActivityResultLauncher<Intent> orderLauncher;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private ActivityResultLauncher<Intent> voiceLauncher;
    /**
     * Assigned in initViews, but read by the voice launcher only when a result arrives, so
     * registering the launcher first is fine.
     */
    private Consumer<String> voiceResultAction;

    private VisitHistoryAdapter historyAdapter;

    public static VisitInfoFragment newInstance() {
        return new VisitInfoFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visit_info, container, false);
    }

    // Вспомогательный класс для проверки
    private AppPermissions appPermissions;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(VisitViewModel.class);
        // Launchers come first, then views, then observers; the observers write into the views and
        // historyAdapter, so they must run after initViews.
        appPermissions = new AppPermissions(requireActivity()); // <--- Инициализация

        initLaunchers();
        initViews(view);
        observeViewModel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Covers text typed while the field still has focus, which the focus listener would not
        // yet have saved.
        saveCommentToViewModel(); // Сейвим при уходе
    }

    private void initLaunchers() {
        // Регистрируем результат того, что передало модальное окно
        getChildFragmentManager().setFragmentResultListener(PermissionRationaleBottomSheet.REQUEST_KEY, this, (requestKey, bundle) -> {
            // An action other than the three handled ones, or a missing key, is ignored.
            String action = bundle.getString(PermissionRationaleBottomSheet.KEY_RESULT_ACTION);

            if (PermissionRationaleBottomSheet.ACTION_SETTINGS.equals(action)) {
                openAppSettings(); // А вот теперь открываем Настройки!
            } else if (PermissionRationaleBottomSheet.ACTION_GRANT.equals(action)) {
                // Юзер нажал "Разрешить далее" -> Дергаем системный стандартный запрос
                requestLocationPermissions();
            } else if (PermissionRationaleBottomSheet.ACTION_LATER.equals(action)) {
                // Юзер нажал "Позже" -> показываем тост об отказе
                ViewUtils.showToastShort(R.string.error_gps_permission_denied);
            }
        });

        // 1. Лаунчер прав
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // Boolean.TRUE.equals turns a missing map entry (null) into false, e.g. a
                    // request that did not include that permission.
                    boolean fineLocationGranted = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION));
                    boolean coarseLocationGranted = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION));

                    // Only precise location starts a GPS update; approximate alone sends the user
                    // to the precise-location sheet.
                    if (fineLocationGranted) {
                        viewModel.requestGpsUpdate();
                    } else if (coarseLocationGranted) {
                        // Дали только приблизительное. Скидываем юзера в настройки.
                        showPreciseLocationRequiredDialog();
                    } else {
                        ViewUtils.showToastShort(R.string.error_gps_permission_denied);
                    }
                });

        // 2. Лаунчер возврата из заказа
        orderLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Обновляем историю в текущем визите после возврата
                    VisitItems.VisitInfo info = viewModel.getVisitInfo().getValue();
                    // The result code and data are not inspected: any return from the order screen
                    // reloads the history for the visit's client.
                    if (info != null) {
                        viewModel.loadHistory(info.clientId);
                    }
                });

        // 3. Лаунчер Голосового ввода (через общий хелпер)
        voiceLauncher = registerForActivityResult(
                new VoiceRecognitionContract(),
                result -> {
                    // A null result, such as a cancelled recognition, is dropped.
                    // voiceResultAction is set with the views, so a recreated fragment has it too.
                    if (result != null && voiceResultAction != null) {
                        voiceResultAction.accept(result);
                    }
                });
    }

    private void initViews(View v) {
        tvDocNumber = v.findViewById(R.id.tvDocNumber);
        tvDocDate = v.findViewById(R.id.tvDocDate);
        tvAddress = v.findViewById(R.id.tvAddress);
        tvDebt = v.findViewById(R.id.tvDebt);
        tvGps = v.findViewById(R.id.tvGps);
        etComment = v.findViewById(R.id.etComment);
        btnCallToggle = v.findViewById(R.id.btnCallToggle);
        btnNewOrder = v.findViewById(R.id.btnNewOrder);

        // Kept local because it is needed only to attach the voice icon handler.
        TextInputLayout tilComment = v.findViewById(R.id.tilComment);

        MaterialButton btnGetGps = v.findViewById(R.id.btnGetGps);

        RecyclerView rvHistory = v.findViewById(R.id.rvHistory);

        // --- Обработчики ---
        v.findViewById(R.id.cardDebt).setOnClickListener(v1 -> openDebtDetails());

        btnGetGps.setOnClickListener(v1 -> handleGpsRequest());

        // Forwarded on every change; startOrderActivity also reads the switch directly for the
        // call_phone extra.
        btnCallToggle.setOnCheckedChangeListener((buttonView, isChecked) -> viewModel.setCallPhone(isChecked));

        btnNewOrder.setOnClickListener(v1 -> {
            // A null lock value counts as unlocked. The button stays clickable when locked, and
            // this toast is the only guard.
            if (Boolean.TRUE.equals(viewModel.getIsVisitLocked().getValue())) {
                ViewUtils.showToastShort(R.string.error_visit_locked_gps);
                return;
            }
            openNewOrderProcess();
        });

        // Сохранение комментария при потере фокуса
        etComment.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) saveCommentToViewModel();
        });

        // Voice Comment
        // Reads the field's text when the result arrives. Existing text gets the result appended
        // after one space, e.g. "call back" + "tomorrow" gives "call back tomorrow".
        voiceResultAction = result -> {
            // getText() may return null, which is treated as an empty comment.
            String currentText = etComment.getText() != null ? etComment.getText().toString() : "";

            if (currentText.isEmpty()) {
                etComment.setText(result);
            } else {
                etComment.setText(String.format(Locale.US, "%s %s", currentText, result));
            }
            // Moves the cursor to the end of the combined text.
            etComment.setSelection(etComment.getText().length());
            // Saved here because voice input may not change focus, so the focus listener would not
            // fire.
            saveCommentToViewModel();
        };
        tilComment.setEndIconOnClickListener(vx -> ViewUtils.launchVoiceSafe(requireActivity(), voiceLauncher));

        // Настройка списка истории
        rvHistory.setLayoutManager(new LinearLayoutManager(getContext()));
        // Read once when the views are built.
        String currency = AppInstance.getCurrency();
        // A history tap opens the existing document by its id through orderLauncher, so returning
        // also reloads the history.
        historyAdapter = new VisitHistoryAdapter(currency, item -> openOldOrder(item.id));
        rvHistory.setAdapter(historyAdapter);
    }

    /**
     * Maps each of the five permission states to one action; a state outside these cases does
     * nothing.
     */
    private void handleGpsRequest() {
        AppPermissions.LocationPermissionState state = appPermissions.getLocationPermissionState();

        switch (state) {
            case GRANTED:
                // Полное разрешение есть (Precise), дергаем спутники
                viewModel.requestGpsUpdate();
                break;
            case COARSE_ONLY:
                // Дали только Approximate. Выкидываем юзера в настройки для точной геолокации.
                showPreciseLocationRequiredDialog();
                break;
            case RATIONALE:
                // Повторное нажатие — бьем модалкой о зависимости от геолокации
                showPermissionRationaleDialog(false);
                break;
            case SETTINGS:
                // Совсем глухой отказ — бьем модалкой о зависимости с редиректом в настройки
                showPermissionRationaleDialog(true);
                break;
            case FIRST_REQUEST:
                // Самый первый запрос — напрямую дергаем системный попап
                requestLocationPermissions();
                break;
        }
    }

    /**
     * Shared by the first-request path and the sheet's grant action.
     */
    private void requestLocationPermissions() {
        appPermissions.requestLocationPermissions(requestPermissionLauncher);
    }

    /**
     * Bound to the view lifecycle, so observers are removed when the view is destroyed and added
     * again for a new view.
     */
    private void observeViewModel() {
        viewModel.getVisitInfo().observe(getViewLifecycleOwner(), info -> {
            // A null visit leaves whatever the views last showed.
            if (info != null) updateUi(info);
        });

        // Locked state only dims the button to half opacity; the click handler enforces the lock.
        viewModel.getIsVisitLocked().observe(getViewLifecycleOwner(), isLocked -> btnNewOrder.setAlpha(isLocked ? 0.5f : 1.0f));

        // ListAdapter diffs the new list against the current one, so only changed rows are
        // redrawn.
        viewModel.getHistoryList().observe(getViewLifecycleOwner(), items -> historyAdapter.submitList(items));

        viewModel.getGpsStatusText().observe(getViewLifecycleOwner(), tvGps::setText);

        // Слушаем команду от ViewModel запросить разрешение на геолокацию
        viewModel.eventRequestLocationPermission.observe(getViewLifecycleOwner(), request -> {
            if (Boolean.TRUE.equals(request)) {
                // Reset before handling, so a view recreated later sees false and does not repeat
                // the request.
                viewModel.eventRequestLocationPermission.setValue(false); // Сброс ивента

                // Отработаем клик
                handleGpsRequest();
            }
        });

        // События навигации
        viewModel.eventNavigateToOrder.observe(getViewLifecycleOwner(), trigger -> {
            if (Boolean.TRUE.equals(trigger)) {
                // Opens the order screen, then clears the flag so a re-attached observer does not
                // open it again.
                startOrderActivity();
                viewModel.eventNavigateToOrder.setValue(false); // Consume
            }
        });
    }

    private void updateUi(@NonNull VisitItems.VisitInfo info) {
        tvDocNumber.setText(getString(R.string.format_doc_number, info.numberDoc));
        // A SQL-style date string is parsed and shortened for display; null or empty gives an
        // empty label.
        String formattedDate = (info.dateDoc == null || info.dateDoc.isEmpty())
                ? ""
                : DateUtils.dateToStrShort(DateUtils.strToDateSql(info.dateDoc));
        if (tvDocDate != null) tvDocDate.setText(formattedDate);

        tvAddress.setText(info.address);

        // Форматируем сумму долга
        tvDebt.setText(AppUtils.getFormattedSum(info.clientDebt));

        // Обновляем комментарий только если пользователь сейчас его НЕ редактирует
        if (!etComment.hasFocus()) {
            // Skipped while the field has focus, so incoming data cannot overwrite what the user
            // is typing.
            String currentText = etComment.getText() != null ? etComment.getText().toString() : "";
            String newText = info.comment != null ? info.comment : "";
            // Setting equal text would reset the cursor, so it is written only when it differs.
            if (!currentText.equals(newText)) {
                etComment.setText(newText);
            }
        }
    }

    private void saveCommentToViewModel() {
        // Guards against a call before initViews has set the field.
        if (etComment != null && etComment.getText() != null) {
            viewModel.setComment(etComment.getText().toString());
        }
    }

    /**
     * Does not start an activity; it saves state and leaves navigation to the view model's
     * eventNavigateToOrder.
     */
    private void openNewOrderProcess() {
        // 1. Сохраняем всё перед уходом
        saveCommentToViewModel();

        // 2. Просим ViewModel подготовить передачу
        viewModel.saveHeaderBeforeOrder();
    }

    private void startOrderActivity() {
        VisitItems.VisitInfo info = viewModel.getVisitInfo().getValue();
        // Without loaded visit data there is no client or visit id, so nothing opens.
        if (info == null) return;

        Intent intent = new Intent(getContext(), OrderEditActivity.class);
        intent.putExtra("clientID", info.clientId);
        intent.putExtra("visitID", info.docId); // ID текущего визита
        // Passes the call toggle's current on-screen state rather than a value from the view
        // model.
        intent.putExtra("call_phone", btnCallToggle.isChecked());
        orderLauncher.launch(intent);
    }

    private void openOldOrder(long docId) {
        // Opens an existing document by id only, with no client or visit extras.
        Intent intent = new Intent(getContext(), OrderEditActivity.class);
        intent.putExtra("docID", docId);
        orderLauncher.launch(intent);
    }

    private void openDebtDetails() {
        VisitItems.VisitInfo info = viewModel.getVisitInfo().getValue();
        // Nothing opens until visit data is loaded.
        if (info == null) return;
        Intent intent = new Intent(getContext(), ClientDebtListActivity.class);
        intent.putExtra("clientID", info.clientId);
        intent.putExtra("dept", 0);
        startActivity(intent);
    }

    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Targets this app's own details page via a package URI.
        intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
        startActivity(intent);
    }

    private void showPermissionRationaleDialog(boolean isDeclinedForever) {
        // The flag is passed to the sheet unchanged: SETTINGS passes true, RATIONALE false. The
        // choice comes back through the REQUEST_KEY listener.
        PermissionRationaleBottomSheet.newInstance(
                isDeclinedForever,
                R.string.gps_permission_title,
                R.string.msg_gps_permission_rationale
        ).show(getChildFragmentManager(), "PermissionRationaleBottomSheet");
    }

    // Диалог, когда дано только приблизительное местоположение вместо точного
    private void showPreciseLocationRequiredDialog() {
        // The flag is always true here. The separate tag keeps this sheet distinct from the
        // rationale sheet in the child fragment manager.
        PermissionRationaleBottomSheet.newInstance(
                true, // Форсим переход в настройки
                R.string.gps_permission_title,
                R.string.msg_gps_precise_permission_required
        ).show(getChildFragmentManager(), "PreciseLocationRequiredBottomSheet");
    }
}
