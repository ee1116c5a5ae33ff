/*
 * Holds one attachment reference: either a Uri alone (type 1) or a Uri together with a File and a
 * label (type 2). Both of those constructors tag the attachment with a random UUID. setType and
 * setName can change the type and name later.
 */
package com.talsatra.app.talsatra.model;

import android.net.Uri;

import java.io.File;
import java.util.UUID;

    public class Attachment {

        private int type;

        private String name;

        private File file;

        private Uri uri;

        private String uuid;

        private String fileLabel;

        /**
         * Leaves every field unset, so uuid is null and type is 0 until setType is called.
         */
        public Attachment() {
        }

        public Attachment(Uri uri) {
            this.uri = uri;
            // A fresh random UUID is made on each call, so two attachments of the same Uri still
            // get distinct ids.
            this.uuid = UUID.randomUUID().toString();
            this.type = 1;
        }

        public Attachment(Uri uri, File file, String fileLabel) {
            this.uri = uri;
            this.file = file;
            this.fileLabel = fileLabel;
            this.uuid = UUID.randomUUID().toString();
            this.type = 2;
        }

        public File getFile() {
            return file;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFileLabel() {
            return fileLabel;
        }

        public Uri getUri() {
            return uri;
        }

        public String getUuid() {
            return uuid;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }
