/*
 * Shows Category items as article rows in a RecyclerView, each with a title, plain-text content, a
 * date and an image loaded by Picasso. onCreateViewHolder inflates a row, and onBindViewHolder
 * fills it from the item at that position. setArticles swaps the whole list and redraws it. A tap
 * hands the item to the hosting MainActivity, so the Context given to the constructor must be that
 * activity.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.ArticleHolder;
import com.talsatra.app.talsatra.model.Category;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleHolder> {

    private List<Category> articles;
    private Context context;

    public ArticleAdapter(List<Category> articles, Context context, ArticleClickListener articleClickListener) {
        this.articles = articles;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // There is no null check here, so the list given to the constructor or to setArticles must
        // not be null.
        return articles.size();
    }

    @Override
    public void onBindViewHolder(ArticleHolder holder, int position) {

        final Category category = articles.get(position);

        String title = category.title;
        String content = category.content;
        String image = category.pic;
        String date = category.createDate;

        holder.titleText.setText(title);

        holder.contentText.setText(UiHelper.toPlainText(content));

        holder.dateText.setText(date);

        com.squareup.picasso.RequestCreator requestCreator = com.squareup.picasso.Picasso.get().load("https://files.printshop.example/" + image);
        // Resizing with no crop option scales the image to exactly 1024 by 768 pixels, whatever
        // its own shape.
        requestCreator.resize(1024, 768);
        requestCreator.into(holder.image);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read at tap time rather than taken from the bind, so a row that
                // moved after binding opens the item now shown there.
                Category category = articles.get(holder.getAdapterPosition());

                ((MainActivity) context).showStaticPage(category);

            }
        });
    }

    public void setArticles(List<Category> articles) {
        this.articles = articles;

        notifyDataSetChanged();

    }

    @Override
    public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.article_item, parent, false);

        return new ArticleHolder(view);
    }

    public interface ArticleClickListener {
    }
}
