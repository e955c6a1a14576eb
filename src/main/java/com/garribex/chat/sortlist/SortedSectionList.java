package com.garribex.chat.sortlist;

import java.util.ArrayList;

/** A list of letter-sectioned items. */
public class SortedSectionList<T> extends ArrayList<SortSection<T>> {
}
