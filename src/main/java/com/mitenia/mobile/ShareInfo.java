package com.mitenia.mobile;

/**
 * What a ShareHolder holds. No member of it is read in this package.
 */
public class ShareInfo {
}
