/*
 * Product group with its products. Keys match the field names, and hasNewContent defaults to
 * false.
 */
package com.zallatia.data;

import java.util.ArrayList;

public class ProductCategory {
    public boolean hasNewContent = false;

    public String title = "";
    public String slug = "";
    public String icon = "";

    public ArrayList<Product> products;
}
