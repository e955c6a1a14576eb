package com.garribex.chat.sortlist;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SortUtils {
    public interface NameOf<T> {
        String nameOf(T item);
    }

    /** The section letter of a name: its first letter upper-cased, "#" for anything else. */
    private static String letterOf(String name) {
        char c = TextUtils.isEmpty(name) ? '#' : Character.toUpperCase(name.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /** Sections the items by their names' letters (A to Z, then #), sorted by name; marks the letters present in existMap. */
    public static <T> List<SortSection<T>> buildSections(List<T> items, Map<String, Boolean> existMap, NameOf<T> nameOf) {
        List<SortSection<T>> sections = new ArrayList<>();
        for (T item : items) {
            String letter = letterOf(nameOf.nameOf(item));
            existMap.put(letter, true);
            sections.add(new SortSection<>(letter, item));
        }
        Collections.sort(sections, (a, b) -> {
            boolean aHash = a.getFirstLetter().equals("#"), bHash = b.getFirstLetter().equals("#");
            if (aHash != bHash) {
                return aHash ? 1 : -1;
            }
            return String.valueOf(nameOf.nameOf(a.getData())).compareToIgnoreCase(String.valueOf(nameOf.nameOf(b.getData())));
        });
        return sections;
    }
}
