/*
 * Shows one static page in a WebView. The page is either a Category passed through setPage before
 * the view is built, or one fetched by pageIndex through Category.fetchArticle. onCreateView reads
 * the company host name and then either starts the fetch or calls setupViews directly. A
 * successful fetch stores the page and calls setupViews, which sets the title, shows a download
 * button when the page has a file, and loads the page HTML. Links tapped in the WebView go either
 * to screens on MainActivity or to an external ACTION_VIEW intent.
 */
package com.talsatra.app.talsatra.view.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.callback.UploadCallback;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.model.ApiResponse;
import com.talsatra.app.talsatra.model.Category;
import com.talsatra.app.talsatra.model.Company;
import com.talsatra.app.talsatra.fragment.BaseFragment;
import com.talsatra.app.talsatra.view.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class StaticPageFragment extends BaseFragment {

    /**
     * Sent to Category.fetchArticle only when no page was set; it stays 0 unless setPageIndex is
     * called before onCreateView.
     */
    private int pageIndex = 0;
    private WebView webView;
    private PersianButton downloadButton;

    private Category page;
    /**
     * Host name of the stored Company; page.file is appended to it to form the download URL.
     */
    private String hostUrl;

    private void subscribeToData() {
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(ApiResponse response) {
                StaticPageFragment.this.onDataResult(response);
            }

            @Override
            public void onResult(String mes) {
            }
        };
        Category.fetchArticle(context, callback, pageIndex);
    }

    private void setupViews() {
        // Without a page nothing is built, so a failed fetch leaves the layout as inflated.
        if (page == null)
            return;

        // The loader is shown only here, while the HTML loads, and onPageFinished hides it.
        UiHelper.showView(rootView, R.id.component_loader_container);
        downloadButton = (PersianButton) rootView.findViewById(R.id.downloadTemplateBtn);
        webView = (WebView) rootView.findViewById(R.id.frg_static_page_web_view);

        activity.setToolbarTitle(page.title);
        // A null or empty file hides the download button; any other value shows it.
        if (page.file != null && !page.file.equals("")) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String downloadPath = "http://" + hostUrl + page.file;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadPath));
                context.startActivity(intent);
            }
        });

        UiHelper.loadHtml(page.content, webView, getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once the HTML has finished loading, the loader is hidden and the WebView is made
                // visible.
                UiHelper.hideView(rootView, R.id.component_loader_container);
                if (webView != null)
                    webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Known link kinds carry an id after "id=" and open inside the app;
                // everything else is handed to an external viewer.
                boolean result = false;
                // Splitting on id= gives exactly two parts only when id= occurs once with text
                // after it. For example, .../product-item-link?id=42 yields the path and 42, so
                // showProductOrder receives 42. A URL without id=, or one that ends in it, falls
                // through to the external viewer.
                String[] paths = url.split("id=");
                if (paths.length == 2) {
                    if (paths[0].contains("static-pages")) {
                        try {
                            // For static-pages links the id is Base64 text. It is decoded as
                            // UTF-8, stripped of every non-digit, and then parsed; invalid Base64
                            // raises IllegalArgumentException.
                            byte[] data = Base64.decode(paths[1], Base64.DEFAULT);
                            String id = new String(data, "UTF-8");
                            id = id.replaceAll("[^0-9]", "");
                            ((MainActivity) context).showStaticPageById(JsonUtils.parseIntOrZero(id));
                            result = true;
                        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.getContext().startActivity(intent);
                        }
                    } else if (paths[0].contains("product-item-link")) {
                        ((MainActivity) context).showProductOrder(JsonUtils.parseIntOrZero(paths[1]));
                        result = true;
                    } else if (paths[0].contains("banner-item-link")) {
                        ((MainActivity) context).showProductBanner(JsonUtils.parseIntOrZero(paths[1]));
                        result = true;
                    }
                }

                // Any link not routed inside the app is opened by an external viewer. Returning
                // true stops the WebView from loading that URL itself.
                if (!result) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    result = true;
                }

                return result;
            }

        });
    }

    private void onDataResult(ApiResponse response) {
        if (!isAdded())
            return;

        if (response.success) {
            // The result is cast to Category and becomes the page that setupViews renders.
            page = (Category) response.result;
            setupViews();
        } else {
            List<String> messages = response.messages;
            if(messages != null && messages.size() > 0) {
                // Each server message of a failed fetch is shown as a separate toast, and nothing
                // else is set up.
                for (String message : response.messages) {
                    UiHelper.showToast(context, message);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.frg_static_page, container, false);
        activity.setToolbarTitle("");
        Company company = Company.loadCompany(getContext());
        if (company != null) {
            hostUrl = company.masterDomain;
        }

        // A page passed through setPage is rendered at once; otherwise it is fetched by pageIndex
        // first.
        if (page == null)
            subscribeToData();
        else
            setupViews();

        return rootView;
    }

    /**
     * Only has an effect on rendering when called before onCreateView, where a non-null page skips
     * the fetch.
     */
    public void setPage(Category page) {
        this.page = page;
    }

    /**
     * Read by subscribeToData, so it must be set before onCreateView to pick the fetched page.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
