/*
 * Shows a thread of price-request suggestions in a RecyclerView and picks each row's layout from
 * the suggestion's userType. getItemViewType returns userType unchanged, onCreateViewHolder
 * inflates the user row for 2 and the admin row for anything else, and onBindViewHolder casts the
 * holder on the same values. onBindViewHolder fills only types 2, 1 and 0, so any other type gets
 * an admin row that is left unbound. Company settings are loaded once in the constructor and
 * decide how content and fallback avatars are rendered. On admin rows with a positive price, an
 * accept button on the last suggestion hands the suggestion id and a composed answer text to
 * OnAnswerListener.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.widget.CircleTransform;
import com.talsatra.app.talsatra.model.AskPrice;
import com.talsatra.app.talsatra.model.AskPriceSuggestion;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.holder.AskPriceAdminHolder;
import com.talsatra.app.talsatra.holder.AskPriceUserHolder;
import com.talsatra.app.talsatra.holder.AskPriceViewHolder;
import com.talsatra.app.talsatra.util.UiHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * The userType values tested in onCreateViewHolder and onBindViewHolder must agree, because the
 * bind step casts the holder it receives. A new type needs a branch in both methods.
 */
public class AskPriceAdapter2 extends RecyclerView.Adapter<AskPriceViewHolder> {

    /**
     * Only the accept button calls this. That button belongs to an admin row with a positive price
     * that is the last suggestion, and it is wired only while the user's status is not 1. The
     * message is the suggestion's stripped content followed by its price summary.
     */
    public interface OnAnswerListener {
        void onAnswer(int suggestionId, String message);
    }

    private Context context;
    private List<AskPriceSuggestion> items;
    private final Company settings;
    /**
     * May be null; the accept click checks it before calling.
     */
    private OnAnswerListener listener;
    /**
     * Read only for an admin row whose price is positive and whose suggestion is the last one. Its
     * status decides between a clickable accept button and a label, and its username fills that
     * label.
     */
    private AskPrice user;

    public AskPriceAdapter2(Context context,
                            List<AskPriceSuggestion> items,
                            AskPrice user,
                            OnAnswerListener listener) {
        this.context = context;
        this.items = items;
        this.user = user;
        this.listener = listener;
        // May be null. Both branches then fall back to plain text; the admin branch also skips the
        // header logo.
        this.settings = Company.loadCompany(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never asked for a position in it.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onViewRecycled(AskPriceViewHolder holder) {
        super.onViewRecycled(holder);
        // onBindViewHolder does not set every view on every path; for example, the accept button's
        // text is set only for an accepted suggestion. Any return to a neutral state before reuse
        // happens through the holder here.
        holder.resetViews();
    }

    @Override
    public void onBindViewHolder(AskPriceViewHolder holder, int position) {
        // The list cannot be null here, because getItemCount reports 0 for null and no position is
        // then bound.
        final AskPriceSuggestion suggestion = items.get(position);

        // Avatar size is the dimension in pixels, which resize expects, truncated. For example,
        // 48dp at density 2.0 gives 96.
        float px = this.context.getResources().getDimension(R.dimen.userAvatarImageSize);
        // The resize call expects pixels, so the float value is truncated to an int.
        int sizeInPx = (int) px;

        // Type 2 always arrives in an AskPriceUserHolder, because onCreateViewHolder inflates that
        // class for the same value.
        if (suggestion.userType == 2) {
            AskPriceUserHolder userHolder = (AskPriceUserHolder) holder;
            userHolder.usernameText.setText(suggestion.username);
            userHolder.dateText.setText(suggestion.datePersian);
            if (settings != null) {
                UiHelper.setHtmlTextWithImages(userHolder.contentText, suggestion.content, settings.masterDomain, this.context);
            } else {
                userHolder.contentText.setText(UiHelper.htmlToText(this.context, suggestion.content));
            }

            // A non-empty picture path is loaded from the server, center-cropped to a sizeInPx
            // square and made round. Otherwise the bundled placeholder gets the same treatment.
            if (suggestion.userPic != null && !suggestion.userPic.equalsIgnoreCase("")) {
                RequestCreator builder = Picasso.get().load("https://client.shop.example/" + suggestion.userPic);
                builder.centerCrop();
                builder.resize(sizeInPx, sizeInPx);
                builder.transform(new CircleTransform()).into(userHolder.avatarImage);
            } else {
                RequestCreator builder = Picasso.get().load(R.drawable.no_profile);
                builder.centerCrop();
                builder.resize(sizeInPx, sizeInPx);
                builder.transform(new CircleTransform());
                builder.into(userHolder.avatarImage);
            }

            // Clearing the listener in the else branch stops a reused holder from opening the
            // previous row's file.
            if (suggestion.file != null && !suggestion.file.equalsIgnoreCase("")) {
                userHolder.fileButton.setVisibility(View.VISIBLE);

                userHolder.fileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String address = "https://client.shop.example/" + suggestion.file;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                        context.startActivity(intent);
                    }
                });
            } else {
                userHolder.fileButton.setVisibility(View.GONE);
                userHolder.fileButton.setOnClickListener(null);
            }
        }

        // Types 1 and 0 share the admin holder; onCreateViewHolder inflates the admin layout for
        // both.
        if (suggestion.userType == 1 || suggestion.userType == 0) {
            AskPriceAdminHolder adminHolder = (AskPriceAdminHolder) holder;
            adminHolder.usernameText.setText(suggestion.username);
            adminHolder.dateText.setText(suggestion.datePersian);

            UiHelper.htmlToText(this.context, suggestion.content);

            if (settings != null) {
                UiHelper.setHtmlTextWithImages(adminHolder.contentText, suggestion.content, settings.masterDomain, this.context);
            } else {
                adminHolder.contentText.setText(UiHelper.htmlToText(this.context, suggestion.content));
            }

            // The avatar falls back in order: the poster's picture, then the company header logo,
            // then the placeholder. If settings is null and the poster has no picture, nothing is
            // loaded into the avatar.
            if (suggestion.userPic != null && !suggestion.userPic.equalsIgnoreCase("")) {
                RequestCreator builder = Picasso.get().load("https://client.shop.example/" + suggestion.userPic);
                builder.centerCrop();
                builder.resize(sizeInPx, sizeInPx);
                builder.transform(new CircleTransform());
                builder.into(adminHolder.avatarImage);
            } else if (settings != null) {
                if (settings.settingHeaderLogo != null && !settings.settingHeaderLogo.equalsIgnoreCase("")) {
                    // The header logo is loaded as-is, with no crop, resize or circle transform.
                    Picasso.get().load("https://client.shop.example/" + settings.settingHeaderLogo).into(
                            adminHolder.avatarImage);
                } else {
                    RequestCreator builder = Picasso.get().load(R.drawable.no_profile);
                    builder.centerCrop();
                    builder.resize(sizeInPx, sizeInPx);
                    builder.transform(new CircleTransform());
                    builder.into(adminHolder.avatarImage);
                }
            }

            if (suggestion.file != null && !suggestion.file.equalsIgnoreCase("")) {
                adminHolder.fileButton.setVisibility(View.VISIBLE);

                adminHolder.fileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String address = "https://client.shop.example/" + suggestion.file;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                        context.startActivity(intent);
                    }
                });
            } else {
                adminHolder.fileButton.setVisibility(View.GONE);
                adminHolder.fileButton.setOnClickListener(null);
            }

            // The file button and this suggestion-file button each open their own server path in
            // an external viewer.
            if (suggestion.suggestionFile != null && !suggestion.suggestionFile.equalsIgnoreCase("")) {
                adminHolder.suggestionFileButton.setVisibility(View.VISIBLE);

                adminHolder.suggestionFileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String address = "https://client.shop.example/" + suggestion.suggestionFile;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                        context.startActivity(intent);
                    }
                });
            } else {
                adminHolder.suggestionFileButton.setVisibility(View.GONE);
                adminHolder.suggestionFileButton.setOnClickListener(null);
            }

            // The summary starts with the price and appends each other field only when it is
            // positive. With price 500, count 2 and the rest 0, it reads "<suggestion_price> : 500
            // <and> <count> : 2".
            if (suggestion.price > 0) {
                String result = "";
                result += String.format("%s : %s", this.context.getString(R.string.suggestion_price),
                        suggestion.price);
                if (suggestion.count > 0) {
                    result += String.format(" %s %s : %s", this.context.getString(R.string.and),
                            this.context.getString(R.string.count),
                            suggestion.count);
                }
                if (suggestion.depositPrice > 0) {
                    result += String.format(" %s %s : %s", this.context.getString(R.string.and),
                            this.context.getString(R.string.deposit_price),
                            suggestion.depositPrice);
                }
                if (suggestion.width > 0) {
                    result += String.format(" %s %s : %s", this.context.getString(R.string.and),
                            this.context.getString(R.string.width),
                            suggestion.width);
                }
                if (suggestion.height > 0) {
                    result += String.format(" %s %s : %s", this.context.getString(R.string.and),
                            this.context.getString(R.string.height),
                            suggestion.height);
                }
                adminHolder.suggestionText.setText(result);

                // The message is a newline, the content with HTML removed, a blank line, then the
                // same summary shown in suggestionText. It is final so the click handler can
                // capture it.
                final String answerText =
                        String.format("\n%s \n\n %s", UiHelper.stripHtml(suggestion.content), result);

                // A last suggestion with user status other than 1 gets a clickable accept button.
                // A last suggestion with status 1 gets a fixed label followed by the user's
                // username and no click action. Any other suggestion hides the button.
                if (suggestion.lastSuggest && user.status != 1) {
                    adminHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onAnswer(suggestion.id, answerText);
                            }
                        }
                    });
                    adminHolder.acceptButton.setVisibility(View.VISIBLE);
                } else if (suggestion.lastSuggest) {
                    adminHolder.acceptButton.setVisibility(View.VISIBLE);
                    String text = String.format("%s %s", "پذیرفته شده توسط",
                            this.user.username);
                    adminHolder.acceptButton.setText(text);
                    adminHolder.acceptButton.setOnClickListener(null);
                } else {
                    adminHolder.acceptButton.setVisibility(View.GONE);
                }
            } else {
                // With no positive price, the summary and accept button are both hidden.
                adminHolder.suggestionText.setVisibility(View.GONE);
                adminHolder.acceptButton.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The raw userType serves as the view type, so onCreateViewHolder sees the same numbers
        // onBindViewHolder tests.
        return items.get(position).userType;
    }

    @Override
    public AskPriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The final else also builds an admin holder, so a userType outside 0 to 2 still gets a
        // view, which onBindViewHolder leaves unbound.
        if (viewType == 2) {
            View itemView = LayoutInflater.from(this.context).
                    inflate(R.layout.holder_ask_price_user, parent, false);
            AskPriceUserHolder holder = new AskPriceUserHolder(itemView);
            return holder;
        } else if (viewType == 1 || viewType == 0) {
            View itemView = LayoutInflater.from(this.context).
                    inflate(R.layout.holder_ask_price_admin, parent, false);
            AskPriceAdminHolder holder = new AskPriceAdminHolder(itemView);
            return holder;
        } else {
            View itemView = LayoutInflater.from(this.context).
                    inflate(R.layout.holder_ask_price_admin, parent, false);
            AskPriceAdminHolder holder = new AskPriceAdminHolder(itemView);
            return holder;
        }
    }
}
