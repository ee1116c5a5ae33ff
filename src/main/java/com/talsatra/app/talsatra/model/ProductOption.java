/*
 * Represents one selectable product option read from server JSON and exposes it through the Option
 * interface. parseList is the only way to build instances from JSON, since fromJson is private.
 * The Option getters map onto the parsed fields, and value holds whatever choice is set through
 * setValue.
 */
package com.talsatra.app.talsatra.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.util.JsonUtils;

public class ProductOption extends BaseModel implements Option {

    private int optionId;
    private String optionName;
    private int groupId;
    private String groupName;
    private int groupType;
    private boolean groupRequire;
    private int optionPriceId;
    /**
     * Holds the current choice, public and of any type, returned as-is by getValue.
     */
    public Object value;

    public ProductOption() {
        // the created map is not kept
        new HashMap<>();
    }

    /**
     * A failing field read returns null, and parseList drops that entry.
     */
    private static ProductOption fromJson (JSONObject json) {
        try {
            ProductOption option = new ProductOption();
            option.optionId = JsonUtils.getInt(json, "option_id");
            option.optionName = JsonUtils.getString(json, "option_name");
            option.groupId = JsonUtils.getInt(json, "group_id");
            option.setOptionStatus(JsonUtils.getBoolean(json, "option_status"));
            option.setProductTypeId(JsonUtils.getInt(json, "product_type_id"));
            option.groupName = JsonUtils.getString(json, "group_name");
            option.groupType = JsonUtils.getInt(json, "group_type");
            option.groupRequire = JsonUtils.getBoolean(json, "group_require");
            option.setOptionOrder(JsonUtils.getInt(json, "option_order"));
            option.optionPriceId = JsonUtils.getInt(json, "option_price_id");
            option.setOptionPriceStatus(JsonUtils.getBoolean(json, "option_price_status"));
            option.setOptionPriceOrder(JsonUtils.getInt(json, "option_price_order"));
            option.setOptionGroupTypeId(JsonUtils.getInt(json, "option_group_type_id"));

            return option;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when an element isn't a readable JSON object; otherwise unparseable items are
     * left out.
     */
    public static List<ProductOption> parseList (JSONArray jsonArray) {
        try {
            List<ProductOption> items = new ArrayList<ProductOption>();
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                ProductOption item = fromJson(jsonArray.getJSONObject(i));
                if (item != null)
                    items.add(item);
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupRequire(boolean groupRequire) {
        this.groupRequire = groupRequire;
    }

    public void setOptionPriceId(int optionPriceId) {
        this.optionPriceId = optionPriceId;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public void setOptionPriceStatus(boolean optionPriceStatus) {
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public void setOptionStatus(boolean optionStatus) {
    }

    public void setOptionGroupTypeId(int optionGroupTypeId) {
    }

    public void setOptionOrder(int optionOrder) {
    }

    public void setOptionPriceOrder(int optionPriceOrder) {
    }

    public void setProductTypeId(int productTypeId) {
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public int getId() {
        return optionId;
    }

    /**
     * The title given through Option is the group's name, not the option's; the option's own name
     * comes from getLabel.
     */
    @Override
    public String getTitle() {
        return groupName;
    }

    /**
     * The order reported through Option is the option price id parsed from option_price_id.
     */
    @Override
    public int getOrder() {
        return optionPriceId;
    }

    /**
     * Taken from the group_require flag parsed for this option.
     */
    @Override
    public boolean isRequired() {
        return groupRequire;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Always false, so users of this Option see an item with no free-text input.
     */
    @Override
    public boolean hasTextInput() {
        return false;
    }

    /**
     * Returns the parsed group_type as the choice limit; e.g. group_type 2 yields 2.
     */
    @Override
    public int getMaxChoices() {
        return groupType;
    }

    @Override
    public String getLabel() {
        return optionName;
    }
}
