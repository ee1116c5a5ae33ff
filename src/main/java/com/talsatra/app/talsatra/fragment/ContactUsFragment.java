/*
 * Shows the company's contact page. bindContactInfo looks up every view and gets a Company from
 * Company.loadCompany. It then fills the name, address, phone, website and email, and loads a logo
 * with Picasso. Each social icon either opens its link on tap or is hidden. If no company comes
 * back, the views keep their layout state.
 */
package com.talsatra.app.talsatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;
import com.talsatra.app.talsatra.model.Company;
import com.squareup.picasso.Picasso;

public class ContactUsFragment extends BaseFragment {

    private PersianTextView titleText;
    private PersianTextView addressText;
    private PersianTextView emailText;
    private PersianTextView phoneText;
    private PersianTextView websiteText;

    private ImageView logoView;
    private ImageView facebookView;
    private ImageView instagramView;
    private ImageView linkedinView;
    private ImageView twitterView;
    private ImageView telegramView;

    /**
     * Reads views from rootView, so it must run after onCreateView has inflated it.
     */
    private void bindContactInfo() {
        titleText = (PersianTextView) rootView.findViewById(R.id.frg_contact_us_txt_title);

        addressText = (PersianTextView) rootView.findViewById(R.id.frg_contact_us_txt_address);
        emailText = (PersianTextView) rootView.findViewById(R.id.frg_contact_us_txt_email);
        phoneText = (PersianTextView) rootView.findViewById(R.id.frg_contact_us_txt_phone);
        websiteText = (PersianTextView) rootView.findViewById(R.id.frg_contact_us_txt_web_site);

        logoView = (ImageView) rootView.findViewById(R.id.frg_contact_us_img_logo);
        facebookView = (ImageView) rootView.findViewById(R.id.frg_contact_us_img_social_facebook);
        twitterView = (ImageView) rootView.findViewById(R.id.frg_contact_us_img_social_twitter);
        instagramView = (ImageView) rootView.findViewById(R.id.frg_contact_us_img_social_instagram);
        linkedinView = (ImageView) rootView.findViewById(R.id.frg_contact_us_img_social_linkedin);
        telegramView = (ImageView) rootView.findViewById(R.id.frg_contact_us_img_social_telegram);

        facebookView = (ImageView) rootView.findViewById(R.id.frg_contact_us_img_social_facebook);

        Company company = Company.loadCompany(context);

        // With no company, nothing is filled in, and the social icons keep their layout visibility
        // with no click listeners.
        if (company == null) {
            return;
        }

        titleText.setText(company.settingName);

        // The address goes through UiHelper.setHtmlTextWithImages, with masterDomain as an extra
        // argument, instead of plain setText.
        UiHelper.setHtmlTextWithImages(
                addressText,
                company.settingAddress,
                company.masterDomain,
                getContext()
        );

        phoneText.setText(company.settingPhone);

        websiteText.setText(company.masterDomain);

        emailText.setText(company.settingEmail);

        // Companies 586 and 60 always show the bundled logo
        if (company.settingHeaderLogo != null && company.id != 586 && company.id != 60) {
            String logoUrl = "https://client.printshop.example/" + company.settingHeaderLogo;

            Picasso.get().load(logoUrl)
                    .into(logoView);
        } else {
            Picasso.get()
                    .load(R.drawable.ic_logo)
                    .into(logoView);
        }

        // Each social icon is clickable only when its link is non-null and non-empty. Otherwise it
        // is set to GONE, so it takes no space.
        if (company.settingSocialFacebook != null && ! company.settingSocialFacebook.equalsIgnoreCase("")) {
            facebookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click opens the stored value as given, through UiHelper.openUrl.
                    UiHelper.openUrl(context, company.settingSocialFacebook);
                }
            });
        } else {
            facebookView.setVisibility(View.GONE);
        }

        // The same rule applies to Twitter, Instagram, LinkedIn and Telegram below.
        if (company.settingSocialTwitter != null && ! company.settingSocialTwitter.equalsIgnoreCase("")) {
            twitterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openUrl(context, company.settingSocialTwitter);
                }
            });
        } else {
            twitterView.setVisibility(View.GONE);
        }

        if (company.settingSocialInstagram != null && ! company.settingSocialInstagram.equalsIgnoreCase("")) {
            instagramView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openUrl(context, company.settingSocialInstagram);
                }
            });
        } else {
            instagramView.setVisibility(View.GONE);
        }

        if (company.settingSocialLinkedin != null && ! company.settingSocialLinkedin.equalsIgnoreCase("")) {
            linkedinView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openUrl(context, company.settingSocialLinkedin);
                }
            });
        } else {
            linkedinView.setVisibility(View.GONE);
        }

        if (company.settingSocialTelegram != null && ! company.settingSocialTelegram.equalsIgnoreCase("")) {
            telegramView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openUrl(context, company.settingSocialTelegram);
                }
            });
        } else {
            telegramView.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = LayoutInflater.from(context).inflate(R.layout.frg_contact_us, container, false);

        activity.setToolbarTitle(getString(R.string.page_title_contact_us));

        // The views are filled before the view is returned. The logo itself arrives later, because
        // Picasso loads into logoView asynchronously.
        this.bindContactInfo();

        return rootView;
    }

}
