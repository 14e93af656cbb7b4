/*
 * Declares an empty public class with no fields or methods.
 */
package com.beldero.elseplatform.util;

public class ChatUtils{

}
