/*
 * Loads today's dashboard summary from DashboardRepository inside the base class's runInBackground
 * and publishes it through a LiveData that MainActivity observes and refreshes on each resume.
 */
package com.landator.orderum.ui;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.data.models.DashboardData;
import com.landator.orderum.data.repository.DashboardRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;

import java.util.Calendar;

public class MainViewModel extends BaseDocumentViewModel {

    private static final String TAG = "MainViewModel";

    private final DashboardRepository dashboardRepository;
    private final MutableLiveData<DashboardData> todayDashboardData = new MutableLiveData<>();

    public MainViewModel(Application application) {
        super(application);
        dashboardRepository = new DashboardRepository(application);
    }

    public void loadTodayDashboard() {
        runInBackground(() -> {
            try {
                // The current date and time in the default time zone select the day that the
                // repository summarizes.
                Calendar today = Calendar.getInstance();
                DashboardData data = dashboardRepository.getDailyDashboard(today);
                // Unlike setValue, postValue may be called from any thread and delivers the value
                // on the main thread.
                todayDashboardData.postValue(data);
            } catch (Exception e) {
                // On failure nothing is posted, so observers keep the last value they received.
                AppUtils.logException(TAG, "Error loading today dashboard", e);
            }
        });
    }

    public LiveData<DashboardData> getTodayDashboardData() {
        return todayDashboardData;
    }

}
