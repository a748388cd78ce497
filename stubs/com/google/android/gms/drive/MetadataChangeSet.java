/*
 * Stand-in for the Google Drive client's MetadataChangeSet (see Drive): a new item's title, the
 * name of its directory or file. The mime type is taken and not kept: a local file has none.
 */
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
