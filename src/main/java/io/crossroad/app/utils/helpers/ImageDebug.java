/*
 * Declares an empty class with no fields or methods.
 */
package io.crossroad.app.utils.helpers;

public class ImageDebug {
}
