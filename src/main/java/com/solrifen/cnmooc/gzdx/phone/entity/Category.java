/*
 * Plain holder for a category's id, name and url; toPrint shows only id and name.
 */
package com.solrifen.cnmooc.gzdx.phone.entity;

public class Category {
    public String id;
    public String name;
    public String url;

    public Category() {

    }

    public String toPrint() {
        return "id= " + id + ", name= " + name + "; ";
    }
}
