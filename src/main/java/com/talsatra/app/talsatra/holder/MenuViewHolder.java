package com.talsatra.app.talsatra.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.i.a0;
import androidx.core.i.v;
import androidx.core.i.z;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

import jp.wasabeef.recyclerview.b.d.a_2;

/**
 * Holder for a menu tile. Implementing a_2 lets it supply its own start state and fade-in for the
 * item animation.
 */
public class MenuViewHolder extends AskPriceViewHolder implements a_2 {
    public PersianTextView title;
    public ImageView image;
    public CardView card;

    public MenuViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View view) {
        title = view.findViewById(R.id.holder_menu_txt_title);
        image = view.findViewById(R.id.holder_menu_img);
        card = view.findViewById(R.id.holder_menu_cv);
    }

    /**
     * Clears only the text and bitmap. The card keeps any listener set earlier.
     */
    @Override
    public void resetViews() {
        title.setText("");
        image.setImageBitmap(null);
    }

    // Fades the item in over 50 ms
    @Override
    public void a(RecyclerView.c0 holder, a0 listener) {
        z animator = v.a(holder.a);
        animator.b(0.0F);
        animator.a(1.0F);
        animator.a(listener);
        animator.a(50L);
        animator.c();
    }

    @Override
    public void b(RecyclerView.c0 holder) {

    }

    // Shifts the item right by half its width and hides it before it is animated in
    @Override
    public void a(RecyclerView.c0 holder) {
        // Integer halving: a width of 201 moves x by 100 px. Before layout the width is 0, so only
        // alpha changes.
        holder.a.setX(holder.a.getX() + (holder.a.getWidth() >> 1));
        holder.a.setAlpha(0.0F);
    }

    @Override
    public void b(RecyclerView.c0 holder, a0 listener) {

    }
}
