package com.mitenia.mobile;

/**
 * Holds one ContainerInfo; the field stays null until assigned.
 */
class ContainerHolder {
    @com.google.a.a.a_2
    public ContainerInfo container = null;
}
