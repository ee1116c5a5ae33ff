/*
 * Abstract RecyclerView adapter for a list of Company entries. Each row shows the name, "state ,
 * city" and a header logo loaded with Picasso, and a tap hands the company to onCompanyClicked,
 * which a subclass supplies.
 */
package com.talsatra.app.talsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.holder.CompanyViewHolder;
import com.talsatra.app.talsatra.model.Company;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public abstract class CompanyAdapter extends RecyclerView.Adapter<CompanyViewHolder> {

    private Context context;
    private List<Company> companies;

    public CompanyAdapter(Context context, List<Company> items) {
        this.context = context;
        this.companies = items;
    }

    @Override
    public int getItemCount() {
        if (companies != null)
            return companies.size();
        else
            return 0;
    }

    @Override
    public void onViewRecycled(final CompanyViewHolder h) {
        super.onViewRecycled(h);
        // resetViews runs on recycling so the holder starts clean before its next bind.
        h.resetViews();
    }

    @Override
    public void onBindViewHolder(final CompanyViewHolder holder, final int position) {
        final Company item = companies.get(position);
        holder.title.setText(item.name);
        // Builds the text as stateName, " , " and cityName.
        String address = String.format("%s , %s", item.stateName, item.cityName);
        holder.address.setText(address);

        String url = "https://client.printhub.example/" + item.settingHeaderLogo;
        // The logo path is appended to a fixed base URL.
        RequestCreator builder = Picasso.get().load(url);
        builder.resize(2048, 1600);
        // With onlyScaleDown, only images larger than 2048x1600 are shrunk; smaller ones load at
        // their own size.
        builder.onlyScaleDown();
        builder.into(holder.image);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the company captured at bind time, not a position lookup at click time.
                onCompanyClicked(item);
            }
        });
    }

    public abstract void onCompanyClicked(Company company);

    /**
     * Replaces the list and rebinds all rows.
     */
    public void setCompanies(List<Company> companies) {
        this.companies = companies;
        notifyDataSetChanged();
    }

    @Override
    public CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.holder_company, parent, false);
        return new CompanyViewHolder(view);
    }

}
