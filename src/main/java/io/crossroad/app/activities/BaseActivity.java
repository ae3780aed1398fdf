/*
 * Declares an empty class with no fields or methods.
 */
package io.crossroad.app.activities;

public class BaseActivity {
}
