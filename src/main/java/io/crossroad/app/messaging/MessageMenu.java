/*
 * Declares an empty class, MessageMenu, with no fields or methods.
 */
package io.crossroad.app.messaging;

public class MessageMenu {

}
