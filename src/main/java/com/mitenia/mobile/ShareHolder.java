package com.mitenia.mobile;

/**
 * Holds one ShareInfo; the field stays null until assigned.
 */
class ShareHolder {
    @com.google.a.a.a_2
    public ShareInfo shareInfo = null;
}
