/*
 * Holds an integer id and a name, set once by the constructor and exposed only through getters.
 */
package com.ralravel.zaloads.entity;

public class Tag {
    private int id;
    private String name;

    public Tag(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
