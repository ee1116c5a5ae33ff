/*
 * A form option: id, title, label, flags, ordering and limits, plus a value the group views set.
 */
package com.talsatra.app.talsatra.option;

public interface Option {
    int getId();

    String getTitle();

    String getLabel();

    boolean hasTextInput();

    boolean isRequired();

    void setValue(Object value);

    Object getValue();

    int getGroupId();

    int getOrder();

    int getMaxChoices();
}
