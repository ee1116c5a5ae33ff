/*
 * Shows the user's notifications in a vertical list and reports their count to MainActivity.
 * onCreateView sets the title, binds views and requests the list, and pulling to refresh shows the
 * loader overlay and requests it again. Every response passes through handleResponse, which clears
 * both loading indicators before rendering.
 */
package com.talsatra.app.talsatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Notification2;
import com.talsatra.app.talsatra.adapter.NotificationAdapter;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.util.List;

public class NotificationFragment extends BaseFragment {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    /**
     * Each call builds a new callback and a new request.
     */
    private void loadNotifications() {
        UploadCallback finishCallbackListener = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                handleResponse(response);
            }

            @Override
            public void onResult(String responseString) {

            }
        };
        Notification2.fetchNotifications(context, finishCallbackListener);
    }

    private void bindViews() {
        swipeRefresh = rootView.findViewById(R.id.frg_notification_swipe_refresh);
        recyclerView = rootView.findViewById(R.id.frg_notification_recycle);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UiHelper.showView(rootView, R.id.component_loader_container);
                loadNotifications();
            }
        });
    }

    private void handleResponse(ApiResponse response){
        // Responses arriving after the fragment was detached are dropped before any view or
        // context is used.
        if (!isAdded())
            return;
        // The overlay shown by a refresh and the swipe spinner are both cleared whatever the
        // outcome, so a failed request does not leave them running.
        UiHelper.hideView(rootView, R.id.component_loader_container);
        swipeRefresh.setRefreshing(false);
        // A failed response changes nothing else; any exception while casting or rendering, such
        // as one from a null result, is shown as a toast with its message.
        try{
            if (response.success){
                List<Notification2> notifications = (List<Notification2>)response.result;
                ((MainActivity) context).setNotificationCount(notifications.size());
                // A new adapter and layout manager are set on each load, so a refresh replaces the
                // whole list.
                NotificationAdapter adapter = new NotificationAdapter(context, notifications);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
            }
        }catch (Exception e){
            UiHelper.showToast(context,e.getMessage());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_notification, container, false);
        activity.setToolbarTitle(getString(R.string.page_title_notifications));
        bindViews();
        loadNotifications();
        return rootView;
    }
}
