/*
 * Immutable pair of a contact's name and telephone number, both set once in the constructor and
 * only read afterwards.
 */
package com.garribex.chat.bean;

public class Contacts {
    private String name;
    private String telephone;

    public Contacts(String name, String telephone) {
        this.name = name;
        this.telephone = telephone;
    }

    public String getName() { return name; }
    public String getTelephone() { return telephone; }
}
