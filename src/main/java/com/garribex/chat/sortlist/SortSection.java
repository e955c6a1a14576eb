package com.garribex.chat.sortlist;

/** One item of a letter-sectioned list: the item and the letter of its section. */
public class SortSection<T> {
    private final String firstLetter;
    private final T data;

    public SortSection(String firstLetter, T data) {
        this.firstLetter = firstLetter;
        this.data = data;
    }

    public String getFirstLetter() { return firstLetter; }
    public T getData() { return data; }
}
