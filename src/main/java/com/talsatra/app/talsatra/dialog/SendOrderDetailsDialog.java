/*
 * Lists the shipments of an order fetched from the server. The dialog must be shown as a child of
 * a fragment that implements OrderSelectedListener. newInstance stores the order id and onCreate
 * reads it back, while onAttach takes the listener from the parent fragment. onCreateView binds
 * the list to an empty adapter and then calls loadOrders, whose reply handleOrdersResult puts into
 * that adapter.
 */
package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Shipment;
import com.talsatra.app.talsatra.adapter.SendCardAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the shipments of one order. Tapping a card calls dismiss() and then hands the card's id to
 * the listener.
 */
public class SendOrderDetailsDialog extends DialogFragment {

    public interface OrderSelectedListener{
        void onOrderSelected(int orderId);
    }

    /**
     * Stays 0 when the dialog was built without arguments, and that 0 is then sent to the shipment
     * fetch.
     */
    private int orderId;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private SendCardAdapter adapter;
    private OrderSelectedListener listener;

    private void bindViews(View view){

        progressBar = view.findViewById(R.id.progressBar2);
        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter starts empty, so the list shows nothing until handleOrdersResult supplies
        // items.
        adapter = new SendCardAdapter(getContext(), new ArrayList<>(), new SendCardAdapter.OnCardClickListener() {
            @Override
            public void onCardClick(int id) {
                // A tap is ignored while listener is null, as it is after onDetach() clears it.
                if (listener!=null){
                    dismiss();
                    listener.onOrderSelected(id);
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    public static SendOrderDetailsDialog newInstance(int orderId){
        SendOrderDetailsDialog sendOrderDetailsDialog = new SendOrderDetailsDialog();
        Bundle args = new Bundle();
        args.putInt("id",orderId);
        sendOrderDetailsDialog.setArguments(args);
        return sendOrderDetailsDialog;
    }

    private void loadOrders(){

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse result) {
                handleOrdersResult(result);
            }

            @Override
            public void onResult(String state) {

            }
        };

        // The reply arrives through the callback, possibly after the dialog has gone;
        // handleOrdersResult checks for that.
        Shipment.fetchShipment(orderId,getContext(),callback);
    }

    private void handleOrdersResult(ApiResponse result) {

        // A reply that arrives after the fragment is removed is dropped before any view is
        // touched.
        if (!isAdded()){
            return;
        }

        // The progress bar is hidden on success and on failure alike.
        progressBar.setVisibility(View.GONE);

        if (result.success){

            // result.result is cast to a raw List, so its element type is not checked here before
            // it reaches the adapter.
            List items = (List) result.result;

            adapter.updateItems(items);
        }else{
            // On failure, each server message is shown as a toast and the list stays as it was.
            if (result.messages!=null && result.messages.size()>0){
                for (String item: result.messages) {
                    UiHelper.showToast(getContext(),item);
                }
            }
        }
    }


    /**
     * The system re-creates fragments through this constructor, which is why the order id travels
     * in the arguments Bundle rather than as a constructor parameter.
     */
    public SendOrderDetailsDialog() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =inflater.inflate(R.layout.fragment_dialog_send_order_details, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(1);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        bindViews(view);

        loadOrders();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes from getParentFragment(), not from the context passed in. If it does
        // not implement OrderSelectedListener, attaching throws.
        if (getParentFragment() instanceof OrderSelectedListener){
            listener = (OrderSelectedListener) getParentFragment();
        }else{
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null){
            orderId = getArguments().getInt("id");
        }
    }
}
