/*
 * Parses a site summary from JSON: a list of static page categories plus counts of articles, news
 * items and templates. These are exposed only through getters.
 */
package com.talsatra.app.talsatra.model;

import com.talsatra.app.talsatra.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SiteContent extends BaseModel {

    private List<Category> pages;

    public int getArticleCount() {
        return articleCount;
    }

    public int getNewsCount() {
        return newsCount;
    }

    private int articleCount;

    public List<Category> getPages() {
        return pages;
    }

    public int getTemplateCount() {
        return templateCount;
    }

    private int newsCount;
    private int templateCount;
    /**
     * Any exception while reading the pages or the counts makes this return null instead of a
     * partly filled object.
     */
    public static SiteContent fromJson(JSONObject source) {
        try {
            SiteContent dto = new SiteContent();
            // A missing "static_pages" key gives an empty list. When the key is present, the list
            // is whatever Category.fromJsonArray returns.
            dto.pages = source.has("static_pages") ?
                    Category.fromJsonArray(source.getJSONArray("static_pages")) : new ArrayList<Category>();
            dto.articleCount = JsonUtils.getInt(source, "article_count");
            dto.newsCount = JsonUtils.getInt(source, "news_count");
            dto.templateCount = JsonUtils.getInt(source, "template_count");
            return dto;
        } catch (Exception ex) {
            return null;
        }
    }

}
