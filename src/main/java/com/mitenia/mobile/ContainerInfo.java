package com.mitenia.mobile;

/**
 * What a ContainerHolder holds. No member of it is read in this package.
 */
public class ContainerInfo {
}
