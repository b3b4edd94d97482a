/*
 * Declares a device type with no fields or methods.
 */
package net.galrorex.vervve.logic;

public class Device {

}
