/*
 * One image entry: its name, offset, size and whether it is ticked.
 */
package com.talrobex.amltester;

class ImageRecord {
    String name;
    long offset;
    long size;
    boolean selected;
}
