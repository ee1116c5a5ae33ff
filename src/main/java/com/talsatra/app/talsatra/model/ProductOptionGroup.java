/*
 * Holds one product option group, parsed from the option_group_* keys of a JSON object or rebuilt
 * from a Parcel. The group's price entries live in prices, which fromJson leaves null and which
 * are parcelled as a list of ProductOptionPrice.
 */
package com.talsatra.app.talsatra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.talsatra.app.talsatra.util.JsonUtils;

public class ProductOptionGroup extends BaseModel implements Serializable, Parcelable {

    public String name;
    public int type;
    public boolean required;
    public int useType;
    public int id;
    public boolean hidden;
    public List<ProductOptionPrice> prices;

    public ProductOptionGroup() {

    }


    /**
     * Field order must match writeToParcel. The list is created here before readList fills it, so
     * prices is not null after this constructor returns.
     */
    protected ProductOptionGroup(Parcel in) {
        name = in.readString();
        type = in.readInt();
        required = in.readByte() != 0;
        useType = in.readInt();
        id = in.readInt();
        hidden = in.readByte() != 0;
        prices = new ArrayList<>();
        in.readList(prices, ProductOptionPrice.class.getClassLoader());
    }

    /**
     * Only the group's own fields are read; prices is left unset. Any exception during the reads
     * yields null.
     */
    public static ProductOptionGroup fromJson(JSONObject o) {

        try {
            ProductOptionGroup option = new ProductOptionGroup();

            option.name = JsonUtils.getString(o, "option_group_name");
            option.type = JsonUtils.getInt(o, "option_group_type");
            option.required = JsonUtils.getBoolean(o, "option_group_require");
            option.useType = JsonUtils.getInt(o, "option_group_use_type");
            option.id = JsonUtils.getInt(o, "option_group_id");
            option.hidden = JsonUtils.getBoolean(o, "option_group_hidden");


            return option;
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type);
        // Booleans are written as one byte each, 1 or 0, to match the != 0 reads in the Parcel
        // constructor.
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeInt(useType);
        dest.writeInt(id);
        dest.writeByte((byte) (hidden ? 1 : 0));
        // Each ProductOptionPrice in the list is written as a Parcelable, so it goes through that
        // class's own writeToParcel.
        dest.writeList(prices);
    }

    public static final Parcelable.Creator<ProductOptionGroup> CREATOR = new Parcelable.Creator<ProductOptionGroup>() {

        @Override
        public ProductOptionGroup createFromParcel(Parcel source) {
            return new ProductOptionGroup(source);
        }

        @Override
        public ProductOptionGroup[] newArray(int size) {
            return new ProductOptionGroup[size];
        }
    };
}
