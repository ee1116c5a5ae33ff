package com.talsatra.app.talsatra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.b_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Question;
import com.talsatra.app.talsatra.adapter.SpecialCategoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog listing the special order options.
 * <p/>
 * <p/>
 * The parent fragment MUST implement the {@link OnOptionsListener}
 * interface.
 */
public class SpecialOrderOptionsDialog extends b_2 {

    /**
     * The option list comes from the listener when it already has one, otherwise from a server
     * request.
     */
    private PersianButton closeBtn;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private OnOptionsListener listener;
    private SpecialCategoryAdapter optionsAdapter;

    public SpecialOrderOptionsDialog() {
    }

    @Override
    public void E0() {
        super.E0();
        listener = null;
    }

    @Override
    public void H0() {
        super.H0();
        Dialog dialog = Z0();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Full-width dialog whose height fits the list.
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setLayout(width, height);
            }
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_special_order_options_list_dialog, container, false);

        closeBtn = (PersianButton) v.findViewById(R.id.closeBtn);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);


        // Skipped when Z0() or its window is null. requestFeature must precede adding content to
        // the window, or Android throws.
        if (Z0() != null && Z0().getWindow() != null) {
            Z0().setCanceledOnTouchOutside(true);
            Z0().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            Z0().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return v;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // The host is a0(). A host without OnOptionsListener makes attaching fail.
        if (a0() instanceof OnOptionsListener) {
            listener = (OnOptionsListener) a0();
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void a(View view, @Nullable Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Y0();
            }
        });
        // The adapter starts empty; loadOptions() fills it either from the listener or from the
        // request result.
        optionsAdapter = new SpecialCategoryAdapter(getContext(),
                new ArrayList<Question>(),
                new SpecialCategoryAdapter.OnCategoryClickListener() {
                    @Override
                    public void onCategoryClick(int categoryId, String categoryName) {
                        if (listener != null) {
                            listener.onOptionSelected(categoryId, categoryName);
                            Y0();
                        }
                    }
                });
        recyclerView.setAdapter(optionsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadOptions();
    }

    private void loadOptions() {

        if (listener != null
                && listener.getOptions() != null
                && listener.getOptions().size() > 0) {
            progressBar.setVisibility(View.GONE);
            optionsAdapter.setItems(listener.getOptions());
            return;
        }

        UploadCallback callback = new UploadCallback() {

            @Override
            public void onResult(ApiResponse response) {
                handleResponse(response);
            }

            @Override
            public void onResult(String rawJsonResponse) {

            }
        };
        progressBar.setVisibility(View.VISIBLE);
        Question.fetchAll(getContext(), callback);

    }

    private void handleResponse(ApiResponse response) {

        if (!o0()) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        if (response.success) {

            List<Question> questions = (List<Question>) response.result;

            // A null or empty result is replaced by one entry with id -1. It is not passed to
            // onOptionsLoaded, so the next open fetches again.
            if (questions == null || questions.size() < 1) {

                // No options available: offer a single "new price inquiry" entry
                questions = new ArrayList<>();
                Question question = new Question();
                question.contentRequired = true;
                question.id = -1;
                question.name = "استعلام قیمت جدید";
                question.titleDisabled = false;
                questions.add(question);
                optionsAdapter.setItems(questions);

                return;
            }

            // Ascending by order; for example orders 3, 1, 2 become 1, 2, 3. Collections.sort is
            // stable, so equal orders keep their server order.
            Collections.sort(questions, new Comparator<Question>() {
                @Override
                public int compare(Question lhs, Question rhs) {
                    return lhs.order < rhs.order ? -1 : (lhs.order > rhs.order) ? 1 : 0;
                }
            });
            optionsAdapter.setItems(questions);
            // Handing the sorted list back lets later opens skip the request through getOptions().
            if (listener != null) {
                listener.onOptionsLoaded(questions);
            }
        } else {
            // Each message becomes its own toast. With no messages nothing is shown, and the list
            // stays empty with the progress bar hidden.
            if (response.messages != null && response.messages.size() > 0) {
                for (String message : response.messages) {
                    UiHelper.showToast(getContext(), message);
                }
            }
        }

    }

    @Override
    public void c(@Nullable Bundle savedInstanceState) {
        super.c(savedInstanceState);

        if (O() != null) {
            O().getString("param1");
            O().getString("param2");
        }
    }

    public interface OnOptionsListener {
        void onOptionSelected(int categoryId, String categoryName);

        void onOptionsLoaded(List<Question> options);

        List<Question> getOptions();
    }

}
