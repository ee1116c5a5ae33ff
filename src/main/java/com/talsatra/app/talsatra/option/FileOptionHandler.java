/*
 * Contract for file options: send text or a file for an option id, deliver an Attachment result,
 * expose collected files by key.
 */
package com.talsatra.app.talsatra.option;

import com.talsatra.app.talsatra.model.Attachment;

import java.io.File;
import java.util.HashMap;

public interface FileOptionHandler {

    void sendText(int optionId, String mime);

    void sendFile(int optionId, String name, int extensionsAllowed, String content);

    void sendResult(int optionID, Attachment output);

    HashMap<String, File> getFiles();
}
