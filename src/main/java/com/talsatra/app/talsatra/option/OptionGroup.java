/*
 * Common operations every option group offers to the form: add options, validate, summarize,
 * select, and provide its view.
 */
package com.talsatra.app.talsatra.option;

import android.view.View;

import java.util.List;

public interface OptionGroup {

    void addOption(Option option);

    boolean validate();

    String getContent();

    int getGroupId();

    List<Option> getOption();

    List<Option> getSelectedOption();

    View getView();

    void setGroupInfo(Option parent);

}
