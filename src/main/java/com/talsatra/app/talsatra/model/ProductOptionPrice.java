/*
 * Represents one priced option choice of a product and exposes it to option-picking code through
 * the Option interface. Instances come from JSON via fromJson or fromJsonArray, or from a Parcel.
 * Callers then set value and quantity and ask calculatePrice for the amount the choice adds to or
 * removes from an order. Count-based prices parsed from "count_prices" take precedence over the
 * flat price rules. Only the fields written in writeToParcel survive parcelling.
 */
package com.talsatra.app.talsatra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.util.JsonUtils;

public class ProductOptionPrice extends BaseModel implements Option, Serializable, Parcelable {

    public int id;
    public int productOptionId;
    public int productId;
    public double price;
    public int countRelated;
    public boolean discountRelated;
    public int companyId;
    public int productTypeId;
    public int priceType;
    public int status;
    public int balance;
    public int order;
    public int optionOrder;
    public int optionGroupTypeId;
    public String sourceId;
    public boolean lp;
    public int useType;

    public String optionName;
    public boolean optionLp;
    public String optionGroupName;
    public int optionGroupType;
    public boolean optionGroupHidden;
    public boolean optionGroupRequire;
    public int optionGroupUseType;
    public int groupId;

    /**
     * Holds the user's choice. When optionGroupType is 8 it must be a List, because calculatePrice
     * casts it.
     */
    public Object value;

    /**
     * Per-count price overrides; null when the JSON had no "count_prices" key.
     */
    private List<OrderItem2> countPrices;

    /**
     * Kept at 1 or more by setQuantity.
     */
    public int quantity = 1;

    private HashMap<String, File> files = new HashMap<>();

    public boolean selected;

    public ProductOptionPrice() {

    }

    /**
     * Reads in the same order writeToParcel writes. countPrices, value and quantity are not in the
     * parcel, so a rebuilt instance has no count prices, a null value and quantity 1.
     */
    protected ProductOptionPrice(Parcel in) {
        id = in.readInt();
        productOptionId = in.readInt();
        productId = in.readInt();
        price = in.readDouble();
        countRelated = in.readInt();
        discountRelated = in.readByte() != 0;
        companyId = in.readInt();
        productTypeId = in.readInt();
        priceType = in.readInt();
        status = in.readInt();
        balance = in.readInt();
        order = in.readInt();
        optionOrder = in.readInt();
        optionGroupTypeId = in.readInt();
        sourceId = in.readString();
        lp = in.readByte() != 0;
        useType = in.readInt();
        optionName = in.readString();
        optionLp = in.readByte() != 0;
        optionGroupName = in.readString();
        optionGroupType = in.readInt();
        optionGroupHidden = in.readByte() != 0;
        optionGroupRequire = in.readByte() != 0;
        optionGroupUseType = in.readInt();
        groupId = in.readInt();
        files = (HashMap<String, File>) in.readSerializable();
        selected = in.readByte() != 0;
    }

    /**
     * One try covers every read, so any exception, including one from OrderItem2.parseList, makes
     * the method return null.
     */
    public static ProductOptionPrice fromJson(JSONObject o) {

        try {
            ProductOptionPrice option = new ProductOptionPrice();

            option.id = JsonUtils.getInt(o, "id");
            option.productOptionId = JsonUtils.getInt(o, "product_option_id");
            option.productId = JsonUtils.getInt(o, "product_id");
            option.price = JsonUtils.getDouble(o, "price");
            option.countRelated = JsonUtils.getInt(o, "count_related");
            option.discountRelated = JsonUtils.getBoolean(o, "discount_related");
            option.companyId = JsonUtils.getInt(o, "company_id");
            option.productTypeId = JsonUtils.getInt(o, "product_type_id");
            option.priceType = JsonUtils.getInt(o, "price_type");
            option.status = JsonUtils.getInt(o, "status");
            option.balance = JsonUtils.getInt(o, "balance");
            option.order = JsonUtils.getInt(o, "order");
            option.optionOrder = JsonUtils.getInt(o, "option_order");
            option.optionGroupTypeId = JsonUtils.getInt(o, "option_group_type_id");
            option.sourceId = JsonUtils.getString(o, "source_id");
            option.lp = JsonUtils.getBoolean(o, "lp");
            option.useType = JsonUtils.getInt(o, "use_type");
            option.optionName = JsonUtils.getString(o, "option_name");
            option.optionLp = JsonUtils.getBoolean(o, "option_lp");
            option.optionGroupName = JsonUtils.getString(o, "option_group_name");
            option.optionGroupType = JsonUtils.getInt(o, "option_group_type");
            option.optionGroupRequire = JsonUtils.getBoolean(o, "option_group_require");
            option.optionGroupUseType = JsonUtils.getInt(o, "option_group_use_type");
            option.groupId = JsonUtils.getInt(o, "option_group_id");
            option.optionGroupHidden = JsonUtils.getBoolean(o, "option_group_hidden");
            JsonUtils.getBoolean(o, "option_group_has_count");

            // count_prices is optional; without it countPrices stays null and calculatePrice goes
            // straight to the flat rules.
            if (o.has("count_prices")) {
                option.countPrices = OrderItem2.parseList(o.getJSONArray("count_prices"));
            }

            return option;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Entries that parse to null are skipped. An exception on the array itself returns null for
     * the whole list.
     */
    public static List<ProductOptionPrice> fromJsonArray(JSONArray a) {
        try {
            List<ProductOptionPrice> options = new ArrayList<>();

            int j = a.length();
            for (int i = 0; i < j; i++) {

                ProductOptionPrice oi = fromJson(a.getJSONObject(i));

                if (oi != null) {
                    options.add(oi);
                }
            }
            return options;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Returns the first entry whose count equals the argument, or null when there is no list or no
     * match.
     */
    private OrderItem2 findCountPrice(int count) {
        if (countPrices == null) {
            return null;
        }
        for (OrderItem2 cp : countPrices) {
            if (cp.count == count) {
                return cp;
            }
        }
        return null;
    }


    // A matching count-based price wins; otherwise the price is fixed or a percentage of
    // basePrice, scaled by quantity, and added or subtracted depending on balance.
    public double calculatePrice(double basePrice, int baseQuantity, int optionQuantity, int mainQuantity) {

        // qty counts selected values: for group type 8 it is the size of the value list, otherwise
        // 1. A null or non-list value at this point throws.
        int qty = optionGroupType == 8 ? ((List) value).size() : 1;

        // An exact count match returns its price as is, skipping the percentage, balance and
        // quantity rules below.
        if (countPrices != null) {
            OrderItem2 cp = findCountPrice(optionQuantity);
            if (cp != null) {
                return cp.getPrice();
            }
        }

        // countRelated 2 scales by mainQuantity. Example: price 10, priceType 1, basePrice 200,
        // balance 1, mainQuantity 3 and qty 1 give 10 / 100 * 200 = 20, times 3 = 60.
        if (countRelated == 2) {
            if (priceType == 1) {
                if (balance == 1) {
                    return (qty * (this.price) / Double.valueOf(100) * basePrice) * mainQuantity;
                }

                return -(qty * (this.price) / Double.valueOf(100) * basePrice) * mainQuantity;
            }

            if (balance == 1) {
                return (qty * this.price) * mainQuantity;
            }

            return -(qty * this.price) * mainQuantity;


        } else if (countRelated == 1) {

            // countRelated 1 scales by optionQuantity over baseQuantity. Example: fixed price 5,
            // balance 0, optionQuantity 3 and baseQuantity 2 give a ratio of 1.5 and a result of
            // -7.5. A baseQuantity of 0 makes the ratio infinite or NaN.
            double ratio = optionQuantity / (double) baseQuantity;

            if (priceType == 1) {
                if (balance == 1) {
                    return (qty * (this.price) / Double.valueOf(100) * basePrice) * ratio;
                }

                return -(qty * (this.price) / Double.valueOf(100) * basePrice) * ratio;
            }

            if (balance == 1) {
                return (qty * this.price) * ratio;
            }

            return -(qty * this.price) * ratio;
        }

        // Any other countRelated value applies the option once, without scaling. priceType 1 reads
        // price as a percentage of basePrice; any other type reads it as a fixed amount.
        if (priceType == 1) {
            if (balance == 1) {
                return qty * (this.price) / Double.valueOf(100) * basePrice;
            }

            return -(qty * (this.price) / Double.valueOf(100) * basePrice);
        }

        // balance 1 adds the amount; every other balance value subtracts it.
        if (balance == 1) {
            return qty * (this.price);
        }

        return -(qty * this.price);

    }

    public void setQuantity(int quantity) {
        // Zero or negative input becomes 1.
        this.quantity = Math.max(1, quantity);
    }

    public int getQuantity() {
        return this.quantity;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout; any change needs the same change in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(productOptionId);
        dest.writeInt(productId);
        dest.writeDouble(price);
        dest.writeInt(countRelated);
        dest.writeByte((byte) (discountRelated ? 1 : 0));
        dest.writeInt(companyId);
        dest.writeInt(productTypeId);
        dest.writeInt(priceType);
        dest.writeInt(status);
        dest.writeInt(balance);
        dest.writeInt(order);
        dest.writeInt(optionOrder);
        dest.writeInt(optionGroupTypeId);
        dest.writeString(sourceId);
        dest.writeByte((byte) (lp ? 1 : 0));
        dest.writeInt(useType);
        dest.writeString(optionName);
        dest.writeByte((byte) (optionLp ? 1 : 0));
        dest.writeString(optionGroupName);
        dest.writeInt(optionGroupType);
        dest.writeByte((byte) (optionGroupHidden ? 1 : 0));
        dest.writeByte((byte) (optionGroupRequire ? 1 : 0));
        dest.writeInt(optionGroupUseType);
        dest.writeInt(groupId);
        // files goes out as one serialized HashMap and is cast back on read.
        dest.writeSerializable((Serializable) files);
        dest.writeByte((byte) (selected ? 1 : 0));

    }

    public static final Parcelable.Creator<ProductOptionPrice> CREATOR = new Parcelable.Creator<ProductOptionPrice>() {

        @Override
        public ProductOptionPrice createFromParcel(Parcel source) {
            return new ProductOptionPrice(source);
        }

        @Override
        public ProductOptionPrice[] newArray(int size) {
            return new ProductOptionPrice[size];
        }
    };

    /**
     * getTitle returns the group name and getLabel returns the option name, so through the
     * interface the group is the title and the choice is the label.
     */
    @Override
    public String getTitle() {
        return optionGroupName;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public int getGroupId() {
        return this.groupId;
    }

    @Override
    public String getLabel() {
        return optionName;
    }

    /**
     * value is shared with calculatePrice; setting it changes qty for type-8 groups.
     */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Always 0; the order and optionOrder fields are not used here.
     */
    @Override
    public int getOrder() {
        return 0;
    }

    /**
     * Returns the group type code itself as the choice limit.
     */
    @Override
    public int getMaxChoices() {
        return optionGroupType;
    }

    @Override
    public boolean hasTextInput() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return this.optionGroupRequire;
    }
}
