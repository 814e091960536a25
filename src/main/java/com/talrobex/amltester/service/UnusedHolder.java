/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.talrobex.amltester.service;

class UnusedHolder {
}
