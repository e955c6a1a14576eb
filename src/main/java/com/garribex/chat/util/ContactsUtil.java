/*
 * Reads the device's phone contacts, normalizes each number to carry a country code, and detects
 * contacts added since the last check. Each user's previous numbers are stored as a JSON string
 * array in preferences under the user id followed by "local_contacts". findNewContacts compares
 * the current numbers against that snapshot and then overwrites it, so the snapshot always holds
 * the numbers from the latest call. clearLocalContacts blanks it, which makes the next comparison
 * report every contact.
 */
package com.garribex.chat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.alibaba.fastjson.JSON;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsUtil {

    public static void clearLocalContacts(Context context, String userId) {
        // Blanking the snapshot makes the next findNewContacts find no previous numbers, so every
        // current phone contact is reported as new.
        PreferenceUtil.putString(MyApplication.getContext(), userId + "local_contacts", "");
    }

    public static List<Contacts> getContactList(Context context) {
        List<Contacts> mobileList = new ArrayList<Contacts>();
        List<Contacts> phoneList = new ArrayList<Contacts>();
        mobileList.addAll(phoneList);
        return mobileList;
    }

    public static List<Contacts> findNewContacts(Context context, String userId) {
        List<Contacts> newContacts = new ArrayList<Contacts>();
        List<String> localContact = new ArrayList<String>();

        Map<String, Contacts> currentContacts = loadPhoneContacts(context);
        String result = PreferenceUtil.getString(MyApplication.getContext(), userId + "local_contacts");
        List<String> beforeContact = JSON.parseArray(result, String.class);
        // A blank or missing snapshot parses to null here and is treated as empty, so every
        // current contact counts as new.
        if (beforeContact == null) {
            beforeContact = new ArrayList<String>();
        }

        List<Contacts> contactList = new ArrayList<Contacts>(currentContacts.values());// 当前手机通讯录列表

        // Each current number goes into the new snapshot. A contact is new only when its
        // normalized number string equals no entry in the previous snapshot, and comparing exact
        // strings relies on both sides having been normalized the same way.
        for (int i = 0; i < contactList.size(); i++) {
            localContact.add(contactList.get(i).getTelephone());
            boolean isNew = true;
            for (int j = 0; j < beforeContact.size(); j++) {
                if (beforeContact.get(j).equals(contactList.get(i).getTelephone())) {
                    isNew = false;
                }
            }
            if (isNew == true) {
                newContacts.add(contactList.get(i));
            }
        }
        // The snapshot is saved only after the comparison, so a second call returns only contacts
        // added in between. Numbers removed from the phone simply drop out of the snapshot.
        PreferenceUtil.putString(MyApplication.getContext(), userId + "local_contacts", JSON.toJSONString(localContact));

        return newContacts;
    }

    // search for contacts from phone
    public static Map<String, Contacts> loadPhoneContacts(Context context) {
        final ContentResolver resolver;
        Cursor cursor = null;
        resolver = context.getContentResolver();
        // search
        Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The projection order fixes the cursor columns: index 0 is the display name and index 1
        // is the number.
        final String[] PHONECONTACTS = {Phone.DISPLAY_NAME, Phone.NUMBER};
        try {
            // A failed query is only logged; the cursor stays null and an empty map is returned
            // below.
            cursor = resolver.query(phoneUri, PHONECONTACTS, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Contacts> currentContacts = new HashMap<>();
        if (cursor == null) {
            return currentContacts;
        }
        try {
            cursor.moveToFirst();
            // The stored code under "areCode" defaults to 86 when it has never been set.
            int defaultAreaCode = PreferenceUtil.getInt(MyApplication.getContext(), "areCode", 86);
            while (!cursor.isAfterLast()) {
                String phoneName = cursor.getString(0);
                String phoneNumber = cursor.getString(1);

                // Spaces and dashes are stripped before the prefix check. A number in international
                // form keeps its own code without the "+"; with the default code 86, "138 0000"
                // becomes "1380000" and then "861380000".
                phoneNumber = phoneNumber.replaceAll(" ", "").replaceAll("-", "");
                if (phoneNumber.startsWith("+")) {
                    phoneNumber = phoneNumber.substring(1);
                } else if (!phoneNumber.startsWith(String.valueOf(defaultAreaCode))) {
                    phoneNumber = defaultAreaCode + phoneNumber;
                }
                // Rows are keyed by normalized number, so two entries with the same number
                // collapse to one, and the later row's name wins.
                currentContacts.put(phoneNumber, new Contacts(phoneName, phoneNumber));
                cursor.moveToNext();
            }
        } finally {
            // The cursor is closed in finally even if reading a row throws.
            cursor.close();
        }
        return currentContacts;
    }
}
