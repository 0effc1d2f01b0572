/*
 * Reports whether a touch screen exists and which service modes it offers.
 */
package fr.m2m.hal.platform;

public interface ITouchScreenProperties {

	boolean hasTestMode();

	boolean hasLinearizationMode();

	boolean hasCalibrationMode();

	boolean hasTouchScreen();
}
