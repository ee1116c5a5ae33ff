package com.talsatra.app.talsatra.holder;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

/**
 * Holder for a menu tile. Implementing AnimateViewHolder lets it supply its own start state and
 * fade-in for the item animation.
 */
public class MenuViewHolder extends AskPriceViewHolder implements AnimateViewHolder {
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
    public void animateAddImpl(RecyclerView.ViewHolder holder, Animator.AnimatorListener listener) {
        ViewPropertyAnimator animator = holder.itemView.animate();
        animator.translationX(0.0F);
        animator.alpha(1.0F);
        animator.setListener(listener);
        animator.setDuration(50L);
        animator.start();
    }

    @Override
    public void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {

    }

    // Shifts the item right by half its width and hides it before it is animated in
    @Override
    public void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        // Integer halving: a width of 201 moves x by 100 px. Before layout the width is 0, so only
        // alpha changes.
        holder.itemView.setX(holder.itemView.getX() + (holder.itemView.getWidth() >> 1));
        holder.itemView.setAlpha(0.0F);
    }

    @Override
    public void animateRemoveImpl(RecyclerView.ViewHolder holder, Animator.AnimatorListener listener) {

    }
}
