/*
 * Lists the special order options as Question items and passes the picked one to the parent
 * fragment's OnOptionsListener. loadOptions first asks the listener for a list it already holds.
 * Only when that list is null or empty does it show the progress bar and fetch all questions with
 * Question.fetchAll. handleResponse sorts the fetched list by order, shows it, and hands it back
 * through onOptionsLoaded, so the parent can return it from getOptions next time and skip the
 * request. A successful but empty response shows a single placeholder entry instead.
 */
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
import androidx.fragment.app.DialogFragment;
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
public class SpecialOrderOptionsDialog extends DialogFragment {

    private PersianButton closeBtn;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private OnOptionsListener listener;
    /**
     * Created in onViewCreated with an empty list. loadOptions and handleResponse replace its
     * items.
     */
    private SpecialCategoryAdapter optionsAdapter;

    public SpecialOrderOptionsDialog() {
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
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setLayout(width, height);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_special_order_options_list_dialog, container, false);

        closeBtn = (PersianButton) v.findViewById(R.id.closeBtn);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);


        // Skipped when getDialog() or its window is null. requestFeature must precede adding
        // content to the window, or Android throws.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is getParentFragment(). A host without OnOptionsListener makes attaching fail.
        if (getParentFragment() instanceof OnOptionsListener) {
            listener = (OnOptionsListener) getParentFragment();
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close button only dismisses the dialog, and nothing is reported to the listener.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A tapped item reports its category id and name, then the dialog closes. When the
        // listener is null the tap is ignored and the dialog stays open.
        optionsAdapter = new SpecialCategoryAdapter(getContext(),
                new ArrayList<Question>(),
                new SpecialCategoryAdapter.OnCategoryClickListener() {
                    @Override
                    public void onCategoryClick(int categoryId, String categoryName) {
                        if (listener != null) {
                            listener.onOptionSelected(categoryId, categoryName);
                            dismiss();
                        }
                    }
                });
        recyclerView.setAdapter(optionsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // This has to run last, because both of its branches use optionsAdapter and progressBar,
        // which are set up above.
        loadOptions();
    }

    private void loadOptions() {

        // Each getOptions call asks the listener again. A non-empty list is shown directly, with
        // no progress bar and no request.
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
        // The bar stays visible until handleResponse hides it.
        progressBar.setVisibility(View.VISIBLE);
        Question.fetchAll(getContext(), callback);

    }

    private void handleResponse(ApiResponse response) {

        // A response that arrives after detaching is dropped without touching any views.
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        if (response.success) {

            // The result is treated as a list of Question. The branch below covers a null or empty
            // list.
            List<Question> questions = (List<Question>) response.result;

            if (questions == null || questions.size() < 1) {

                // No options available: offer a single "new price inquiry" entry
                questions = new ArrayList<>();
                Question question = new Question();
                question.contentRequired = true;
                // The placeholder goes only to the adapter and not to onOptionsLoaded, so the
                // listener never stores it and the next opening fetches again.
                question.id = -1;
                question.name = "استعلام قیمت جدید";
                question.titleDisabled = false;
                questions.add(question);
                optionsAdapter.setItems(questions);

                return;
            }

            // Sorts in ascending order of the order field. For example, orders 3, 1, 2 become 1,
            // 2, 3. Collections.sort is stable, so equal orders keep their fetched sequence.
            Collections.sort(questions, new Comparator<Question>() {
                @Override
                public int compare(Question lhs, Question rhs) {
                    return lhs.order < rhs.order ? -1 : (lhs.order > rhs.order) ? 1 : 0;
                }
            });
            optionsAdapter.setItems(questions);
            if (listener != null) {
                // Hands the sorted list to the parent so that a later loadOptions can reuse it
                // through getOptions.
                listener.onOptionsLoaded(questions);
            }
        } else {
            if (response.messages != null && response.messages.size() > 0) {
                // Every failure message is shown as its own toast, one after another. A failure
                // with no messages only hides the progress bar.
                for (String message : response.messages) {
                    UiHelper.showToast(getContext(), message);
                }
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * The parent both receives the selection and keeps the loaded options that getOptions returns.
     */
    public interface OnOptionsListener {
        void onOptionSelected(int categoryId, String categoryName);

        void onOptionsLoaded(List<Question> options);

        List<Question> getOptions();
    }

}
