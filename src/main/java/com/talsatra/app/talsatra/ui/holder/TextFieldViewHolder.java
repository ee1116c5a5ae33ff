package com.talsatra.app.talsatra.ui.holder;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;

/**
 * Holder for a text field row: the option's title and its input.
 */
public class TextFieldViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public EditText input;

    public TextFieldViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        input = itemView.findViewById(R.id.input);
    }
}
