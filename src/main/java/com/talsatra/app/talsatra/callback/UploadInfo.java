/*
 * Pairs a name with a File; both public fields start null.
 */
package com.talsatra.app.talsatra.callback;

import java.io.File;

public class UploadInfo {

    public String name;
    public File file;
}
